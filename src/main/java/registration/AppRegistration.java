package registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import docfile.DocumentFileWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The storage folder the user picks with the system folder picker, into which backups are
 * copied. Backups and reports are first written under the backup path in config (the app's own
 * storage); registerBackup then copies a file into the picked folder. "Registered" means a folder
 * was picked and its read/write access is still persisted. The folder's tree URI is kept in the
 * shared preferences named after the package.
 * Picker results come back to onActivityResult under 17032 (folder), 17033 (folder, then backup)
 * and 17034 (backup file to restore).
 */
public class AppRegistration {

	private static final String PREF_TREE_URI = "bcp_tree_uri";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public boolean isRegistered(Context context) {
		Uri treeUri = getPersistedUri(context);
		if (treeUri == null) return false;
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
			if (permission.getUri().equals(treeUri) && permission.isReadPermission() && permission.isWritePermission())
				return true;
		}
		return false;
	}

	public void requestRegistration(Activity activity) {
		pickFolder(activity, 17032);
	}

	public void requestAccess(Activity activity) {
		pickFolder(activity, 17033);
	}

	private static void pickFolder(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Keeps the access the folder picker granted and stores the folder. Without a grant nothing
	 * is stored, so isRegistered stays as it was.
	 */
	public void handleResult(Context context, Intent data) {
		Uri treeUri = (data == null) ? null : data.getData();
		if (treeUri == null) return;
		try {
			context.getContentResolver().takePersistableUriPermission(treeUri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		}
		prefs(context).edit().putString(PREF_TREE_URI, treeUri.toString()).commit();
	}

	/**
	 * The picked folder's tree URI, or null before a folder was picked.
	 */
	public Uri getPersistedUri(Context context) {
		String s = prefs(context).getString(PREF_TREE_URI, null);
		return (s == null) ? null : Uri.parse(s);
	}

	/**
	 * Opens the file picker for a backup archive, in folderUri when given.
	 */
	public void restoreFromUri(Activity activity, Uri folderUri) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		if (folderUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentFileWrapper.fromTreeUri(activity, folderUri).getUri());
		}
		activity.startActivityForResult(intent, 17034);
	}

	public Uri getPickedUri(Activity activity, Intent data) {
		return (data == null) ? null : data.getData();
	}

	/**
	 * The document's display name, or the URI's last path segment when the provider has none.
	 */
	public String getFileName(Context context, Uri uri) {
		String name = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) cursor.close();
		if (name == null) name = uri.getLastPathSegment();
		return name;
	}

	/**
	 * Copies dir/fileName into the picked folder, over a document of the same name if there is
	 * one. Without a picked folder nothing is copied; a failed copy is only printed.
	 */
	public void registerBackup(Activity activity, String dir, String fileName) {
		Uri treeUri = getPersistedUri(activity);
		if (treeUri == null) return;
		InputStream in = null;
		OutputStream out = null;
		try {
			DocumentFileWrapper folder = DocumentFileWrapper.fromTreeUri(activity, treeUri);
			DocumentFileWrapper existing = folder.child(fileName);
			Uri target = (existing != null) ? existing.getUri()
					: DocumentsContract.createDocument(activity.getContentResolver(), folder.getUri(), "application/octet-stream", fileName);
			in = new FileInputStream(new File(dir, fileName));
			out = activity.getContentResolver().openOutputStream(target, "wt");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (in != null) in.close();
			if (out != null) out.close();
		} catch (Exception e) {}
	}
}
