/*
 * Exercises the history log screen and its entry editor against rows written straight into the
 * history table. Tasks get due and completion times at noon a given number of days back. The "md"
 * extra picks which kinds of entries are listed, and the period menu narrows them by due date.
 * Rows are read by forcing a measure and layout of the RecyclerView, since children exist only
 * after layout. Presses are timed with real sleeps to tell a tap from a long press. Edits and
 * deletes are checked on screen and in the database.
 */
package gmin.app.reservations.pht.free.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.common.DatabaseHelper;
import app.common.HistoryTable;
import gmin.app.reservations.pht.free.AppStart;
import gmin.app.reservations.pht.free.R;

/** The history log: period filter, kind filter and order, search, edit of an entry, delete of checked rows. */
@RunWith(RobolectricTestRunner.class)
public class HistoryLogTest {

    private Application app;
    private DatabaseHelper db;

    @Before
    public void start() throws Exception {
        AppStart.launch(); // the launcher creates the tables
        app = RuntimeEnvironment.getApplication();
        // A new helper on the same application reaches the tables the launcher created.
        db = new DatabaseHelper(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finished to-do task due at noon, daysAgo days back. */
    private long task(String title, int daysAgo) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // Only the hour is set; minutes, seconds and milliseconds keep the current values, so due
        // times vary a little between runs but stay on the intended day.
        due.set(Calendar.HOUR_OF_DAY, 12);
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_hist_title), title);
        cv.put(app.getString(R.string.tc_hist_td_due_ts), due.getTimeInMillis());
        // Due and completion share one instant, so the entry counts as finished when it fell due.
        cv.put(app.getString(R.string.tc_hist_complete_ts), due.getTimeInMillis());
        // Returns the new row's id, which later reads and the edit intent are matched against.
        return HistoryTable.insert(cv, app, db);
    }

    private static ActHistoryLog open(int md) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ActHistoryLog.class).putExtra("md", md);
        // setup() runs create, start and resume, so the list and buttons exist on return.
        return Robolectric.buildActivity(ActHistoryLog.class, it).setup().get();
    }

    private static void period(ActHistoryLog log, int buttonId) {
        log.findViewById(R.id.menu_btn).performClick();
        // The period buttons live in the dialog the menu button opens; idling afterwards lets the
        // list refresh posted by the choice run.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    private static RecyclerView laidOut(ActHistoryLog log) {
        RecyclerView rv = log.findViewById(R.id.rows_recycler_view);
        // An exact 1000 by 5000 pixel area is large enough for every row in these tests, so the
        // child count equals the number of listed entries.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 5000);
        return rv;
    }

    /** Titles of the listed to-do entries, top to bottom. */
    private static List<String> titles(ActHistoryLog log) {
        RecyclerView rv = laidOut(log);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.item_name_tv)).getText().toString());
        return out;
    }

    private static void press(View row, long ms) throws InterruptedException {
        // Down and up share downTime t; the up event's time is t plus ms.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(ms); // the row measures the press on the wall clock
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void periodsKeepEntriesDueInThemNewestFirstAndKindFilterSplitsTasksFromReservations() {
        task("d0", 0);
        task("d2", 2);
        task("d5", 5);
        task("d20", 20);
        // 400 days back is older than a month, so only the all period lists this one.
        task("d400", 400);
        ContentValues rsv = new ContentValues();
        rsv.put(app.getString(R.string.tc_hist_title), "stay");
        rsv.put(app.getString(R.string.tc_hist_rsv_from_ts), System.currentTimeMillis());
        rsv.put(app.getString(R.string.tc_hist_rsv_participants_text), "1");
        // One reservation entry dated now, so the kind filter has something to separate from the
        // tasks.
        HistoryTable.insert(rsv, app, db);

        ActHistoryLog log = open(2); // to-do entries only, as the task list opens it
        period(log, R.id.limit_today);
        assertEquals(List.of("d0"), titles(log));
        period(log, R.id.limit_in2days);
        // The two-day period still includes the entry exactly two days back.
        assertEquals(List.of("d0", "d2"), titles(log));
        period(log, R.id.limit_in7days);
        assertEquals(List.of("d0", "d2", "d5"), titles(log));
        period(log, R.id.limit_inMonth);
        assertEquals(List.of("d0", "d2", "d5", "d20"), titles(log));
        period(log, R.id.limit_all);
        // Newest first: the order follows days back, smallest first.
        assertEquals(List.of("d0", "d2", "d5", "d20", "d400"), titles(log));

        // the chosen period is kept for the next opening; md 1 lists reservation entries only, 3 both
        RecyclerView.Adapter<?> rsvOnly = ((RecyclerView) open(1).findViewById(R.id.rows_recycler_view)).getAdapter();
        // Just the one reservation entry inserted above.
        assertEquals(1, rsvOnly.getItemCount());
        // 6 is the five tasks plus the one reservation, all counted because the all period chosen
        // above still holds.
        assertEquals(6, ((RecyclerView) open(3).findViewById(R.id.rows_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void commentTypedBeforeOpeningTheDatePickerIsSaved() {
        long fed = task("Feed Rex", 0);
        ActivityController<ActEditHistoryEntry> edCtl = Robolectric.buildActivity(ActEditHistoryEntry.class,
                new Intent(app, ActEditHistoryEntry.class).putExtra("id", fed)).setup();
        ActEditHistoryEntry ed = edCtl.get();
        ((EditText) ed.findViewById(R.id.comment_et)).setText("ate all");
        ed.findViewById(R.id.hdr_label).performClick();
        // Clicking the header label starts a date picker for a result.
        Intent picker = shadowOf(ed).getNextStartedActivityForResult().intent;
        // The editor is paused and stopped as if sent to the background while the picker shows;
        // the typed comment must survive this and the canceled result.
        edCtl.pause().stop();
        shadowOf(ed).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // Brought back to the foreground before OK, as after returning from the picker.
        edCtl.restart().resume();
        ed.findViewById(R.id.ok_btn).performClick();
        assertEquals("ate all", HistoryTable.readValues(fed, app, db).getAsString(app.getString(R.string.tc_hist_closing_comment)));
    }

    @Test
    public void searchFindsReservationEntryByParticipantName() {
        ContentValues rsv = new ContentValues();
        rsv.put(app.getString(R.string.tc_hist_title), "stay");
        rsv.put(app.getString(R.string.tc_hist_rsv_from_ts), System.currentTimeMillis());
        rsv.put(app.getString(R.string.tc_hist_rsv_participants_text), "1"); // the first seeded customer
        HistoryTable.insert(rsv, app, db);

        ActHistoryLog log = open(1);
        period(log, R.id.limit_all);
        ((EditText) log.findViewById(R.id.search_etv)).setText(app.getString(R.string.test_customer1_surname));
        assertEquals(1, laidOut(log).getAdapter().getItemCount());
    }

    @Test
    public void searchEditFromFooterAndDeleteChecked() throws Exception {
        long fed = task("Feed Rex", 0);
        task("Walk Bella", 0);
        ActHistoryLog log = open(2);
        period(log, R.id.limit_today);
        // Both tasks are due today.
        assertEquals(2, titles(log).size());

        // search: two characters or more filter the list
        ((EditText) log.findViewById(R.id.search_etv)).setText("Rex");
        assertEquals(List.of("Feed Rex"), titles(log));
        ((EditText) log.findViewById(R.id.search_etv)).setText("");

        // a tap shows the footer; its edit button opens the entry
        RecyclerView rv = laidOut(log);
        // Child index equals the title's index, since both come from the same layout order.
        int rex = titles(log).indexOf("Feed Rex");
        // A 50 ms press counts as a tap.
        press(rv.getChildAt(rex), 50);
        assertEquals(View.VISIBLE, log.findViewById(R.id.fotter_infobar_rl).getVisibility());
        log.findViewById(R.id.fotter_edit_btn).performClick();
        Intent edit = shadowOf(log).getNextStartedActivityForResult().intent;
        // The edit intent carries the row id in "id".
        assertEquals(fed, edit.getLongExtra("id", -1));
        ActEditHistoryEntry ed = Robolectric.buildActivity(ActEditHistoryEntry.class, edit).setup().get();
        ((EditText) ed.findViewById(R.id.comment_et)).setText("ate all");
        ed.findViewById(R.id.ok_btn).performClick();
        assertEquals("ate all", HistoryTable.readValues(fed, app, db).getAsString(app.getString(R.string.tc_hist_closing_comment)));
        // The editor's result is fed back to the log by hand, so the log refreshes and the row
        // shows the new comment.
        shadowOf(log).receiveResult(edit, shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent());
        rv = laidOut(log);
        assertEquals("ate all", ((TextView) rv.getChildAt(titles(log).indexOf("Feed Rex")).findViewById(R.id.updt_comment_tv)).getText().toString());

        // a long press checks a row; the top-right button then deletes the checked rows
        press(rv.getChildAt(titles(log).indexOf("Feed Rex")), 1000);
        log.findViewById(R.id.top_right_btn).performClick();
        // Confirms the delete in the dialog the button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(List.of("Walk Bella"), titles(log));
        // readValues gives null once the row is gone from the table.
        assertEquals(null, HistoryTable.readValues(fed, app, db));
    }
}
