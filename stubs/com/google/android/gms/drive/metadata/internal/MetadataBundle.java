// Stands in for com.google.android.gms.drive.metadata.internal.MetadataBundle: metadata values by key.
package com.google.android.gms.drive.metadata.internal;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.drive.metadata.MetadataField;

public final class MetadataBundle {
    private final Map<String, Object> values;

    private MetadataBundle(Map<String, Object> values) {
        this.values = values;
    }

    /** An empty bundle. */
    public static MetadataBundle create() {
        return new MetadataBundle(new HashMap<String, Object>());
    }

    public MetadataBundle copy() {
        return new MetadataBundle(new HashMap<>(values));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(MetadataField<T> key) {
        return (T) values.get(key.getName());
    }

    public <T> void set(MetadataField<T> key, T value) {
        values.put(key.getName(), value);
    }
}
