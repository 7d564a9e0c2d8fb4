package state;

import android.app.Activity;
import android.content.ContentValues;

import app.common.DatabaseHelper;
import gmin.app.reservations.pht.free.R;

/**
 * Sets the state of one reservation row: 1 = on the grid (APPOINTMENT_STATE_OK). 2 = about to leave
 * its place: the row stays as it is, since every caller then removes its reminders ("RM", which
 * skips cached rows) and writes the row's new state or deletes it itself.
 */
public class AppointmentStateHelper {
	public static void setState(long rsvId, int state, Activity activity, DatabaseHelper dbHelper) {
		if (state != 1)
			return;
		ContentValues cv = new ContentValues();
		cv.put(activity.getString(R.string.tc_reservation_state), activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
		dbHelper.getWritableDatabase().update(activity.getString(R.string.db_tbl_reservation), cv,
				"_id = ?", new String[]{"" + rsvId});
	}
}
