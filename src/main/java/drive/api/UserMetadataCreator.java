package drive.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.UserMetadata;

import safeparcel.ParcelReader;

/**
 * Rebuilds UserMetadata from a field-tagged parcel. Fields may come in any order, and unknown ids
 * are skipped.
 */
public final class UserMetadataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = ParcelReader.readObjectEnd(parcel);
        String thirdValue = null;
        String fourthValue = null;
        String firstValue = null;
        String secondValue = null;
        boolean flag = false;
        // Fields missing from the parcel stay null, or false for the flag.
        while (parcel.dataPosition() < end) {
            final int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
                case 6:
                    fourthValue = ParcelReader.readString(parcel, header);
                    break;
                case 5:
                    flag = ParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    thirdValue = ParcelReader.readString(parcel, header);
                    break;
                case 3:
                    secondValue = ParcelReader.readString(parcel, header);
                    break;
                case 2:
                    firstValue = ParcelReader.readString(parcel, header);
                    break;
            }
        }
        // Runs after the loop so that reading past the object end is detected.
        ParcelReader.ensureAtEnd(parcel, end);
        // Constructor order follows field ids 2, 3, 4, 5, 6, which is not the order of the local
        // names.
        return new UserMetadata(firstValue, secondValue, thirdValue, flag, fourthValue);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new UserMetadata[size];
    }
}
