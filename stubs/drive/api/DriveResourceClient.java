// Stands in for the legacy Drive API DriveResourceClient: files, contents and queries kept in a folder on this machine (see h_2).
package drive.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import com.google.android.gms.tasks.Task;
import l3.OpenFileCallback;
import com.google.android.gms.drive.query.Query;

public class DriveResourceClient extends h_2 {

    DriveResourceClient(Context context) {
        super(context);
    }

    /** getApplicationContext */
    public Context l() {
        return context;
    }

    /** getAppFolder */
    public Task<DriveFolder> D() {
        return done(new DriveFolder(new DriveId(APP_FOLDER_ID)));
    }

    /** createContents: new, empty contents to write before createFile. */
    public Task<DriveContents> z() {
        try {
            File file = File.createTempFile("contents", ".new", folder);
            return done(new DriveContents(file, ParcelFileDescriptor.MODE_WRITE_ONLY, null));
        } catch (IOException e) {
            return failed(e);
        }
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        String id = UUID.randomUUID().toString();
        try {
            if (!contents.file.renameTo(contentFile(id))) throw new IOException("Cannot store " + contents.file);
            Properties meta = new Properties();
            meta.setProperty("parent", parent.getDriveId().getResourceId());
            apply(meta, changeSet);
            writeMeta(id, meta);
            return done(new DriveFile(new DriveId(id)));
        } catch (IOException e) {
            return failed(e);
        }
    }

    /** Contents opened by openFile were written in place; the commit stores the metadata changes and the modified time. */
    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changeSet) {
        String id = contents.driveId.getResourceId();
        try {
            Properties meta = readMeta(id);
            apply(meta, changeSet);
            writeMeta(id, meta);
            contentFile(id).setLastModified(System.currentTimeMillis());
            return done(null);
        } catch (IOException e) {
            return failed(e);
        }
    }

    /** mode is a ParcelFileDescriptor mode (MODE_READ_ONLY, MODE_READ_WRITE ...). */
    public Task<DriveContents> openFile(DriveFile file, int mode) {
        File content = contentFile(file.a().getResourceId());
        if (!content.isFile()) return failed(new FileNotFoundException(content.getPath()));
        return done(new DriveContents(content, mode, file.a()));
    }

    /** The contents are on this machine already, so the callback gets them on the main thread with no progress calls. */
    public void openFile(final DriveFile file, final int mode, final OpenFileCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                File content = contentFile(file.a().getResourceId());
                if (content.isFile()) {
                    callback.onContents(new DriveContents(content, mode, file.a()));
                } else {
                    callback.onError(new FileNotFoundException(content.getPath()));
                }
            }
        });
    }

    public Task<MetadataBuffer> query(Query query) {
        try {
            return done(new MetadataBuffer(find(query)));
        } catch (IOException e) {
            return failed(e);
        }
    }

    /** delete */
    public Task<Void> C(DriveResource resource) {
        String id = resource.getDriveId().getResourceId();
        boolean deleted = metaFile(id).delete();
        contentFile(id).delete();
        if (!deleted) return failed(new FileNotFoundException(id));
        return done(null);
    }
}
