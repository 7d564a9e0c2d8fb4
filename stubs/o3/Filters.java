// Stands in for the legacy Drive API Filters (package shrunk to o3; a = eq).
package o3;

public final class Filters {
    private Filters() {
    }

    public static <T> Filter a(SearchableField<T> field, T value) {
        return new Filter(field, value);
    }
}
