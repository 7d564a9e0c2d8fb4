// Stands in for the legacy Drive API creator of Contents parcels: reads the field ids ParcelableDriveContents writes.
package drive.api;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;

import safeparcel.ParcelReader;

public final class ParcelableDriveContentsCreator implements Parcelable.Creator<ParcelableDriveContents> {
    @Override
    public ParcelableDriveContents createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectEnd(parcel);
        ParcelFileDescriptor fileDescriptor = null;
        int requestId = 0;
        int mode = 0;
        DriveId driveId = null;
        boolean pinned = false;
        String tag = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 2:
                    fileDescriptor = ParcelReader.readParcelable(parcel, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 3:
                    requestId = ParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    mode = ParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    driveId = ParcelReader.readParcelable(parcel, header, DriveId.CREATOR);
                    break;
                case 7:
                    pinned = ParcelReader.readBoolean(parcel, header);
                    break;
                case 8:
                    tag = ParcelReader.readString(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new ParcelableDriveContents(fileDescriptor, requestId, mode, driveId, pinned, tag);
    }

    @Override
    public ParcelableDriveContents[] newArray(int size) {
        return new ParcelableDriveContents[size];
    }
}
