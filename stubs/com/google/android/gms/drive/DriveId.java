// Stands in for com.google.android.gms.drive.DriveId: the id of one file or folder of the local Drive stand-in.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import drive.api.DriveFile;
import drive.api.DriveResource;

public class DriveId implements Parcelable {
    public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };

    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public DriveResource asDriveResource() {
        // Always a DriveFile here, folder ids included; the library returns a folder resource for
        // a folder id.
        return new DriveFile(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }
}
