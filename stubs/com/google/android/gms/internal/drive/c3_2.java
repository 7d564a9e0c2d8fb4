// Stands in for the legacy Drive API date field table (shrunk name c3_2): last-viewed and created dates.
package com.google.android.gms.internal.drive;

import java.util.Date;

import com.google.android.gms.drive.metadata.MetadataField;

public final class c3_2 {
    public static final MetadataField<Date> b = new MetadataField<>("lastViewedByMeDate");
    public static final MetadataField<Date> c = new MetadataField<>("createdDate");

    private c3_2() {
    }
}
