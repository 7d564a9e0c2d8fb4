package views;

import android.content.Context;
import android.widget.TableLayout;

/**
 * A list row (table) that carries the database id of the item it shows. Callers read the id as
 * itemId or as rowId; both hold the same value.
 */
public class ContactRowLayout extends TableLayout {
    public long itemId;
    public long rowId;

    public ContactRowLayout(Context context, long id) {
        super(context);
        this.itemId = id;
        this.rowId = id;
    }
}
