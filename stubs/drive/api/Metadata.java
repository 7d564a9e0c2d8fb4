// Stands in for the legacy Drive API Metadata: drive id, modified date and title.
package drive.api;

import com.google.android.gms.drive.DriveId;

import java.util.Date;

public class Metadata {
    private final DriveId driveId;
    private final Date modifiedDate;
    private final String title;

    Metadata(DriveId driveId, Date modifiedDate, String title) {
        this.driveId = driveId;
        this.modifiedDate = modifiedDate;
        this.title = title;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getTitle() {
        return title;
    }
}
