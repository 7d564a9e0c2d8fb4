/*
 * Reads a UserMetadata from a safe-parcel: four string fields and one boolean, each tagged by id,
 * are collected up to the object's end offset and then passed to the UserMetadata constructor.
 */
package drive.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.UserMetadata;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class UserMetadataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        String thirdValue = null;
        String fourthValue = null;
        String firstValue = null;
        String secondValue = null;
        // Fields absent from the parcel keep these defaults: null strings and false.
        boolean flag = false;
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            // The order of the cases does not matter. Ids 2 to 4 fill the first to third strings,
            // 5 the flag and 6 the fourth string; any other id is skipped.
            switch (SafeParcelReader.getFieldId(header)) {
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 6:
                    fourthValue = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    flag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    thirdValue = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    secondValue = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    firstValue = SafeParcelReader.createString(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor order differs from the id order: the flag (id 5) comes before the fourth
        // string (id 6).
        return new UserMetadata(firstValue, secondValue, thirdValue, flag, fourthValue);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new UserMetadata[size];
    }
}
