/*
 * Drives the settings screen's backup and restore buttons through the system pickers, answering
 * each picker with a document of a temporary folder that FolderDocumentsProvider serves. Every
 * test opens settings from a fresh app start, backs up before restoring, and judges the outcome by
 * comparing text dumps of tables taken before and after. The password set in the dialog at backup
 * time must be the one set at restore time, or the restore fails and leaves the data as it was.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.common.DatabaseHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Job 25: backup to file and restore, from settings; the storage the pickers grant is a folder of this host. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * A fresh folder per test, so the backup folder holds only this test's zip and the count in
     * backup() is exactly one.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Uri tree;
    private AppConfigActivity cfg;

    @Before
    public void openSettings() throws Exception {
        // AsyncTask work runs inline on the calling thread, so by the time a click and idle()
        // return, the file has been written or read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The tree URI returned here is what the folder picker hands back in backup().
        tree = FolderDocumentsProvider.install(tmp.newFolder("storage"));
        cfg = SettingsTest.openSettings(AppStart.mainScreen());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dump(String table) {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder sb = new StringBuilder();
        // The table argument is pasted into the SQL, so callers also pass joins or WHERE clauses;
        // two dumps are equal only if the rows come back in the same order, and a NULL column
        // appends "null".
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT * FROM " + table, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append('|');
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    private static void changeData() {
        Application app = RuntimeEnvironment.getApplication();
        // Deletes by name a resource and a group of the seeded data; the assertion after the call
        // checks that the resource really went.
        new DatabaseHelper(app).getWritableDatabase().delete("resource", "res_shortname = ?", new String[] { "C2" });
        new DatabaseHelper(app).getWritableDatabase().delete("servant", "servant_name = ?", new String[] { "VIP" });
    }

    private void setPassword(String pass) {
        // The click opens a text dialog; OK stores its text as the backup password, which later
        // backups and restores use.
        cfg.findViewById(R.id.bcp_password_et).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.name_edit)).setText(pass);
        d.findViewById(R.id.ok_btn).performClick();
        idle();
    }

    /** "backup": the first time the folder picker asks for the folder; the backup (and its report) lands in it. */
    private String backup() {
        cfg.findViewById(R.id.bcp_btn).performClick();
        IntentForResult pick = shadowOf(cfg).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The first backup has no folder yet, so the picker is answered with the tree URI plus
        // read and write grants.
        shadowOf(cfg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
        String[] files = FolderDocumentsProvider.folder.list((dir, n) -> n.endsWith(".zip"));
        assertEquals(1, files.length);
        return files[0];
    }

    /** "restore": the file picker opens and the user picks the backup file. */
    private void restore(String fileName) {
        cfg.findViewById(R.id.rst_btn).performClick();
        // Queued main-looper work runs before the started picker is read.
        idle();
        IntentForResult pick = shadowOf(cfg).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The chosen document is the backup file by its name.
        shadowOf(cfg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.documentUri(fileName)));
        idle();
    }

    @Test
    public void backupChangeRestoreGivesFirstDataBack() throws Exception {
        setPassword("secret");
        String resources = dump("resource"), groups = dump("servant");

        String name = backup();
        assertTrue(name, name.startsWith("bcp-full-") && name.endsWith(".zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(FolderDocumentsProvider.folder, name))) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) entries.add(e.getName());
        }
        assertTrue(entries.toString(), entries.contains("info.dat") && entries.contains("bcpdata.dat"));
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(cfg.getString(R.string.text_DeviceStorageC), shadowOf(result).getTitle().toString());
        assertEquals("/Backups/" + name, ((TextView) result.findViewById(R.id.alert_text1)).getText().toString());
        // Sharing starts a chooser that wraps a send intent whose stream points at the same
        // document.
        result.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(cfg).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FolderDocumentsProvider.documentUri(name).getLastPathSegment(),
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        changeData();
        assertNotEquals(resources, dump("resource"));
        restore(name);
        assertEquals(resources, dump("resource"));
        assertEquals(groups, dump("servant"));
        // the screen restarts on the restored data
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(cfg.isFinishing());
        Intent restart = shadowOf(cfg).getNextStartedActivity();
        assertEquals(AppConfigActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra("rst", 0));
        AppConfigActivity restarted = Robolectric.buildActivity(AppConfigActivity.class, restart).setup().get();
        // The password field of the restarted screen still shows the password set before the
        // backup.
        assertEquals("secret", ((TextView) restarted.findViewById(R.id.bcp_password_et)).getText().toString());
    }

    @Test
    public void restoreKeepsEachPetsVaccinations() throws Exception {
        // Joins each pet's vaccination rows to the vaccine table, so the dump also shows that the
        // ids still match after restore.
        String petsVaccines = "petvacc p JOIN vacc v ON v._id = p.petvacc_vaccid";
        String given = dump(petsVaccines);
        assertNotEquals("", given);
        restore(backup());
        assertEquals(given, dump(petsVaccines));
    }

    @Test
    public void restoreGivesATextLeftNullBackEmpty() throws Exception {
        android.database.sqlite.SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("UPDATE service SET srvc_note = NULL");
        db.execSQL("UPDATE todotask SET todotask_desc = NULL");
        db.execSQL("INSERT INTO history (hist_title, hist_closing_comment) VALUES ('Walk', NULL)");
        restore(backup());
        assertNotEquals("", dump("service"));
        assertNotEquals("", dump("todotask"));
        assertNotEquals("", dump("history WHERE hist_title = 'Walk'"));
        // In SQL, NULL <> '' is never true, so these queries return only rows with non-empty text;
        // an empty sum means the restore turned none of the NULL texts into visible text.
        assertEquals("", dump("service WHERE srvc_note <> ''") + dump("todotask WHERE todotask_desc <> ''")
                + dump("history WHERE hist_closing_comment <> ''"));
    }

    @Test
    public void wrongPasswordFailsAndKeepsData() throws Exception {
        setPassword("secret");
        String name = backup();
        changeData();
        String changed = dump("resource") + dump("servant");
        // A different password is set after the backup, so decryption of the backup fails.
        setPassword("guess");
        restore(name);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The restore reports failure in an alert dialog, the changed data stays as it was, and
        // the screen does not restart.
        assertEquals(cfg.getString(R.string.text_failed), shadowOf(error).getMessage().toString());
        assertEquals(changed, dump("resource") + dump("servant"));
        assertFalse(cfg.isFinishing());
    }
}
