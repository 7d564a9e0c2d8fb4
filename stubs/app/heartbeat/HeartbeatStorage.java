// Stands in for the Firebase heartbeat storage: remembers when each heartbeat was last sent; one is due once a day.
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

public class HeartbeatStorage {
    private static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";
    private static final String GLOBAL = "fire-global";
    private static final long DAY_MILLIS = 86400000L;
    private static HeartbeatStorage instance;

    private final SharedPreferences preferences;

    private HeartbeatStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized HeartbeatStorage getInstance(Context context) {
        if (instance == null) instance = new HeartbeatStorage(context);
        return instance;
    }

    /** True, and the time is stored, when no heartbeat of this key was sent in the day before millis. */
    private synchronized boolean isDue(String key, long millis) {
        if (preferences.contains(key) && millis - preferences.getLong(key, -1L) < DAY_MILLIS) return false;
        preferences.edit().putLong(key, millis).apply();
        return true;
    }

    public boolean isSdkHeartbeatDue(String sdkName, long millis) {
        return isDue(sdkName, millis);
    }

    public boolean isGlobalHeartbeatDue(long millis) {
        return isDue(GLOBAL, millis);
    }
}
