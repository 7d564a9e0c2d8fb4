package app.audio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a volume level in the shared preferences named after the package, under the caller's key.
 */
public class VolumeStore {

	private Activity activity;

	public VolumeStore(Activity activity) {
		this.activity = activity;
	}

	public void saveVolume(int volume, String key) {
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putInt(key, volume).apply();
	}
}
