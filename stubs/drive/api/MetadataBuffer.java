// Stands in for the legacy Drive API MetadataBuffer (same members as its shrunk name k_2).
package drive.api;

import java.util.List;

public class MetadataBuffer extends k_2 {
    MetadataBuffer(List<Metadata> items) {
        super(items);
    }

    @Override
    public Metadata get(int index) {
        return items.get(index);
    }
}
