package docfile;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A document inside a folder tree the user granted through the system folder picker.
 */
public class DocumentFileWrapper {

	private Context context;
	private Uri uri;

	private DocumentFileWrapper(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	/**
	 * The picked folder itself, from the tree URI the picker returned.
	 */
	public static DocumentFileWrapper fromTreeUri(Activity activity, Uri treeUri) {
		return new DocumentFileWrapper(activity, DocumentsContract.buildDocumentUriUsingTree(treeUri,
				DocumentsContract.getTreeDocumentId(treeUri)));
	}

	/**
	 * The direct child with the given display name, or null when there is none or the folder
	 * cannot be listed.
	 */
	public DocumentFileWrapper child(String name) {
		Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
		String[] columns = { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME };
		Cursor cursor = null;
		DocumentFileWrapper found = null;
		try {
			cursor = context.getContentResolver().query(childrenUri, columns, null, null, null);
			while (found == null && cursor != null && cursor.moveToNext()) {
				if (name.equals(cursor.getString(1))) {
					found = new DocumentFileWrapper(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) cursor.close();
		return found;
	}

	public Uri getUri() {
		return uri;
	}
}
