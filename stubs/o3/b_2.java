// Stands in for the legacy Drive API Filters under its shrunk name (o3.b_2; a = eq).
package o3;

public final class b_2 {
    private b_2() {
    }

    public static <T> Filter a(SearchableField<T> field, T value) {
        return Filters.a(field, value);
    }
}
