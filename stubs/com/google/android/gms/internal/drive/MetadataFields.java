// Stands in for the legacy Drive API metadata field table: the fields callers read and write.
package com.google.android.gms.internal.drive;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties;

import com.google.android.gms.drive.metadata.MetadataField;

public final class MetadataFields {
    public static final MetadataField<DriveId> DRIVE_ID = new MetadataField<>("driveId");
    public static final MetadataField<AppVisibleCustomProperties> CUSTOM_PROPERTIES = new MetadataField<>("customProperties");
    public static final MetadataField<String> MIME_TYPE = new MetadataField<>("mimeType");
    public static final MetadataField<Boolean> STARRED = new MetadataField<>("starred");
    public static final MetadataField<String> TITLE = new MetadataField<>("title");

    private MetadataFields() {
    }
}
