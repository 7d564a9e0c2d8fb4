// Stands in for the legacy Drive API metadata field table (shrunk name p2_2): the keys callers read and write.
package com.google.android.gms.internal.drive;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties;

import com.google.android.gms.drive.metadata.MetadataField;

public final class p2_2 {
    public static final MetadataField<DriveId> a = new MetadataField<>("driveId");
    public static final MetadataField<AppVisibleCustomProperties> c = new MetadataField<>("customProperties");
    public static final MetadataField<String> x = new MetadataField<>("mimeType");
    public static final MetadataField<Boolean> E = new MetadataField<>("starred");
    public static final MetadataField<String> G = new MetadataField<>("title");

    private p2_2() {
    }
}
