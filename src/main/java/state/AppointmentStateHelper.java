package state;

import android.app.Activity;
import android.content.ContentValues;

import app.common.DatabaseHelper;
import gmin.app.reservations.pht.free.R;

/**
 * Sets the state of one reservation row: 1 = on the grid (APPOINTMENT_STATE_OK), 2 = off the grid
 * (APPOINTMENT_STATE_IN_CACHE).
 */
public class AppointmentStateHelper {
	public static void setState(long rsvId, int state, Activity activity, DatabaseHelper dbHelper) {
		ContentValues cv = new ContentValues();
		cv.put(activity.getString(R.string.tc_reservation_state), activity.getResources().getInteger(
				state == 1 ? R.integer.APPOINTMENT_STATE_OK : R.integer.APPOINTMENT_STATE_IN_CACHE));
		dbHelper.getWritableDatabase().update(activity.getString(R.string.db_tbl_reservation), cv,
				"_id = ?", new String[]{"" + rsvId});
	}
}
