package app.display;

import android.app.Activity;

/**
 * Screen size in pixels, from the activity's current display metrics.
 */
public class ScreenUtils {

	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}
}
