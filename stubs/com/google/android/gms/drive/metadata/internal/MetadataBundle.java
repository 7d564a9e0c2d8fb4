// Stands in for com.google.android.gms.drive.metadata.internal.MetadataBundle (shrunk members c0/e0/f0/g0): metadata values by key.
package com.google.android.gms.drive.metadata.internal;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.drive.metadata.MetadataField;

public final class MetadataBundle {
    private final Map<String, Object> values;

    private MetadataBundle(Map<String, Object> values) {
        this.values = values;
    }

    /** create: an empty bundle */
    public static MetadataBundle f0() {
        return new MetadataBundle(new HashMap<String, Object>());
    }

    /** copy */
    public MetadataBundle g0() {
        return new MetadataBundle(new HashMap<>(values));
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T c0(MetadataField<T> key) {
        return (T) values.get(key.getName());
    }

    /** set */
    public <T> void e0(MetadataField<T> key, T value) {
        values.put(key.getName(), value);
    }
}
