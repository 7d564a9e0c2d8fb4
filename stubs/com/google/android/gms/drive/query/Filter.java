// Stands in for the legacy Drive API query Filter: a field that must equal a value.
package com.google.android.gms.drive.query;

public final class Filter {
    private final SearchableField<?> field;
    private final Object value;

    Filter(SearchableField<?> field, Object value) {
        this.field = field;
        this.value = value;
    }

    public SearchableField<?> getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
