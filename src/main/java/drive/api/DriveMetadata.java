/*
 * Exposes Drive metadata through one abstract getValue lookup per field; the id, created-date and
 * title getters each call it with a fixed field, so subclasses only implement getValue.
 */
package drive.api;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.internal.drive.DateMetadataFields;
import com.google.android.gms.internal.drive.MetadataFields;

import java.util.Date;

import com.google.android.gms.drive.metadata.MetadataField;

public abstract class DriveMetadata {
    public DriveId getDriveId() {
        return getValue(MetadataFields.DRIVE_ID);
    }

    public Date getCreatedDate() {
        return (Date) getValue(DateMetadataFields.CREATED_DATE);
    }

    public String getTitle() {
        return getValue(MetadataFields.TITLE);
    }

    public abstract <T> T getValue(MetadataField<T> field);
}
