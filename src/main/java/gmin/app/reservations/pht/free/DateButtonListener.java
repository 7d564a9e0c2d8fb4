/*
 * Click handler for one day button in the date bar. It stores that day as the activity's selected
 * date, then posts a DateRefreshRunnable that redraws the day view from the fields captured here.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.util.HashMap;

import app.common.DatabaseHelper;
import app.common.DbInitializer;

/**
 * Holds everything the deferred redraw needs, so the runnable can read these fields instead of
 * taking its own arguments.
 */
class DateButtonListener implements View.OnClickListener {
    final Activity activity;
    final int year;
    final int month;
    final int day;
    final Handler handler;

    final DatabaseHelper dbHelper;
    final DbInitializer initializer;
    /**
     * Resource-id map, passed unchanged to showDayView.
     */
    final HashMap map;

    DateButtonListener(Activity activity, int year, int month, int day, Handler handler, DatabaseHelper dbHelper,
                       DbInitializer initializer, HashMap map) {
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        this.handler = handler;
        this.dbHelper = dbHelper;
        this.initializer = initializer;
        this.map = map;
    }

    @Override
    public void onClick(View v) {
        ((CsAppMl24Activity)activity).setSelectedDate(year, month, day);
        // The redraw runs on the handler's thread 50 ms after the click rather than inside
        // onClick.
        handler.postDelayed(new DateRefreshRunnable(this), 50L);
    }
}
