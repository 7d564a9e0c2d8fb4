/*
 * Reports whether the running app is an instant app and caches one answer keyed by the application
 * context; the method is synchronized because both cache fields are shared statics.
 */
package app.packages;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppDetector {
  private static Context cachedContext = null;
  private static Boolean cachedResult = null;

  public static synchronized boolean isInstantApp(@RecentlyNonNull Context context) {
    Context applicationContext = context.getApplicationContext();
    // The comparison is by identity, so a different application context clears the cache and
    // recomputes it rather than reusing the old answer.
    if (cachedContext != null && cachedResult != null && cachedContext == applicationContext) {
      return cachedResult.booleanValue();
    }
    cachedResult = null;
    if (PlatformVersion.isAtLeastO()) {
      cachedResult = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
    } else {
      // Older platforms: the instant apps runtime class is only present inside an instant app.
      try {
        // Uses the passed context's class loader, not the application context's; a
        // ClassNotFoundException means false.
        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        cachedResult = Boolean.TRUE;
      } catch (ClassNotFoundException e) {
        cachedResult = Boolean.FALSE;
      }
    }
    cachedContext = applicationContext;
    return cachedResult.booleanValue();
  }
}
