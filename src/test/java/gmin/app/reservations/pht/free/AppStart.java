package gmin.app.reservations.pht.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part of a start: grants the permissions, runs the launcher, returns the intent it started. */
public final class AppStart {
    private AppStart() {}

    public static Intent launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ActivityController<CsAppStartActivity> ctl = Robolectric.buildActivity(CsAppStartActivity.class).setup();
        CsAppStartActivity start = ctl.get();
        start.startThread.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the main screen with the intent the launcher handed over. */
    public static CsAppMl24Activity mainScreen() throws Exception {
        Intent next = launch();
        return Robolectric.buildActivity(CsAppMl24Activity.class, next).setup().get();
    }
}
