/*
 * Declares any Drive item that can report its DriveId.
 */
package drive.api;

import com.google.android.gms.drive.DriveId;

public interface DriveResource {
    DriveId getDriveId();
}
