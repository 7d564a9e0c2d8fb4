// Stands in for the legacy Drive API DriveClient under its shrunk name (c_2; v = requestSync).
package drive.api;

import com.google.android.gms.tasks.Task;

public class c_2 {

    c_2() {
    }

    /** requestSync: the local folder is always in sync, so this completes at once. */
    public Task<Void> v() {
        return h_2.done((Void) null);
    }
}
