// Stands in for the legacy Drive API OpenFileCallback (package shrunk to l3).
package l3;

import drive.api.DriveContents;

public abstract class OpenFileCallback {
    public abstract void onProgress(long bytesDownloaded, long bytesExpected);

    public abstract void onContents(DriveContents contents);

    public abstract void onError(Exception e);
}
