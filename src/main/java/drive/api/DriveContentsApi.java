/*
 * Declares access to one Drive file's opened contents: its id, request id, pin state, raw
 * descriptor, parcelable form and streams, plus discard.
 */
package drive.api;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.drive.DriveId;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContentsApi {
    void discard();

    DriveId getDriveId();

    ParcelableDriveContents getParcelableContents();

    ParcelFileDescriptor getParcelFileDescriptor();

    int getRequestId();

    boolean isPinned();

    InputStream openInputStream();

    OutputStream openOutputStream();
}
