// Stands in for the legacy Drive API helper that frees what a DataHolder's metadata Bundle keeps (renamed holders.HolderHelper).
package holders;

import com.google.android.gms.common.data.DataHolder;

public final class HolderHelper {
    private HolderHelper() {
    }

    public static void release(DataHolder dataHolder) {
        if (dataHolder.getMetadata() != null) dataHolder.getMetadata().clear();
    }
}
