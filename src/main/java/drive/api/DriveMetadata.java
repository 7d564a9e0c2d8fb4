package drive.api;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.internal.drive.c3_2;
import com.google.android.gms.internal.drive.p2_2;

import java.util.Date;

import com.google.android.gms.drive.metadata.MetadataField;

/**
 * Typed metadata lookup. The getters are shortcuts over getValue with fixed keys.
 */
public abstract class DriveMetadata {
    public DriveId getDriveId() {
        return getValue(p2_2.a);
    }

    public Date getCreatedDate() {
        return (Date) getValue(c3_2.c);
    }

    public String getTitle() {
        return getValue(p2_2.G);
    }

    public abstract <T> T getValue(MetadataField<T> field);
}
