/*
 * Drives the main reservation grid activity from the launcher under Robolectric and checks each
 * action both on the view tree and in the SQLite tables, read through DatabaseHelper and
 * ReservationRepository. Setup makes AsyncTasks run inline and marks telephony as able to call and
 * text before the activity is built. Tests click or long-press views, build any activity the app
 * started from its recorded intent, and hand the result back with receiveResult, then pause and
 * resume so the grid reloads. Helpers find blocks, resource rows, queue buttons and date buttons
 * by walking fixed containers, and tie a block to its resource when the two views share the same
 * top.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.common.DatabaseHelper;
import app.common.DayButton;
import app.common.DbInitializer;
import app.common.CurrencyUnitsDialog;
import views.AppointmentButton;
import views.CacheButton;
import views.DateButton;
import views.ResourceButton;

/** Reservations on the main grid, from the launcher: add/edit/delete, cache queue, contact, navigation. */
@RunWith(RobolectricTestRunner.class)
public class ReservationGridTest {

    private Application app;
    private DatabaseHelper db;
    /**
     * Kept so tests can drive the main screen's lifecycle: pause then resume reloads the grid, and
     * destroy runs its end-of-life cleanup.
     */
    private ActivityController<CsAppMl24Activity> ctl;
    private CsAppMl24Activity main;

    @Before
    public void startFromLauncher() throws Exception {
        // the grid's loader is an AsyncTask: run it in place so the test sees its result
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so anything it reads from TelephonyManager while
        // starting already sees voice and SMS support.
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setVoiceCapable(true);
        shadowOf(tm).setIsSmsCapable(true);
        ctl = Robolectric.buildActivity(CsAppMl24Activity.class, AppStart.launch()).setup();
        main = ctl.get();
        idle();
        // Opened after the main screen is set up; count, longOf and stringOf all read through this
        // field.
        db = new DatabaseHelper(app);
    }

    // ---- the jobs ----

    @Test
    public void gridLaysOutReservationsOnTheirRowsAndScrollsInStep() {
        List<AppointmentButton> blocks = blocks();
        // Every reservation row in the table must appear as a block, so all seeded reservations
        // fall inside the week shown at start.
        assertEquals("all seeded reservations of this week", count("SELECT COUNT(*) FROM " + s(R.string.db_tbl_reservation)), blocks.size());
        for (AppointmentButton b : blocks) {
            ContentValues cv = ReservationRepository.getReservationValues(b.reservationId, app, db);
            // Rows are matched by vertical position: a block sits on its resource's row when both
            // views have the same top.
            assertEquals("block on its resource's row", resourceButton(cv.getAsLong(s(R.string.tc_reservation_srvc_id))).getTop(), b.getTop());
        }

        AppointmentButton first = blocks.get(0);
        // A long press opens the block's pop-up; its edit item must start the editor with the
        // block's reservation id in "appointment_db_id".
        Dialog popup = popup(first);
        popup.findViewById(R.id.hour_item_menu_edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AddEditReservationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(first.reservationId, edit.getLongExtra("appointment_db_id", -1));

        // The grid's scroll views are linked: scrolling the rows 150 px right moves the date
        // header by 150, and 40 px down moves the resource bar by 40.
        main.findViewById(R.id.reservation_rows_hscroll).scrollTo(150, 0);
        assertEquals(150, main.findViewById(R.id.date_buttons_hscroll).getScrollX());
        main.findViewById(R.id.reservation_rows_vscroll).scrollTo(0, 40);
        assertEquals(40, main.findViewById(R.id.srvcs_vscroll).getScrollY());
    }

    @Test
    public void addEditDeleteFromTheMainScreen() throws Exception {
        main.findViewById(R.id.main_add_round_btn).performClick();
        Intent addIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<AddEditReservationActivity> ac = Robolectric.buildActivity(AddEditReservationActivity.class, addIntent).setup();
        AddEditReservationActivity add = ac.get();

        // The customer is taken from an existing reservation, so it exists and its surname can be
        // clicked on the customer list.
        long customer = longOf("SELECT " + s(R.string.tc_reservation_user_id) + " FROM " + s(R.string.db_tbl_reservation) + " LIMIT 1");
        add.findViewById(R.id.add_edit_customer_btn).performClick();
        // Must be created right after the click that starts the customer list, as it takes the
        // next intent started for a result.
        Started pick = new Started(add);
        assertEquals(CustomersActivity.class.getName(), pick.intent.getComponent().getClassName());
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class, pick.intent).setup().get();
        clickText(list.getWindow().getDecorView(), stringOf("SELECT " + s(R.string.tc_user_surname) + " FROM " + s(R.string.db_tbl_user) + " WHERE _id=" + customer));
        assertEquals(customer, shadowOf(list).getResultIntent().getLongExtra("pid", -1));
        // The list's result carries the customer id in "pid"; passing it back to the editor picks
        // that customer.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        add.findViewById(R.id.add_pet_btn).performClick();
        idle();
        clickFirstItem(ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll));

        // A resource with no block in the shown week, so the new stay cannot collide with a seeded
        // one.
        long resource = freeResource();
        add.findViewById(R.id.resource_btn_ll).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shortName(resource));

        add.findViewById(R.id.res_price_iv).performClick();
        idle();
        clickFirstItem(ShadowDialog.getLatestDialog().findViewById(R.id.payment_units_ll));

        add.findViewById(R.id.add_srvc_iv).performClick();
        Started services = new Started(add);
        ServiceSelectAct_ds srv = Robolectric.buildActivity(ServiceSelectAct_ds.class, services.intent).setup().get();
        firstServiceBox(srv.findViewById(R.id.qty_rows_ll)).performClick();
        srv.findViewById(R.id.ok_btn).performClick();
        // The services screen returns its choice as the "svi" string; the same string must later
        // be stored on the reservation.
        String picked = shadowOf(srv).getResultIntent().getStringExtra("svi");
        assertFalse(picked.isEmpty());
        shadowOf(add).receiveResult(services.intent, Activity.RESULT_OK, shadowOf(srv).getResultIntent());

        // Three days from today, so the saved duration must be 3.
        Calendar end = today();
        end.add(Calendar.DATE, 3);
        add.findViewById(R.id.rsv_to_btn).performClick();
        Started datePick = new Started(add);
        shadowOf(add).receiveResult(datePick.intent, Activity.RESULT_OK, pickDate(datePick.intent, end));

        add.findViewById(R.id.ok_btn).performClick();
        // Advances the clock 100 ms so work the editor posts with a short delay while saving also
        // runs.
        idleFor(100);
        assertTrue("saved", add.isFinishing());
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The grid reloads on resume, so a pause/resume cycle is needed before the new block can
        // be found.
        ctl.pause().resume();
        idle();

        // Assumes the new reservation received the highest _id in the table.
        long id = longOf("SELECT MAX(_id) FROM " + s(R.string.db_tbl_reservation));
        ContentValues cv = ReservationRepository.getReservationValues(id, app, db);
        assertEquals(resource, (long) cv.getAsLong(s(R.string.tc_reservation_srvc_id)));
        assertEquals(customer, (long) cv.getAsLong(s(R.string.tc_reservation_user_id)));
        assertEquals(3, (int) cv.getAsInteger(s(R.string.tc_reservation_duration)));
        assertEquals(picked, cv.getAsString(s(R.string.tc_rsv_srvcs)));
        // The saved price row must belong to the chosen resource, which shows the price pick
        // followed the resource.
        assertEquals("a price of that resource", 1, count("SELECT COUNT(*) FROM " + s(R.string.db_tbl_resourceprice) + " WHERE _id="
                + cv.getAsLong(s(R.string.tc_rsv_res_price_id)) + " AND " + s(R.string.tc_rp_resource_id) + "=" + resource));
        assertEquals(1, count("SELECT COUNT(*) FROM " + s(R.string.db_tbl_rsvpet) + " WHERE " + s(R.string.tc_rrp_rsv_id) + "=" + id));
        AppointmentButton block = block(id);
        assertNotNull("new reservation on the grid", block);
        assertEquals(resourceButton(resource).getTop(), block.getTop());
        // The block's label is "surname name" and must lie within the block's vertical span.
        assertNotNull("label", label(block, customerName(customer)));

        // edit: one day longer
        popup(block).findViewById(R.id.hour_item_menu_edit).performClick();
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        AddEditReservationActivity edit = Robolectric.buildActivity(AddEditReservationActivity.class, editIntent).setup().get();
        // One more day than before, so the saved duration goes from 3 to 4.
        end.add(Calendar.DATE, 1);
        edit.findViewById(R.id.rsv_to_btn).performClick();
        datePick = new Started(edit);
        shadowOf(edit).receiveResult(datePick.intent, Activity.RESULT_OK, pickDate(datePick.intent, end));
        // The width is read from the view found before the reload; block(id) afterwards finds the
        // redrawn block.
        int oldWidth = block.getWidth();
        edit.findViewById(R.id.ok_btn).performClick();
        idleFor(100);
        assertTrue(edit.isFinishing());
        shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        ctl.pause().resume();
        idle();
        assertEquals(4, (int) ReservationRepository.getReservationValues(id, app, db).getAsInteger(s(R.string.tc_reservation_duration)));
        assertTrue("longer block", block(id).getWidth() > oldWidth);

        // delete from the pop-up
        popup(block(id)).findViewById(R.id.hour_item_menu_delete).performClick();
        idle();
        // Delete first opens a confirmation dialog; only its ok removes the row and the block.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM " + s(R.string.db_tbl_reservation) + " WHERE _id=" + id));
        assertNull("off the grid", block(id));
    }

    /** A total and a discount typed while editing stay, and are saved, after a return from another screen. */
    @Test
    public void paymentTypedStaysOverAReturnFromAnotherScreen() throws Exception {
        long id = blocks().get(0).reservationId;
        ContentValues auto = new ContentValues();
        auto.put(s(R.string.tc_rsv_price_editable), CurrencyUnitsDialog.ACTION_NORMAL);  // total follows the prices
        db.getWritableDatabase().update(s(R.string.db_tbl_reservation), auto, "_id=" + id, null);
        ActivityController<AddEditReservationActivity> ec = Robolectric.buildActivity(AddEditReservationActivity.class,
                new Intent(main, AddEditReservationActivity.class).putExtra("appointment_db_id", id)).setup();
        ((EditText) ec.get().findViewById(R.id.pricetotal_value_et)).setText("200");
        ((EditText) ec.get().findViewById(R.id.paydiscount_value_et)).setText("30");
        // This round trip takes the editor through onStop and onRestart, where a reload of the
        // reservation would overwrite the typed fields.
        ec.pause().stop().restart().start().resume();  // back from the services or the date screen
        ec.get().findViewById(R.id.ok_btn).performClick();
        idleFor(100);
        assertTrue(ec.get().isFinishing());
        ContentValues cv = ReservationRepository.getReservationValues(id, app, db);
        // The typed 200 and 30 must reach the table as the total and the discount, within 0.001.
        assertEquals(200, cv.getAsDouble(s(R.string.tc_rsv_paymentTotal)), 0.001);
        assertEquals(30, cv.getAsDouble(s(R.string.tc_rsv_paymentDiscount)), 0.001);
    }

    @Test
    public void cacheQueueMovesCopiesAndPlacesReservations() {
        AppointmentButton a = blocks().get(0);
        long idA = a.reservationId;
        // Moving to the queue takes the block off the grid, makes it the first queue button and
        // sets its state to 2.
        popup(a).findViewById(R.id.hour_item_menu_move2cache).performClick();
        idle();
        assertNull("moved off the grid", block(idA));
        assertEquals(idA, cache().get(0).reservationId);
        assertEquals(2, state(idA));

        AppointmentButton b = blocks().get(0);
        long idB = b.reservationId;
        int rows = count("SELECT COUNT(*) FROM " + s(R.string.db_tbl_reservation));
        // Copying to the queue adds a new reservation row with state 2 while the original block
        // stays on the grid.
        popup(b).findViewById(R.id.hour_item_menu_copy2cache).performClick();
        idle();
        assertNotNull("original stays", block(idB));
        assertEquals(2, cache().size());
        long copy = cache().get(1).reservationId;
        assertEquals(rows + 1, count("SELECT COUNT(*) FROM " + s(R.string.db_tbl_reservation)));
        assertEquals(2, state(copy));
        String pets = "SELECT COUNT(*) FROM " + s(R.string.db_tbl_rsvpet) + " WHERE " + s(R.string.tc_rrp_rsv_id) + "=";
        // The copy must link to as many pets as the original.
        assertEquals("pets copied", count(pets + idB), count(pets + copy));

        // put A onto a free cell 8 days on, in a free row
        long resource = freeResource();
        // Tapping a queue button selects it; the free-place dialog then acts on that reservation.
        // Needs at least nine shown days, as freeCell reads date button 8.
        cacheButton(idA).performClick();
        Dialog cell = freeCell(resource, 8);
        cell.findViewById(R.id.free_place_menu_put_from_cache).performClick();
        idle();
        Calendar day = today();
        day.add(Calendar.DATE, 8);
        ContentValues cv = ReservationRepository.getReservationValues(idA, app, db);
        // Placed on the grid, the reservation's state becomes 1 and it takes the cell's resource
        // and date; only the day of month is compared.
        assertEquals(1, state(idA));
        assertEquals(resource, (long) cv.getAsLong(s(R.string.tc_reservation_srvc_id)));
        assertEquals(day.get(Calendar.DAY_OF_MONTH), (int) cv.getAsInteger(s(R.string.tc_reservation_day)));
        assertNull("left the queue", cacheButton(idA));
        assertEquals(resourceButton(resource).getTop(), block(idA).getTop());

        // copy B's copy onto the day before A on A's row: it would overlap A, so it is refused
        rows = count("SELECT COUNT(*) FROM " + s(R.string.db_tbl_reservation));
        // The copy's stay would run into A's days from day 7 on, so the row count must stay the
        // same.
        cacheButton(copy).performClick();
        freeCell(resource, 7).findViewById(R.id.free_place_menu_copy_from_cache).performClick();
        idle();
        assertEquals("overlap refused", rows, count("SELECT COUNT(*) FROM " + s(R.string.db_tbl_reservation)));

        // copy it onto a free cell: a new reservation on the grid, the copy stays queued
        cacheButton(copy).performClick();
        // Day 1 is free on this row, so copying from the queue adds a new state-1 reservation and
        // leaves the queued copy in place.
        freeCell(resource, 1).findViewById(R.id.free_place_menu_copy_from_cache).performClick();
        idle();
        long placed = longOf("SELECT MAX(_id) FROM " + s(R.string.db_tbl_reservation));
        assertEquals(1, state(placed));
        assertNotNull(block(placed));
        assertNotNull("copy stays queued", cacheButton(copy));
    }

    @Test
    public void contactActionsFireIntentsWithTheCustomersDetails() {
        // Installing the package and adding handlers lets the app find a match for dial, SMS and
        // the messaging package's SMS intents.
        shadowOf(app.getPackageManager()).installPackage(packageInfo(s(R.string.whatsApp_pkg_name)));
        handles(new Intent(Intent.ACTION_DIAL), "tel");
        handles(new Intent(Intent.ACTION_SENDTO), "smsto");
        handles(new Intent(Intent.ACTION_SENDTO).setPackage(s(R.string.whatsApp_pkg_name)), "smsto");

        AppointmentButton a = blocks().get(0);
        ContentValues rsv = ReservationRepository.getReservationValues(a.reservationId, app, db);
        long customer = rsv.getAsLong(s(R.string.tc_reservation_user_id));
        String tel = stringOf("SELECT " + s(R.string.tc_user_tel_no) + " FROM " + s(R.string.db_tbl_user) + " WHERE _id=" + customer);
        String email = stringOf("SELECT " + s(R.string.tc_user_email) + " FROM " + s(R.string.db_tbl_user) + " WHERE _id=" + customer);

        popup(a).findViewById(R.id.hour_item_menu_call).performClick();
        idle();
        // The contact dialog lists entries; the first visible text containing "*" is clicked to
        // choose one.
        clickText(ShadowDialog.getLatestDialog().findViewById(R.id.hour_click_dialog1), "*");
        idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + tel, call.getDataString());

        popup(a).findViewById(R.id.hour_item_menu_send_sms).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().findViewById(R.id.hour_click_dialog1), "*");
        idle();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:" + tel, sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The message body must name the customer, include the resource's note and have no "["
        // left in it.
        assertTrue(body, body.contains(customerFirstName(customer)) && !body.contains("[") && body.contains(shortNote(rsv)));

        popup(a).findViewById(R.id.hour_item_menu_send_email).performClick();
        idle();
        // The started intent carries the mail intent in EXTRA_INTENT; its first address must be
        // the customer's e-mail.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("["));

        popup(a).findViewById(R.id.whatsapp_btn).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().findViewById(R.id.hour_click_dialog1), "*");
        idle();
        // The started intent carries the chat intent in EXTRA_INTENT, aimed at the messaging
        // package with the customer's number.
        Intent wa = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(s(R.string.whatsApp_pkg_name), wa.getPackage());
        assertEquals("smsto:" + tel, wa.getDataString());
    }

    // ---- the rules they rest on ----

    @Test
    public void datesOfTheWeekShownFollowArrowsPickerAndScale() throws Exception {
        Calendar day = today();
        assertWeek(day);
        // The first date button of the opening week is today; after one arrow press it is today +
        // 7 and not today.
        assertTrue(dateButtons().get(0).isToday);

        main.findViewById(R.id.date_arr_right).performClick();
        idle();
        day.add(Calendar.DATE, 7);
        assertWeek(day);
        assertFalse(dateButtons().get(0).isToday);
        assertEquals("seeded stays end before", 0, blocks().size());
        main.findViewById(R.id.date_arr_left).performClick();
        idle();
        // Back on the current week, the three seeded blocks show again.
        assertEquals(3, blocks().size());

        Calendar picked = today();
        picked.add(Calendar.DATE, 40);
        main.findViewById(R.id.date_buttonH).performClick();
        Intent pickerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DatePickerAct.class.getName(), pickerIntent.getComponent().getClassName());
        // The picker's result moves the grid so its first day is the picked date, 40 days from
        // today.
        shadowOf(main).receiveResult(pickerIntent, Activity.RESULT_OK, pickDate(pickerIntent, picked));
        ctl.pause().resume();
        idle();
        assertWeek(picked);

        int width = dateButtons().get(0).getLayoutParams().width;
        main.findViewById(R.id.gap_view1).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_monthView).performClick();
        idle();
        // Month view divides the day width by 1.5 and truncates, so 100 px becomes 66.
        assertEquals("month view scale", (int) (width / 1.5f), dateButtons().get(0).getLayoutParams().width);
    }

    @Test
    public void overlapAndEmptyInputAreRefusedOnSave() throws Exception {
        // a new reservation with nothing chosen
        AddEditReservationActivity add = Robolectric.buildActivity(AddEditReservationActivity.class,
                new Intent(main, AddEditReservationActivity.class)).setup().get();
        add.findViewById(R.id.ok_btn).performClick();
        idleFor(100);
        // With no customer chosen, saving shows the "Person !" toast and the editor stays open.
        assertEquals("Person !", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // edit a seeded reservation onto another one's resource over the same days
        AppointmentButton a = blocks().get(0);
        long other = -1;
        // A block with the same left starts on the same day; other stays -1 if no such block
        // exists.
        for (AppointmentButton b : blocks()) if (b.reservationId != a.reservationId && b.getLeft() == a.getLeft()) other = b.reservationId;
        long otherRes = ReservationRepository.getReservationValues(other, app, db).getAsLong(s(R.string.tc_reservation_srvc_id));
        AddEditReservationActivity edit = Robolectric.buildActivity(AddEditReservationActivity.class,
                new Intent(main, AddEditReservationActivity.class).putExtra("appointment_db_id", a.reservationId)).setup().get();
        edit.findViewById(R.id.resource_btn_ll).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shortName(otherRes));
        idle();
        // Choosing the other block's resource for the same days makes a conflict, which turns ok
        // off, so the click saves nothing and the resource is unchanged.
        assertFalse("conflict disables ok", edit.findViewById(R.id.ok_btn).isEnabled());
        edit.findViewById(R.id.ok_btn).performClick();
        idleFor(100);
        assertFalse(edit.isFinishing());
        assertTrue(otherRes != ReservationRepository.getReservationValues(a.reservationId, app, db).getAsLong(s(R.string.tc_reservation_srvc_id)));

        // a disabled group
        ContentValues off = new ContentValues();
        off.put(s(R.string.tc_servant_available), 0);
        // A null where clause sets every servant row to unavailable, so the edited reservation's
        // group is disabled too.
        db.getWritableDatabase().update(s(R.string.db_tbl_servant), off, null, null);
        AddEditReservationActivity edit2 = Robolectric.buildActivity(AddEditReservationActivity.class,
                new Intent(main, AddEditReservationActivity.class).putExtra("appointment_db_id", a.reservationId)).setup().get();
        edit2.findViewById(R.id.ok_btn).performClick();
        idleFor(100);
        assertEquals(s(R.string.text_SelectedGroupIsDisabled), ShadowToast.getTextOfLatestToast());
        assertFalse(edit2.isFinishing());
    }

    @Test
    public void oldReservationsGoWhenTheMainScreenEnds() {
        DbInitializer.setConfigValue(app, s(R.string.app_cfg_param_keep_days), "WEEK");
        Calendar old = today();
        old.add(Calendar.DATE, -12);
        // Starts 12 days ago and lasts 3 days, so it ends 9 days back, while the second one starts
        // 6 days back.
        long oldId = insertReservation(old, 3);
        Calendar recent = today();
        recent.add(Calendar.DATE, -6);
        long recentId = insertReservation(recent, 1);
        // Destroying the main screen runs its cleanup with the week keep setting; only the older
        // reservation must be gone afterwards.
        ctl.pause().stop().destroy();
        DatabaseHelper after = new DatabaseHelper(app);
        // count reads through the db field, so the new helper is stored there.
        db = after;
        assertEquals(0, count("SELECT COUNT(*) FROM " + s(R.string.db_tbl_reservation) + " WHERE _id=" + oldId));
        assertEquals(1, count("SELECT COUNT(*) FROM " + s(R.string.db_tbl_reservation) + " WHERE _id=" + recentId));
    }

    // ---- helpers ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the looper clock forward, running tasks posted with delays up to that time as well
        // as those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Table and column names are string resources, so each query is built from them.
     */
    private String s(int id) {
        return app.getString(id);
    }

    private int count(String sql) {
        return (int) longOf(sql);
    }

    private long longOf(String sql) {
        // Reads the first column of the first row; a query with no rows makes getLong throw.
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private String stringOf(String sql) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * The tests read state 2 for a reservation in the queue and 1 for one on the grid.
     */
    private int state(long id) {
        return ReservationRepository.getReservationValues(id, app, db).getAsInteger(s(R.string.tc_reservation_state));
    }

    private long insertReservation(Calendar start, int days) {
        // Starts from the first block's values, so the new row gets that block's other columns;
        // Calendar.MONTH is zero-based.
        ContentValues cv = ReservationRepository.getReservationValues(blocks().get(0).reservationId, app, db);
        cv.put(s(R.string.tc_reservation_year), start.get(Calendar.YEAR));
        cv.put(s(R.string.tc_reservation_month), start.get(Calendar.MONTH));
        cv.put(s(R.string.tc_reservation_day), start.get(Calendar.DAY_OF_MONTH));
        cv.put(s(R.string.tc_reservation_duration), days);
        return db.getWritableDatabase().insert(s(R.string.db_tbl_reservation), null, cv);
    }

    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        // Noon keeps day-shifted copies away from midnight, where a clock change could move them
        // to another date.
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c;
    }

    private String customerName(long id) {
        // SQLite's || joins surname, a space and name, matching the block's label text.
        return stringOf("SELECT " + s(R.string.tc_user_surname) + "||' '||" + s(R.string.tc_user_name) + " FROM " + s(R.string.db_tbl_user) + " WHERE _id=" + id);
    }

    private String customerFirstName(long id) {
        return stringOf("SELECT " + s(R.string.tc_user_name) + " FROM " + s(R.string.db_tbl_user) + " WHERE _id=" + id);
    }

    private String shortName(long resource) {
        return stringOf("SELECT " + s(R.string.tc_res_shortName) + " FROM " + s(R.string.db_tbl_resource) + " WHERE _id=" + resource);
    }

    private String shortNote(ContentValues rsv) {
        // The note of the reservation's resource, which the SMS body must contain.
        return stringOf("SELECT " + s(R.string.tc_res_note) + " FROM " + s(R.string.db_tbl_resource) + " WHERE _id=" + rsv.getAsLong(s(R.string.tc_reservation_srvc_id)));
    }

    /** A resource row of the grid with no reservation on it. */
    private long freeResource() {
        ViewGroup bar = main.findViewById(R.id.srvcs_left_bar_rl);
        // Scans from the last row back, casting every child to ResourceButton, and returns the
        // first row no block shares a top with in the shown week; throws if every row is used.
        for (int i = bar.getChildCount() - 1; i >= 0; i--) {
            ResourceButton r = (ResourceButton) bar.getChildAt(i);
            boolean used = false;
            for (AppointmentButton b : blocks()) used |= b.getTop() == r.getTop();
            if (!used) return r.resourceId;
        }
        throw new AssertionError("no free row");
    }

    private ResourceButton resourceButton(long id) {
        ViewGroup bar = main.findViewById(R.id.srvcs_left_bar_rl);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ResourceButton && ((ResourceButton) bar.getChildAt(i)).resourceId == id)
                return (ResourceButton) bar.getChildAt(i);
        throw new AssertionError("no row for resource " + id);
    }

    private List<AppointmentButton> blocks() {
        List<AppointmentButton> list = new ArrayList<>();
        ViewGroup rl = main.findViewById(R.id.reservation_rows_rl);
        // Only AppointmentButton children count, in child order, so blocks().get(0) is the first
        // block added to the layout.
        for (int i = 0; i < rl.getChildCount(); i++)
            if (rl.getChildAt(i) instanceof AppointmentButton) list.add((AppointmentButton) rl.getChildAt(i));
        return list;
    }

    private AppointmentButton block(long id) {
        for (AppointmentButton b : blocks()) if (b.reservationId == id) return b;
        return null;
    }

    private TextView label(AppointmentButton b, String text) {
        ViewGroup rl = main.findViewById(R.id.reservation_rows_rl);
        for (int i = 0; i < rl.getChildCount(); i++) {
            View v = rl.getChildAt(i);
            // Only plain TextViews whose text matches exactly and whose top lies in [block top,
            // block bottom) count as that block's label.
            if (v.getClass() == TextView.class && text.contentEquals(((TextView) v).getText())
                    && v.getTop() >= b.getTop() && v.getTop() < b.getBottom()) return (TextView) v;
        }
        return null;
    }

    private List<CacheButton> cache() {
        List<CacheButton> list = new ArrayList<>();
        LinearLayout ll = main.findViewById(R.id.cache_layout);
        // Every child of the queue layout is cast to CacheButton.
        for (int i = 0; i < ll.getChildCount(); i++) list.add((CacheButton) ll.getChildAt(i));
        return list;
    }

    private CacheButton cacheButton(long id) {
        for (CacheButton c : cache()) if (c.reservationId == id) return c;
        return null;
    }

    private List<DateButton> dateButtons() {
        List<DateButton> list = new ArrayList<>();
        LinearLayout ll = main.findViewById(R.id.date_buttons_ll);
        for (int i = 0; i < ll.getChildCount(); i++) list.add((DateButton) ll.getChildAt(i));
        return list;
    }

    private void assertWeek(Calendar first) {
        Calendar c = (Calendar) first.clone();
        List<DateButton> days = dateButtons();
        // The number of date buttons must equal the config's days-on-main-view value, and each
        // must start with day and short month, like "7 Jun".
        assertEquals(Integer.parseInt(DbInitializer.getConfigValue(app, s(R.string.app_cfg_param_numDaysOnMainView))), days.size());
        for (DateButton d : days) {
            assertTrue(d.getText() + " vs " + c.getTime(),
                    d.getText().toString().startsWith(String.format(Locale.getDefault(), "%te %tb", c, c)));
            c.add(Calendar.DATE, 1);
        }
    }

    /** Long-press on a reservation: its pop-up. */
    private Dialog popup(AppointmentButton b) {
        // The dialog shown last must be open, or the long press did not reach the block.
        b.performLongClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** Long-press on the grid over a resource's row, dayIdx days from the first shown: the free-place dialog. */
    private Dialog freeCell(long resource, int dayIdx) {
        RelativeLayout rl = main.findViewById(R.id.reservation_rows_rl);
        ResourceButton r = resourceButton(resource);
        DateButton d = dateButtons().get(dayIdx);
        // The touch point is the middle of the day's column and of the resource's row.
        float x = d.getLeft() + d.getWidth() / 2f;
        float y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The 1000 ms between down and up is longer than the long-press timeout, so the grid sees
        // a long press; the dialog must hold the add item of the free-place menu.
        idleFor(1000);
        rl.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertNotNull(dlg.findViewById(R.id.free_place_menu_add));
        assertTrue(dlg.isShowing());
        return dlg;
    }

    /** Runs the app's date picker on its intent and taps the day; returns the picker's result. */
    private Intent pickDate(Intent pickerIntent, Calendar day) {
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, pickerIntent).setup().get();
        // Months between the picker's start month and the target; e.g. picker at month 11 of one
        // year and target month 1 of the next: 12 + 1 − 11 = 2 right-arrow clicks.
        int months = (day.get(Calendar.YEAR) - pickerIntent.getIntExtra("y", 0)) * 12 + day.get(Calendar.MONTH) - pickerIntent.getIntExtra("m", 0);
        for (int i = 0; i < months; i++) picker.findViewById(R.id.date_arr_right).performClick();
        DayButton found = findDay(picker.findViewById(R.id.month_days_table), day);
        assertNotNull("day on the picker", found);
        found.performClick();
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getResultIntent();
    }

    private static DayButton findDay(View v, Calendar day) {
        if (v instanceof DayButton) {
            DayButton b = (DayButton) v;
            // Only DayButtons with a click listener and the exact year, month and day match.
            return b.hasOnClickListeners() && b.year == day.get(Calendar.YEAR) && b.month == day.get(Calendar.MONTH)
                    && b.day == day.get(Calendar.DAY_OF_MONTH) ? b : null;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DayButton b = findDay(((ViewGroup) v).getChildAt(i), day);
                if (b != null) return b;
            }
        return null;
    }

    private static void clickFirstItem(ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // The first TextView with a click listener and some text is clicked, followed by an
            // idle; throws if none is found.
            if (v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().length() > 0) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no item");
    }

    private static View firstServiceBox(ViewGroup rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j) instanceof ServiceSelectAct_ds.ServiceCheckBox && row.getChildAt(j).isEnabled()) return row.getChildAt(j);
        }
        throw new AssertionError("no service");
    }

    private static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view with " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View findText(View v, String text) {
        // Matches on a substring and only views actually shown, returning the first hit depth
        // first.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static PackageInfo packageInfo(String name) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        return p;
    }

    private void handles(Intent intent, String scheme) {
        // Registers an activity named after scheme and action, e.g. "tel" with ACTION_DIAL gives
        // "Handlertelandroid.intent.action.DIAL", under the intent's package or "host.handler".
        ComponentName c = new ComponentName(intent.getPackage() != null ? intent.getPackage() : "host.handler", "Handler" + scheme + intent.getAction());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(intent.getAction());
        f.addDataScheme(scheme);
        // Implicit activity starts only resolve to filters with CATEGORY_DEFAULT, so the filter
        // needs it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** The last activity started for result by a screen. */
    private static final class Started {
        final Intent intent;

        Started(Activity a) {
            intent = shadowOf(a).getNextStartedActivityForResult().intent;
        }
    }
}
