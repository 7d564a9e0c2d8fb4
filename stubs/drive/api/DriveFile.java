// Stands in for the legacy Drive API DriveFile: a file of the local Drive stand-in.
package drive.api;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.drive.DriveId;

public class DriveFile implements DriveResource {
    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
    public static final int MODE_READ_WRITE = ParcelFileDescriptor.MODE_READ_WRITE;

    private final DriveId driveId;

    public DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    @Override
    public DriveId getDriveId() {
        return driveId;
    }
}
