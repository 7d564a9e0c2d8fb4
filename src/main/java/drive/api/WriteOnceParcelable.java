package drive.api;

import android.os.Parcel;

import com.google.android.gms.common.internal.h_2;

/**
 * Marks an instance as written before writing it. A second writeToParcel passes false to h_2.m.
 */
public abstract class WriteOnceParcelable extends safeparcel.ParcelableBase {
    /**
     * Transient so it is never serialized, and volatile so other threads see the flag.
     */
    private transient volatile boolean written = false;

    protected abstract void writeToParcelInternal(Parcel parcel, int i);

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        boolean notYetWritten;
        if (written) {
            notYetWritten = false;
        } else {
            notYetWritten = true;
        }
        h_2.m(notYetWritten);
        written = true;
        writeToParcelInternal(parcel, flags);
    }
}
