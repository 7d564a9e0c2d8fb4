/*
 * Exercises the main menu's search screens, the HTML export of a search result and the period
 * report under Robolectric. Each test starts the app and adds reservations straight into the
 * database, dated relative to today, through ReservationRepository. It then opens a screen through
 * the menu dialogs, reads back the text rows the screen lists, and checks the database or the
 * exported file. Exports first ask for a folder: grantFolder answers with a tree URI backed by a
 * temporary folder, which setup installs through FolderDocumentsProvider. AsyncTask work runs
 * inline, but what it posts reaches the screen only after idle drains the main looper.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.ResourceTable;
import app.common.ServantDao;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.pht.free.rpt.SelRsvItems4rptDlg;

/**
 * Jobs 4-8 from the main screen's menu: search by customer, by text in a date range, by resource or
 * group, the export of a result as HTML and the period report. The launcher seeds Smith Anna (two
 * reservations from today), Brown John (one from today) and Jones Maria (none); the tests add more
 * through ReservationRepository.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchReportTest {

    /**
     * A fresh temporary folder for each test; it backs the document tree that exports are written
     * into.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static so that the static grantFolder can answer with it; it is set again before each test.
     */
    private static Uri tree;

    private CsAppMl24Activity main;
    private DatabaseHelper db;

    @Before
    public void start() throws Exception {
        // background tasks run on the calling thread; what they post waits for the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The temporary storage folder is exposed as a document tree, and its URI is kept for
        // grantFolder.
        tree = FolderDocumentsProvider.install(tmp.newFolder("storage"));
        main = AppStart.mainScreen();
        // A separate helper on the app's database, used by the tests to seed rows and look them
        // up.
        db = new DatabaseHelper(main);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main menu -> search -> the given kind; starts the screen it asks for. */
    private Activity openSearch(int kindBtn, Class<? extends Activity> cls) {
        // Options dialog, then its search item, then a second dialog that picks the kind; idle
        // after each click lets the next dialog show before it is looked up.
        main.findViewById(R.id.gap_view1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_search).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(kindBtn).performClick();
        idle();
        // Consumes the search screen's intent, checks its class and builds the screen from it.
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The screen's search options menu, then one of its items. */
    private static void searchOption(Activity a, int item) {
        // Opens the screen's own options dialog and clicks one item, then lets its effect land.
        a.findViewById(R.id.menu_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
    }

    /**
     * One line per listed row, with each TextView's text followed by '|'; the string serves both
     * as the assertion message and as the text that contains checks search.
     */
    private static String rows(Activity a) {
        LinearLayout rows = a.findViewById(R.id.text_rows_ll);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j) instanceof TextView) sb.append(((TextView) row.getChildAt(j)).getText()).append('|');
            sb.append('\n');
        }
        return sb.toString();
    }

    private static int rowCount(Activity a) {
        return ((LinearLayout) a.findViewById(R.id.text_rows_ll)).getChildCount();
    }

    /** Checks the first row's box and confirms the delete. */
    private static void deleteFirstRow(Activity a) {
        searchOption(a, R.id.srch_opt_del);
        // The check boxes live in their own column, cb_rows_ll, alongside the text rows; checking
        // the first box selects the first listed reservation.
        LinearLayout cbRow = (LinearLayout) ((LinearLayout) a.findViewById(R.id.cb_rows_ll)).getChildAt(0);
        ((CheckBox) cbRow.getChildAt(0)).setChecked(true);
        a.findViewById(R.id.delBtn_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
    }

    private long customerId(String surname) {
        // Looks the customer up by surname alone and returns the id of the first match.
        try (Cursor c = db.getReadableDatabase().query(main.getString(R.string.db_tbl_user), new String[] {"_id"},
                main.getString(R.string.tc_user_surname) + " = ?", new String[] {surname}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The id of the reservation with this description, or -1. */
    private long noteId(String note) {
        try (Cursor c = db.getReadableDatabase().query(main.getString(R.string.db_tbl_reservation), new String[] {"_id"},
                main.getString(R.string.tc_reservation_note) + " = ?", new String[] {note}, null, null, null)) {
            // Returns -1 when no reservation carries that description, which exists turns into
            // false after a delete.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private boolean exists(String note) {
        return noteId(note) != -1;
    }

    /** A reservation starting dayOffset days from today, on the first resource and group. */
    private long addReservation(long userId, int dayOffset, int days, String title, String note, int state) {
        Calendar c = Calendar.getInstance();
        // dayOffset may be negative; Calendar rolls the month and year, so -3 early in a month
        // lands in the previous one.
        c.add(Calendar.DATE, dayOffset);
        ContentValues v = new ContentValues();
        v.put(main.getString(R.string.tc_reservation_year), c.get(Calendar.YEAR));
        // The month is stored as Calendar.MONTH, which counts from 0.
        v.put(main.getString(R.string.tc_reservation_month), c.get(Calendar.MONTH));
        v.put(main.getString(R.string.tc_reservation_day), c.get(Calendar.DATE));
        v.put(main.getString(R.string.tc_reservation_duration), days);
        v.put(main.getString(R.string.tc_reservation_user_id), userId);
        // Resource and group are the first entries of the lists these helpers return, so every
        // reservation added here shares them.
        v.put(main.getString(R.string.tc_reservation_srvc_id), ResourceTable.getAllResources(main, db).get(0).getId());
        v.put(main.getString(R.string.tc_rsv_group_dbId), ServantDao.getServantSummaries(main, db).get(0).getId());
        // The tests expect state 1 rows to be listed and state 2 rows to be left out of the
        // searches.
        v.put(main.getString(R.string.tc_reservation_state), state);
        v.put(main.getString(R.string.tc_reservation_title), title);
        v.put(main.getString(R.string.tc_reservation_note), note);
        // Returns whatever insertReservation returns for the new row.
        return ReservationRepository.insertReservation(v, main, db);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Answers the folder picker the code asked for with a granted folder. */
    private static void grantFolder(Activity a) {
        // Consumes the queued request, which must be a document-tree request with request code
        // 17032; the reply carries the temporary tree URI with RESULT_OK, and idle lets the export
        // finish and start the viewer.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("folder request shows", req);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.intent.getAction());
        assertEquals(17032, req.requestCode);
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
    }

    /** The viewer the code started; returns the file it shows. */
    private static String viewerFile(Activity a) {
        // Consumes the next plainly started activity, which must be the HTML viewer, and returns
        // the file path it was given in fp.
        Intent v = shadowOf(a).getNextStartedActivity();
        assertNotNull("viewer started", v);
        assertEquals(ActHtmlViewerCL.class.getName(), v.getComponent().getClassName());
        return v.getStringExtra("fp");
    }

    // Job 4: a customer's reservations, tap returns the day, checked rows are deleted.
    @Test
    public void searchByCustomerListsDeletesAndReturnsDay() throws Exception {
        long jones = customerId("Jones");
        // The reservation 3 days on falls inside the default range and the one 20 days back does
        // not, so only the first is listed.
        addReservation(jones, 3, 2, "", "Jones in range", 1);
        addReservation(jones, -20, 2, "", "Jones before range", 1);

        Activity s = openSearch(R.id.searchbyname_btn, SearchReservationActivity.class);
        ((EditText) s.findViewById(R.id.customer_edit)).setText("Smith Anna");
        idle();
        String r = rows(s);
        // Passing rows(s) as the message shows the listed text whenever the count is wrong.
        assertEquals(r, 2, rowCount(s));
        assertTrue(r, r.contains("Sample reservation 1") && r.contains("Sample reservation 2") && r.contains("Catty"));

        ((EditText) s.findViewById(R.id.customer_edit)).setText("Jones Maria");
        idle();
        assertEquals(rows(s), 1, rowCount(s));
        assertTrue(rows(s).contains("Jones in range"));

        ((EditText) s.findViewById(R.id.customer_edit)).setText("Smith Anna");
        idle();
        // Deleting the first row removes Sample reservation 1 from the table, so the database and
        // the list each keep one.
        deleteFirstRow(s);
        assertFalse(exists("Sample reservation 1"));
        assertTrue(exists("Sample reservation 2"));
        assertEquals(rows(s), 1, rowCount(s));

        ((LinearLayout) s.findViewById(R.id.text_rows_ll)).getChildAt(0).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertTrue(s.isFinishing());
        Intent result = shadowOf(s).getResultIntent();
        shadowOf(main).receiveResult(new Intent(main, SearchReservationActivity.class), Activity.RESULT_OK, result);
        assertEquals(tomorrow.get(Calendar.DATE), main.selectedDay);
        assertEquals(tomorrow.get(Calendar.MONTH), main.selectedMonth);
    }

    // Date-range rule of the searches: a reservation is listed when any of its days falls between the dates.
    @Test
    public void dateRangeKeepsOverlappingReservationsOnly() throws Exception {
        long jones = customerId("Jones");
        addReservation(jones, -2, 5, "", "began before, still running", 1);
        addReservation(jones, -3, 2, "", "left yesterday", 1);
        Calendar to = Calendar.getInstance();
        // The end of the range, as saved in the date preferences.
        to.setTimeInMillis(DatePrefs.loadSavedMillis(main, false));
        int lastDay = 0; // days from today to the range's last day
        // Counts days from today up to that end date by matching year and day of year, so an end
        // 30 days on gives lastDay 30.
        for (Calendar c = Calendar.getInstance(); c.get(Calendar.YEAR) != to.get(Calendar.YEAR)
                || c.get(Calendar.DAY_OF_YEAR) != to.get(Calendar.DAY_OF_YEAR); c.add(Calendar.DATE, 1)) lastDay++;
        addReservation(jones, lastDay, 3, "", "begins on the last day", 1);
        addReservation(jones, lastDay + 1, 3, "", "begins after the last day", 1);
        // Five reservations: one running through today (listed), one that ended before today, one
        // starting on the last day (listed), one starting the day after, and one in range with
        // state 2; only two rows are expected.
        addReservation(jones, 3, 2, "", "cached", 2);

        Activity s = openSearch(R.id.searchbyname_btn, SearchReservationActivity.class);
        ((EditText) s.findViewById(R.id.customer_edit)).setText("Jones Maria");
        idle();
        String r = rows(s);
        assertEquals(r, 2, rowCount(s));
        assertTrue(r, r.contains("began before, still running") && r.contains("begins on the last day"));
    }

    // Matching rule of the text search: no case, % and _ stand for themselves, on screen and in the exported file.
    @Test
    public void textSearchMatchesLiterallyOnScreenAndInExport() throws Exception {
        long jones = customerId("Jones");
        addReservation(jones, 1, 2, "", "Discount 50% OFF", 1);
        addReservation(jones, 2, 2, "", "discount 500 off", 1);
        addReservation(jones, 3, 2, "", "code a_b", 1);
        addReservation(jones, 4, 2, "", "code axb", 1);

        Activity s = openSearch(R.id.searchbytext_btn, SearchReservationActivity.class);
        EditText text = s.findViewById(R.id.customer_edit);
        // A_B matches code a_b but not code axb, so _ is matched literally and case is ignored.
        text.setText("A_B");
        s.findViewById(R.id.search_btn).performClick();
        idle();
        assertEquals(rows(s), 1, rowCount(s));
        assertTrue(rows(s).contains("code a_b"));

        // 50% off matches Discount 50% OFF but not discount 500 off, so % is matched literally
        // too.
        text.setText("50% off");
        s.findViewById(R.id.search_btn).performClick();
        idle();
        assertEquals(rows(s), 1, rowCount(s));
        assertTrue(rows(s).contains("Discount 50% OFF"));

        // Saving asks for a folder, then writes the file and opens the viewer; the file must hold
        // the same single match.
        searchOption(s, R.id.srch_opt_save);
        grantFolder(s);
        String html = read(viewerFile(s));
        assertTrue(html, html.contains("Discount 50% OFF"));
        assertFalse(html, html.contains("discount 500 off"));
    }

    // Job 4 from the customer list: the search button opens that customer's reservations; a tap opens the grid.
    @Test
    public void customersSearchButtonOpensThatCustomersReservations() throws Exception {
        main.findViewById(R.id.gap_view1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_customers).performClick();
        idle();
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        CustomersActivity cu = Robolectric.buildActivity(CustomersActivity.class, i).setup().get();
        idle();
        // findText accepts the name either alone or followed by "  /" and the phone number.
        View brown = findText(cu.findViewById(android.R.id.content), "Brown John");
        assertNotNull("Brown listed", brown);
        ((View) brown.getParent()).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.search_btn).performClick();
        idle();
        Intent si = shadowOf(cu).getNextStartedActivity();
        assertEquals(SearchReservationActivity.class.getName(), si.getComponent().getClassName());
        Activity s = Robolectric.buildActivity(SearchReservationActivity.class, si).setup().get();
        idle();
        assertEquals(rows(s), 1, rowCount(s));
        assertTrue(rows(s).contains("Sample reservation 3"));
        ((LinearLayout) s.findViewById(R.id.text_rows_ll)).getChildAt(0).performClick();
        Intent grid = shadowOf(s).getNextStartedActivity();
        assertEquals(CsAppMl24Activity.class.getName(), grid.getComponent().getClassName());
        assertEquals(Calendar.getInstance().get(Calendar.DATE), grid.getIntExtra("d", -1));
    }

    /** The first text view under v whose text is the given one (or starts with it, with the text's phone number). */
    private static View findText(View v, String text) {
        // A view qualifies on equal text or on the prefix text + "  /"; the search is depth first
        // in child order and returns null when nothing matches.
        if (v instanceof TextView && (((TextView) v).getText().toString().equals(text)
                || ((TextView) v).getText().toString().startsWith(text + "  /"))) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) {
                View f = findText(g.getChildAt(k), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    // Job 5: text in title or description within the dates; the options change the result.
    @Test
    public void searchByTextInDateRange() throws Exception {
        long jones = customerId("Jones");
        addReservation(jones, 2, 2, "Grooming XYZ", "plain", 1);
        addReservation(jones, 4, 2, "Walk", "note with xyz inside", 1);
        addReservation(jones, 5, 2, "Cached xyz", "", 2);
        // Four reservations: a title match at 2 days, a description match at 4, a state 2 match at
        // 5, and a match 60 days on, outside the default range.
        addReservation(jones, 60, 2, "Later xyz", "", 1);

        Activity s = openSearch(R.id.searchbytext_btn, SearchReservationActivity.class);
        s.findViewById(R.id.search_btn).performClick();
        idle();
        // An empty search text lists nothing.
        assertEquals("empty text gives no rows", 0, rowCount(s));

        ((EditText) s.findViewById(R.id.customer_edit)).setText("xyz");
        s.findViewById(R.id.search_btn).performClick();
        idle();
        String r = rows(s);
        assertEquals(r, 2, rowCount(s));
        assertTrue(r, r.contains("Grooming XYZ") && r.contains("note with xyz inside"));

        TextView title = (TextView) findText(s.findViewById(R.id.text_rows_ll), "Grooming XYZ");
        // The span range 0..12 covers the twelve characters of "Grooming XYZ"; a
        // ForegroundColorSpan there marks the highlight.
        assertTrue("highlighted", ((android.text.Spanned) title.getText()).getSpans(0, 12, android.text.style.ForegroundColorSpan.class).length > 0);
        s.findViewById(R.id.menu_btn).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.opt_highlight_cb)).setChecked(false);
        idle();
        title = (TextView) findText(s.findViewById(R.id.text_rows_ll), "Grooming XYZ");
        assertEquals("not highlighted", 0, ((android.text.Spanned) title.getText()).getSpans(0, 12, android.text.style.ForegroundColorSpan.class).length);

        // title off: only the description match is left
        s.findViewById(R.id.menu_btn).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.opt_title_cb)).setChecked(false);
        // With titles excluded from matching, the title-only match drops out.
        idle();
        assertEquals(rows(s), 1, rowCount(s));
        assertTrue(rows(s).contains("note with xyz inside"));
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.opt_title_cb)).setChecked(true);
        idle();

        // a later end date takes in the reservation 60 days on
        searchOption(s, R.id.srch_opt_to);
        // The to option starts the date picker for result, and it is answered with the day 90 days
        // on as y/m/d.
        ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(DatePickerAct.class.getName(), pick.intent.getComponent().getClassName());
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DATE, 90);
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("y", to.get(Calendar.YEAR)).putExtra("m", to.get(Calendar.MONTH)).putExtra("d", to.get(Calendar.DATE)));
        s.findViewById(R.id.search_btn).performClick();
        idle();
        // The range now reaches the reservation 60 days on, giving three rows; the state 2
        // reservation is still left out.
        assertEquals(rows(s), 3, rowCount(s));
        assertTrue(rows(s).contains("Later xyz"));
    }

    // Job 6: reservations of one resource, then of one group; checked ones are deleted.
    @Test
    public void searchByResourceAndGroup() throws Exception {
        Activity s = openSearch(R.id.searchbysrvc_btn, SearchResourceReservationAct.class);
        s.findViewById(R.id.srchPerSrvc_service_spinner_btn).performClick();
        View list = ShadowDialog.getLatestDialog().findViewById(R.id.srvc_select_vlayout);
        // The resource of Sample reservation 1 is read from its stored row; its short name is then
        // found in the picker dialog and that row clicked.
        long res = ReservationRepository.getReservationValues(noteId("Sample reservation 1"), main, db)
                .getAsLong(main.getString(R.string.tc_reservation_srvc_id));
        ((View) findText(list, ResourceTable.getShortNames(main, db).get(res)).getParent()).performClick();
        idle();
        assertEquals(rows(s), 1, rowCount(s));
        assertTrue(rows(s).contains("Sample reservation 1"));
        assertTrue(rows(s).contains("Smith Anna"));
        deleteFirstRow(s);
        assertFalse(exists("Sample reservation 1"));
        // Deleting the only listed row leaves none.
        assertEquals(0, rowCount(s));

        Activity g = openSearch(R.id.searchbygroup_btn, SearchResourceReservationAct.class);
        g.findViewById(R.id.srchPerSrvc_service_spinner_btn).performClick();
        // The group of Sample reservation 2; the picker labels a group with surname and name
        // joined without a space.
        long group = ReservationRepository.getReservationValues(noteId("Sample reservation 2"), main, db)
                .getAsLong(main.getString(R.string.tc_rsv_group_dbId));
        ContentValues gv = ServantDao.getServantById(group, main, db);
        findText(ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll), gv.getAsString(main.getString(R.string.tc_servant_surname))
                + gv.getAsString(main.getString(R.string.tc_servant_name))).performClick();
        idle();
        assertEquals(rows(g), 1, rowCount(g));
        assertTrue(rows(g).contains("Sample reservation 2"));

        // The export of the group result holds only that reservation.
        searchOption(g, R.id.srch_opt_save);
        grantFolder(g);
        String html = read(viewerFile(g));
        assertTrue(html, html.contains("Sample reservation 2"));
        assertFalse(html, html.contains("Sample reservation 3"));
    }

    // Job 7: the search result exported as HTML once a folder is granted; the code asks for it first.
    @Test
    public void exportSearchResultAsHtml() throws Exception {
        // A reservation 70 days on for another customer must not reach the file.
        addReservation(customerId("Jones"), 70, 2, "", "Jones far away", 1);
        Activity s = openSearch(R.id.searchbyname_btn, SearchReservationActivity.class);
        ((EditText) s.findViewById(R.id.customer_edit)).setText("Smith Anna");
        idle();
        searchOption(s, R.id.srch_opt_save);
        grantFolder(s);
        String path = viewerFile(s);
        // The file is an .html file whose name carries the customer's name with an underscore.
        assertTrue(path, path.endsWith(".html") && path.contains("Smith_Anna"));
        String html = read(path);
        assertTrue(html, html.contains("Sample reservation 1") && html.contains("Sample reservation 2"));
        assertFalse(html, html.contains("Sample reservation 3") || html.contains("Jones far away"));
    }

    // Job 8: the period report from the main menu, saved as a file and shown in the viewer.
    @Test
    public void periodReportSavedAndShown() throws Exception {
        long jones = customerId("Jones");
        addReservation(jones, 1, 2, "Title before period", "", 1);
        addReservation(jones, 10, 2, "Title in period", "Jones in period", 1);
        addReservation(jones, 45, 2, "Title after period", "", 1);

        main.findViewById(R.id.gap_view1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_save2file).performClick();
        idle();
        // The save-to-file item starts the report dialog for result, and the dialog is built from
        // that intent.
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        SelRsvItems4rptDlg dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class, i).setup().get();
        // a start after the end cannot be reported; a start 5 days on can
        pickReportDate(dlg, R.id.html_from_btn, 17485, 40);
        assertFalse(dlg.findViewById(R.id.dlg_ok_btn).isEnabled());
        pickReportDate(dlg, R.id.html_from_btn, 17485, 5);
        assertTrue(dlg.findViewById(R.id.dlg_ok_btn).isEnabled());
        ((CheckBox) dlg.findViewById(R.id.rsv_desc_cb)).setChecked(false);
        dlg.findViewById(R.id.dlg_ok_btn).performClick();
        grantFolder(dlg);
        // peek keeps the viewer intent, so the viewer can still be built from it after viewerFile
        // consumes it.
        Intent shown = shadowOf(dlg).peekNextStartedActivity();
        String path = viewerFile(dlg);
        // The saved file lies under the backup path read from the app config.
        assertTrue(path, path.startsWith(DbInitializer.getConfigValue(main, main.getString(R.string.app_cfg_param_bcp_path))));
        ActHtmlViewerCL viewer = Robolectric.buildActivity(ActHtmlViewerCL.class, shown).setup().get();
        // The viewer's header label shows the file's name.
        assertEquals(new File(path).getName(), ((TextView) viewer.findViewById(R.id.hvcl_hdr_label)).getText().toString());
        String html = read(path);
        // A file with the same name and the same content is expected in the picked folder.
        assertEquals("copied into the picked folder", html, read(new File(FolderDocumentsProvider.folder, new File(path).getName()).getPath()));
        assertTrue(html, html.contains("Title in period"));
        assertFalse("descriptions left out", html.contains("Jones in period"));
        // With the start 5 days on, the reservation at 1 day falls before the period and the one
        // at 45 falls after it; only the one at 10 days is reported.
        assertFalse(html, html.contains("Title after period") || html.contains("Title before period"));
    }

    /** The report dialog's date button, answered by the picker with the day dayOffset days from today. */
    private static void pickReportDate(Activity dlg, int btn, int requestCode, int dayOffset) {
        dlg.findViewById(btn).performClick();
        // Consumes the picker request, which must carry the given request code, and answers it
        // with today plus dayOffset as y/m/d, with the month counted from 0.
        ShadowActivity.IntentForResult pick = shadowOf(dlg).getNextStartedActivityForResult();
        assertEquals(requestCode, pick.requestCode);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        shadowOf(dlg).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("y", c.get(Calendar.YEAR)).putExtra("m", c.get(Calendar.MONTH)).putExtra("d", c.get(Calendar.DATE)));
    }
}
