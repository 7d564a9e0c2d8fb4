package app.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network status: 1 while a network connection is up, 0 without one. check stores the current
 * status and getStatus returns it freshly checked.
 */
public class StatusCheck {

	private static int status = 0;

	public static int getNetworkStatus(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) return 0;
		NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
		if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) return 0;
		return 1;
	}

	public static void check(Activity activity) {
		status = getNetworkStatus(activity);
	}

	public static int getStatus(Activity activity) {
		check(activity);
		return status;
	}
}
