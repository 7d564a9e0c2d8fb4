// Stands in for the legacy Drive API Metadata under its shrunk name (j_2): drive id (a), modified date (b), title (c).
package drive.api;

import com.google.android.gms.drive.DriveId;

import java.util.Date;

public class j_2 {
    private final DriveId driveId;
    private final Date modifiedDate;
    private final String title;

    j_2(DriveId driveId, Date modifiedDate, String title) {
        this.driveId = driveId;
        this.modifiedDate = modifiedDate;
        this.title = title;
    }

    /** getDriveId */
    public DriveId a() {
        return driveId;
    }

    /** getModifiedDate */
    public Date b() {
        return modifiedDate;
    }

    /** getTitle */
    public String c() {
        return title;
    }
}
