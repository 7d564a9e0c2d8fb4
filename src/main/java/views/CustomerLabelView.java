package views;

import android.content.Context;
import android.widget.TextView;

/**
 * A list label that carries the database id of the row it shows (a customer, or a catalog item).
 */
public class CustomerLabelView extends TextView {
    public long customerId;

    public CustomerLabelView(Context context, long customerId) {
        super(context);
        this.customerId = customerId;
    }
}
