package app.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import gmin.app.reservations.pht.free.R;

/**
 * Opens a WhatsApp chat with a phone number, when WhatsApp is installed.
 */
public class WhatsAppHelper {

	public static boolean isInstalled(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(activity.getString(R.string.whatsApp_pkg_name), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the chat with phone in WhatsApp; name is the title of the chooser shown meanwhile.
	 */
	public static void openChat(Activity activity, String phone, String name) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.setPackage(activity.getString(R.string.whatsApp_pkg_name));
		// Without a handling app, startActivity would throw ActivityNotFoundException.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(Intent.createChooser(intent, name));
		}
	}
}
