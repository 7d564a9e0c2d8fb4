// Stands in for the legacy Drive API DriveClient.
package drive.api;

import com.google.android.gms.tasks.Task;

public class DriveClient {

    DriveClient() {
    }

    /** The local folder is always in sync, so this completes at once. */
    public Task<Void> requestSync() {
        return DriveResourceClient.done(null);
    }
}
