package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common.DatabaseHelper;
import app.common.UserTable;

/** Job 20: the main menu's "group message" sends one SMS intent to the numbers of the chosen group. */
@RunWith(RobolectricTestRunner.class)
public class MassMessageTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A messaging app on the device, which the SMS intent goes to. */
    static void installSmsApp() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName sms = new ComponentName("org.example.sms", "org.example.sms.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter f = new IntentFilter(Intent.ACTION_SENDTO);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("smsto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sms, f);
    }

    /** Opens the group message screen the way the main menu does. */
    static MassMessageActivity2 openGroupMessage(CsAppMl24Activity main) {
        main.findViewById(R.id.gap_view1).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.app_opt_grpmsg).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MassMessageActivity2.class.getName(), next.getComponent().getClassName());
        MassMessageActivity2 mm = Robolectric.buildActivity(MassMessageActivity2.class, next).setup().get();
        idle();
        return mm;
    }

    static long firstCustomerGroup(Application app) {
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT "
                + app.getString(R.string.tc_user_group_dbId) + " FROM " + app.getString(R.string.db_tbl_user)
                + " WHERE " + app.getString(R.string.tc_user_tel_no) + " = ?", new String[] {"+41601601601"})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void groupMessageReachesExactlyThatGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CsAppMl24Activity main = AppStart.mainScreen();
        long group = firstCustomerGroup(app);
        // a second customer in the first seeded customer's group, and one of that group without a number
        ContentValues u = new ContentValues();
        u.put(app.getString(R.string.tc_user_surname), "Second");
        u.put(app.getString(R.string.tc_user_group_dbId), group);
        u.put(app.getString(R.string.tc_user_tel_no), "+44700700700");
        UserTable.insertUser(u, main, new DatabaseHelper(app));
        u.put(app.getString(R.string.tc_user_surname), "NoPhone");
        u.put(app.getString(R.string.tc_user_tel_no), "");
        UserTable.insertUser(u, main, new DatabaseHelper(app));
        installSmsApp();

        MassMessageActivity2 mm = openGroupMessage(main);
        LinearLayout rows = mm.findViewById(R.id.cb_rows_ll);
        RowCheckBox groupBox = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            RowCheckBox cb = (RowCheckBox) ((LinearLayout) rows.getChildAt(i)).getChildAt(0);
            if (cb.getRowId() == group) groupBox = cb;
        }
        assertNotNull("a row for the customer group", groupBox);
        groupBox.performClick();
        assertEquals("2", ((TextView) mm.findViewById(R.id.msgsnum_tv)).getText().toString());

        ((EditText) mm.findViewById(R.id.msg_text)).setText("Open on Sunday");
        mm.findViewById(R.id.send_btn).performClick();
        Intent sms = shadowOf(mm).getNextStartedActivity();
        assertNotNull("SMS intent", sms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String[] to = sms.getData().getSchemeSpecificPart().split(",");
        java.util.Arrays.sort(to);
        assertEquals("[+41601601601, +44700700700]", java.util.Arrays.toString(to));
        assertEquals("Open on Sunday", sms.getStringExtra("sms_body"));
    }
}
