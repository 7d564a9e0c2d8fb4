/*
 * Holds one opened Drive file's descriptor together with its request id, mode, DriveId, pin flag
 * and tag, and sends them across processes as a safe-parcel. ParcelableDriveContentsCreator is
 * installed as CREATOR for the reverse direction. The stream getters wrap the held descriptor
 * rather than opening the file again.
 */
package drive.api;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.drive.DriveId;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ParcelableDriveContents extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableDriveContents> CREATOR;

    static {
        CREATOR = (Parcelable.Creator) new ParcelableDriveContentsCreator();
    }

    private final ParcelFileDescriptor fileDescriptor;
    private final DriveId driveId;
    private final boolean pinned;
    /**
     * This field is package-private, unlike the others, so code in drive.api can read it directly.
     */
    final int requestId;
    private final String tag;
    private final int mode;

    public ParcelableDriveContents(ParcelFileDescriptor fileDescriptor, int requestId, int mode, DriveId driveId, boolean pinned, String tag) {
        this.fileDescriptor = fileDescriptor;
        this.requestId = requestId;
        this.mode = mode;
        this.driveId = driveId;
        this.pinned = pinned;
        this.tag = tag;
    }

    public final DriveId getDriveId() {
        return driveId;
    }

    public final InputStream getInputStream() {
        // Each call builds a new stream over the same descriptor, so reads and writes through any
        // of them share one file position.
        return new FileInputStream(fileDescriptor.getFileDescriptor());
    }

    public final int getMode() {
        return mode;
    }

    public final OutputStream getOutputStream() {
        return new FileOutputStream(fileDescriptor.getFileDescriptor());
    }

    public ParcelFileDescriptor getParcelFileDescriptor() {
        return fileDescriptor;
    }

    public final int getRequestId() {
        return requestId;
    }

    public final boolean isPinned() {
        return pinned;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Field ids here must match what ParcelableDriveContentsCreator reads. Flags pass through
        // to the nested parcelables, and false leaves a null value unwritten instead of writing an
        // explicit null.
        SafeParcelWriter.writeParcelable(parcel, 2, fileDescriptor, flags, false);
        SafeParcelWriter.writeInt(parcel, 3, requestId);
        SafeParcelWriter.writeInt(parcel, 4, mode);
        SafeParcelWriter.writeParcelable(parcel, 5, driveId, flags, false);
        SafeParcelWriter.writeBoolean(parcel, 7, pinned);
        SafeParcelWriter.writeString(parcel, 8, tag, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
