// Stands in for the legacy Drive API MetadataField: a named, typed metadata column.
package com.google.android.gms.drive.metadata;

import com.google.android.gms.common.data.DataHolder;

public class MetadataField<T> {
    private final String name;

    public MetadataField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public T readValue(DataHolder dataHolder, int row, int window) {
        return (T) dataHolder.getValue(name, row, window);
    }
}
