// Stands in for com.google.android.gms.common.data.AbstractDataBuffer (renamed data.DataBufferBase).
package data;

import com.google.android.gms.common.data.DataHolder;

public abstract class DataBufferBase<T> {
    protected final DataHolder dataHolder;

    protected DataBufferBase(DataHolder dataHolder) {
        this.dataHolder = dataHolder;
    }

    public abstract T get(int position);

    public void release() {
        if (dataHolder != null) dataHolder.close();
    }
}
