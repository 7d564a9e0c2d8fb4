// Stands in for the legacy Drive API SearchableField.
package com.google.android.gms.drive.query;

public final class SearchableField<T> {
    public static final SearchableField<String> TITLE = new SearchableField<>("title");

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
