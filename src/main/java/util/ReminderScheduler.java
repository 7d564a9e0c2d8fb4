package util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Takes and gives back the partial wake lock that keeps the CPU awake while a reminder is handled.
 */
public class ReminderScheduler {
	public PowerManager.WakeLock acquire(Context context, String tag) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		wl.acquire();
		return wl;
	}

	public void release(Context context, PowerManager.WakeLock wakeLock) {
		wakeLock.release();
	}
}
