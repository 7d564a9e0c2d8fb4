/*
 * Tests the settings screen, opened the way the main menu opens it. The first test changes
 * settings through each button's pick dialog, saves with OK, and checks the stored config values,
 * the main screen's date grid and the settings shown on reopening. The second test picks a theme,
 * leaves settings with Back, and checks that the main screen finishes and starts again in that
 * theme. idle drains the main looper so dialog clicks and posted work take effect before anything
 * is asserted.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.common.DbInitializer;

/** Job 24: settings, from the main menu "settings". */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens settings the way the main menu does. */
    public static AppConfigActivity openSettings(CsAppMl24Activity main) {
        return settingsController(main).get();
    }

    private static ActivityController<AppConfigActivity> settingsController(CsAppMl24Activity main) {
        // Takes the intent the main menu would start, checks that it targets the settings
        // activity, and builds that activity through setup (create, start, resume).
        Intent next = ResourcesTest.openSettings(main);
        assertEquals(AppConfigActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AppConfigActivity.class, next).setup();
    }

    private static void choose(AppConfigActivity cfg, int button, int item) {
        cfg.findViewById(button).performClick();
        // The item is looked up in the dialog the button just opened, not in the activity's own
        // layout.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
    }

    private static String text(AppConfigActivity cfg, int id) {
        return ((Button) cfg.findViewById(id)).getText().toString();
    }

    /** Settings changed and saved with OK show changed on reopening; the days on view change the grid. */
    @Test
    public void settingsSavedAndShownAgain() throws Exception {
        ActivityController<CsAppMl24Activity> mc = Robolectric.buildActivity(CsAppMl24Activity.class, AppStart.launch()).setup();
        CsAppMl24Activity main = mc.get();
        idle();
        LinearLayout dates = main.findViewById(R.id.date_buttons_ll);
        // With the default settings the main screen shows 14 date buttons.
        assertEquals(14, dates.getChildCount());

        AppConfigActivity cfg = openSettings(main);
        choose(cfg, R.id.numOfViewDays_btn, R.id.btn_numOfWeeks_4w);
        choose(cfg, R.id.deleteAfter_btn, R.id.btn_deleteAfter_1m);
        choose(cfg, R.id.rsvBtnLabelMode_btn, R.id.btn_rsvBtnText_name);
        ((CheckBox) cfg.findViewById(R.id.setGridLines_cb)).setChecked(false);
        ((EditText) cfg.findViewById(R.id.paymentUnits_et)).setText("CHF");
        cfg.findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(cfg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
        // Four weeks is stored as the day count "28" and one month as "MONTH".
        assertEquals("28", DbInitializer.getConfigValue(cfg, cfg.getString(R.string.app_cfg_param_numDaysOnMainView)));
        assertEquals("MONTH", DbInitializer.getConfigValue(cfg, cfg.getString(R.string.app_cfg_param_keep_days)));

        // back on the main screen the grid shows four weeks
        mc.pause().stop();
        shadowOf(main).receiveResult(new Intent(main, AppConfigActivity.class), Activity.RESULT_OK, null);
        mc.restart().resume();
        idle();
        // The grid now has 28 date buttons, one for each day of the four weeks.
        assertEquals(28, dates.getChildCount());

        AppConfigActivity again = openSettings(main);
        assertEquals(again.getString(R.string.text_4weeks), text(again, R.id.numOfViewDays_btn));
        assertEquals(again.getString(R.string.text_keep_1m), text(again, R.id.deleteAfter_btn));
        assertEquals(again.getString(R.string.text_use_name), text(again, R.id.rsvBtnLabelMode_btn));
        assertFalse(((CheckBox) again.findViewById(R.id.setGridLines_cb)).isChecked());
        assertEquals("CHF", ((EditText) again.findViewById(R.id.paymentUnits_et)).getText().toString());
    }

    /** A theme picked in settings restarts settings and, on return, the main screen in it. */
    @Test
    public void themeChangeRestartsMainScreenInIt() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        ActivityController<AppConfigActivity> sc = settingsController(main);
        sc.get().findViewById(R.id.uiThemeSel_btn).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the sixth item of the theme list. The next assertion shows its label is "Light".
        shadowOf(picker).clickOnItem(5);
        idle();
        // The settings activity is fetched again from the controller after the pick.
        AppConfigActivity cfg = sc.get();
        assertEquals("Light", text(cfg, R.id.uiThemeSel_btn));
        assertEquals(R.style.AppTheme_Light, (int) shadowOf(cfg).callGetThemeResId());

        cfg.onBackPressed();
        // The result is RESULT_CANCELED, yet the main screen still finishes and starts itself
        // again, so the theme change alone triggers the restart.
        shadowOf(main).receiveResult(new Intent(main, AppConfigActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(CsAppMl24Activity.class.getName(), restart.getComponent().getClassName());
        // A main screen built from the restart intent uses the Light theme.
        CsAppMl24Activity newMain = Robolectric.buildActivity(CsAppMl24Activity.class, restart).setup().get();
        assertEquals(R.style.AppTheme_Light, (int) shadowOf(newMain).callGetThemeResId());
    }
}
