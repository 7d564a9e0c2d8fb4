package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells the user that a companion app is required and offers its download page.
 */
public class CallLogLibDialog {

	/**
	 * OK opens url in a browser, cancel only closes the dialog.
	 */
	public static void show(final Activity activity, String title, String message, final String url) {
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (intent.resolveActivity(activity.getPackageManager()) != null) {
							activity.startActivity(intent);
						}
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}
}
