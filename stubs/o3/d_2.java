// Stands in for the legacy Drive API SearchableField under its shrunk name (o3.d_2; a = TITLE).
package o3;

public final class d_2 {
    public static final SearchableField<String> a = SearchableField.a;

    private d_2() {
    }
}
