/*
 * Serves one local folder through the DocumentsContract calls an app makes after a folder or file
 * pick. install registers the provider with Robolectric under AUTHORITY and returns the tree URI,
 * and documentUri builds the URI of one file in that folder. query, call and openFile map each
 * document id back to a File through file(), which reads the static folder, so install must run
 * before any URI is resolved. query answers both single-document and children lookups, and call
 * handles only document creation; insert, delete and update change nothing.
 */
package gmin.app.reservations.pht.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The host's storage: a documents provider over one folder, in the place of the system's storage
 * provider the folder and file pickers hand out. Document ids are "primary:" + a path below the folder.
 */
public class FolderDocumentsProvider extends ContentProvider {
    /**
     * Used both when registering the provider and inside every URI built here, so the content
     * resolver routes those URIs to this provider.
     */
    static final String AUTHORITY = "test.storage.documents";
    /**
     * Document id of the tree root; file() strips it plus the following slash to get a path inside
     * the folder.
     */
    static final String ROOT_ID = "primary:Backups";
    /**
     * Null until install sets it; static so the static helpers and the instance Robolectric
     * creates read the same folder.
     */
    static File folder;

    /** Serves dir as the folder the picker grants and returns its tree URI. */
    static Uri install(File dir) {
        folder = dir;
        // The folder must exist before the first query lists it or createDocument writes into it;
        // mkdirs does nothing if it is already there.
        dir.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // create registers this class under info.authority, so ContentResolver calls on AUTHORITY
        // reach it.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    /** A file's document URI, as the file picker returns it. */
    static Uri documentUri(String name) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, ROOT_ID + "/" + name);
    }

    private static File file(String docId) {
        // For example "primary:Backups" gives the folder itself, and "primary:Backups/a.csv" gives
        // new File(folder, "a.csv").
        return docId.equals(ROOT_ID) ? folder : new File(folder, docId.substring(ROOT_ID.length() + 1));
    }

    /**
     * Fills one row in the cursor's column order; a column other than the four handled is null.
     */
    private static void addRow(MatrixCursor c, String[] projection, String docId) {
        File f = file(docId);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case Document.COLUMN_DOCUMENT_ID: row[i] = docId; break;
                case Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                // MIME_TYPE_DIR is what DocumentsContract clients use to tell a folder from a
                // file; every file reports the same binary type.
                case Document.COLUMN_MIME_TYPE: row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                case Document.COLUMN_SIZE: row[i] = f.length(); break;
                default: row[i] = null;
            }
        }
        c.addRow(row);
    }

    private static String[] columns(String[] projection) {
        // A null projection means all four columns addRow knows.
        return projection != null ? projection : new String[] { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE };
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String docId = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(columns(projection));
        // Children URIs end in "/children", and each entry gets the id docId + "/" + name; any
        // other URI yields one row, or an empty cursor when the file does not exist.
        if (uri.getPath().endsWith("/children")) {
            for (File f : file(docId).listFiles()) addRow(c, columns(projection), docId + "/" + f.getName());
        } else if (file(docId).exists()) {
            addRow(c, columns(projection), docId);
        }
        return c;
    }

    /** DocumentsContract.createDocument: makes the file and answers its document URI. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only DocumentsContract.createDocument is handled; any other method gets null.
        if (!"android:createDocument".equals(method)) return null;
        Uri parent = extras.getParcelable("uri");
        // The new id is the parent id plus the display name, so parent "primary:Backups" and name
        // "x" give "primary:Backups/x"; the MIME type in extras is not used.
        String docId = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            // For a name that already exists, createNewFile keeps the file as it is, and the same
            // URI is still returned.
            file(docId).createNewFile();
        } catch (IOException e) {
            // call cannot throw a checked exception, so the IOException is wrapped.
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        // DocumentsContract.createDocument reads the new document's URI from the "uri" key.
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, docId));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode such as "r", "w" or "rw" into open flags; opening a missing file
        // for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
