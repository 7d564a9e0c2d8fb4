// Stands in for the legacy Drive API DriveClient under its shrunk name (c_2; v = requestSync).
package drive.api;

import f4.i_2;

public class c_2 {

    c_2() {
    }

    /** requestSync: the local folder is always in sync, so this completes at once. */
    public i_2<Void> v() {
        return h_2.done((Void) null);
    }
}
