// Stands in for the legacy Drive API Query (package shrunk to o3) with its builder (b = build).
package o3;

import java.util.ArrayList;
import java.util.List;

public class Query extends c_2 {
    Query(List<Filter> filters) {
        super(filters);
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query b() {
            return new Query(filters);
        }
    }
}
