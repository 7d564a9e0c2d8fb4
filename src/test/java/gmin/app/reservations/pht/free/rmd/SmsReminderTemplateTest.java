/*
 * Uses ReminderTest's helpers and its reservation dated tomorrow to check the SMS reminder. With
 * no SMS service registered, choosing an SMS reminder shows an alert that the SMS app is required.
 * After the template is edited in settings and the SMS service is registered, an 8:00 reminder
 * schedules one alarm. Firing it starts a service in the SMS package with the customer's number
 * and the filled template. The expected text is built from the app's formatters, config and
 * database, so it follows the seeded data.
 */
package gmin.app.reservations.pht.free.rmd;

import static gmin.app.reservations.pht.free.rmd.ReminderTest.alarms;
import static gmin.app.reservations.pht.free.rmd.ReminderTest.app;
import static gmin.app.reservations.pht.free.rmd.ReminderTest.idle;
import static gmin.app.reservations.pht.free.rmd.ReminderTest.noon;
import static gmin.app.reservations.pht.free.rmd.ReminderTest.openEditor;
import static gmin.app.reservations.pht.free.rmd.ReminderTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.common.DateTimeFormats;
import gmin.app.reservations.pht.free.AddEditReservationActivity;
import gmin.app.reservations.pht.free.AppConfigActivity;
import gmin.app.reservations.pht.free.AppStart;
import gmin.app.reservations.pht.free.CsAppMl24Activity;
import gmin.app.reservations.pht.free.EditMessageTemplatesAct;
import gmin.app.reservations.pht.free.R;

/**
 * Job 21's SMS reminder and the settings' templates: without the SMS app the editor says it is
 * required; with it, the reminder text is the edited template with every placeholder filled.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReminderTemplateTest {

    @Test
    public void smsReminderUsesEditedTemplateAndNeedsTheSmsApp() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        // Marked as ignoring battery optimizations so the editor saves a reminder without asking
        // about it first.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
        long id = ReminderTest.tomorrowsReservation();

        // no SMS app installed: choosing an SMS reminder tells the user it is required
        AddEditReservationActivity ed = openEditor(main, id);
        // No service of the SMS package is registered yet, so the alert is expected.
        ed.findViewById(R.id.rsv_sms_rmdmins_btn_ll).performClick();
        idle();
        assertEquals(app().getString(R.string.text_SmsLibRequired),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the reminder template, edited in the settings
        main.findViewById(R.id.gap_view1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_settings).performClick();
        idle();
        Intent cfgIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class, cfgIntent).setup().get();
        cfg.findViewById(R.id.sms_rmd_pattern_btn).performClick();
        Intent emtIntent = shadowOf(cfg).getNextStartedActivityForResult().intent;
        assertEquals(EditMessageTemplatesAct.class.getName(), emtIntent.getComponent().getClassName());
        EditMessageTemplatesAct emt = Robolectric.buildActivity(EditMessageTemplatesAct.class, emtIntent).setup().get();
        ((EditText) emt.findViewById(R.id.emt_template_et)).setText(
                "[name] [fname]: [date], [duration], [resource]. [signature]");
        emt.findViewById(R.id.emt_ok_btn).performClick();
        assertTrue(emt.isFinishing());

        // the SMS app installed: an SMS reminder at 8:00 on the day
        String pkg = app().getString(R.string.libsms_pkg);
        // Registering a service under the SMS package changes what the editor does, as the next
        // steps show.
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(new ComponentName(pkg, app().getString(R.string.libsms_sms_srvcD)));
        ed = openEditor(main, id);
        ed.findViewById(R.id.rsv_sms_rmdmins_btn_ll).performClick();
        idle();
        Dialog pick = ShadowDialog.getLatestDialog();
        // This item must give 8:00 on the reservation's day, as checked below.
        pick.findViewById(R.id.rmd_0d8).performClick();
        idle();
        save(ed);
        assertTrue(ed.isFinishing());
        assertEquals(1, alarms().size());
        // Noon tomorrow minus 4 hours of 3600_000 ms is 8:00.
        assertEquals((noon(1).getTimeInMillis() - 4 * 3600_000L) / 1000, alarms().get(0).getTriggerAtMs() / 1000);

        // the alarm goes off: the SMS app gets the filled-in text for the customer's number
        Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
        new ReminderReceiver().onReceive(app(), alarm);
        Intent si = shadowOf(app()).getNextStartedService();
        ReminderService srv = Robolectric.buildService(ReminderService.class, si).create().get();
        srv.onHandleIntent(si);
        Intent sms = null;
        // Drains every started service and keeps the last one in the SMS package; others, such as
        // the audio service, are skipped.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(pkg)) sms = i;
        assertNotNull("SMS handed to the SMS app", sms);
        // Numbers come in "tn" and texts in "ts"; one number is expected, and the first text is
        // checked.
        ArrayList<String> tels = sms.getStringArrayListExtra("tn");
        ArrayList<String> texts = sms.getStringArrayListExtra("ts");
        assertEquals("[+41601601601]", tels.toString());
        assertEquals(app().getString(R.string.test_customer1_name) + " " + app().getString(R.string.test_customer1_surname)
                        + ": " + DateTimeFormats.formatDate(app(), noon(1)) + ", " + DateTimeFormats.formatDayCount(app(), 4)
                        + ", " + resourceNote(id) + ". "
                        + app.common.DbInitializer.getConfigValue(app(), app().getString(R.string.app_cfg_param_sms_sign)),
                texts.get(0));

        // deleted: the SMS reminder's alarm goes too
        ed = openEditor(main, id);
        ed.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(0, alarms().size());
    }

    /**
     * Reads the reservation's srvc_id column as a resource id and returns that resource's note,
     * the text [resource] is replaced with.
     */
    static String resourceNote(long rsvId) {
        app.common.DatabaseHelper db = new app.common.DatabaseHelper(app());
        long res = gmin.app.reservations.pht.free.ReservationRepository.getReservationValues(rsvId, app(), db)
                .getAsLong(app().getString(R.string.tc_reservation_srvc_id));
        return app.common.ResourceTable.getResourceValues(res, app(), db).getAsString(app().getString(R.string.tc_res_note));
    }
}
