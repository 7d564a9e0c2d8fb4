// Stands in for the Firebase HeartBeatInfoStorage: remembers when each heartbeat was last sent; one is due once a day.
package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.content.SharedPreferences;

public class HeartBeatInfoStorage {
    private static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";
    private static final String GLOBAL = "fire-global";
    private static final long DAY_MILLIS = 86400000L;
    private static HeartBeatInfoStorage instance;

    private final SharedPreferences preferences;

    private HeartBeatInfoStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized HeartBeatInfoStorage getInstance(Context context) {
        if (instance == null) instance = new HeartBeatInfoStorage(context);
        return instance;
    }

    /** True, and the time is stored, when no heartbeat of this key was sent in the day before millis. */
    private synchronized boolean isDue(String key, long millis) {
        if (preferences.contains(key) && millis - preferences.getLong(key, -1L) < DAY_MILLIS) return false;
        preferences.edit().putLong(key, millis).apply();
        return true;
    }

    public boolean shouldSendSdkHeartBeat(String sdkName, long millis) {
        return isDue(sdkName, millis);
    }

    public boolean shouldSendGlobalHeartBeat(long millis) {
        return isDue(GLOBAL, millis);
    }
}
