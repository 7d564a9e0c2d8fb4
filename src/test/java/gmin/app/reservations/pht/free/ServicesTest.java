/*
 * Tests for picking extra services on a reservation, run through Robolectric. newReservation opens
 * the add screen from the main screen and returns a date-picker result that sets its end date.
 * addService creates a service on the edit screen and hands the edit screen's result back to the
 * select screen. The row helpers find a service by its label, which works because the name column
 * and the quantity column list services in the same order. Each test checks the sum shown, the
 * "svi" string the select screen hands back (id:count:price entries), and what the reservation
 * screen shows after it receives that string.
 */
package gmin.app.reservations.pht.free;

import static gmin.app.reservations.pht.free.ResourcesTest.findText;
import static gmin.app.reservations.pht.free.ResourcesTest.idle;
import static gmin.app.reservations.pht.free.ResourcesTest.start;
import static gmin.app.reservations.pht.free.ResourcesTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import app.common.DatabaseHelper;

/** Job 18: extra services of a reservation, picked on ServiceSelectAct_ds and kept on ServiceEditAct_ds. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void runLoadsInline() {
        // AsyncTask work now runs at once on the calling thread, so a list loaded in the
        // background is filled in by the time idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A new reservation from the main screen's "+", made three days long. */
    static AddEditReservationActivity newReservation(int days) throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        idle();
        main.findViewById(R.id.main_add_round_btn).performClick();
        AddEditReservationActivity rsv = start(main, AddEditReservationActivity.class);
        idle();
        // The end-date button starts a picker for a result, and the intent that started the picker
        // carries the date the screen currently holds.
        rsv.findViewById(R.id.rsv_to_btn).performClick();
        Intent pick = shadowOf(rsv).getNextStartedActivityForResult().intent;
        // The end date is today plus days, so newReservation(3) gives the count 3 that the per-day
        // and per-hour services use in the later assertions.
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DATE, days);
        // "svi" names the button that asked for the date, and the picker's own y/m/d are echoed
        // back as the fy/fm/fd values.
        Intent picked = new Intent().putExtra("svi", R.id.rsv_to_btn)
                .putExtra("y", to.get(Calendar.YEAR)).putExtra("m", to.get(Calendar.MONTH)).putExtra("d", to.get(Calendar.DAY_OF_MONTH))
                .putExtra("fy", pick.getIntExtra("y", 0)).putExtra("fm", pick.getIntExtra("m", 0)).putExtra("fd", pick.getIntExtra("d", 0));
        // Returns the chosen date as if the picker had finished with OK.
        shadowOf(rsv).receiveResult(pick, Activity.RESULT_OK, picked);
        idle();
        return rsv;
    }

    static long id(String service) {
        Application app = RuntimeEnvironment.getApplication();
        // Opens a fresh helper on the app's database for each call, and try-with-resources closes
        // both the cursor and the helper.
        try (DatabaseHelper h = new DatabaseHelper(app); Cursor c = h.getReadableDatabase().rawQuery("SELECT _id FROM "
                + app.getString(R.string.db_tbl_service) + " WHERE " + app.getString(R.string.tc_srvc_name) + " = ?", new String[] {service})) {
            // Returns the _id of the row with exactly this name, or -1 when there is none. The
            // tests use this both to build the expected "svi" text and to show that a rejected
            // service was never saved.
            return c.moveToFirst() ? c.getLong(0) : -1L;
        }
    }

    /** The row (check box, quantity) of the service with this name. */
    static ViewGroup qtyRow(Activity sel, String name) {
        ViewGroup names = sel.findViewById(R.id.text_rows_ll);
        ViewGroup qty = sel.findViewById(R.id.qty_rows_ll);
        // Child i of the name column and child i of the quantity column belong to the same
        // service. A label is searched as the name followed by two spaces.
        for (int i = 0; i < names.getChildCount(); i++)
            if (findText(names.getChildAt(i), name + "  ") != null) return (ViewGroup) qty.getChildAt(i);
        // Returns null when no row matches, so a caller that goes on to use the row fails with a
        // NullPointerException.
        return null;
    }

    static ViewGroup nameRow(Activity sel, String name) {
        ViewGroup names = sel.findViewById(R.id.text_rows_ll);
        for (int i = 0; i < names.getChildCount(); i++)
            if (findText(names.getChildAt(i), name + "  ") != null) return (ViewGroup) names.getChildAt(i);
        return null;
    }

    /** "+" on the service list: a new service with this name, price and charge type, saved and handed back. */
    static void addService(ServiceSelectAct_ds sel, String name, String price, int chargeBtn) {
        sel.findViewById(R.id.add_btn).performClick();
        ServiceEditAct_ds edit = start(sel, ServiceEditAct_ds.class);
        ((EditText) edit.findViewById(R.id.item_name)).setText(name);
        ((EditText) edit.findViewById(R.id.price_et)).setText(price);
        // The charge-type button opens a dialog, and chargeBtn is the id of a button inside that
        // dialog.
        edit.findViewById(R.id.charge_type_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(chargeBtn).performClick();
        idle();
        edit.findViewById(R.id.ok_btn).performClick();
        // The edit screen finishes only if it accepted the entry, so this shows the name, price
        // and charge type were enough to save.
        assertTrue(edit.isFinishing());
        // Takes the edit screen's start request off the queue and hands back its result code with
        // no data. This is what makes the select screen rebuild its list and show the new service.
        shadowOf(sel).receiveResult(shadowOf(sel).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), null);
    }

    @Test
    public void servicesPickedShowWithTheirSumInTheReservation() throws Exception {
        AddEditReservationActivity rsv = newReservation(3);
        rsv.findViewById(R.id.add_srvc_iv).performClick();
        ServiceSelectAct_ds sel = start(rsv, ServiceSelectAct_ds.class);

        // a new service, charged per day
        addService(sel, "Play", "7,5", R.id.btn_chargePerDay);

        ((CheckBox) qtyRow(sel, "Play").getChildAt(0)).performClick();      // 7.5 * 3 days
        ((CheckBox) qtyRow(sel, "Grooming").getChildAt(0)).performClick();  // 25 * quantity 2
        ((EditText) qtyRow(sel, "Grooming").getChildAt(1)).setText("2");
        ((CheckBox) qtyRow(sel, "Transport").getChildAt(0)).performClick(); // 10 once
        // Worked sum: Play 7.5 * 3 = 22.5, Grooming 25 * 2 = 50, Transport 10 * 1 = 10, total
        // 82.5, shown with two decimals. The price typed as "7,5" is read as 7.5.
        assertEquals("82.50 $", text(sel, R.id.sum_price_tv));
        sel.findViewById(R.id.ok_btn).performClick();
        // Entries are joined with commas in name order (Grooming, Play, Transport), not in the
        // order they were checked. Each price is written in Java double form.
        assertEquals(id("Grooming") + ":2:25.0," + id("Play") + ":3:7.5," + id("Transport") + ":1:10.0",
                shadowOf(sel).getResultIntent().getStringExtra("svi"));
        // Gives the reservation screen the select screen's result, using the intent the
        // reservation screen started it with.
        shadowOf(rsv).receiveResult(shadowOf(rsv).getNextStartedActivityForResult().intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        idle();
        LinearLayout shown = rsv.findViewById(R.id.rsv_srvcs_ll);
        StringBuilder lines = new StringBuilder();
        // Each child of rsv_srvcs_ll is a TextView. Each service adds three lines (name, count,
        // price line) and one sum line follows at the end.
        for (int i = 0; i < shown.getChildCount(); i++) lines.append(((TextView) shown.getChildAt(i)).getText()).append('\n');
        assertEquals("Grooming\n( 2 )\n25.0 $ * 2 = 50  $\nPlay\n( 3 days )\n7.5 $ * 3 = 22.50  $\n"
                + "Transport\n( 1 )\n10.0 $ * 1 = 10  $\nSum:     82.50 $\n", lines.toString());
        // The total field gets the same 82.50 as the sum line, without the currency sign.
        assertEquals("82.50", text(rsv, R.id.pricetotal_value_et));
    }

    /** A service unchecked stays out of the list, the sum and what is handed back when the list is built again. */
    @Test
    public void uncheckedServiceStaysOutWhenTheListIsRebuilt() throws Exception {
        AddEditReservationActivity rsv = newReservation(2);
        rsv.findViewById(R.id.add_srvc_iv).performClick();
        ServiceSelectAct_ds sel = start(rsv, ServiceSelectAct_ds.class);
        ((CheckBox) qtyRow(sel, "Transport").getChildAt(0)).performClick();
        ((CheckBox) qtyRow(sel, "Transport").getChildAt(0)).performClick();
        // Transport was checked and then unchecked before this call. The list rebuild must not
        // bring the check back.
        addService(sel, "Play", "7,5", R.id.btn_chargePerDay);  // the list is built again
        assertFalse(((CheckBox) qtyRow(sel, "Transport").getChildAt(0)).isChecked());
        assertEquals("0 $", text(sel, R.id.sum_price_tv));
        sel.findViewById(R.id.ok_btn).performClick();
        // With nothing picked, "svi" is an empty string, not null.
        assertEquals("", shadowOf(sel).getResultIntent().getStringExtra("svi"));
    }

    /** A service charged per hour counts the reservation's days, in the sum shown as in what is handed back. */
    @Test
    public void perHourServiceSumCountsDays() throws Exception {
        AddEditReservationActivity rsv = newReservation(4);
        rsv.findViewById(R.id.add_srvc_iv).performClick();
        ServiceSelectAct_ds sel = start(rsv, ServiceSelectAct_ds.class);
        addService(sel, "Walk", "5", R.id.btn_chargePerHour);
        ((CheckBox) qtyRow(sel, "Walk").getChildAt(0)).performClick();
        // Worked sum: 5 * 4 days = 20. The per-hour charge multiplies by the number of days, not
        // by hours.
        assertEquals("20 $", text(sel, R.id.sum_price_tv));
        sel.findViewById(R.id.ok_btn).performClick();
        // The count handed back is 4, the reservation's days, the same number used in the sum
        // above.
        assertEquals(id("Walk") + ":4:5.0", shadowOf(sel).getResultIntent().getStringExtra("svi"));
    }

    /**
     * Rules: a service needs a name and a charge type; one switched off cannot be picked; a price changed
     * for this reservation counts and is kept with it while the catalogue keeps its own.
     */
    @Test
    public void serviceRulesAndPricePerReservation() throws Exception {
        AddEditReservationActivity rsv = newReservation(2);
        rsv.findViewById(R.id.add_srvc_iv).performClick();
        // The select screen is built from the exact intent the reservation screen started. That
        // same intent is handed back with the result later on.
        Intent selIntent = shadowOf(rsv).getNextStartedActivityForResult().intent;
        ServiceSelectAct_ds sel = Robolectric.buildActivity(ServiceSelectAct_ds.class, selIntent).setup().get();

        sel.findViewById(R.id.add_btn).performClick();
        ServiceEditAct_ds edit = start(sel, ServiceEditAct_ds.class);
        ((EditText) edit.findViewById(R.id.item_name)).setText("No type");
        // The name is given but no charge type was picked.
        edit.findViewById(R.id.ok_btn).performClick();
        // The edit screen stays open and no row is saved under that name.
        assertFalse(edit.isFinishing());
        assertEquals(-1L, id("No type"));

        // Walking switched off on its edit screen (reached by tapping its row)
        nameRow(sel, "Walking").performClick();
        edit = start(sel, ServiceEditAct_ds.class);
        assertEquals("5", text(edit, R.id.price_et));
        ((CheckBox) edit.findViewById(R.id.isEnabled_cb)).setChecked(false);
        edit.findViewById(R.id.ok_btn).performClick();
        shadowOf(sel).receiveResult(shadowOf(sel).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), null);
        // After the list is rebuilt, a switched-off service's check box is disabled, so it cannot
        // be picked.
        assertFalse(qtyRow(sel, "Walking").getChildAt(0).isEnabled());

        // Bathing (per day, 15) at 12,5 for this reservation: 12.5 * 2 days
        ((CheckBox) qtyRow(sel, "Bathing").getChildAt(0)).performClick();
        // Bathing's catalogue price is 15 per day: 15 * 2 days = 30.
        assertEquals("30 $", text(sel, R.id.sum_price_tv));
        ((EditText) nameRow(sel, "Bathing").getChildAt(1)).setText("12,5");
        // The price field on the row is edited for this reservation: 12.5 * 2 = 25, worked out
        // again as soon as the text changes.
        assertEquals("25 $", text(sel, R.id.sum_price_tv));
        sel.findViewById(R.id.ok_btn).performClick();
        Intent result = shadowOf(sel).getResultIntent();
        assertEquals(id("Bathing") + ":2:12.5", result.getStringExtra("svi"));
        // The catalogue row still holds 15 while the handed-back entry carries 12.5.
        assertEquals(15.0, Double.parseDouble(ResourcesTest.value("SELECT " + sel.getString(R.string.tc_srvc_price) + " FROM "
                + sel.getString(R.string.db_tbl_service) + " WHERE _id = ?", "" + id("Bathing"))), 0.001);
        shadowOf(rsv).receiveResult(selIntent, Activity.RESULT_OK, result);
        idle();
        // The reservation total takes the price set for this reservation.
        assertEquals("25", text(rsv, R.id.pricetotal_value_et));

        // opened again, the reservation's price and choice are shown
        rsv.findViewById(R.id.add_srvc_iv).performClick();
        sel = start(rsv, ServiceSelectAct_ds.class);
        // Reopening the list from the reservation restores the check and the reservation's own
        // price, which is now shown with two decimals.
        assertTrue(((CheckBox) qtyRow(sel, "Bathing").getChildAt(0)).isChecked());
        assertEquals("12.50", ((TextView) nameRow(sel, "Bathing").getChildAt(1)).getText().toString().trim());
        assertEquals("25 $", text(sel, R.id.sum_price_tv));
    }
}
