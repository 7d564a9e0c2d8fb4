/*
 * Checks the group message screen end to end under Robolectric. Each test seeds extra customers or
 * reservations into the app database, registers an activity that answers smsto: send intents,
 * opens MassMessageActivity2 from the main menu, picks recipients by mode and then checks the
 * recipient count shown and the SMS intent sent. The first test selects a customer group, where a
 * customer without a number is not counted. The second test covers the reservation-group,
 * reservation-date and resource modes against the default date range. The SMS intent is started
 * from another thread, so smsIntent polls for it instead of reading it once.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common.DatabaseHelper;
import app.common.ResourceTable;
import app.common.UserTable;

/** Job 20: the main menu's "group message" sends one SMS intent to the numbers of the chosen group. */
@RunWith(RobolectricTestRunner.class)
public class MassMessageTest {

    static void idle() {
        // Runs the tasks queued on the main looper, such as work posted by clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A messaging app on the device, which the SMS intent goes to. */
    static void installSmsApp() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName sms = new ComponentName("org.example.sms", "org.example.sms.Compose");
        // Adds an activity whose filter takes ACTION_SENDTO in the DEFAULT category with the smsto
        // scheme, so an smsto: intent resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter f = new IntentFilter(Intent.ACTION_SENDTO);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("smsto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sms, f);
    }

    /** Opens the group message screen the way the main menu does. */
    static MassMessageActivity2 openGroupMessage(CsAppMl24Activity main) {
        // This view opens the main menu as a dialog, and the group message entry is clicked inside
        // it.
        main.findViewById(R.id.gap_view1).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.app_opt_grpmsg).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Checks that the menu launched MassMessageActivity2, then builds the screen from that
        // same intent so its extras are kept.
        assertEquals(MassMessageActivity2.class.getName(), next.getComponent().getClassName());
        MassMessageActivity2 mm = Robolectric.buildActivity(MassMessageActivity2.class, next).setup().get();
        idle();
        return mm;
    }

    static long firstCustomerGroup(Application app) {
        // Table and column names come from string resources, and the number is passed as a bound
        // argument.
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT "
                + app.getString(R.string.tc_user_group_dbId) + " FROM " + app.getString(R.string.db_tbl_user)
                + " WHERE " + app.getString(R.string.tc_user_tel_no) + " = ?", new String[] {"+41601601601"})) {
            // A customer with this number must already exist, or the cursor has no row for getLong
            // to read.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void groupMessageReachesExactlyThatGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CsAppMl24Activity main = AppStart.mainScreen();
        long group = firstCustomerGroup(app);
        // a second customer in the first seeded customer's group, and one of that group without a number
        ContentValues u = new ContentValues();
        u.put(app.getString(R.string.tc_user_surname), "Second");
        u.put(app.getString(R.string.tc_user_group_dbId), group);
        u.put(app.getString(R.string.tc_user_tel_no), "+44700700700");
        // The same ContentValues is reused, so the second customer keeps the group and only the
        // surname and number change, with an empty number.
        UserTable.insertUser(u, main, new DatabaseHelper(app));
        u.put(app.getString(R.string.tc_user_surname), "NoPhone");
        u.put(app.getString(R.string.tc_user_tel_no), "");
        UserTable.insertUser(u, main, new DatabaseHelper(app));
        installSmsApp();

        MassMessageActivity2 mm = openGroupMessage(main);
        LinearLayout rows = mm.findViewById(R.id.cb_rows_ll);
        RowCheckBox groupBox = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The first child of each row is a RowCheckBox that holds the database id of its
            // group.
            RowCheckBox cb = (RowCheckBox) ((LinearLayout) rows.getChildAt(i)).getChildAt(0);
            if (cb.getRowId() == group) groupBox = cb;
        }
        assertNotNull("a row for the customer group", groupBox);
        groupBox.performClick();
        // Two recipients, the seeded customer and the second one; the customer with an empty
        // number is not counted.
        assertEquals("2", ((TextView) mm.findViewById(R.id.msgsnum_tv)).getText().toString());

        ((EditText) mm.findViewById(R.id.msg_text)).setText("Open on Sunday");
        // The click must return within 5000 ms, so the sending cannot finish inside the click
        // handler.
        long start = System.currentTimeMillis();
        mm.findViewById(R.id.send_btn).performClick();
        assertTrue("the send button answers at once", System.currentTimeMillis() - start < 5000);
        Intent sms = smsIntent(mm);
        assertNotNull("SMS intent", sms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The scheme-specific part lists the numbers separated by commas, and they are sorted
        // because their order is not fixed.
        String[] to = sms.getData().getSchemeSpecificPart().split(",");
        java.util.Arrays.sort(to);
        assertEquals("[+41601601601, +44700700700]", java.util.Arrays.toString(to));
        assertEquals("Open on Sunday", sms.getStringExtra("sms_body"));
    }

    /** The messaging app is opened from the sending thread: wait up to 5 s for it. */
    static Intent smsIntent(MassMessageActivity2 mm) throws InterruptedException {
        Intent sms = shadowOf(mm).getNextStartedActivity();
        // Up to 500 polls of 10 ms each, which is the 5 s the SMS intent has to appear.
        for (int i = 0; i < 500 && sms == null; i++) {
            Thread.sleep(10);
            sms = shadowOf(mm).getNextStartedActivity();
        }
        return sms;
    }

    static RowCheckBox rowBox(MassMessageActivity2 mm, long rowId) {
        LinearLayout rows = mm.findViewById(R.id.cb_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            RowCheckBox cb = (RowCheckBox) ((LinearLayout) rows.getChildAt(i)).getChildAt(0);
            if (cb.getRowId() == rowId) return cb;
        }
        // Null when no row carries that id.
        return null;
    }

    static long userId(DatabaseHelper db, Application app, String tel) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM " + app.getString(R.string.db_tbl_user) + " WHERE "
                + app.getString(R.string.tc_user_tel_no) + " = ?", new String[] {tel})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    static String count(MassMessageActivity2 mm) {
        return ((TextView) mm.findViewById(R.id.msgsnum_tv)).getText().toString();
    }

    /**
     * Opens the mode dialog, clicks the chosen option, lets the screen reload, and returns the
     * count it then shows.
     */
    static String chooseMode(MassMessageActivity2 mm, int option) {
        mm.findViewById(R.id.to_mode_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        idle();
        return count(mm);
    }

    /** The other modes: reservation group (its reservations in the dates), reservation dates (all), resource. */
    @Test
    public void reservationModesCollectTheirCustomers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CsAppMl24Activity main = AppStart.mainScreen();
        DatabaseHelper db = new DatabaseHelper(app);
        // seeded: customer 1 (+41601601601) booked from today and tomorrow, customer 2 (+42602602602) from today
        ContentValues r2;
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM " + app.getString(R.string.db_tbl_reservation) + " WHERE "
                + app.getString(R.string.tc_reservation_user_id) + " = ?", new String[] {"" + userId(db, app, "+42602602602")})) {
            c.moveToFirst();
            // The second customer's reservation values serve as the template for the new
            // reservation, keeping its group and resource.
            r2 = ReservationRepository.getReservationValues(c.getLong(0), main, db);
        }
        long group2 = r2.getAsLong(app.getString(R.string.tc_rsv_group_dbId));
        long resource2 = r2.getAsLong(app.getString(R.string.tc_reservation_srvc_id));
        // customer 3 in the same group and resource, two months ahead: outside the default dates (today to a month on)
        Calendar later = Calendar.getInstance();
        // Two months ahead is past the default range of today to one month on.
        later.add(Calendar.MONTH, 2);
        r2.put(app.getString(R.string.tc_reservation_user_id), userId(db, app, "+43603603603"));
        r2.put(app.getString(R.string.tc_reservation_year), later.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0 for January and is stored here as it is.
        r2.put(app.getString(R.string.tc_reservation_month), later.get(Calendar.MONTH));
        r2.put(app.getString(R.string.tc_reservation_day), later.get(Calendar.DAY_OF_MONTH));
        ReservationRepository.insertReservation(r2, main, db);
        installSmsApp();

        MassMessageActivity2 mm = openGroupMessage(main);
        // Switching mode starts with nothing selected, so the count is 0.
        assertEquals("0", chooseMode(mm, R.id.btn_grpmsg_mode_rsvgrp));
        rowBox(mm, group2).performClick();
        // Only the second customer's reservation falls in this group within the dates; the third
        // customer's is two months out.
        assertEquals("1", count(mm));

        assertEquals("0", chooseMode(mm, R.id.btn_grpmsg_mode_rsvdate));
        ((CheckBox) mm.findViewById(R.id.all_cb)).performClick();
        // All reservations within the dates give 2, so the first customer, who has two bookings,
        // is counted once.
        assertEquals("2", count(mm));

        chooseMode(mm, R.id.btn_grpmsg_mode_resource);
        mm.findViewById(R.id.srvc_btn).performClick();
        LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.srvc_select_vlayout);
        // The resource's short name is how its row is found in the picker.
        String name2 = ResourceTable.getResourceValues(resource2, app, db).getAsString(app.getString(R.string.tc_res_shortName));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only LinearLayout rows are resources, and their second child shows the name.
            if (row instanceof LinearLayout && ((TextView) ((LinearLayout) row).getChildAt(1)).getText().toString().equals(name2))
                row.performClick();
        }
        idle();
        ((CheckBox) mm.findViewById(R.id.all_cb)).performClick();
        // Only the second customer holds this resource within the dates, so the count is 1.
        assertEquals("1", count(mm));
        mm.findViewById(R.id.send_btn).performClick();
        Intent sms = smsIntent(mm);
        assertNotNull("SMS intent", sms);
        // A single recipient gives a single number, with no comma.
        assertEquals("+42602602602", sms.getData().getSchemeSpecificPart());
    }
}
