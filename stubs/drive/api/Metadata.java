// Stands in for the legacy Drive API Metadata (same members as its shrunk name j_2).
package drive.api;

import com.google.android.gms.drive.DriveId;

import java.util.Date;

public class Metadata extends j_2 {
    Metadata(DriveId driveId, Date modifiedDate, String title) {
        super(driveId, modifiedDate, title);
    }
}
