// Stands in for the legacy Drive API SearchableField (package shrunk to o3; a = TITLE).
package o3;

public final class SearchableField<T> {
    public static final SearchableField<String> a = new SearchableField<>("title");

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
