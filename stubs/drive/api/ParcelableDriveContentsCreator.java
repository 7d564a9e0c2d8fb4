// Stands in for the legacy Drive API creator of Contents parcels: reads the field ids ParcelableDriveContents writes.
package drive.api;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ParcelableDriveContentsCreator implements Parcelable.Creator<ParcelableDriveContents> {
    @Override
    public ParcelableDriveContents createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ParcelFileDescriptor fileDescriptor = null;
        int requestId = 0;
        int mode = 0;
        DriveId driveId = null;
        boolean pinned = false;
        String tag = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    fileDescriptor = SafeParcelReader.createParcelable(parcel, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 3:
                    requestId = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    mode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    driveId = SafeParcelReader.createParcelable(parcel, header, DriveId.CREATOR);
                    break;
                case 7:
                    pinned = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 8:
                    tag = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ParcelableDriveContents(fileDescriptor, requestId, mode, driveId, pinned, tag);
    }

    @Override
    public ParcelableDriveContents[] newArray(int size) {
        return new ParcelableDriveContents[size];
    }
}
