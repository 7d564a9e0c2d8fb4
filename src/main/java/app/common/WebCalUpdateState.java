/*
 * Keeps track, in the app's shared preferences, of when two web calendar data sets (types 1 and 2)
 * last changed locally and when each was last uploaded, and starts the upload path when one is
 * behind. setLastGridUpdate records a local change and asks SrvcWebCal for an update, and the two
 * successful-upload setters record upload times. hasPendingCoUpdate and hasPendingGridUpdate
 * compare those pairs of timestamps. scheduleSyncCheck uses them either to start the connection
 * monitor service or, on older systems without a network, to show a notification.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import gmin.app.reservations.pht.free.ConnMonitorSrvc;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.webcal.SrvcWebCal;

public class WebCalUpdateState 
{
  /**
   * These readers return -1 when the key was never written, so a never-recorded change or upload
   * compares as the oldest time.
   */
  private static long getLastGridDataUpdate(Context ctx)
  {
    SharedPreferences sharedPreferences = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    return sharedPreferences.getLong(ctx.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), -1);
  }
  
  private static long getLastCoDataUpdate(Context ctx)
  {
    SharedPreferences sPrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    return sPrefs.getLong(ctx.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), -1);
  }
  
  private static long getLastSuccessfulCoDataWebUpdate(Context ctx)
  {
    SharedPreferences sPrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    return sPrefs.getLong(ctx.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), -1);
  }
  
  private static long getLastSuccessfulGridDataWebUpdate(Context ctx)
  {
    SharedPreferences sharedPreferences = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    return sharedPreferences.getLong(ctx.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), -1);
  }
 
  /**
   * Pending when the last local change is newer than the last successful upload: a change at 5000
   * and an upload at 4000 gives true, while equal times or a never-recorded change (-1) give
   * false.
   */
  public static boolean hasPendingCoUpdate(Context ctx)
  {
    long lastCalendar = getLastCoDataUpdate(ctx);
    long lastWebCal = getLastSuccessfulCoDataWebUpdate(ctx);
    if(lastCalendar > lastWebCal)
    {
      return true;
    }
    return false;
  }
  
  /**
   * Same comparison as hasPendingCoUpdate, applied to the grid change key and the grid upload key.
   */
  public static boolean hasPendingGridUpdate(Context ctx)
  {
    long lastGridData = getLastGridDataUpdate(ctx);
    long lastSuccessfulCoDataWebUpdate = getLastSuccessfulGridDataWebUpdate(ctx);
    if(lastGridData > lastSuccessfulCoDataWebUpdate)
    {
      return true;
    }
    return false;
  }
  
  
  /**
   * Does nothing unless the web calendar feature is active and configured and at least one data
   * set is pending. From API 24 it hands off to ConnMonitorSrvc as a foreground service with the
   * db extra set; below that it only acts when there is no connection, posting a not-up-to-date
   * notification, and does nothing when online.
   */
  public static void scheduleSyncCheck(Context ctx)
  {
    if(!PurchaseKeys.isWebcalActive(ctx)) return;
    if(!SrvcWebCal.isWebCalConfigured(ctx)) return;
    
    if(!hasPendingCoUpdate(ctx) && !hasPendingGridUpdate(ctx))
      return;
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
      Intent intent = new Intent(ctx, ConnMonitorSrvc.class);
      intent.setAction("ConnMonitorSrvc:start");
      intent.putExtra("db", true);
      androidx.core.content.ContextCompat.startForegroundService(ctx, intent);
    }
    else
    {
      ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connMgr == null || connMgr.getActiveNetworkInfo() == null
          || !connMgr.getActiveNetworkInfo().isConnected())
      {
        if(hasPendingCoUpdate(ctx) || hasPendingGridUpdate(ctx))
        {
          NotificationHelper.showNotification(ctx, ctx.getString(R.string.text_NC_ID_WebCalendarUpdate_stbar), ctx.getString(R.string.text_NCname_WebCalendarUpdate_stbar), ctx.getString(R.string.text_WebCalNotUpToDate), R.drawable.ic_cloud_upload_err_stbar,
              false, false);

        }
      }
    }
  }
  
  /**
   * Type 1 writes the co-data change key and requests GDC, and type 2 writes the grid change key
   * and requests GDG; any other type stores nothing. commit writes synchronously, so the
   * hasPending checks see the new value at once.
   */
  public void setLastGridUpdate(Context ctx, long updateTS, int datatype)
  {
    SharedPreferences sharedPreferences = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if(datatype == 1)
    {
      SrvcWebCal.requestUpdate(ctx, "GDC");
      editor.putLong(ctx.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), updateTS);
    }
    else if(datatype == 2)
    {
      SrvcWebCal.requestUpdate(ctx, "GDG");
      editor.putLong(ctx.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), updateTS);
    }
    editor.commit();
  }
  
  /**
   * An upload time at or after the last co-data change clears the pending state reported by
   * hasPendingCoUpdate.
   */
  public void setLastSuccessfulCoDataWebUpdate(Context ctx, long updateTS)
  {
    SharedPreferences sPrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sPrefs.edit();
    editor.putLong(ctx.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), updateTS);
    editor.commit();
  }
  
  /**
   * Same as the co-data setter, but for the grid upload key that hasPendingGridUpdate reads.
   */
  public void setLastSuccessfulGridDataWebUpdate(Context ctx, long updateTS)
  {
    SharedPreferences sharedPreferences = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putLong(ctx.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), updateTS);
    editor.commit();
  }
}
