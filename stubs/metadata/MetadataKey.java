// Stands in for the legacy Drive API MetadataField (renamed metadata.MetadataKey): a named, typed metadata column.
package metadata;

import com.google.android.gms.common.data.DataHolder;

public class MetadataKey<T> {
    private final String name;

    public MetadataKey(String name) {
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
