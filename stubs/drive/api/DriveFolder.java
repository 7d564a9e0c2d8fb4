// Stands in for the legacy Drive API DriveFolder: a folder of the local Drive stand-in.
package drive.api;

import com.google.android.gms.drive.DriveId;

public class DriveFolder implements DriveResource {
    private final DriveId driveId;

    public DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    @Override
    public DriveId getDriveId() {
        return driveId;
    }
}
