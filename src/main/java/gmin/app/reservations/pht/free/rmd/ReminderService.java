/*
 * Schedules, cancels and delivers reservation reminders through AlarmManager and an IntentService.
 * onHandleIntent routes the schedule and cancel actions, and the boot action treated as schedule,
 * to dispatchAction, which loads the reminder candidates and calls scheduleReminders or
 * cancelReminders for each one. The reminder action starts a ReminderWorker thread for the minute
 * carried in the intent extras. The worker posts a notification for each reservation due in that
 * minute, hands collected SMS texts to an external SMS library service, and may start alarm audio.
 * A static wake lock is shared by acquireWakeLock, releaseWakeLock and onDestroy, and it is held
 * while the worker runs.
 */
package gmin.app.reservations.pht.free.rmd;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dialogs.CallLogLibDialog;
import consent.ConsentChecker;
import util.ReminderScheduler;

import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.DbInitializer;
import app.common.NotificationHelper;
import app.common.ReminderDialog;
import app.common.ReservationPetRow;
import app.common.ResourceTable;
import app.common.ThemeUtils;
import app.common.UserTable;

/**
 * Every public helper is static, so activities and receivers can schedule or cancel reminders
 * without starting the service. Only the reminder worker needs a service instance.
 */
public class ReminderService extends IntentService
{
    /**
     * A single wake lock is shared by all instances and by the static helpers. It is null when
     * none has been acquired or after a release.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Set for each reminder intent so that onHandleIntent can poll it until it finishes.
     */
    ReminderWorker worker;
    /**
     * Set in onCreate, which runs before any onHandleIntent call, and passed to dispatchAction and
     * to the worker.
     */
    Context appContext;
    /**
     * Holds only the schedule and cancel actions, added in the constructor. onHandleIntent uses
     * matchAction to send just these two straight to dispatchAction.
     */
    private IntentFilter actionFilter = new IntentFilter();

    public ReminderService()
    {
        // The string passed to super names the IntentService's worker thread.
        super("XTRH");
        actionFilter.addAction(ACTION_SCHEDULE_TODAY); //Schedule reminders
        actionFilter.addAction(ACTION_CANCEL_TDAY);    //Cancel reminders
    }

    /**
     * Both daily alarms are cancelled first, whatever the action is. The candidates are then
     * fetched for the current time, and the action is applied to each candidate. A failed lookup
     * is printed and handled like an empty list, so the database is closed on every path.
     */
    public static void dispatchAction(Context context, String action, String reservationID)
    {
        cancelDailyAlarms(context);

        DatabaseHelper dataDb = new DatabaseHelper(context);

        ArrayList<ReservationPetRow> reservations = null;
        try
        {
            reservations = ReservationRepository.getReminderCandidates(context, dataDb, System.currentTimeMillis());
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        if (reservations != null && reservations.size() != 0)
        {
            for (ReservationPetRow reminderEntry:reservations)
            {
                // Any action other than these two leaves each candidate untouched.
                if(ACTION_SCHEDULE_TODAY.equals(action)) scheduleReminders(context, reminderEntry.getId()); else
                if(ACTION_CANCEL_TDAY.equals(action)) cancelReminders(context, reminderEntry.getId());
            }
            dataDb.close();
        }
        else
            dataDb.close();
    }

    /**
     * The schedule and cancel codes are matched through actionFilter. The boot code is mapped to
     * scheduling, and the reminder code is the action of every alarm intent built here.
     */
    private static final String ACTION_SCHEDULE_TODAY = "ST";
    private static final String ACTION_CANCEL_TDAY = "RM";
    protected static final String ACTION_BOOT = "BT";
    protected static final String ACTION_REMINDER = "AT";
    /**
     * The tag is passed to ReminderScheduler each time a wake lock is acquired.
     */
    public static String wakeLockTag(){ return "pht:lt:WL7A43k93aU"; }

    /**
     * An explicit intent names the SMS library's service by package and class, both taken from
     * resources. The result is true only when PackageManager resolves at least one service for it.
     */
    public static boolean isSmsServiceAvailable(Context context)
    {
        boolean smsServiceAvailable = false;
        Intent smsServiceIntent = new Intent();
        smsServiceIntent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcD));

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> lst = pm.queryIntentServices(smsServiceIntent, 0);
        if(lst.size() > 0 ) smsServiceAvailable = true;

        for(ResolveInfo res: lst)
        {
        }

        return smsServiceAvailable;
    }

    /**
     * The result is false when the SMS library package is absent or any lookup throws, because the
     * catch leaves hasPermissions false. The result is true when the package requests no
     * permissions at all.
     */
    public static boolean hasRequiredPermissions(Context pCtx)
    {
        final PackageManager packageManager = pCtx.getPackageManager();
        boolean hasPermissions = false;
        String[] permissions = null;
        try
        {
            PackageInfo info = packageManager.getPackageInfo(
                    pCtx.getString(R.string.libsms_pkg),
                    PackageManager.GET_PERMISSIONS);
            permissions = info.requestedPermissions;//This array contains the requested permissions.
            if(permissions == null) return true;
            boolean granted = true;
            for (int c=0; c<permissions.length; c++)
            {
                if(permissions[c]==null || permissions[c].isEmpty()) continue;
                // Before Android P only READ_PHONE_STATE, SEND_SMS and WAKE_LOCK are checked. From
                // P onward every non-empty requested permission must be granted.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !permissions[c].equals(Manifest.permission.READ_PHONE_STATE) && !permissions[c].equals(Manifest.permission.SEND_SMS) && !permissions[c].equals(Manifest.permission.WAKE_LOCK)) continue;
                // requestedPermissionsFlags runs parallel to requestedPermissions, so index c
                // describes the same permission. A single ungranted permission makes the result
                // false.
                if ((info.requestedPermissionsFlags[c] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0)
                    granted = false;
            }
            hasPermissions = granted;
        }
        catch (Exception x){ }

        return hasPermissions;
    }

    /**
     * The lock is released only while it is held. The field is then cleared so that the next
     * acquireWakeLock creates a fresh lock.
     */
    public static void releaseWakeLock(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            new ReminderScheduler().release(context, wakeLock);
            wakeLock = null;
        }
    }

    /**
     * The same fire time that scheduleReminders computes is rebuilt here for each enabled mode,
     * along with the same action, data URI and request code. PendingIntent matching ignores
     * extras, so the cancel hits the alarm that was set for that minute. The method returns at
     * once if the reservation cannot be read.
     */
    public static void cancelReminders(Context context, long id)
    {
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        DatabaseHelper dataDb = new DatabaseHelper(context);
        ContentValues rLocal = ReservationRepository.getReservationValues(id, context, dataDb);
        if(rLocal==null) { dataDb.close(); return; }

        Calendar when = Calendar.getInstance();

        Intent intent = new Intent(context, ReminderReceiver.class);
        int nd;

        // A mode of -1 means that reminder type is off. Any larger value is passed to
        // ReminderDialog.nextReminderTime together with the base time.
        if( rLocal.getAsInteger(context.getString(R.string.tc_reminder_mode)).intValue() > -1)
        {
            when.set(Calendar.SECOND, 0);
            // The base is noon on the reservation day. The stored month goes straight into
            // Calendar.set, which counts months from 0.
            when.set(rLocal.getAsInteger(context.getString(R.string.tc_reservation_year )),
                     rLocal.getAsInteger(context.getString(R.string.tc_reservation_month)),
                     rLocal.getAsInteger(context.getString(R.string.tc_reservation_day  )),
                     12,0,0);
            long rmdbase = when.getTimeInMillis();
            when.setTimeInMillis(ReminderDialog.nextReminderTime(rLocal.getAsInteger(context.getString(R.string.tc_reminder_mode)), rmdbase));

            intent.setAction(ACTION_REMINDER);
            intent.putExtra("id", id);

            intent.putExtra("ry", when.get(Calendar.YEAR));
            intent.putExtra("rm", when.get(Calendar.MONTH));
            intent.putExtra("rd", when.get(Calendar.DAY_OF_MONTH));
            intent.putExtra("rh", when.get(Calendar.HOUR_OF_DAY));
            intent.putExtra("rhm", when.get(Calendar.MINUTE));

            // The fire minute is packed into one int as dayOfYear*3600 + hour*60 + minute. For
            // example, day 45 at 9:30 gives 162000+540+30 = 162570. Because hour*60+minute is at
            // most 1439, which is below 3600, different minutes within one year never share a
            // code.
            nd = when.get(Calendar.DAY_OF_YEAR)*60*60 + when.get(Calendar.HOUR_OF_DAY)*60 + when.get(Calendar.MINUTE);

            // The URI and the request code both carry nd. Reservations whose reminders fall in the
            // same minute therefore share one PendingIntent.
            intent.setData(Uri.parse("myalarms://" + nd));
            am.cancel(PendingIntent.getBroadcast(context, nd, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The calendar and the intent from the first block are reused, and the extras are simply
        // overwritten.
        if( rLocal.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)).intValue() > -1)
        {
            when.set(Calendar.SECOND, 0 );
            when.set(rLocal.getAsInteger(context.getString(R.string.tc_reservation_year )),
                    rLocal.getAsInteger(context.getString(R.string.tc_reservation_month)),
                    rLocal.getAsInteger(context.getString(R.string.tc_reservation_day  )),
                    12,0,0);

            long rmdbase = when.getTimeInMillis();
            when.setTimeInMillis(ReminderDialog.nextReminderTime(rLocal.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)), rmdbase));

            intent.setAction(ACTION_REMINDER);
            intent.putExtra("id", id);
            intent.putExtra("ry", when.get(Calendar.YEAR));
            intent.putExtra("rm", when.get(Calendar.MONTH));
            intent.putExtra("rd", when.get(Calendar.DAY_OF_MONTH));
            intent.putExtra("rh", when.get(Calendar.HOUR_OF_DAY));
            intent.putExtra("rhm", when.get(Calendar.MINUTE));

            nd = when.get(Calendar.DAY_OF_YEAR)*60*60 + when.get(Calendar.HOUR_OF_DAY)*60 + when.get(Calendar.MINUTE);
            intent.setData(Uri.parse("myalarms://" + nd));
            am.cancel(PendingIntent.getBroadcast(context, nd, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        dataDb.close();
    }

    /**
     * Two broadcasts are cancelled, both with request code 0 and no data URI. Only action, class,
     * data and request code take part in matching, so the date extras do not change which alarm is
     * hit.
     */
    public static void cancelDailyAlarms(Context context)
    {
        Calendar when = null;
        // The three arrays are read by the same index, giving 00:00:16 for the first alarm and
        // 00:03:16 for the second.
        int [] hh = {0,0};
        int [] mm = {0,3};
        int [] ss = {16,16};

        AlarmManager am;
        for(int i=0; i<2; i++)
            try
            {
                am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                when = Calendar.getInstance();
                when.setTimeInMillis(System.currentTimeMillis());
                when.set(Calendar.HOUR_OF_DAY, hh[i]);
                when.set(Calendar.MINUTE, mm[i]);
                when.set(Calendar.SECOND, ss[i]);

                // The time is moved to the same clock time on the next day.
                when.add(Calendar.DAY_OF_MONTH, 1);

                Intent intent = new Intent(context, ReminderReceiver.class);
                intent.setAction(ACTION_REMINDER);

                intent.putExtra("ry", when.get(Calendar.YEAR));
                intent.putExtra("rm", when.get(Calendar.MONTH));
                intent.putExtra("rd", when.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("rh", when.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", when.get(Calendar.MINUTE));

                am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Each enabled mode gets one exact RTC_WAKEUP alarm that may fire while idle, at the time from
     * nextReminderTime. Times that are not later than now are skipped without any error.
     */
    public static void scheduleReminders(Context context, long id)
    {
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        DatabaseHelper dataDb = new DatabaseHelper(context);
        ContentValues rLocal = ReservationRepository.getReservationValues(id, context, dataDb);
        if(rLocal==null) { dataDb.close(); return; }

        Calendar rslut = Calendar.getInstance();
        Calendar rnow = Calendar.getInstance();
        long timeNow = rnow.getTimeInMillis();
        // timeOf is reused by both mode blocks and is overwritten in each one.
        long timeOf = 0l;

        Intent intent = new Intent(context, ReminderReceiver.class);
        int nd;

        if( rLocal.getAsInteger(context.getString(R.string.tc_reminder_mode)).intValue() > -1)
        {
            rslut.set(Calendar.SECOND, 0 );
            rslut.set(rLocal.getAsInteger(context.getString(R.string.tc_reservation_year )),
                      rLocal.getAsInteger(context.getString(R.string.tc_reservation_month)),
                      rLocal.getAsInteger(context.getString(R.string.tc_reservation_day  )),
                      12,0,0);
            long rmdbase = rslut.getTimeInMillis();

            timeOf = ReminderDialog.nextReminderTime(rLocal.getAsInteger(context.getString(R.string.tc_reminder_mode)), rmdbase);
            // The comparison is strict, so a reminder due exactly now is not scheduled.
            if(timeOf > timeNow) {
                rslut.setTimeInMillis(timeOf);

                intent.setAction(ACTION_REMINDER);
                intent.putExtra("id", id);
                intent.putExtra("ry", rslut.get(Calendar.YEAR));
                intent.putExtra("rm", rslut.get(Calendar.MONTH));
                intent.putExtra("rd", rslut.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("rh", rslut.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", rslut.get(Calendar.MINUTE));

                nd = rslut.get(Calendar.DAY_OF_YEAR)*60*60 + rslut.get(Calendar.HOUR_OF_DAY)*60 + rslut.get(Calendar.MINUTE);
                intent.setData(Uri.parse("myalarms://" + nd));
                // AlarmManagerCompat chooses the exact-while-idle call that suits the running API
                // level.
                AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, timeOf, PendingIntent.getBroadcast(context, nd, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // If both modes produce the same minute, nd is the same. This set then replaces the first
        // through FLAG_UPDATE_CURRENT, and one alarm covers both, which the worker handles because
        // it checks both modes.
        if( rLocal.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)).intValue() > -1 )
        {
            rslut.set(Calendar.SECOND, 0 );
            rslut.set(rLocal.getAsInteger(context.getString(R.string.tc_reservation_year )),
                    rLocal.getAsInteger(context.getString(R.string.tc_reservation_month)),
                    rLocal.getAsInteger(context.getString(R.string.tc_reservation_day  )),
                    12,0,0);
            long rmdbase = rslut.getTimeInMillis();

            timeOf = ReminderDialog.nextReminderTime(rLocal.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)), rmdbase);
            if(timeOf > timeNow)
            {
                rslut.setTimeInMillis(timeOf);

                intent.setAction(ACTION_REMINDER);
                intent.putExtra("id", id);
                intent.putExtra("ry", rslut.get(Calendar.YEAR));
                intent.putExtra("rm", rslut.get(Calendar.MONTH));
                intent.putExtra("rd", rslut.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("rh", rslut.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", rslut.get(Calendar.MINUTE));

                nd = rslut.get(Calendar.DAY_OF_YEAR) * 60 * 60 + rslut.get(Calendar.HOUR_OF_DAY) * 60 + rslut.get(Calendar.MINUTE);
                intent.setData(Uri.parse("myalarms://" + nd));
                AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, timeOf, PendingIntent.getBroadcast(context, nd, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        dataDb.close();
    }

    /**
     * A lock that is already held is kept. A new one is requested only when there is none or the
     * old one has been released.
     */
    public static void acquireWakeLock(Context context)
    {
        if (wakeLock == null || !wakeLock.isHeld())
        {
            wakeLock = new ReminderScheduler().acquire(context, ReminderService.wakeLockTag());
        }
    }

    /**
     * The worker is an inner class so that it can use the service's getString,
     * getSharedPreferences and enableAlarmAudio. Each run handles the single minute given to the
     * constructor.
     */
    class ReminderWorker extends Thread
    {
        DatabaseHelper dbHelper = null;
        Context context;
        int year, month, day, hour, minute;
        public ReminderWorker(Context pContext, int pYear, int pMonth, int pDay, int pHour, int pMinute)
        {
            this.context = pContext;
            // The worker owns this helper and closes it at the end of run.
            this.dbHelper = new DatabaseHelper(context);
            year = pYear;
            month = pMonth;
            day = pDay;
            hour = pHour;
            minute = pMinute;
        }

        @Override
        public void run()
        {
            super.run();
            // The calendar is set to the fire minute. Seconds and milliseconds keep their current
            // values.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.YEAR, year);
            now.set(Calendar.MONTH, month);
            now.set(Calendar.DAY_OF_MONTH, day);
            now.set(Calendar.HOUR_OF_DAY, hour);
            now.set(Calendar.MINUTE, minute);

            DbInitializer dbInitializer = new DbInitializer(context);
            ArrayList<String> bluetoothReminderDates = new ArrayList<>();
            ArrayList<String> bluetoothReminderItems = new ArrayList<>();
            bluetoothReminderDates.clear();
            bluetoothReminderItems.clear();

            ArrayList<String> callerNames = new ArrayList<>();
            ArrayList<String> callerTels = new ArrayList<>();
            ArrayList<String> callerTexts = new ArrayList<>();
            callerNames.clear();
            callerTels.clear();
            callerTexts.clear();

            // Candidates are looked up relative to the fire minute, not the wall clock.
            ArrayList<ReservationPetRow> reservations = ReservationRepository.getReminderCandidates(context, this.dbHelper, now.getTimeInMillis());
            String remUsr;
            long rmdbase;
            if(reservations!=null && reservations.size() != 0)
            {
                // This reschedules every candidate at the current time, so the reminders that are
                // still ahead get their alarms again.
                dispatchAction(context, ACTION_SCHEDULE_TODAY, "");

                // This calendar is reused for each reservation, first for its base time and then
                // for its reminder times.
                Calendar resrStart = Calendar.getInstance();
                resrStart.set(Calendar.HOUR_OF_DAY, 00);
                resrStart.set(Calendar.MINUTE, 00);
                resrStart.set(Calendar.SECOND, 00);

                LinearLayout.LayoutParams lp_ctrls = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams lp_chbx = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp_chbx.leftMargin = 5;

                // Both counters start at -1 and are incremented before use, so each one equals the
                // last index written in its lists. A value of -1 means nothing was collected.
                int countSmsRems = -1;
                int countNoteRems = -1;
                // These record the date of the first reservation that gets a notification in this
                // run.
                int noteYear = -1;
                int noteMonth = -1;
                int noteDay = -1;

                for (ReservationPetRow reservation: reservations)
                {
                    // Reservations in the cache state are skipped, and so are those with both
                    // reminder modes off.
                    if(reservation.getValues().getAsInteger(context.getString(R.string.tc_reservation_state)).intValue() == context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) continue;
                    if(reservation.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)).intValue() == -1 && reservation.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)).intValue() == -1) continue;

                    resrStart.set(  reservation.getValues().getAsInteger(context.getString(R.string.tc_reservation_year )).intValue(),
                            reservation.getValues().getAsInteger(context.getString(R.string.tc_reservation_month)).intValue(),
                            reservation.getValues().getAsInteger(context.getString(R.string.tc_reservation_day  )).intValue(),
                            12,0,0);

                    rmdbase = resrStart.getTimeInMillis();

                    if(reservation.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)).intValue() > -1)
                    {
                        resrStart.setTimeInMillis(ReminderDialog.nextReminderTime(reservation.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)), rmdbase));

                        // Only a reservation whose SMS reminder falls in exactly the alarm's year,
                        // month, day, hour and minute is handled. An alarm at 9:30 therefore
                        // ignores a reminder computed for 9:31.
                        if (year == resrStart.get(Calendar.YEAR)
                                && month == resrStart.get(Calendar.MONTH)
                                && day == resrStart.get(Calendar.DAY_OF_MONTH)
                                && hour == resrStart.get(Calendar.HOUR_OF_DAY)
                                && minute == resrStart.get(Calendar.MINUTE))
                        {
                            // The calendar is reset to the reservation day, so the date placed in
                            // the text is the reservation's date and not the reminder's.
                            resrStart.setTimeInMillis(rmdbase);

                            remUsr = "";
                            String remUsrTel = "";
                            // Any failure while reading the user leaves the phone number empty,
                            // and the length check below then skips this reservation.
                            try
                            {
                                ContentValues userLocal;
                                userLocal = UserTable.readUser(reservation.getValues().getAsLong(context.getString(R.string.tc_reservation_user_id)).longValue(), context, dbHelper);
                                remUsr = UserTable.formatName(context, dbHelper, reservation.getValues().getAsLong(context.getString(R.string.tc_reservation_user_id)).longValue(), 2);
                                remUsrTel = userLocal.getAsString(context.getString(R.string.tc_user_tel_no));
                            } catch (Exception e_usr) { }

                            // A phone number must have at least four characters after trimming.
                            if(remUsrTel.trim().length() >= 4)
                            {
                                String pets = ReservationRepository.getPetNames(reservation.getId(), context, dbHelper);
                                if(pets.length() > 0) remUsr += " / " + pets;

                                // The message starts from the configured template. Each
                                // placeholder, whose text comes from resources, is replaced in
                                // turn.
                                String sms = dbInitializer.getConfigValue(context.getString(R.string.appCfg_msgRmdTemplate));
                                sms = sms.replace(context.getString(R.string.smsPattern_date), DateTimeFormats.formatDate(context, resrStart));
                                sms = sms.replace(context.getString(R.string.smsPattern_duration), DateTimeFormats.formatDayCount(
                                        context, reservation.getValues().getAsInteger(context.getString(R.string.tc_reservation_duration)).intValue()));

                                ContentValues resource = ResourceTable.getResourceValues(reservation.getValues().getAsLong(context.getString(R.string.tc_reservation_srvc_id)).longValue(), context, dbHelper);
                                // The resource note is filled in only when the resource exists and
                                // has values.
                                if(resource!=null && resource.size() > 0) sms = sms.replace(getApplicationContext().getString(R.string.smsPattern_resource), resource.getAsString(getApplicationContext().getString(R.string.tc_res_note)));

                                sms = sms.replace(context.getString(R.string.smsPattern_fname), UserTable.formatName(context, dbHelper, reservation.getValues().getAsLong(context.getString(R.string.tc_reservation_user_id)).longValue(), 0));
                                sms = sms.replace(context.getString(R.string.smsPattern_name), UserTable.formatName(context, dbHelper, reservation.getValues().getAsLong(context.getString(R.string.tc_reservation_user_id)).longValue(), 1));
                                sms = sms.replace(context.getString(R.string.smsPattern_signature), dbInitializer.getConfigValue(context.getString(R.string.app_cfg_param_sms_sign)));

                                // The three lists stay parallel, so one index gives the name,
                                // number and text of a single message.
                                ++countSmsRems;
                                callerNames.add(countSmsRems, remUsr);
                                callerTels.add(countSmsRems, remUsrTel);
                                callerTexts.add(countSmsRems, sms);
                            }
                        }
                    }

                    // The notification reminder uses its own mode, with the same exact-minute
                    // match as the SMS reminder.
                    if( reservation.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)).intValue() > -1)
                    {
                        resrStart.setTimeInMillis(ReminderDialog.nextReminderTime(reservation.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)), rmdbase));
                        if(year == resrStart.get(Calendar.YEAR)
                                && month == resrStart.get(Calendar.MONTH)
                                && day == resrStart.get(Calendar.DAY_OF_MONTH)
                                && hour == resrStart.get(Calendar.HOUR_OF_DAY)
                                && minute == resrStart.get(Calendar.MINUTE))
                        {
                            if(noteYear == -1)
                            {
                                noteYear = resrStart.get(Calendar.YEAR);
                                noteMonth = resrStart.get(Calendar.MONTH);
                                noteDay = resrStart.get(Calendar.DAY_OF_MONTH);
                            }

                            // A notification is posted only when both the user and the service can
                            // be read.
                            ContentValues userLocal = UserTable.readUser(reservation.getValues().getAsLong(context.getString(R.string.tc_reservation_user_id)).longValue(), context, dbHelper);

                            if(userLocal != null)
                            {
                                ContentValues service = ResourceTable.getResourceValues(reservation.getValues().getAsLong(context.getString(R.string.tc_reservation_srvc_id)).longValue(), context, dbHelper);
                                if(service != null)
                                {
                                    resrStart.setTimeInMillis(rmdbase);

                                    resrStart.setTimeInMillis(rmdbase);
                                    // The label is built as short name / surname, then the first
                                    // name if it is non-empty, then / and the pet names if there
                                    // are any.
                                    remUsr = service.getAsString(context.getString(R.string.tc_res_shortName)) + " / " + userLocal.getAsString(context.getString(R.string.tc_user_surname));
                                    if(!userLocal.getAsString(context.getString(R.string.tc_user_name)).isEmpty())  remUsr += " " + userLocal.getAsString(context.getString(R.string.tc_user_name));
                                    String pets = ReservationRepository.getPetNames(reservation.getId(), context, dbHelper);
                                    if(pets.length() > 0) remUsr += " / " + pets;

                                    ++countNoteRems;
                                    bluetoothReminderDates.add(countNoteRems, DateTimeFormats.formatDate(context, resrStart));
                                    bluetoothReminderItems.add(countNoteRems, remUsr);

                                    // The reservation id is reduced modulo Integer.MAX_VALUE so it
                                    // fits an int. For example, 2147483650 becomes 3. The same
                                    // reservation always maps to the same notification id, so a
                                    // later reminder replaces the earlier one.
                                    int nid = (int)(reservation.getId() % Integer.MAX_VALUE);
                                    NotificationHelper.showReminder(context,
                                            getString(R.string.text_NC_ID_Notifications_stbar),
                                            getString(R.string.text_NCname_Notifications_stbar),
                                            nid,
                                            DateTimeFormats.formatDate(context, resrStart) + "  " + remUsr,
                                            R.drawable.notify_ico_rsv);
                                }
                            }
                        }
                    }
                }

                // Messages go out only if at least one was collected and the SMS library service
                // resolves.
                if(countSmsRems > -1 && isSmsServiceAvailable(context))
                {
                    // The analytics event is logged only with consent, and any failure while
                    // logging is ignored.
                    if(ConsentChecker.isConsentGranted(context)) try
                    {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        Bundle event = new Bundle();
                        event.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-R-pht-free");
                        event.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_r_pht_free");
                        event.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_r_cnt");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, event);
                    } catch (Exception gax) { }

                    Intent sendSmsIntent = new Intent();
                    sendSmsIntent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcR));
                    sendSmsIntent.putExtra("an", context.getString(R.string.app_name));
                    sendSmsIntent.putExtra("cn", callerNames);
                    sendSmsIntent.putExtra("tn", callerTels);
                    sendSmsIntent.putExtra("ts", callerTexts);
                    sendSmsIntent.setAction("RUN");
                    // From Android O onward the library service is started as a foreground
                    // service.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(sendSmsIntent); else ContextCompat.startForegroundService(context, sendSmsIntent);
                }

                if(countNoteRems > -1)
                {
                    // The flag is read before enableAlarmAudio sets it below. On a run where it is
                    // still unset, no local broadcast is sent.
                    if (true == getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", false))
                    {
                        Intent intent;
                        intent = new Intent(context.getPackageName() + ".adu");
                        intent.putExtra("dta", bluetoothReminderDates);
                        intent.putExtra("ita", bluetoothReminderItems);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    enableAlarmAudio();
                }

            }
            // The helper is closed whether or not any candidates were found.
            if(dbHelper!=null) dbHelper.close();
        }
    }//ReminderWorker

    /**
     * Shows a dialog telling the user that the SMS library is required, with a link to get it.
     */
    public static void showSmsLibRequired(Activity p_activity)
    {
        CallLogLibDialog.show(p_activity, "!", p_activity.getString(R.string.text_SmsLibRequired), "http://www.vendor.example/apps/SMSlib");
    }

    // The SMS library asks for its own permissions: without it installed, the user is told it is
    // required; otherwise its list screen is started in permissions mode, as the reservation editor does.
    public static void requestSmsPermission(Activity p_activity)
    {
        if (!isSmsServiceAvailable(p_activity)) {
            showSmsLibRequired(p_activity);
            return;
        }
        Intent smIntent = new Intent();
        smIntent.setClassName(p_activity.getString(R.string.libsms_pkg),
                p_activity.getString(R.string.libsms_pkg) + ".ItemsListAct");
        smIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        smIntent.putExtra("po", true);
        // The current theme is passed to the library screen.
        smIntent.putExtra("thi", ThemeUtils.getCurrentTheme(p_activity));
        p_activity.startActivity(smIntent);
    }

    /**
     * The "alen" flag is persisted with commit, which writes synchronously, before the audio
     * service is prepared and started.
     */
    private void enableAlarmAudio()
    {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean("alen", true);
        ed.commit();
        AlarmAudioService.prepare(getApplicationContext());
        startService(new Intent(getApplicationContext(), AlarmAudioService.class));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Any wake lock still held when the service stops is released here.
     */
    @Override
    public void onDestroy()
    {
        if (wakeLock != null && wakeLock.isHeld()) {
            new ReminderScheduler().release(getApplicationContext(), wakeLock);
            wakeLock = null;
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time. From Android O the
     * service enters the foreground with a silent, minimum-priority notification before any work
     * starts.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        // This extra is passed to dispatchAction as the reservation id.
        String fnc = intent.getStringExtra("notificationId");

        final String channelID = getString(R.string.text_NC_ID_BgProcessing);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel crecalTrayIconBgProcessing = new NotificationChannel(
                    channelID, getString(R.string.text_NCname_BgProcessing),
                    NotificationManager.IMPORTANCE_NONE);
            crecalTrayIconBgProcessing.setShowBadge(false);
            // The channel has no sound, and IMPORTANCE_NONE keeps its notifications from
            // interrupting the user.
            crecalTrayIconBgProcessing.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            NotificationManagerCompat.from(getApplicationContext()).createNotificationChannel(crecalTrayIconBgProcessing);
            startForeground(100, new NotificationCompat.Builder(getApplicationContext(), channelID)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.stbar_bgtask)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_ico))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setAutoCancel(true)
                    .setContentText(getString(R.string.text_dataPreparation).replace(":","")).build());
        }

        // The schedule and cancel actions go straight through. The boot action is turned into
        // scheduling, and the reminder action starts the worker.
        if(actionFilter.matchAction(action))
        {
            dispatchAction(appContext, action, fnc);
        } else
            if(action.equals(ReminderService.ACTION_BOOT))
            {
                dispatchAction(appContext, ACTION_SCHEDULE_TODAY, fnc);
            } else
                if(action.equals(ReminderService.ACTION_REMINDER))
                {
                    // The wake lock is held for the worker's whole run.
                    acquireWakeLock(getApplicationContext());

                    // A missing extra stays -1. No Calendar field returns -1, so no reservation
                    // matches the minute and nothing is sent.
                    int y = intent.getIntExtra("ry", -1);
                    int mo= intent.getIntExtra("rm", -1);
                    int d = intent.getIntExtra("rd", -1);
                    int h = intent.getIntExtra("rh", -1);
                    int mi= intent.getIntExtra("rhm", -1);

                    worker = new ReminderWorker(appContext, y, mo, d, h, mi);
                    worker.start();
                    long waitNow = System.currentTimeMillis();
                    // The loop keeps onHandleIntent from returning until the worker ends or 300000
                    // ms (five minutes) pass. This keeps the service, and with it the wake lock,
                    // alive while the worker runs.
                    while (worker.isAlive()) {
                        if (System.currentTimeMillis() - waitNow < 300000) ; else break; //5 min max.
                    }

                    releaseWakeLock(getApplicationContext());
                }
    }
}
