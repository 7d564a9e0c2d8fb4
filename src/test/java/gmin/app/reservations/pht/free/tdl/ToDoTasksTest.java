/*
 * Drives the task screen through Robolectric as a user would. Tasks are added through the edit
 * panel, and the test plays the part of the date and time picker activities by handing their
 * results back with receiveResult. It then checks how rows are ordered, that a title is required,
 * that a done task is written to the history table with its closing comment, and that tasks can be
 * edited and deleted. The other two tests check a 12-hour clock showing 00:05 as 12:05 and that
 * done tasks past the age limit are removed when the screen opens. Views are read only after
 * idle() has run posted main-looper work.
 */
package gmin.app.reservations.pht.free.tdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.common.DatabaseHelper;
import gmin.app.reservations.pht.free.AppStart;
import gmin.app.reservations.pht.free.CsAppMl24Activity;
import gmin.app.reservations.pht.free.DatePickerAct;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.TimePickerDlgAct;
import gmin.app.reservations.pht.free.history.ActHistoryLog;
import gmin.app.reservations.pht.free.history.DlgAddHistClosingComment;

/** Main menu "tasks": tasks are added and listed by due time; one done with a comment goes into the history. */
@RunWith(RobolectricTestRunner.class)
public class ToDoTasksTest {

    /**
     * Runs every task queued on the paused main looper, so that work posted after a click or a
     * save has finished before the test reads views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the open edit panel, picking the due day (days from today) and time in the pickers, and saves it. */
    private static void fillAndSave(ToDoTasksActivity act, String title, int dayOffset, int hour, int minute) {
        ((EditText) act.findViewById(R.id.tdl_edit_title_et)).setText(title);
        // Calendar.getInstance() is the current time in the default zone. Adding dayOffset days
        // gives the due day and rolls month and year over as needed, so -1 is yesterday.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);

        act.findViewById(R.id.tdl_edit_date_btn).performClick();
        // The date button only starts DatePickerAct for a result. The test answers in its place
        // with y, m and d extras, and m is the zero-based month as Calendar gives it.
        Intent date = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(DatePickerAct.class.getName(), date.getComponent().getClassName());
        shadowOf(act).receiveResult(date, Activity.RESULT_OK, new Intent().putExtra("y", day.get(Calendar.YEAR))
                .putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DAY_OF_MONTH)));

        act.findViewById(R.id.tdl_edit_time_btn).performClick();
        Intent time = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(TimePickerDlgAct.class.getName(), time.getComponent().getClassName());
        // Here m is the minute, while in the date result above it is the month.
        shadowOf(act).receiveResult(time, Activity.RESULT_OK, new Intent().putExtra("h", hour).putExtra("m", minute));

        act.findViewById(R.id.tdl_edit_ok_btn).performClick();
        // Without this idle the saved row may not be in tdl_rows_ll yet.
        idle();
    }

    /**
     * Returns the children of tdl_rows_ll in layout order, which the order assertion treats as
     * display order.
     */
    private static List<View> rows(Activity act) {
        LinearLayout ll = act.findViewById(R.id.tdl_rows_ll);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++)
            out.add(ll.getChildAt(i));
        return out;
    }

    /**
     * Returns the first row whose title text matches exactly, or null. The tests use null to prove
     * that a row is gone.
     */
    private static View row(Activity act, String title) {
        for (View r : rows(act))
            if (title.equals(((TextView) r.findViewById(R.id.tdl_row_title_tv)).getText().toString()))
                return r;
        return null;
    }

    @Test
    public void tasksFromMainMenuOrderedByDueAndDoneTaskGoesToTodaysHistory() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        main.findViewById(R.id.gap_view1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_tasks).performClick();
        idle();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ToDoTasksActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric does not launch the started activity, so the test builds it from the
        // captured intent.
        ToDoTasksActivity act = Robolectric.buildActivity(ToDoTasksActivity.class, open).setup().get();

        // the later task is added first: the list must still put the earlier one first
        act.findViewById(R.id.tdl_add_btn).performClick();
        fillAndSave(act, "Vet visit tomorrow", 1, 9, 0);
        act.findViewById(R.id.tdl_add_btn).performClick();
        // A due time of 00:05 today comes before 09:00 tomorrow, so this task must be listed first
        // even though it was added second.
        fillAndSave(act, "Buy food early today", 0, 0, 5);
        List<View> rows = rows(act);
        View sooner = row(act, "Buy food early today");
        View later = row(act, "Vet visit tomorrow");
        assertTrue("both tasks listed", sooner != null && later != null);
        assertTrue("listed by due time", rows.indexOf(sooner) < rows.indexOf(later));
        // a title is required
        int before = rows.size();
        // Pressing OK with an empty title must save nothing. Cancel then closes the panel, and the
        // row count stays the same.
        act.findViewById(R.id.tdl_add_btn).performClick();
        act.findViewById(R.id.tdl_edit_ok_btn).performClick();
        act.findViewById(R.id.tdl_edit_cancel_btn).performClick();
        assertEquals(before, rows(act).size());

        // done: a history entry is written and its closing comment asked for
        ((CheckBox) sooner.findViewById(R.id.tdl_row_done_cb)).performClick();
        idle();
        Intent ask = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(DlgAddHistClosingComment.class.getName(), ask.getComponent().getClassName());
        DlgAddHistClosingComment dlg = Robolectric.buildActivity(DlgAddHistClosingComment.class, ask).setup().get();
        assertEquals("Buy food early today", ((TextView) dlg.findViewById(R.id.entry_title_tv)).getText().toString());
        ((EditText) dlg.findViewById(R.id.comment_et)).setText("bought two bags");
        dlg.findViewById(R.id.ok_btn).performClick();
        assertTrue(dlg.isFinishing());
        shadowOf(act).receiveResult(ask, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
        idle();
        assertNull("done task left the open list", row(act, "Buy food early today"));
        assertFalse("other task still open", ((CheckBox) row(act, "Vet visit tomorrow").findViewById(R.id.tdl_row_done_cb)).isChecked());

        // Table and column names come from string resources. A count of exactly 1 shows that one
        // history entry was written, not one per task.
        try (Cursor c = new DatabaseHelper(act).getReadableDatabase().rawQuery("SELECT " + act.getString(R.string.tc_hist_title)
                + ", " + act.getString(R.string.tc_hist_closing_comment) + " FROM " + act.getString(R.string.db_tbl_history), null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Buy food early today", c.getString(0));
            assertEquals("bought two bags", c.getString(1));
        }

        // the history button opens the log of finished tasks
        act.findViewById(R.id.tdl_history_btn).performClick();
        // Taken with getNextStartedActivity because the history log is started plainly, not for a
        // result.
        Intent hist = shadowOf(act).getNextStartedActivity();
        assertEquals(ActHistoryLog.class.getName(), hist.getComponent().getClassName());
        ActHistoryLog log = Robolectric.buildActivity(ActHistoryLog.class, hist).setup().get();
        log.findViewById(R.id.menu_btn).performClick();
        // limit_today narrows the log to today's entries, and the task just done is the only one.
        ShadowDialog.getLatestDialog().findViewById(R.id.limit_today).performClick();
        idle();
        androidx.recyclerview.widget.RecyclerView rv = log.findViewById(R.id.rows_recycler_view);
        // With today's filter the adapter must hold only the finished task.
        assertEquals(1, rv.getAdapter().getItemCount());
        // A RecyclerView has no child views until it is measured and laid out. A fixed 1000 by
        // 3000 size makes the first entry child 0.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        View entry = rv.getChildAt(0);
        assertEquals("Buy food early today", ((TextView) entry.findViewById(R.id.item_name_tv)).getText().toString());
        assertEquals("bought two bags", ((TextView) entry.findViewById(R.id.updt_comment_tv)).getText().toString());

        // edit: a new title and an earlier due day; then it is deleted
        row(act, "Vet visit tomorrow").findViewById(R.id.tdl_row_text_ll).performClick();
        assertEquals("Vet visit tomorrow", ((EditText) act.findViewById(R.id.tdl_edit_title_et)).getText().toString());
        fillAndSave(act, "Vet visit yesterday", -1, 9, 0);
        assertEquals(null, row(act, "Vet visit tomorrow"));
        row(act, "Vet visit yesterday").findViewById(R.id.tdl_row_text_ll).performClick();
        // Delete first asks for confirmation in a dialog, and the row goes only after that
        // dialog's OK.
        act.findViewById(R.id.tdl_edit_delete_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(null, row(act, "Vet visit yesterday"));
    }

    @Test
    public void taskDueJustAfterMidnightShowsTwelveOnATwelveHourClock() throws Exception {
        AppStart.mainScreen();
        // The setting is written before the activity is built so that its time formatting reads
        // the 12-hour value.
        android.provider.Settings.System.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.System.TIME_12_24, "12");
        ToDoTasksActivity act = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        act.findViewById(R.id.tdl_add_btn).performClick();
        fillAndSave(act, "Night walk", 1, 0, 5);
        String info = ((TextView) row(act, "Night walk").findViewById(R.id.tdl_row_info_tv)).getText().toString();
        // A task due at 00:05 must read 12:05 on a 12-hour clock, not 0:05 or 00:05. The row text
        // is passed as the message so that a failure shows it in full.
        assertTrue(info, info.endsWith("  12:05  "));
    }

    @Test
    public void doneTasksDueOverTwoYearsAgoAreDeletedOnOpen() throws Exception {
        AppStart.mainScreen();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        Calendar old = Calendar.getInstance();
        // Three years back is past the two-year limit. Both rows get the same due time, so only
        // the done flag decides which one is removed.
        old.add(Calendar.YEAR, -3);
        for (String[] t : new String[][] {{"old done", "1"}, {"old open", "0"}}) {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(app.getString(R.string.tc_todotask_title), t[0]);
            cv.put(app.getString(R.string.tc_todotask_done), Integer.parseInt(t[1]));
            cv.put(app.getString(R.string.tc_todotask_due_ts), old.getTimeInMillis());
            // Rows are inserted straight into the table before the activity exists, so the cleanup
            // that runs on open sees them.
            db.getWritableDatabase().insert(app.getString(R.string.db_tbl_todotask), null, cv);
        }
        ToDoTasksActivity act = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        // The done task is gone and the open one is kept, however old.
        assertEquals(null, row(act, "old done"));
        assertTrue(row(act, "old open") != null);
    }
}
