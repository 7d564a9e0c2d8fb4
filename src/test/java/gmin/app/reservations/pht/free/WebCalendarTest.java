/*
 * Drives the app's screens under Robolectric to check the web calendar sync. Once the web calendar
 * purchase is recorded, saving company details must send one JSON message to a server on a local
 * port. A grid change made while that server is down must stay pending until a network-available
 * callback lets the connection monitor send it. Started services never run by themselves here;
 * runStartedServices drains them by hand, so the test decides when sends happen. The second test
 * checks that without the purchase nothing is started or sent and the screen shows the
 * not-purchased state.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.StorePurchases;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import app.common.DatabaseHelper;
import app.common.PurchaseKeys;
import app.common.WebCalUpdateState;
import gmin.app.reservations.pht.free.webcal.ActWebCal;
import gmin.app.reservations.pht.free.webcal.SrvcWebCal;
import views.AppointmentButton;
import webcal.WebCalStubServer;

/** Job 28: the web calendar gets the company data and the grid from the app, through the stand-in server on this host. */
@RunWith(RobolectricTestRunner.class)
public class WebCalendarTest {
    private Application app;
    /**
     * Reassigned mid-test when the server is brought back, so tearDown stops whichever instance is
     * current at the end.
     */
    private WebCalStubServer server = new WebCalStubServer();
    private int port;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work synchronously on the calling thread, so its results are visible as
        // soon as the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks for any free port; the returned number is kept for the URL typed in
        // editCompany and for restarting on the same port later.
        port = server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        // Removes purchases a test added, so withoutThePurchaseNothingIsSent cannot inherit the
        // web calendar key from another test.
        StorePurchases.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app has started, as the system would. */
    private void runStartedServices() {
        Intent i;
        // Loops until the queue of started services is empty, so services started while one is
        // handled are run too; any other class taken off the queue is dropped unrun.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (SrvcWebCal.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildIntentService(SrvcWebCal.class, i).create().handleIntent();
            else if (ConnMonitorSrvc.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildService(ConnMonitorSrvc.class, i).create().startCommand(0, 1);
        }
        // Lets main-looper work posted by the services finish before the caller asserts.
        idle();
    }

    /** The company data entered on the web calendar screen, opened from settings. */
    private ActWebCal editCompany(AppConfigActivity cfg, String name) {
        cfg.findViewById(R.id.webcalendar_btn).performClick();
        // Builds ActWebCal from the exact intent settings started for a result, so any extras
        // settings passes reach it.
        ActWebCal wc = Robolectric.buildActivity(ActWebCal.class, shadowOf(cfg).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) wc.findViewById(R.id.webcal_coName_et)).setText(name);
        ((EditText) wc.findViewById(R.id.webcal_subDir_et)).setText("paws");
        ((EditText) wc.findViewById(R.id.webcal_serverUrl_et)).setText("http://127.0.0.1:" + port + "/");
        wc.findViewById(R.id.webcal_ok_btn).performClick();
        // The OK click must end with RESULT_OK, otherwise every caller fails here.
        assertEquals(Activity.RESULT_OK, shadowOf(wc).getResultCode());
        return wc;
    }

    @Test
    public void companyDataAndGridReachTheWebCalendar() throws Exception {
        // The purchase time is 86400000 ms, one day, in the past, so the purchase is already in
        // effect.
        StorePurchases.add(PurchaseKeys.getWebcal30Key(), System.currentTimeMillis() - 86400000L);
        CsAppMl24Activity main = AppStart.mainScreen();
        idle();
        AppConfigActivity cfg = SettingsTest.openSettings(main);
        // the purchase screen records the store's purchase
        cfg.findViewById(R.id.paid_info_btn).performClick();
        // Building the purchase screen from the intent settings started is the step that records
        // the store purchase in the app, which isWebcalActive then confirms.
        Robolectric.buildActivity(PurchaseProdAct.class, shadowOf(cfg).getNextStartedActivity()).setup();
        idle();
        assertTrue(PurchaseKeys.isWebcalActive(app));

        editCompany(cfg, "Happy Paws");
        runStartedServices();
        // Exactly one message is expected at this point: the company data.
        assertEquals(1, server.getReceived().size());
        JSONObject co = new JSONObject(server.getReceived().get(0));
        assertEquals("GDC", co.getString("type"));
        assertEquals("paws", co.getString("dir"));
        assertEquals("Happy Paws", co.getJSONObject("data").getString("name"));
        // A successful send must clear the pending company flag.
        assertFalse(WebCalUpdateState.hasPendingCoUpdate(app));

        // offline: a change on the grid can't be sent and stays pending
        server.stop();
        ViewGroup rows = main.findViewById(R.id.reservation_rows_rl);
        AppointmentButton block = null;
        // Takes the first AppointmentButton among the row container's children; seeded data must
        // put at least one there, or the long click below throws.
        for (int i = 0; block == null && i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof AppointmentButton) block = (AppointmentButton) rows.getChildAt(i);
        block.performLongClick();
        idle();
        // Chooses the move-to-cache item in the dialog the long press opened; this change to the
        // grid is what makes the app try a grid send.
        ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_move2cache).performClick();
        idle();
        runStartedServices();
        assertTrue(WebCalUpdateState.hasPendingGridUpdate(app));

        // the next start of the main screen leaves it to the connection monitor, which sends once the network is back
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so the same network info can be restored once the server is up again.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the main screen's start must leave the grid update pending, as
        // checked just below.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(CsAppMl24Activity.class, AppStart.launch()).setup();
        runStartedServices();
        assertTrue(WebCalUpdateState.hasPendingGridUpdate(app));
        // A new server object is made and bound to the old port, so the server URL saved in
        // editCompany still reaches it.
        server = new WebCalStubServer();
        server.start(port);
        shadowOf(cm).setActiveNetworkInfo(online);
        // Each registered network callback is called by hand with onAvailable; this is what the
        // connection monitor reacts to before sending.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
        idle();
        runStartedServices();
        // The new server's received list starts empty, so the single message must be the pending
        // grid update.
        assertEquals(1, server.getReceived().size());
        JSONObject grid = new JSONObject(server.getReceived().get(0));
        assertEquals("GDG", grid.getString("type"));
        Calendar to = Calendar.getInstance();
        // The window runs from now to 366 days ahead; the message must list exactly as many
        // reservations as the repository returns for that window.
        to.add(Calendar.DAY_OF_YEAR, 366);
        int expected = ReservationRepository.getReservationsBetween(app, new DatabaseHelper(app), System.currentTimeMillis(), to.getTimeInMillis()).size();
        // Keeps the count check from passing with zero on both sides.
        assertTrue(expected > 0);
        assertEquals(expected, grid.getJSONObject("data").getJSONArray("reservations").length());
        assertFalse(WebCalUpdateState.hasPendingGridUpdate(app));
    }

    @Test
    public void withoutThePurchaseNothingIsSent() throws Exception {
        AppConfigActivity cfg = SettingsTest.openSettings(AppStart.mainScreen());
        ActWebCal wc = editCompany(cfg, "Happy Paws");
        // No started service at all means nothing was queued for sending.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, server.getReceived().size());
        cfg.findViewById(R.id.webcalendar_btn).performClick();
        // Reopening the screen is what shows the state text, which must read as not purchased.
        wc = Robolectric.buildActivity(ActWebCal.class, shadowOf(cfg).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(wc.getString(R.string.webcal_text_notPurchased), ((TextView) wc.findViewById(R.id.webcal_state_tv)).getText().toString());
    }
}
