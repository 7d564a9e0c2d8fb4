// Stands in for the legacy Drive API DriveContents: the contents of one file of the local Drive stand-in.
package drive.api;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    final File file;
    final int mode;
    final DriveId driveId;

    DriveContents(File file, int mode, DriveId driveId) {
        this.file = file;
        this.mode = mode;
        this.driveId = driveId;
    }

    public OutputStream getOutputStream() {
        try {
            // The open mode is not checked here, whereas the Drive API throws
            // IllegalStateException for a stream the mode does not allow.
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public ParcelFileDescriptor getParcelFileDescriptor() {
        try {
            return ParcelFileDescriptor.open(file, mode);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
