/*
 * Drives the resource settings end to end under Robolectric. The main screen's options dialog
 * opens the settings, the settings open the resource list, and the list opens the editor. Each
 * screen is built from the intent the previous one started, and each result is handed back by hand
 * through receiveResult in reverse order. Static helpers query the app database directly, so the
 * tests can check saved names, prices and colours, and they walk view trees to find labels and
 * grid buttons. AsyncTask work is forced onto the calling thread before every test, while anything
 * it posts to the main thread runs only when idle drains the looper.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Application;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.common.DatabaseHelper;
import views.ResourceButton;

/** Job 17: resources and their price lists, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Before
    public void runLoadsInline() {
        // Runs AsyncTask background work inline on the calling thread, so a click's load finishes
        // before the next line; what the task posts back still waits for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs every message queued on the main looper, which is how posted UI updates and dialog
        // answers land before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings from the main screen's options menu. */
    static Intent openSettings(CsAppMl24Activity main) {
        // The gap view opens the options dialog; its settings item starts the settings screen for
        // result.
        main.findViewById(R.id.gap_view1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_settings).performClick();
        idle();
        // Takes the intent out of the started-for-result queue and returns it, so the caller can
        // build the settings screen from it and later pair the settings' result with it in
        // receiveResult.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static <T extends Activity> T start(Activity from, Class<T> cls) {
        // peek leaves the intent queued, so a later getNextStartedActivityForResult on the same
        // activity still finds it to route the child's result back; setup takes the new activity
        // through create, start and resume.
        Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static List<String> gridNames(Activity main) {
        List<String> names = new ArrayList<>();
        // Only ResourceButton children count; each is read as a TextView, so its text is the
        // resource name as the grid shows it.
        ViewGroup bar = main.findViewById(R.id.srvcs_left_bar_rl);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ResourceButton) names.add(((TextView) bar.getChildAt(i)).getText().toString());
        return names;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View findText(View v, String label) {
        // Depth first in child order: the first text view whose text equals the label wins, and
        // null comes back when none matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    static void clickText(View v, String label) {
        // A label that is not found makes findText return null, and the click then fails the test
        // with a NullPointerException.
        findText(v, label).performClick();
    }

    /** The first column of the first row of a query. */
    static String value(String sql, String... args) {
        // Each call opens and closes its own helper and cursor; the result is null when the query
        // yields no row.
        try (DatabaseHelper h = new DatabaseHelper(RuntimeEnvironment.getApplication()); Cursor c = h.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static long resourceId(String name) {
        Application app = RuntimeEnvironment.getApplication();
        try (DatabaseHelper h = new DatabaseHelper(app); Cursor c = h.getReadableDatabase().rawQuery("SELECT _id FROM "
                + app.getString(R.string.db_tbl_resource) + " WHERE " + app.getString(R.string.tc_res_shortName) + " = ?", new String[] {name})) {
            // Returns -1 when no resource has that short name, which the delete checks rely on.
            return c.moveToFirst() ? c.getLong(0) : -1L;
        }
    }

    @Test
    public void newResourceWithPriceShowsOnGridAndDisabledOneDoesNot() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        idle();
        Intent cfgIntent = openSettings(main);
        AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class, cfgIntent).setup().get();
        cfg.findViewById(R.id.resources_btn).performClick();
        ResourcesListAct list = start(cfg, ResourcesListAct.class);
        list.findViewById(R.id.add_new_btn).performClick();
        ResourceEditAct edit = start(list, ResourceEditAct.class);
        ((EditText) edit.findViewById(R.id.srvc_shortName_editText)).setText("Suite 9");
        // The price dialog's add-new button appends an empty row to the editor's price table; the
        // first two cells of a row are the name and the price.
        edit.findViewById(R.id.add_price_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_new).performClick();
        idle();
        TableRow row = (TableRow) ((TableLayout) edit.findViewById(R.id.pricelistrows_ll)).getChildAt(0);
        ((EditText) row.getChildAt(0)).setText("Night");
        ((EditText) row.getChildAt(1)).setText("40,5");
        edit.findViewById(R.id.ok_btn).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The list started the editor, so the editor's queued intent is taken here and the list
        // receives RESULT_OK for it.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        // back through the list and the settings to the main screen: the new resource is a row of the grid
        list.findViewById(R.id.ok_btn).performClick();
        shadowOf(cfg).receiveResult(shadowOf(cfg).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        cfg.findViewById(R.id.ok_btn).performClick();
        // The main screen gets whatever code and intent the settings finished with, paired with
        // the intent openSettings returned; idle then lets the grid rebuild.
        shadowOf(main).receiveResult(cfgIntent, shadowOf(cfg).getResultCode(), shadowOf(cfg).getResultIntent());
        idle();
        assertTrue(gridNames(main).contains("Suite 9"));
        long resId = resourceId("Suite 9");
        // prices writes each row as name=price, so a single price of 40.5 reads Night=40.5.
        assertEquals("Night=40.5", prices(resId));

        // booking it offers its price; the total is price * days
        Calendar day = Calendar.getInstance();
        // A bare view carrying the add item's id is passed as the clicked menu item, so the main
        // screen starts a new reservation for today on this resource.
        View add = new View(main);
        add.setId(R.id.free_place_menu_add);
        main.onFreePlaceMenuClick(add, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), resId, "Suite 9");
        AddEditReservationActivity rsv = start(main, AddEditReservationActivity.class);
        idle();
        rsv.findViewById(R.id.res_price_iv).performClick();
        // Picking the Night price for the default single day gives 40.5 * 1, shown as 40.50.
        clickText(ShadowDialog.getLatestDialog().findViewById(R.id.payment_units_ll), "Night");
        idle();
        assertEquals("40.50", text(rsv, R.id.pricetotal_value_et));
        rsv.findViewById(R.id.rsv_to_btn).performClick();
        Intent pick = shadowOf(rsv).getNextStartedActivityForResult().intent;
        Calendar to = (Calendar) day.clone();
        to.add(Calendar.DATE, 3);
        // The picker's answer: svi names the to button, y/m/d is the day three days on, and
        // fy/fm/fd repeat the y/m/d extras the picker request carried.
        Intent picked = new Intent().putExtra("svi", R.id.rsv_to_btn)
                .putExtra("y", to.get(Calendar.YEAR)).putExtra("m", to.get(Calendar.MONTH)).putExtra("d", to.get(Calendar.DAY_OF_MONTH))
                .putExtra("fy", pick.getIntExtra("y", 0)).putExtra("fm", pick.getIntExtra("m", 0)).putExtra("fd", pick.getIntExtra("d", 0));
        shadowOf(rsv).receiveResult(pick, Activity.RESULT_OK, picked);
        idle();
        // Three days at 40.5 gives 121.50.
        assertEquals("121.50", text(rsv, R.id.pricetotal_value_et));
        System.out.println(text(rsv, R.id.res_price_summary_tv) + " | " + text(rsv, R.id.res_price_calc_result_tv));

        // disabled in the list, it leaves the grid
        main.findViewById(R.id.gap_view1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_settings).performClick();
        idle();
        cfgIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        cfg = Robolectric.buildActivity(AppConfigActivity.class, cfgIntent).setup().get();
        cfg.findViewById(R.id.resources_btn).performClick();
        list = start(cfg, ResourcesListAct.class);
        CheckBox box = null;
        TableLayout rows = list.findViewById(R.id.srvcRows_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TableRow r = (TableRow) rows.getChildAt(i);
            // Keeps the first cell, the enabled checkbox, of the row whose second cell reads Suite
            // 9; if no row matches, box stays null and the assert below fails with a
            // NullPointerException.
            if (((TextView) r.getChildAt(1)).getText().toString().equals("Suite 9")) box = (CheckBox) r.getChildAt(0);
        }
        assertTrue(box.isChecked());
        // Unchecking the box disables the resource; the grid only learns of it once the list,
        // settings and main screen results are passed back as before.
        box.performClick();
        list.findViewById(R.id.ok_btn).performClick();
        shadowOf(cfg).receiveResult(shadowOf(cfg).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        cfg.findViewById(R.id.ok_btn).performClick();
        shadowOf(main).receiveResult(cfgIntent, shadowOf(cfg).getResultCode(), shadowOf(cfg).getResultIntent());
        idle();
        assertFalse(gridNames(main).contains("Suite 9"));
        // B1 is still there, so the grid was rebuilt rather than emptied.
        assertTrue(gridNames(main).contains("B1"));
    }

    static ResourceEditAct openEditor(ResourcesListAct list, String name) {
        TableLayout rows = list.findViewById(R.id.srvcRows_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TableRow r = (TableRow) rows.getChildAt(i);
            // Clicking a row starts the editor for that resource; start then builds it from the
            // intent the click queued.
            if (((TextView) r.getChildAt(1)).getText().toString().equals(name)) r.performClick();
        }
        return start(list, ResourceEditAct.class);
    }

    static void saveEditor(ResourcesListAct list, ResourceEditAct edit) {
        // Saving finishes the editor, and the list then receives RESULT_OK for the editor's queued
        // intent so it can refresh its rows.
        edit.findViewById(R.id.ok_btn).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    static void copyPricesFrom(ResourceEditAct edit, String name) {
        edit.findViewById(R.id.add_price_iv).performClick();
        // Copy-from replaces the price dialog with a resource picker dialog, which is the latest
        // dialog once the looper has idled.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_copy_from).performClick();
        idle();
        // the row around the name takes the click
        ((View) findText(ShadowDialog.getLatestDialog().findViewById(R.id.srvc_select_vlayout), name).getParent()).performClick();
        idle();
    }

    static String prices(long resId) {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder sb = new StringBuilder();
        // Rows come in _id order, and each becomes name=price using the double's string form, so
        // 70 reads 70.0; an empty string means the resource has no price rows.
        try (DatabaseHelper h = new DatabaseHelper(app); Cursor c = h.getReadableDatabase().rawQuery("SELECT " + app.getString(R.string.tc_rp_name) + ", "
                + app.getString(R.string.tc_rp_price) + " FROM " + app.getString(R.string.db_tbl_resourceprice) + " WHERE "
                + app.getString(R.string.tc_rp_resource_id) + " = ? ORDER BY _id", new String[] {"" + resId})) {
            while (c.moveToNext()) sb.append(c.getString(0)).append('=').append(c.getDouble(1)).append(' ');
        }
        return sb.toString().trim();
    }

    /** The resource list, opened from the settings of a started app. */
    private static ResourcesListAct openResourceList() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        idle();
        // SettingsTest's helper returns the settings screen already built, unlike openSettings
        // here, which returns only the intent.
        AppConfigActivity cfg = SettingsTest.openSettings(main);
        cfg.findViewById(R.id.resources_btn).performClick();
        return start(cfg, ResourcesListAct.class);
    }

    /** Prices copied into a new resource that is then cancelled do not come back on the next new resource. */
    @Test
    public void cancelledNewResourceLeavesNoPrices() throws Exception {
        ResourcesListAct list = openResourceList();
        list.findViewById(R.id.add_new_btn).performClick();
        ResourceEditAct edit = start(list, ResourceEditAct.class);
        copyPricesFrom(edit, "B2");
        edit.findViewById(R.id.cancel_btn).performClick();
        // The list receives RESULT_CANCELED for the cancelled editor's intent.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        list.findViewById(R.id.add_new_btn).performClick();
        edit = start(list, ResourceEditAct.class);
        // The next new resource starts with an empty price table, and no price row is left in the
        // database under resource id -1.
        assertEquals(0, ((TableLayout) edit.findViewById(R.id.pricelistrows_ll)).getChildCount());
        assertEquals("", prices(-1L));
    }

    /** A price changed on a resource stays, and is saved, when the screen comes back from the colour picker. */
    @Test
    public void priceEditStaysOverTheColourPicker() throws Exception {
        ResourcesListAct list = openResourceList();
        ((View) findText(list.findViewById(R.id.srvcRows_layout), "B1").getParent()).performClick();
        // Holding the controller lets the test take this same editor instance through stop and
        // restart.
        ActivityController<ResourceEditAct> ec = Robolectric.buildActivity(ResourceEditAct.class,
                shadowOf(list).peekNextStartedActivityForResult().intent).setup();
        TableRow first = (TableRow) ((TableLayout) ec.get().findViewById(R.id.pricelistrows_ll)).getChildAt(0);
        String name = ((EditText) first.getChildAt(0)).getText().toString();
        ((EditText) first.getChildAt(1)).setText("99");
        // The price is typed before this lifecycle round trip and is expected to survive it and be
        // written on save.
        ec.pause().stop().restart().start().resume();  // back from the colour picker
        saveEditor(list, ec.get());
        // Only the first row by _id is checked, as name=99.0 at the start of the string.
        assertTrue(prices(resourceId("B1")).startsWith(name + "=99.0"));
    }

    /**
     * Price rows: blank rows are not saved, "12,5" is 12.5, a copy replaces the list row for row, the bin deletes one;
     * colour from the picker; rename and delete (with its prices).
     */
    @Test
    public void priceListCopyDeleteAndColour() throws Exception {
        ResourcesListAct list = openResourceList();

        list.findViewById(R.id.add_new_btn).performClick();
        ResourceEditAct edit = start(list, ResourceEditAct.class);
        ((EditText) edit.findViewById(R.id.srvc_shortName_editText)).setText("Tiny");
        TableLayout rows = edit.findViewById(R.id.pricelistrows_ll);
        // Each of the three rows gets its own add-new click; the blank-price row is expected not
        // to be saved, and "12,5" is expected to be saved as 12.5.
        String[][] typed = {{"Day", "12,5"}, {"Blank", ""}, {"Week", "70"}};
        for (String[] t : typed) {
            edit.findViewById(R.id.add_price_iv).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_new).performClick();
            idle();
            TableRow row = (TableRow) rows.getChildAt(rows.getChildCount() - 1);
            ((EditText) row.getChildAt(0)).setText(t[0]);
            ((EditText) row.getChildAt(1)).setText(t[1]);
        }
        // colour from the picker
        edit.findViewById(R.id.bgcolor_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_color_pick).performClick();
        idle();
        Intent pickIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(gmin.app.lib.modcsappcommon.ColorPickerActCL.class, pickIntent).setup().get();
        ViewGroup grid = picker.findViewById(R.id.cp_grid_gl);
        // The seventh swatch of the picker grid; the colour it returns in the cb extra is later
        // compared, as text, with the resource's colour column.
        grid.getChildAt(6).performClick();
        int picked = shadowOf(picker).getResultIntent().getIntExtra("cb", -1);
        // Hands the picker's result code and intent to the editor, as if the picker had finished
        // on its own.
        shadowOf(edit).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        saveEditor(list, edit);
        long tiny = resourceId("Tiny");
        assertEquals("Day=12.5 Week=70.0", prices(tiny));
        assertEquals("" + picked, value("SELECT " + list.getString(R.string.tc_res_color) + " FROM "
                + list.getString(R.string.db_tbl_resource) + " WHERE _id = ?", "" + tiny));

        // B1 has four prices; copying Tiny's two leaves two rows
        edit = openEditor(list, "B1");
        copyPricesFrom(edit, "Tiny");
        // Copying replaces the list row for row, so B1's four rows become Tiny's two.
        assertEquals(2, ((TableLayout) edit.findViewById(R.id.pricelistrows_ll)).getChildCount());
        saveEditor(list, edit);
        assertEquals("Day=12.5 Week=70.0", prices(resourceId("B1")));

        // Tiny copies B2's four: two updated, two added; then the bin deletes the first
        edit = openEditor(list, "Tiny");
        copyPricesFrom(edit, "B2");
        // Tiny's stored prices already equal B2's before any save, so the copy writes to the
        // database at once.
        assertEquals(prices(resourceId("B2")), prices(tiny));
        rows = edit.findViewById(R.id.pricelistrows_ll);
        ((TableRow) rows.getChildAt(0)).getChildAt(4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(3, rows.getChildCount());
        assertEquals("Weekend=25.0 Long stay=15.0 Holiday=30.0", prices(tiny));

        // renamed, then deleted with its prices
        ((EditText) edit.findViewById(R.id.srvc_shortName_editText)).setText("Tiny room");
        saveEditor(list, edit);
        // Renaming keeps the same row id.
        assertEquals(tiny, resourceId("Tiny room"));
        edit = openEditor(list, "Tiny room");
        edit.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(edit.isFinishing());
        // The list receives whatever result code the editor finished with after the delete.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), null);
        assertEquals(-1L, resourceId("Tiny room"));
        // The delete also removed the resource's price rows, and the list no longer shows the
        // name.
        assertEquals("", prices(tiny));
        assertNull(findText(list.findViewById(R.id.srvcRows_layout), "Tiny room"));
    }
}
