// Stands in for the legacy Drive API MetadataBuffer under its shrunk name (k_2): the results of a query.
package drive.api;

import java.util.List;

public class k_2 {
    final List<Metadata> items;

    k_2(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public j_2 get(int index) {
        return items.get(index);
    }

    public void release() {
    }
}
