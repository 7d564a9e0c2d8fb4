/*
 * Pins an activity to its current physical orientation and later releases the pin.
 * lockOrientationToRotation compares the configured orientation with the display rotation to tell
 * landscape-natural devices from portrait-natural ones. It then maps each rotation to the matching
 * fixed screen orientation. resetOrientation hands control back to the system, and both methods
 * swallow any exception.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationHelper {public static void lockOrientationToRotation(Activity act) {try{WindowManager wm = (WindowManager) act.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);Configuration config = act.getResources().getConfiguration();int rotation = wm.getDefaultDisplay().getRotation();

	// Search for the natural position of the device
	if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
	(config.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
	// Landscape at rotation 0 or 180, or portrait at 90 or 270, means the device is
	// landscape-natural. So rotation 0 maps to landscape, 90 to reverse portrait, 180 to reverse
	// landscape and 270 to portrait.
	switch (rotation) {
	case Surface.ROTATION_0:
	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	break;
	case Surface.ROTATION_90:
	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

	break;
	case Surface.ROTATION_180:
	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

	break;
	case Surface.ROTATION_270:
	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	break;
	}
	} else {
	// Portrait-natural device: rotation 0 is portrait, 90 landscape, 180 reverse portrait and 270
	// reverse landscape.
	switch (rotation) {
	case Surface.ROTATION_0:
	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	break;
	case Surface.ROTATION_90:
	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	break;
	case Surface.ROTATION_180:
	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

	break;
	case Surface.ROTATION_270:
	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

	break;
	}
	}

	}catch(Exception exc){}}

public static void resetOrientation(Activity act) {
try{
act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
}catch(Exception exc){}}
}
