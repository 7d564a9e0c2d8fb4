// Stands in for the legacy Drive API metadata field table (shrunk name p2_2): the keys callers read and write.
package com.google.android.gms.internal.drive;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties;

import metadata.MetadataKey;

public final class p2_2 {
    public static final MetadataKey<DriveId> a = new MetadataKey<>("driveId");
    public static final MetadataKey<AppVisibleCustomProperties> c = new MetadataKey<>("customProperties");
    public static final MetadataKey<String> x = new MetadataKey<>("mimeType");
    public static final MetadataKey<Boolean> E = new MetadataKey<>("starred");
    public static final MetadataKey<String> G = new MetadataKey<>("title");

    private p2_2() {
    }
}
