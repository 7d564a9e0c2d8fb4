/*
 * Rebuilds a ChangeSequenceNumber from a safe-parcel by reading field-tagged longs up to the
 * object's end offset and passing them to the constructor.
 */
package drive.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ChangeSequenceNumberCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel stay 0.
        long primarySequence = 0L;
        long secondarySequence = 0L;
        long tertiarySequence = 0L;
        // Headers may arrive in any order; ids 2, 3 and 4 match
        // ChangeSequenceNumber.writeToParcel, and other ids are skipped so extra fields do not
        // break reading.
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 4: {
                    tertiarySequence = SafeParcelReader.readLong(parcel, header);
                    continue;
                }
                case 3: {
                    secondarySequence = SafeParcelReader.readLong(parcel, header);
                    continue;
                }
                case 2: {
                    primarySequence = SafeParcelReader.readLong(parcel, header);
                    continue;
                }
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
                }
            }
        }
        // Verifies that reading stopped exactly at the header's end offset before the object is
        // built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ChangeSequenceNumber(primarySequence, secondarySequence, tertiarySequence);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new ChangeSequenceNumber[size];
    }
}
