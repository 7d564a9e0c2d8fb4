// Stands in for the legacy Drive API DriveFile: a file of the local Drive stand-in.
package drive.api;

import com.google.android.gms.drive.DriveId;

public class DriveFile implements DriveResource {
    private final DriveId driveId;

    public DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    @Override
    public DriveId getDriveId() {
        return driveId;
    }
}
