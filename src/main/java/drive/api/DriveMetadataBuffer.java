/*
 * Presents rows of a DataHolder as DriveMetadata, reading each field on demand from the holder
 * instead of copying it out.
 */
package drive.api;

import com.google.android.gms.common.data.DataHolder;

import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.drive.metadata.MetadataField;

public final class DriveMetadataBuffer extends AbstractDataBuffer<DriveMetadata> {
    private MetadataRow cachedRow;

    public DriveMetadataBuffer(DataHolder dataHolder) {
        super(dataHolder);
        // Sets the class loader on the holder's metadata Bundle so that values parceled inside it
        // can be unmarshalled with this code's classes.
        dataHolder.getMetadata().setClassLoader(DriveMetadataBuffer.class.getClassLoader());
    }

    @Override
    public final DriveMetadata get(int position) {
        // Repeated calls for the same position return the same row object; asking for another
        // position replaces the single cached row.
        if (cachedRow == null || cachedRow.rowIndex != position) {
            cachedRow = new MetadataRow(dataHolder, position);
        }
        return cachedRow;
    }

    @Override
    public final void release() {
        if (dataHolder != null) {
            holders.HolderHelper.release(dataHolder);
        }
        super.release();
    }

    static final class MetadataRow extends DriveMetadata {
        private final DataHolder dataHolder;
        private final int rowIndex;
        private final int windowIndex;

        public MetadataRow(DataHolder dataHolder, int rowIndex) {
            this.dataHolder = dataHolder;
            this.rowIndex = rowIndex;
            // The window index is computed once per row, so each getValue call reuses it.
            this.windowIndex = dataHolder.getWindowIndex(rowIndex);
        }

        @Override
        public final <T> T getValue(MetadataField<T> field) {
            return field.readValue(dataHolder, rowIndex, windowIndex);
        }
    }
}
