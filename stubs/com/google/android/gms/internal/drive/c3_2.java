// Stands in for the legacy Drive API date field table (shrunk name c3_2): last-viewed and created dates.
package com.google.android.gms.internal.drive;

import java.util.Date;

import metadata.MetadataKey;

public final class c3_2 {
    public static final MetadataKey<Date> b = new MetadataKey<>("lastViewedByMeDate");
    public static final MetadataKey<Date> c = new MetadataKey<>("createdDate");

    private c3_2() {
    }
}
