package gmin.app.reservations.pht.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Alarm and notification receiver: "AT" (a reminder alarm, extras id ry rm rd rh rhm) is handed to
 * ReminderService, "BE" (the notification's stop button) stops the alarm sound, and
 * BOOT_COMPLETED goes to ReminderService's boot path "BT".
 */
public class ReminderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;

		if (ReminderService.ACTION_REMINDER.equals(action)) {
			Intent si = new Intent(context, ReminderService.class);
			si.setAction(ReminderService.ACTION_REMINDER);
			if (intent.getExtras() != null)
				si.putExtras(intent.getExtras());
			ContextCompat.startForegroundService(context, si);
		} else if (AlarmAudioService.ACTION_STOP.equals(action)) {
			context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
					.putBoolean("alen", false).commit();
			AlarmAudioService.prepare(context);
			try {
				context.stopService(new Intent(context, AlarmAudioService.class));
			} catch (Exception e) {
			}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Intent si = new Intent(context, ReminderService.class);
			si.setAction(ReminderService.ACTION_BOOT);
			ContextCompat.startForegroundService(context, si);
		}
	}
}
