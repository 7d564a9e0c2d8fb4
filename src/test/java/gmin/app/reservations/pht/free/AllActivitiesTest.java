package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.DatabaseHelper;
import app.common.HistoryTable;
import app.common.ServantDao;
import gmin.app.reservations.pht.free.history.ActEditHistoryEntry;
import gmin.app.reservations.pht.free.history.DlgAddHistClosingComment;

import gmin.app.reservations.pht.free.ntbcp.ActNetDriveBcp;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/** Every activity of the manifest is created, started and resumed: its layout inflates and its views are of the types the code casts them to. */
@RunWith(RobolectricTestRunner.class)
public class AllActivitiesTest {

    /** The extras that an activity's real caller passes where the activity needs them. */
    private static Intent intentFor(Application app, String name) throws Exception {
        Intent it = new Intent().setClassName(app, name);
        DatabaseHelper db = new DatabaseHelper(app);
        if (name.equals(SearchTextAct.class.getName()))             // CreateUserActivity, AddEditPetActivity: the note
            it.putExtra("tx", "");
        if (name.equals(SetGrpListPositionAct.class.getName()))     // AppConfigActivity: the default group
            it.putExtra("id", ServantDao.getDefaultServant(app, db).getAsLong("_id"));
        if (name.equals(ActEditHistoryEntry.class.getName())        // ActHistoryLog, ToDoTasksActivity: an entry
                || name.equals(DlgAddHistClosingComment.class.getName())) {
            ContentValues cv = new ContentValues();
            cv.put(app.getString(R.string.tc_hist_title), "entry");
            it.putExtra("id", HistoryTable.insert(cv, app, db)).putExtra("md", 0);
        }
        if (name.equals(ActNetDriveBcp.class.getName())) {          // AppConfigActivity: upload of the backup file just written
            File bcp = File.createTempFile("bcp", ".zip");
            bcp.deleteOnExit();
            Files.write(bcp.toPath(), new byte[200]);
            it.putExtra("tt", 3).putExtra("lbp", bcp.getPath());
        }
        return it;
    }

    @Test
    public void everyManifestActivityOpens() throws Exception {
        AppStart.launch(); // the launcher creates and seeds the database
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] acts = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : acts) {
            try {
                Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
                Robolectric.buildActivity(cls, intentFor(app, info.name)).setup();
            } catch (Throwable t) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                failed.add(info.name + ": " + sw.toString().lines().limit(40).reduce("", (a, b) -> a + "\n" + b));
            }
        }
        assertEquals(String.join("\n\n", failed), 0, failed.size());
    }
}
