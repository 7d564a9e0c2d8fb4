package app.common;

import android.content.Context;
import android.widget.Button;

/**
 * A day cell of the date picker. It carries the date it shows; month is zero-based, as in Calendar.
 */
public class DayButton extends Button {
    public int year;
    public int month;
    public int day;

    public DayButton(Context context, int year, int month, int day) {
        super(context);
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
