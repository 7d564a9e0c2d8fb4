// Stands in for the legacy Drive API date field table: last-viewed and created dates.
package com.google.android.gms.internal.drive;

import java.util.Date;

import com.google.android.gms.drive.metadata.MetadataField;

public final class DateMetadataFields {
    public static final MetadataField<Date> LAST_VIEWED_BY_ME = new MetadataField<>("lastViewedByMeDate");
    public static final MetadataField<Date> CREATED_DATE = new MetadataField<>("createdDate");

    private DateMetadataFields() {
    }
}
