// Stands in for the legacy Drive API MetadataBuffer: the results of a query.
package drive.api;

import java.util.List;

public class MetadataBuffer {
    final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    public void release() {
    }
}
