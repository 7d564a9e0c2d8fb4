/*
 * Follows the seeded reservation dated tomorrow through its reminder alarm. Setting a reminder in
 * the editor schedules one alarm, a boot broadcast puts it back after it is cancelled, firing it
 * posts a notification and starts the audio service, and moving or deleting the reservation moves
 * or removes it. The static helpers are shared with SmsReminderTemplateTest: idle advances the
 * main looper by 100 ms, alarms lists the scheduled alarms, and noon gives the base reminder times
 * are checked against. Receiver and service methods are called directly, since started services
 * are only recorded here.
 */
package gmin.app.reservations.pht.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import gmin.app.reservations.pht.free.AddEditReservationActivity;
import gmin.app.reservations.pht.free.AppStart;
import gmin.app.reservations.pht.free.CsAppMl24Activity;
import gmin.app.reservations.pht.free.R;

/** Job 21: a reservation's reminder alarm, what firing it does, and the alarm following the reservation. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // idleFor moves the clock on by 100 ms, so delayed posts in that window run, not only work
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The seeded reservation starting tomorrow: its id. */
    static long tomorrowsReservation() {
        Calendar t = Calendar.getInstance();
        t.add(Calendar.DATE, 1);
        // Year, zero-based Calendar.MONTH and day are matched as strings, so the table must hold
        // tomorrow's row in the same form.
        try (Cursor c = new DatabaseHelper(app()).getReadableDatabase().rawQuery("SELECT _id FROM "
                + app().getString(R.string.db_tbl_reservation) + " WHERE "
                + app().getString(R.string.tc_reservation_year) + "=? AND " + app().getString(R.string.tc_reservation_month)
                + "=? AND " + app().getString(R.string.tc_reservation_day) + "=?", new String[] {
                "" + t.get(Calendar.YEAR), "" + t.get(Calendar.MONTH), "" + t.get(Calendar.DATE)})) {
            // Takes the first match; with no row for tomorrow, moveToFirst fails and getLong
            // throws.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Opens the reservation editor the way the grid's "edit" item does. */
    static AddEditReservationActivity openEditor(CsAppMl24Activity main, long id) {
        Intent i = new Intent(main, AddEditReservationActivity.class);
        // The editor finds the row by the "appointment_db_id" extra.
        i.putExtra("appointment_db_id", id);
        AddEditReservationActivity ed = Robolectric.buildActivity(AddEditReservationActivity.class, i).setup().get();
        idle();
        return ed;
    }

    static void save(AddEditReservationActivity ed) {
        ed.findViewById(R.id.ok_btn).performClick();
        idle();
    }

    /** noon of the day the given number of days from today, the base all reminder times count from */
    static Calendar noon(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static void assertOneAlarmAt(long when) {
        List<ScheduledAlarm> a = alarms();
        assertEquals("one alarm", 1, a.size());
        // Compared in whole seconds by integer division, so 11:00:00.000 and 11:00:00.400 match.
        assertEquals(when / 1000, a.get(0).getTriggerAtMs() / 1000);
    }

    @Test
    public void reminderAlarmFiresNotificationAndFollowsTheReservation() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        // the user lets the app run unrestricted, as the editor asks before a reminder is saved
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
        // No alarms exist before a reminder is set.
        assertEquals(0, alarms().size());
        long id = tomorrowsReservation();

        // reminder at 11:00, an hour before the noon start
        AddEditReservationActivity ed = openEditor(main, id);
        ed.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        // The item chosen here must give the time checked below, one hour before noon.
        ShadowDialog.getLatestDialog().findViewById(R.id.rmd_0d11).performClick();
        idle();
        save(ed);
        // Finishing shows the save completed without stopping to ask anything.
        assertTrue(ed.isFinishing());
        // 3600_000 ms is one hour: noon tomorrow minus an hour, 11:00.
        long at = noon(1).getTimeInMillis() - 3600_000L;
        assertOneAlarmAt(at);

        // the phone restarts: its alarms are gone, and the boot broadcast sets them again
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarms().get(0).operation);
        assertEquals(0, alarms().size());
        // Cleared so the next service taken is the one the boot broadcast starts.
        shadowOf(app()).clearStartedServices();
        new ReminderReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = shadowOf(app()).getNextStartedService();
        // Called directly on the test thread; the alarm must be scheduled again at the same time.
        Robolectric.buildService(ReminderService.class, boot).create().get().onHandleIntent(boot);
        assertOneAlarmAt(at);

        // the alarm goes off: the receiver hands it to the service, which notifies and rings
        Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
        shadowOf(app()).clearStartedServices();
        new ReminderReceiver().onReceive(app(), alarm);
        Intent si = shadowOf(app()).getNextStartedService();
        assertEquals(ReminderService.class.getName(), si.getComponent().getClassName());
        ReminderService srv = Robolectric.buildService(ReminderService.class, si).create().get();
        srv.onHandleIntent(si);
        List<Notification> notes = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        String title = null;
        // Finds a notification whose title holds tomorrow's date as the app formats it; the last
        // match is kept.
        for (Notification n : notes)
            if (n.extras.getString(Notification.EXTRA_TITLE, "").contains(DateTimeFormats.formatDate(app(), noon(1))))
                title = n.extras.getString(Notification.EXTRA_TITLE);
        assertNotNull("reminder notification with the reservation date", title);
        assertTrue(title, title.contains(app().getString(R.string.test_customer1_surname)));
        assertEquals(AlarmAudioService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // After firing, one alarm at the same time is still scheduled.
        assertOneAlarmAt(at);

        // moved a day later: the alarm moves with it
        ed = openEditor(main, id);
        ed.findViewById(R.id.rsv_from_btn).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        Calendar to = noon(2);
        // The result gives the new date as y, m, d, repeats the picker's own date as fy, fm, fd,
        // and names the picked button in svi.
        Intent picked = new Intent().putExtra("svi", R.id.rsv_from_btn)
                .putExtra("y", to.get(Calendar.YEAR)).putExtra("m", to.get(Calendar.MONTH)).putExtra("d", to.get(Calendar.DATE))
                .putExtra("fy", pick.getIntExtra("y", -1)).putExtra("fm", pick.getIntExtra("m", -1)).putExtra("fd", pick.getIntExtra("d", -1));
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, picked);
        save(ed);
        // Moved to the day after tomorrow, the alarm is at its noon minus one hour.
        assertOneAlarmAt(noon(2).getTimeInMillis() - 3600_000L);

        // deleted: its alarm goes
        ed = openEditor(main, id);
        ed.findViewById(R.id.delete_btn).performClick();
        // Confirms the delete in the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(0, alarms().size());
    }
}
