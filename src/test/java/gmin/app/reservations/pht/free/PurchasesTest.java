/*
 * Drives the paid-product screen from the settings screen under Robolectric and checks how
 * purchases held in StorePurchases change what the app shows. Each test seeds purchases first,
 * then opens settings, clicks through to the purchases screen and flattens each product row into a
 * "title | text | buy/bought" string for comparison. The same purchase state is also checked on a
 * freshly opened settings screen, through the ad view's visibility and the web calendar screen's
 * state text. StorePurchases is class-level state, so it is emptied after every test.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.StorePurchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.DateTimeFormats;
import gmin.app.reservations.pht.free.webcal.ActWebCal;

import java.util.Calendar;

/** Job 29: the time-limited purchases, from settings, through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to back-date purchases and to work out
     * their expected end.
     */
    private static final long DAY = 86400000L;

    @After
    public void emptyStore() {
        // StorePurchases is called statically, so its purchases outlive a test; clearing them here
        // keeps one test's purchases out of the next.
        StorePurchases.clear();
    }

    private static void idle() {
        // Runs every main-looper task due now, so work the screens post while opening or after a
        // click is done before the asserts read the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk that appends each TextView's text plus " | ", and "buy" or "bought" for an
     * ImageButton, so a row with title "adb.180", text "X" and a live button reads "adb.180 | X |
     * buy".
     */
    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ImageButton) sb.append(v.isEnabled() && v.hasOnClickListeners() ? "buy" : "bought");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Each product's row: "title | price or expiry | buy or bought". */
    private static String row(PurchaseProdAct screen, String sku) {
        // The match needs sku + " | " at the start, so "webcal.30" cannot match the "webcal.360"
        // row; with no match the result is null and the caller's assertEquals fails.
        LinearLayout list = screen.findViewById(R.id.sku_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            collect(list.getChildAt(i), sb);
            if (sb.toString().startsWith(sku + " | ")) return sb.toString();
        }
        return null;
    }

    /**
     * Robolectric only records the intent the click starts, so the purchases screen is built from
     * that intent and then idled to let it fill its list.
     */
    private static PurchaseProdAct openPurchases(AppConfigActivity cfg) {
        cfg.findViewById(R.id.paid_info_btn).performClick();
        Intent next = shadowOf(cfg).getNextStartedActivity();
        PurchaseProdAct screen = Robolectric.buildActivity(PurchaseProdAct.class, next).setup().get();
        idle();
        return screen;
    }

    /**
     * The web calendar screen is started for a result, so its intent is taken from the for-result
     * queue; only its state text is read back.
     */
    private static String webcalState(AppConfigActivity cfg) {
        cfg.findViewById(R.id.webcalendar_btn).performClick();
        Intent next = shadowOf(cfg).getNextStartedActivityForResult().intent;
        ActWebCal web = Robolectric.buildActivity(ActWebCal.class, next).setup().get();
        return ((TextView) web.findViewById(R.id.webcal_state_tv)).getText().toString();
    }

    @Test
    public void newUserSeesEveryProductNotBought() throws Exception {
        AppConfigActivity cfg = SettingsTest.openSettings(AppStart.mainScreen());
        assertEquals(View.VISIBLE, cfg.findViewById(R.id.adView).getVisibility());
        PurchaseProdAct screen = openPurchases(cfg);
        String price = screen.getString(R.string.text_PriceC);
        // The expected strings copy the row text exactly, spacing included, so any change to the
        // row's labels must be made here too.
        for (String sku : new String[] { "adb.100", "adb.180", "webcal.30", "webcal.100", "webcal.180", "webcal.360" })
            assertEquals(sku + " | " + price + "   | buy", row(screen, sku));

        // the store's purchase flow ends without a purchase: nothing changes
        ((ViewGroup) ((LinearLayout) screen.findViewById(R.id.sku_list)).getChildAt(0)).getChildAt(1).performClick();
        // Clicking the first row's button starts the store's purchase flow; idling lets its
        // outcome run before the row is read again.
        idle();
        assertEquals("adb.100 | " + price + "   | buy", row(screen, "adb.100"));
        // A new settings screen is opened so the ad view and web calendar state are read again
        // after the purchase flow.
        AppConfigActivity again = SettingsTest.openSettings(AppStart.mainScreen());
        assertEquals(View.VISIBLE, again.findViewById(R.id.adView).getVisibility());
        assertEquals(again.getString(R.string.webcal_text_notPurchased), webcalState(again));
    }

    /** A purchase within its period shows its end and takes effect; one past its period counts as not bought. */
    @Test
    public void paidProductActiveUntilItsPeriodEnds() throws Exception {
        // Ten days back, so adb.180 is well inside its period; webcal.30 is bought 33 days back,
        // and the test expects its row to read "buy" again.
        long adbBought = System.currentTimeMillis() - 10 * DAY;
        StorePurchases.add("adb.180", adbBought);
        StorePurchases.add("webcal.30", System.currentTimeMillis() - 33 * DAY);
        AppConfigActivity cfg = SettingsTest.openSettings(AppStart.mainScreen());
        PurchaseProdAct screen = openPurchases(cfg);

        // The expected end is the purchase time plus 183 days, i.e. 173 days from now, formatted
        // the way the screen formats it after the "to date" label.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(adbBought + 183 * DAY);
        assertEquals("adb.180 | " + screen.getString(R.string.text_ToDateC) + "  " + DateTimeFormats.formatDateTime(screen, end)
                + " | bought", row(screen, "adb.180"));
        assertEquals("webcal.30 | " + screen.getString(R.string.text_PriceC) + "   | buy", row(screen, "webcal.30"));

        AppConfigActivity again = SettingsTest.openSettings(AppStart.mainScreen());
        // The active adb.180 purchase hides the ad view, while the lapsed webcal.30 purchase
        // leaves the web calendar not purchased.
        assertEquals(View.GONE, again.findViewById(R.id.adView).getVisibility());
        assertEquals(again.getString(R.string.webcal_text_notPurchased), webcalState(again));
    }
}
