package views;

import android.content.Context;
import android.widget.Button;

/**
 * A day button of the date row. isToday tells whether it shows the device's current date.
 */
public class DateButton extends Button {
    public boolean isToday;

    public DateButton(Context context, boolean isToday) {
        super(context);
        this.isToday = isToday;
    }
}
