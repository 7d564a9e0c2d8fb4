// Stands in for com.google.android.gms.common.data.DataHolder: rows of named values plus a metadata Bundle, all in one window.
package com.google.android.gms.common.data;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public final class DataHolder {
    private final List<Map<String, Object>> rows;
    private final Bundle metadata;
    private boolean closed;

    public DataHolder(List<Map<String, Object>> rows, Bundle metadata) {
        this.rows = rows;
        this.metadata = metadata;
    }

    public Bundle getMetadata() {
        return metadata;
    }

    /** Every row sits in window 0. */
    public int getWindowIndex(int row) {
        if (row < 0 || row >= rows.size()) throw new IllegalArgumentException("row " + row);
        return 0;
    }

    public Object getValue(String column, int row, int window) {
        if (closed) throw new IllegalStateException("Buffer is closed.");
        return rows.get(row).get(column);
    }

    public void close() {
        closed = true;
    }
}
