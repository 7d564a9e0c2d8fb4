/*
 * Checks cloud backup against a temporary folder that a system property names as the Drive:
 * upload, download with restore, replacing the cloud file, and the backup service's newer-backup
 * notice. setUp makes AsyncTask work run inline and sets the property, and tearDown clears it.
 * runCloudScreen builds the cloud screen from an intent, answers any sign-in request it starts and
 * drains the main looper, so one call is one whole transfer. Drive contents are read back through
 * driveFiles, which skips .meta files, and table contents are compared as text snapshots from
 * dump.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.backup.BackupService;
import app.common.DatabaseHelper;
import gmin.app.reservations.pht.free.ntbcp.ActNetDriveBcp;

/** Job 26: cloud backup through the Drive stand-in (a folder of this host), started as its callers start it. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * A fresh folder for each test, so every test starts with an empty Drive folder and its own
     * local files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File drive;

    @Before
    public void setUp() throws Exception {
        // AsyncTask bodies run at once on the calling thread, so after a looper idle the screens'
        // background steps are done and asserts need no extra waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        drive = tmp.newFolder("drive");
        // Points the property at this test's own folder; tearDown clears it so no later test keeps
        // the path of a deleted folder.
        System.setProperty("drive.standin.dir", drive.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("drive.standin.dir");
    }

    private static void idle() {
        // Runs only the tasks already due on the paused main looper; delayed tasks stay queued,
        // which is why the download step uses idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private String dump(String table) {
        StringBuilder sb = new StringBuilder();
        // Snapshots a whole table as text, one line per row with every column followed by '|', so
        // two snapshots are equal only if rows, their order and all values match. An empty table
        // gives an empty string. The table name is pasted into the SQL, so callers pass fixed
        // names.
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT * FROM " + table, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append('|');
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /** Runs the cloud screen its intent opens; the first time the user signs in to Drive with the scopes asked for. */
    private ActNetDriveBcp runCloudScreen(Intent intent) {
        ActNetDriveBcp a = Robolectric.buildActivity(ActNetDriveBcp.class, intent).setup().get();
        // Null here means the screen started no sign-in, and nothing is answered. Otherwise the OK
        // result echoes back the scopes the request carried, so the granted scopes are exactly
        // those asked for.
        IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        if (signIn != null) {
            shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(GoogleSignIn.EXTRA_ACCOUNT, "hotel@example.com")
                    .putExtra(GoogleSignIn.EXTRA_SCOPES, signIn.intent.getStringArrayExtra(GoogleSignIn.EXTRA_SCOPES)));
        }
        // With AsyncTasks inline, idling the looper runs the rest of the transfer before the
        // screen is handed back.
        idle();
        return a;
    }

    /** The service checks on its own threads and the Drive answers on the main one: waits for its notice (id 126). */
    private static Notification awaitNotice(NotificationManager nm, long ms) throws InterruptedException {
        // Polls every 50 ms until the notice is posted or ms have passed, idling the looper each
        // round so main-thread Drive answers can run. On timeout it returns null, which the
        // "announced once" check relies on: 1500 ms is about 30 rounds.
        long until = System.currentTimeMillis() + ms;
        while (shadowOf(nm).getNotification(126) == null && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            idle();
        }
        return shadowOf(nm).getNotification(126);
    }

    private File[] driveFiles() {
        // Leaves out .meta files, so counts and byte comparisons refer only to the backup files
        // themselves.
        return drive.listFiles((d, n) -> !n.endsWith(".meta"));
    }

    @Test
    public void uploadAfterBackupThenDownloadRestoresTheSameData() throws Exception {
        FolderDocumentsProvider.install(tmp.newFolder("storage"));
        AppConfigActivity cfg = SettingsTest.openSettings(AppStart.mainScreen());
        prefs().edit().putBoolean("ntbcp", true).commit(); // the cloud switch (hidden by the settings screen)
        // Taken before the backup; the restore at the end must bring both tables back to exactly
        // these snapshots.
        String resources = dump("resource"), groups = dump("servant");

        // backup: the folder picker grants the folder, the local backup is made, then the cloud screen uploads it
        cfg.findViewById(R.id.bcp_btn).performClick();
        // The backup button first asks for a folder. Answering with the folder and read/write
        // grants lets the settings screen make the local backup and then start the cloud screen.
        IntentForResult pick = shadowOf(cfg).getNextStartedActivityForResult();
        shadowOf(cfg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.install(FolderDocumentsProvider.folder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
        Intent upload = shadowOf(cfg).getNextStartedActivity();
        assertEquals(ActNetDriveBcp.class.getName(), upload.getComponent().getClassName());
        // The upload request carries tt 3, and its lbp extra holds the path of the local backup
        // file.
        assertEquals(3, upload.getIntExtra("tt", -1));
        File local = new File(upload.getStringExtra("lbp"));
        // Read before the upload, because a successful upload deletes the local copy, as asserted
        // below.
        byte[] backup = Files.readAllBytes(local.toPath());
        ActNetDriveBcp up = runCloudScreen(upload);
        assertTrue(((TextView) up.findViewById(R.id.status_tv)).getText().toString().startsWith(up.getString(R.string.text_UploadedC)));
        // Exactly one file reaches the Drive folder, and the next line requires it to be
        // byte-identical to the local backup.
        assertEquals(1, driveFiles().length);
        assertArrayEquals(backup, Files.readAllBytes(driveFiles()[0].toPath()));
        assertFalse("the uploaded local copy is removed", local.exists());

        // the data changes, then the cloud backup comes down and restores as a local one does
        new DatabaseHelper(app).getWritableDatabase().delete("resource", "res_shortname = ?", new String[] { "C2" });
        new DatabaseHelper(app).getWritableDatabase().delete("servant", null, null);
        assertNotEquals(resources, dump("resource"));
        // The download (tt 2) is started for a result from the settings screen, so its result can
        // later be routed back there with receiveResult.
        cfg.startActivityForResult(new Intent(cfg, ActNetDriveBcp.class).putExtra("tt", 2), 31043);
        IntentForResult download = shadowOf(cfg).getNextStartedActivityForResult();
        ActNetDriveBcp down = runCloudScreen(download.intent);
        // Advances 3 s of looper time so tasks posted with a delay also run; only after that is
        // the screen expected to have finished with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(down.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(down).getResultCode());
        // The nbp extra names the downloaded file, which must equal the uploaded backup byte for
        // byte.
        assertArrayEquals(backup, Files.readAllBytes(new File(shadowOf(down).getResultIntent().getStringExtra("nbp")).toPath()));
        // Handing the download result to the settings screen makes it restore, after which both
        // tables must match the snapshots taken before the backup.
        shadowOf(cfg).receiveResult(download.intent, Activity.RESULT_OK, shadowOf(down).getResultIntent());
        idle();
        assertEquals(resources, dump("resource"));
        assertEquals(groups, dump("servant"));
    }

    @Test
    public void aSmallerBackupReplacesTheWholeCloudFile() throws Exception {
        File local = tmp.newFile("bcp-cloud.zip");
        // First upload: 500 zero bytes.
        Files.write(local.toPath(), new byte[500]);
        runCloudScreen(new Intent(app, ActNetDriveBcp.class).putExtra("tt", 3).putExtra("lbp", local.getPath()));
        // The second upload is 100 bytes shorter and filled with 7s; comparing the whole cloud
        // file shows that no leftover bytes of the 500-byte first upload remain.
        byte[] smaller = new byte[400];
        java.util.Arrays.fill(smaller, (byte) 7);
        Files.write(local.toPath(), smaller);
        runCloudScreen(new Intent(app, ActNetDriveBcp.class).putExtra("tt", 3).putExtra("lbp", local.getPath()));
        assertEquals(1, driveFiles().length);
        assertArrayEquals(smaller, Files.readAllBytes(driveFiles()[0].toPath()));
    }

    @Test
    public void backupServiceNotifiesOfANewerCloudBackupOnce() throws Exception {
        prefs().edit().putBoolean("ntbcp", true).commit();
        File local = tmp.newFile("bcp-cloud.zip");
        Files.write(local.toPath(), new byte[400]);
        runCloudScreen(new Intent(app, ActNetDriveBcp.class).putExtra("tt", 3).putExtra("lbp", local.getPath()));
        assertEquals(1, driveFiles().length);

        // the main screen starts the service while the cloud switch is on
        AppStart.mainScreen();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackupService.class.getName(), start.getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadowed application only records started services, so the service is created and
        // started by hand from the intent the main screen sent.
        org.robolectric.android.controller.ServiceController<BackupService> svc = Robolectric.buildService(BackupService.class, start).create();
        svc.startCommand(0, 1);
        // Allows up to 20 s, because the check runs on the service's own thread and the notice
        // needs looper turns.
        Notification n = awaitNotice(nm, 20000);
        assertNotNull("newer cloud backup announced", n);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith(app.getString(R.string.text_CloudBcpUpdateC)));
        // After announcing, the service has stored the cloud file's modification time under
        // ntb_ts.
        assertEquals(driveFiles()[0].lastModified(), prefs().getLong("ntb_ts", 0));
        // Cancelling first means any notice found now must come from the new check; with the same
        // cloud file, none may appear within 1.5 s.
        nm.cancel(126);
        svc.get().checkBackupAsync();
        assertNull("announced once", awaitNotice(nm, 1500));

        // a later upload replaces the cloud file, and the service announces the newer backup
        Thread.sleep(1100);
        Files.write(local.toPath(), new byte[500]);
        runCloudScreen(new Intent(app, ActNetDriveBcp.class).putExtra("tt", 3).putExtra("lbp", local.getPath()));
        assertEquals(1, driveFiles().length);
        // 500 bytes shows that the new content replaced the earlier 400-byte file instead of being
        // added as a second file.
        assertEquals(500, driveFiles()[0].length());
        svc.get().checkBackupAsync();
        assertNotNull("newer backup announced", awaitNotice(nm, 20000));
        // the worker stops as its loop ends (a REMOVE command would race it to delete the channel in the host's shadow)
        java.lang.reflect.Field running = BackupService.class.getDeclaredField("running"), worker = BackupService.class.getDeclaredField("worker");
        running.setAccessible(true);
        worker.setAccessible(true);
        Thread w = (Thread) worker.get(svc.get());
        running.setBoolean(svc.get(), false);
        w.interrupt();
        w.join(5000);
    }
}
