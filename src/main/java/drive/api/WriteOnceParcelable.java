/*
 * Guards writeToParcel so that subclasses supply only writeToParcelInternal, which runs at most
 * once per instance.
 */
package drive.api;

import android.os.Parcel;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * Marks an instance as written before writing it. A second writeToParcel passes false to Preconditions.checkState.
 */
public abstract class WriteOnceParcelable extends AbstractSafeParcelable {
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
        Preconditions.checkState(notYetWritten);
        // The flag is set before delegating, so a write that throws part-way still blocks any
        // later attempt; that later attempt throws IllegalStateException from checkState.
        written = true;
        writeToParcelInternal(parcel, flags);
    }
}
