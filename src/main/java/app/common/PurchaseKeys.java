/*
 * Holds the purchase key strings and turns a purchase time into an expiry using a fixed period per
 * key. getExpiryText and isExpired take the purchase time as an argument. isAdbActive,
 * isWebcalActive and isAdbExpired read purchase times from the app's private SharedPreferences,
 * stored under the key strings themselves, and keep the latest expiry among the keys they check. A
 * key with no stored time reads as 0, so its expiry lies long in the past.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PurchaseKeys {

    /**
     * Has no getter and is not in getAllKeys, yet getExpiryText and isExpired give it the 183-day
     * period.
     */
    private static String ntbcp180Key = "ntbcp.180";
    private static String adb100Key = "adb.100";
    private static String adb180Key = "adb.180";
    private static String webcal30Key = "webcal.30";
    private static String webcal100Key = "webcal.100";
    private static String webcal180Key = "webcal.180";
    private static String webcal360Key = "webcal.360";


    public static String getAdb100Key() {
        return adb100Key;
    }

    public static String getAdb180Key() {
        return adb180Key;
    }

    public static String getWebcal100Key() {
        return webcal100Key;
    }

    public static String getWebcal180Key() {
        return webcal180Key;
    }

    public static String getWebcal30Key() {
        return webcal30Key;
    }

    public static String getWebcal360Key() {
        return webcal360Key;
    }

    /**
     * Returns a new list of the six keys that have getters, in the order shown.
     */
    public List<String> getAllKeys() {
        List<String> pkeys = new ArrayList<String>();
        pkeys.add(getAdb100Key());
        pkeys.add(getAdb180Key());
        pkeys.add(getWebcal30Key());
        pkeys.add(getWebcal100Key());
        pkeys.add(getWebcal180Key());
        pkeys.add(getWebcal360Key());
        return pkeys;
    }

    // validity periods in millis: 32, 100, 183 and 366 days
    public static String getExpiryText(Context ctx, String key, long purchaseTimeMillis) {
        // Returns an empty string for a null or empty key, or when the expiry has already passed.
        // An unknown key leaves the expiry at the purchase time, so it gives text only when the
        // purchase time is in the future. Example: webcal.30 bought at time t expires at t +
        // 2764800000, and that instant is formatted while now is still before it.
        String res = "";
        long expiry = purchaseTimeMillis;
        if (key == null || key.isEmpty()) return res;
        else if (key.equals(ntbcp180Key)) expiry = purchaseTimeMillis + 15811200000L;
        else if (key.equals(adb100Key)) expiry = purchaseTimeMillis + 8640000000L;
        else if (key.equals(adb180Key)) expiry = purchaseTimeMillis + 15811200000L;
        else if (key.equals(webcal30Key)) expiry = purchaseTimeMillis + 2764800000L;
        else if (key.equals(webcal100Key)) expiry = purchaseTimeMillis + 8640000000L;
        else if (key.equals(webcal180Key)) expiry = purchaseTimeMillis + 15811200000L;
        else if (key.equals(webcal360Key)) expiry = purchaseTimeMillis + 31622400000L;

        if (expiry < System.currentTimeMillis()) return res;
        Calendar calpur = Calendar.getInstance();
        calpur.setTimeInMillis(expiry);
        res = DateTimeFormats.formatDateTime(ctx, calpur);
        return res;
    }

    /**
     * Uses the same periods as getExpiryText. Returns true for a null or empty key, and an unknown
     * key counts as expired unless its purchase time lies ahead. An expiry equal to the current
     * instant still counts as not expired.
     */
    public boolean isExpired(String key, long purchaseTimeMillis) {
        long expiry = purchaseTimeMillis;
        if (key == null || key.isEmpty()) return true;
        else if (key.equals(ntbcp180Key)) expiry = purchaseTimeMillis + 15811200000L;
        else if (key.equals(adb100Key)) expiry = purchaseTimeMillis + 8640000000L;
        else if (key.equals(adb180Key)) expiry = purchaseTimeMillis + 15811200000L;
        else if (key.equals(webcal30Key)) expiry = purchaseTimeMillis + 2764800000L;
        else if (key.equals(webcal100Key)) expiry = purchaseTimeMillis + 8640000000L;
        else if (key.equals(webcal180Key)) expiry = purchaseTimeMillis + 15811200000L;
        else if (key.equals(webcal360Key)) expiry = purchaseTimeMillis + 31622400000L;

        if (expiry < System.currentTimeMillis()) return true; else return false;
    }

    /**
     * Returns false only when the adb.180 expiry has passed and the FCMRC_CMTX_7017 preference
     * holds 1 or more; in every other case it returns true, including while the adb.180 period is
     * still running.
     */
    public static boolean isAdbExpired(Context ctx) {
        long adbTime = 0l;
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        boolean contactSync = prefs.getLong(ctx.getString(R.string.FCMRC_CMTX_7017), 0l)>=1 ? true : false;

        // ADB Key Extensions
        if (adbTime<prefs.getLong(getAdb180Key(), 0l)+15811200000L) adbTime = prefs.getLong(getAdb180Key(), 0l)+15811200000L;
        if (adbTime<prefs.getLong(getAdb180Key(), 0l)+15811200000L) adbTime = prefs.getLong(getAdb180Key(), 0l)+15811200000L;

        // With nothing stored, adbTime is 15811200000 ms after the epoch, long past, so this
        // branch is taken and contactSync alone decides the result.
        if (adbTime<System.currentTimeMillis()) {
            if (contactSync) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Active while the later of the adb.100 and adb.180 expiries is at or after now. Here adb.100
     * gets 8726400000 ms, one day more than the 8640000000 that getExpiryText and isExpired use
     * for it.
     */
    public static boolean isAdbActive(Context ctx) {
        long adbTime = 0l;
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);

        // ADB Key Extensions
        if (adbTime<prefs.getLong(getAdb100Key(), 0l)+8726400000L) adbTime = prefs.getLong(getAdb100Key(), 0l)+8726400000L;
        if (adbTime<prefs.getLong(getAdb180Key(), 0l)+15811200000L) adbTime = prefs.getLong(getAdb180Key(), 0l)+15811200000L;

        return adbTime>=System.currentTimeMillis() ? true : false;
    }

    /**
     * Active while the latest of the four webcal expiries is at or after now. Example: a
     * webcal.360 purchase three months old keeps this true even after a newer webcal.30 purchase
     * has lapsed.
     */
    public static boolean isWebcalActive(Context ctx) {
        long webcalTime = 0l;
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);

        // WEBCAL Key Extensions
        if (webcalTime<prefs.getLong(getWebcal30Key(), 0l)+2764800000L) webcalTime = prefs.getLong(getWebcal30Key(), 0l)+2764800000L;
        if (webcalTime<prefs.getLong(getWebcal100Key(), 0l)+8640000000L) webcalTime = prefs.getLong(getWebcal100Key(), 0l)+8640000000L;
        if (webcalTime<prefs.getLong(getWebcal180Key(), 0l)+15811200000L) webcalTime = prefs.getLong(getWebcal180Key(), 0l)+15811200000L;
        if (webcalTime<prefs.getLong(getWebcal360Key(), 0l)+31622400000L) webcalTime = prefs.getLong(getWebcal360Key(), 0l)+31622400000L;

        return webcalTime>=System.currentTimeMillis() ? true : false;
    }
}
