/*
 * A CheckBox carrying a row id, set once in the constructor and read back by getRowId.
 */
package gmin.app.reservations.pht.free;

import android.content.Context;
import android.widget.CheckBox;

class RowCheckBox extends CheckBox {
    private long rowId;

    public RowCheckBox(Context context, long rowId) {
        super(context);
        this.rowId = rowId;
    }

    public long getRowId() {
        return rowId;
    }
}
