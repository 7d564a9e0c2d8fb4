// Stands in for the legacy Drive API DriveClient (same members as its shrunk name c_2).
package drive.api;

public class DriveClient extends c_2 {
    DriveClient() {
    }
}
