// Stands in for com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable (renamed safeparcel.ParcelableBase).
package safeparcel;

import android.os.Parcelable;

public abstract class ParcelableBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
