package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

/**
 * Shows the installed version and opens an app's store page.
 */
public class VersionInfo {

	public void showVersion(Context context, TextView textView) {
		try {
			textView.setText(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * An empty packageName means this app. inBrowser opens the web page instead of the store app;
	 * the web page is also used when no store app handles the link.
	 */
	public void openStore(Activity activity, String packageName, boolean inBrowser) {
		String pkg = packageName.isEmpty() ? activity.getPackageName() : packageName;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		if (inBrowser || intent.resolveActivity(activity.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
		}
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		}
	}
}
