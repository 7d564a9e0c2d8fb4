// Stands in for the legacy Drive API DriveResourceClient: files, contents and queries kept in a folder on this machine, which plays the Drive account.
package drive.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.internal.drive.MetadataFields;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.metadata.MetadataField;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;

public class DriveResourceClient {
    /** System property naming the folder that holds the stand-in Drive files; default: drive-standin in java.io.tmpdir. */
    public static final String FOLDER_PROPERTY = "drive.standin.dir";
    static final String APP_FOLDER_ID = "appDataFolder";
    private static final String META_SUFFIX = ".meta";

    final Context context;
    final File folder;

    DriveResourceClient(Context context) {
        this.context = context;
        String dir = System.getProperty(FOLDER_PROPERTY);
        folder = dir != null && !dir.isEmpty() ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "drive-standin");
        folder.mkdirs();
    }

    public Context getApplicationContext() {
        return context;
    }

    public Task<DriveFolder> getAppFolder() {
        return done(new DriveFolder(new DriveId(APP_FOLDER_ID)));
    }

    /** New, empty contents to write before createFile. */
    public Task<DriveContents> createContents() {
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

    /** mode is a DriveFile mode (MODE_READ_ONLY, MODE_READ_WRITE), the same values as ParcelFileDescriptor's. */
    public Task<DriveContents> openFile(DriveFile file, int mode) {
        File content = contentFile(file.getDriveId().getResourceId());
        if (!content.isFile()) return failed(new FileNotFoundException(content.getPath()));
        return done(new DriveContents(content, mode, file.getDriveId()));
    }

    /** The contents are on this machine already, so the callback gets them on the main thread with no progress calls. */
    public void openFile(final DriveFile file, final int mode, final OpenFileCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                File content = contentFile(file.getDriveId().getResourceId());
                if (content.isFile()) {
                    callback.onContents(new DriveContents(content, mode, file.getDriveId()));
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

    public Task<Metadata> getMetadata(DriveResource resource) {
        try {
            return done(read(resource.getDriveId().getResourceId()));
        } catch (IOException e) {
            return failed(e);
        }
    }

    public Task<Void> delete(DriveResource resource) {
        String id = resource.getDriveId().getResourceId();
        boolean deleted = metaFile(id).delete();
        contentFile(id).delete();
        if (!deleted) return failed(new FileNotFoundException(id));
        return done(null);
    }

    /**
     * Each task returned here is already complete, unlike the Drive API, whose calls finish later
     * on other threads.
     */
    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    File contentFile(String id) {
        return new File(folder, id);
    }

    File metaFile(String id) {
        return new File(folder, id + META_SUFFIX);
    }

    Properties readMeta(String id) throws IOException {
        Properties meta = new Properties();
        InputStream in = new FileInputStream(metaFile(id));
        try {
            meta.load(in);
        } finally {
            in.close();
        }
        return meta;
    }

    void writeMeta(String id, Properties meta) throws IOException {
        OutputStream out = new FileOutputStream(metaFile(id));
        try {
            meta.store(out, null);
        } finally {
            out.close();
        }
    }

    /** Copies the title, MIME type and starred flag a change set carries into the stored metadata. */
    static void apply(Properties meta, MetadataChangeSet changeSet) {
        List<MetadataField<?>> keys = new ArrayList<>();
        keys.add(MetadataFields.TITLE);
        keys.add(MetadataFields.MIME_TYPE);
        keys.add(MetadataFields.STARRED);
        for (MetadataField<?> key : keys) {
            Object value = changeSet.getBundle().get(key);
            if (value != null) meta.setProperty(key.getName(), String.valueOf(value));
        }
    }

    Metadata read(String id) throws IOException {
        Properties meta = readMeta(id);
        return new Metadata(new DriveId(id), new Date(contentFile(id).lastModified()), meta.getProperty(MetadataFields.TITLE.getName()));
    }

    /** The files whose metadata equals every filter's value, newest first. */
    List<Metadata> find(Query query) throws IOException {
        List<Metadata> found = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (!name.endsWith(META_SUFFIX)) continue;
                String id = name.substring(0, name.length() - META_SUFFIX.length());
                Properties meta = readMeta(id);
                boolean matches = true;
                for (Filter filter : query.getFilters()) {
                    // Each filter is taken here as equality on the stored string, unlike the Drive
                    // API, whose filters can also compare, search within or combine values.
                    if (!String.valueOf(filter.getValue()).equals(meta.getProperty(filter.getField().getName()))) matches = false;
                }
                if (matches) found.add(read(id));
            }
        }
        // Any sort order the query asks for is ignored, and results always come newest first here,
        // unlike the Drive API, which orders results by the query's sort order.
        Collections.sort(found, new Comparator<Metadata>() {
            @Override
            public int compare(Metadata a, Metadata b) {
                return b.getModifiedDate().compareTo(a.getModifiedDate());
            }
        });
        return found;
    }
}
