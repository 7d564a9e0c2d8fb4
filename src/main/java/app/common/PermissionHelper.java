/*
 * Picks a set of Android runtime permissions from a small integer selector, asks the system for it
 * when anything in it is missing, and later reads the grant results. requestPermissions maps
 * selectors 0 to 5 to one of the arrays below and falls back to the general list for any other
 * value. It requests under code 3892, or under 3893 for selector 5. handlePermissionResult expects
 * that same code back from the activity's result callback and reports whether anything was denied.
 */
package app.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.reservations.pht.free.R;

public class PermissionHelper {

    /**
     * Requested for selector 0 and for any unrecognised selector; its two storage entries are
     * skipped by the check on newer API levels but still sent in the request.
     */
    final static String[] allPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.WAKE_LOCK
    };
    final static String[] contactsPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };
    /**
     * Selector 5's set, the only one requested under the second code 3893.
     */
    final static String[] contactsPhonePermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE
    };
    final static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    final static String[] contactsLocationPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    final static String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Returns 0 at once for any code other than 3892 or 3893. Otherwise returns 1 if any result is
     * denied. For example, {GRANTED, DENIED} gives 1 and shows a message, while empty arrays give
     * 0. The loop is bounded by permissions.length, so result must be at least that long.
     */
    public static int handlePermissionResult(Activity ctx, Handler h, int requestcode, String[] permissions, int[] result)
    {
        int permgained = 0;

        int REQUEST_CODEA = 3892;
        int REQUEST_CODEB = 3893;

        if (requestcode == REQUEST_CODEA || requestcode == REQUEST_CODEB)
        {
            int count = 0;

            int permscount = permissions.length;
            int reqvalidcount = permscount;

            // Returns 1 if any requested permission was denied
            for (count = 0; count < reqvalidcount; count++)
            {
                if (result[count] != PackageManager.PERMISSION_GRANTED)
                {
                    permgained = 1;
                }
            }

            if (permgained == 1)
            {
                // An exception from showing the message is swallowed so the denial flag is still
                // returned.
                try {
                    ThemeUtils.showMessage(ctx, ctx.getString(R.string.text_PermissionRequired));
                }catch (Exception e) {}
            }
        }

        return permgained;
    }


    /**
     * Returns true when at least one checked permission of the chosen set is not granted. The
     * request then covers the whole array, not just the missing entries, so granted ones are asked
     * for again.
     */
    public static boolean requestPermissions(Activity ctx, Handler h, int requestcode)
    {
        String[] neccPerms;
        int REQUEST_CODEA = 3892;
        int REQUEST_CODEB = 3893;

        if (requestcode == 0)
        {
            neccPerms = PermissionHelper.allPermissions;
        }
        else if (requestcode == 1)
        {
            neccPerms = PermissionHelper.contactsPermissions;
        }
        else if (requestcode == 2)
        {
            neccPerms = PermissionHelper.locationPermissions;
        }
        else if (requestcode == 3)
        {
            neccPerms = PermissionHelper.cameraPermissions;
        }
        else if (requestcode == 4)
        {
            neccPerms = PermissionHelper.contactsLocationPermissions;
        }
        else if (requestcode == 5)
        {
            // Only selector 5 moves the request onto the second code, which handlePermissionResult
            // also accepts.
            REQUEST_CODEA = REQUEST_CODEB;
            neccPerms = PermissionHelper.contactsPhonePermissions;
        }
        else
        {
            neccPerms = PermissionHelper.allPermissions;
        }

        boolean permrequired = false;
        boolean promptRequired = false;

        for (int count = 0; count < neccPerms.length; count++)
        {
            // Storage permissions are not checked above API 27
            if (
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 ||
                    (
                            !neccPerms[count].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    &&
                                    !neccPerms[count].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    )
                    )
            {
                if (ContextCompat.checkSelfPermission(ctx, neccPerms[count]) != PackageManager.PERMISSION_GRANTED)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ctx, neccPerms[count]))
                    {
                        promptRequired = true;
                    }
                    permrequired = true;
                }
            }
        }
        // The rationale answer does not change what is requested; no explanation is shown here
        // before the system dialog.
        if (promptRequired || permrequired)
            ActivityCompat.requestPermissions(ctx, neccPerms, REQUEST_CODEA);
        return permrequired;
    }
}
