// Stands in for com.google.android.gms.common.data.AbstractDataBuffer.
package com.google.android.gms.common.data;

public abstract class AbstractDataBuffer<T> {
    protected final DataHolder dataHolder;

    protected AbstractDataBuffer(DataHolder dataHolder) {
        this.dataHolder = dataHolder;
    }

    public abstract T get(int position);

    public void release() {
        if (dataHolder != null) dataHolder.close();
    }
}
