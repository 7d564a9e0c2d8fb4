package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Whether the battery optimiser leaves this app alone, so that reminder alarms fire on time, and
 * the settings screen that changes it.
 */
public class BatteryOptimiserChecker {

	/**
	 * Before API 23 there is no battery optimiser, so the app counts as exempt.
	 */
	public boolean isExempt(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		return pm.isIgnoringBatteryOptimizations(activity.getPackageName());
	}

	public void requestExemption(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		}
	}
}
