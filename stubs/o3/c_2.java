// Stands in for the legacy Drive API Query under its shrunk name (o3.c_2) with its builder (a_2: a = addFilter, b = build).
package o3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c_2 {
    private final List<Filter> filters;

    c_2(List<Filter> filters) {
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    }

    /** All filters must hold for a file to match. */
    public List<Filter> getFilters() {
        return filters;
    }

    public static class a_2 {
        private final List<Filter> filters = new ArrayList<>();

        public a_2 a(Filter filter) {
            filters.add(filter);
            return this;
        }

        public c_2 b() {
            return new c_2(filters);
        }
    }
}
