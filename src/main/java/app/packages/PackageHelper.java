/*
 * Wraps Context and PackageManager lookups for one stored context: permission checks, application
 * and package info, labels and icons, and two caller-identity tests. Most methods forward straight
 * to PackageManager and pass NameNotFoundException through when the package is not installed.
 * isCallerInstantApp combines Binder's calling uid with InstantAppDetector, and
 * isPackageOwnedByUid picks a strategy by platform version.
 */
package app.packages;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;

import androidx.annotation.RecentlyNonNull;

import android.util.Pair;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageHelper {
  @RecentlyNonNull protected final Context context;

  public PackageHelper(@RecentlyNonNull Context context) {
    this.context = context;
  }

  /**
   * Returns a PackageManager permission constant; the or-self variant also grants when no incoming
   * binder call is being handled and this process holds the permission.
   */
  public int checkCallingPermission(@RecentlyNonNull String permission) {
    return this.context.checkCallingOrSelfPermission(permission);
  }

  public int checkPackagePermission(@RecentlyNonNull String permission, @RecentlyNonNull String pkg) {
    return this.context.getPackageManager().checkPermission(permission, pkg);
  }

  @RecentlyNonNull
  public ApplicationInfo getApplicationInfo(@RecentlyNonNull String packageName, int flags)
          throws PackageManager.NameNotFoundException {
    return this.context.getPackageManager().getApplicationInfo(packageName, flags);
  }

  @RecentlyNonNull
  public CharSequence getApplicationLabel(@RecentlyNonNull String packageName) throws PackageManager.NameNotFoundException {
    // Looks up ApplicationInfo with flags 0 before resolving its label, so an unknown package
    // throws before any label lookup.
    return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
  }

  @RecentlyNonNull
  public Pair<CharSequence, Drawable> getApplicationLabelAndIcon(@RecentlyNonNull String packageName) throws PackageManager.NameNotFoundException {
    ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
    return Pair.create(this.context.getPackageManager().getApplicationLabel(applicationInfo), this.context.getPackageManager().getApplicationIcon(applicationInfo));
  }

  @RecentlyNonNull
  public PackageInfo getPackageInfo(@RecentlyNonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
    return this.context.getPackageManager().getPackageInfo(packageName, flags);
  }

  public boolean isCallerInstantApp() {
    // When the calling uid is our own, the question is about this app, so the cached
    // InstantAppDetector answer is used.
    if (Binder.getCallingUid() == android.os.Process.myUid()) {
      return InstantAppDetector.isInstantApp(this.context);
    }
    if (PlatformVersion.isAtLeastO()) {
      // For another caller on O and later, the uid is mapped to a package name; a null name, or
      // any older platform, yields false.
      String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
      if (nameForUid != null) {
        return this.context.getPackageManager().isInstantApp(nameForUid);
      }
    }
    return false;
  }

  @TargetApi(19)
  public final boolean isPackageOwnedByUid(int uid, @RecentlyNonNull String packageName) {
    // Before KitKat there is no AppOpsManager check, so ownership means packageName appears in the
    // uid's package list; a null name or list gives false.
    if (!PlatformVersion.isAtLeastKitKat()) {
      String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(uid);
      if (packageName != null && packagesForUid != null) {
        for (String str : packagesForUid) {
          if (packageName.equals(str)) {
            return true;
          }
        }
      }
      return false;
    }
    try {
      AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
      if (appOpsManager != null) {
        // checkPackage throws SecurityException when the uid does not own the package, and that is
        // caught as false; a null service instead throws NullPointerException, which the catch
        // does not handle.
        appOpsManager.checkPackage(uid, packageName);
        return true;
      }
      throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
    } catch (SecurityException e) {
      return false;
    }
  }
}
