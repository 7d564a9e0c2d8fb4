// Stands in for the legacy Drive API DriveResourceClient under its shrunk name (h_2): a folder on this machine plays the Drive account.
package drive.api;

import android.content.Context;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.internal.drive.p2_2;

import java.io.File;
import java.io.FileInputStream;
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

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import metadata.MetadataKey;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;

public class h_2 {
    /** System property naming the folder that holds the stand-in Drive files; default: drive-standin in java.io.tmpdir. */
    public static final String FOLDER_PROPERTY = "drive.standin.dir";
    static final String APP_FOLDER_ID = "appDataFolder";
    private static final String META_SUFFIX = ".meta";

    final Context context;
    final File folder;

    h_2(Context context) {
        this.context = context;
        String dir = System.getProperty(FOLDER_PROPERTY);
        folder = dir != null && !dir.isEmpty() ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "drive-standin");
        folder.mkdirs();
    }

    /** query */
    public Task<MetadataBuffer> G(Query query) {
        try {
            return done(new MetadataBuffer(find(query)));
        } catch (IOException e) {
            return failed(e);
        }
    }

    /** getMetadata */
    public Task<Metadata> v(DriveResource resource) {
        try {
            return done(read(resource.getDriveId().getResourceId()));
        } catch (IOException e) {
            return failed(e);
        }
    }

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
        List<MetadataKey<?>> keys = new ArrayList<>();
        keys.add(p2_2.G);
        keys.add(p2_2.x);
        keys.add(p2_2.E);
        for (MetadataKey<?> key : keys) {
            Object value = changeSet.getBundle().c0(key);
            if (value != null) meta.setProperty(key.getName(), String.valueOf(value));
        }
    }

    Metadata read(String id) throws IOException {
        Properties meta = readMeta(id);
        return new Metadata(new DriveId(id), new Date(contentFile(id).lastModified()), meta.getProperty(p2_2.G.getName()));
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
                    if (!String.valueOf(filter.getValue()).equals(meta.getProperty(filter.getField().getName()))) matches = false;
                }
                if (matches) found.add(read(id));
            }
        }
        Collections.sort(found, new Comparator<Metadata>() {
            @Override
            public int compare(Metadata a, Metadata b) {
                return b.getModifiedDate().compareTo(a.getModifiedDate());
            }
        });
        return found;
    }
}
