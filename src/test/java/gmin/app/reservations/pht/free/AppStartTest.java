/*
 * Checks one app start end to end: AppStart.launch grants the requested permissions, runs the
 * launcher and returns the intent it started, which must name the main screen; then a fresh
 * DatabaseHelper counts the rows of the resource table, which must be above zero.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.DatabaseHelper;

/** The launcher creates and seeds the database, then hands over to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherSeedsDatabaseAndStartsMainScreen() throws Exception {
        Intent next = AppStart.launch();
        assertNotNull("main screen started", next);
        assertEquals(CsAppMl24Activity.class.getName(), next.getComponent().getClassName());

        Application app = RuntimeEnvironment.getApplication();
        // COUNT(*) always yields exactly one row, so moveToFirst needs no check; an unseeded table
        // reads 0 and fails the assertion.
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + app.getString(R.string.db_tbl_resource), null)) {
            c.moveToFirst();
            assertTrue("seeded resources", c.getInt(0) > 0);
        }
    }
}
