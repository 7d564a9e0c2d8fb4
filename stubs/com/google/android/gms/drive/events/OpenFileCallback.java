// Stands in for the legacy Drive API OpenFileCallback.
package com.google.android.gms.drive.events;

import drive.api.DriveContents;

public abstract class OpenFileCallback {
    public abstract void onProgress(long bytesDownloaded, long bytesExpected);

    public abstract void onContents(DriveContents contents);

    public abstract void onError(Exception e);
}
