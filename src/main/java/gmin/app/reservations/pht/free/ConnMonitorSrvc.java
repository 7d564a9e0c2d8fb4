/*
 * A foreground service that waits for a network connection and then asks SrvcWebCal to send
 * whichever web calendar updates WebCalUpdateState reports as pending. If a connection is already
 * up, it sends at once and stops. Otherwise it registers a default-network callback, which
 * triggers the same send-and-stop on the main thread. onDestroy unregisters that callback and
 * removes the notification.
 */
package gmin.app.reservations.pht.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.common.WebCalUpdateState;
import gmin.app.reservations.pht.free.webcal.SrvcWebCal;

/**
 * Foreground service started by WebCalUpdateState.scheduleSyncCheck (action
 * "ConnMonitorSrvc:start"): waits until a network connection is up, hands the pending web
 * calendar updates to SrvcWebCal and stops.
 */
public class ConnMonitorSrvc extends Service {

	public static final String ACTION_START = "ConnMonitorSrvc:start";
	/**
	 * Id for the foreground notification; the same id lets stopForeground remove it.
	 */
	private static final int NOTIFICATION_ID = 7301;

	private ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * Bound to the main looper so that network callbacks, which arrive on another thread, run
	 * sendPendingAndStop on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On Android O and later this runs before any early return, so startForeground is always
		// called, even for a start that stops straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = getString(R.string.text_NC_ID_WebCalendarUpdate_stbar);
			NotificationChannel channel = new NotificationChannel(channelId,
					getString(R.string.text_NCname_WebCalendarUpdate_stbar), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			Notification n = new Notification.Builder(this, channelId)
					.setSmallIcon(R.drawable.ic_cloud_upload_err_stbar)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.text_WebCalNotUpToDate))
					.build();
			startForeground(NOTIFICATION_ID, n);
		}

		// A null intent or any action other than ACTION_START stops the service without sending
		// anything.
		if (intent == null || !ACTION_START.equals(intent.getAction())) {
			stopSelf();
			return START_NOT_STICKY;
		}

		// Already online: send now and stop, with no callback needed.
		if (isConnected()) {
			sendPendingAndStop();
			return START_NOT_STICKY;
		}

		// Registered at most once per service instance; repeated starts while waiting reuse the
		// existing callback.
		if (networkCallback == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			networkCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							sendPendingAndStop();
						}
					});
				}
			};
			((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
		}
		// START_NOT_STICKY stops the system from restarting the service after it is killed, so it
		// does not redeliver with a null intent.
		return START_NOT_STICKY;
	}

	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	private void sendPendingAndStop() {
		Context ctx = getApplicationContext();
		// The two kinds of update are checked and requested separately, so either one, both or
		// neither may be sent.
		if (WebCalUpdateState.hasPendingCoUpdate(ctx))
			SrvcWebCal.requestUpdate(ctx, "GDC");
		if (WebCalUpdateState.hasPendingGridUpdate(ctx))
			SrvcWebCal.requestUpdate(ctx, "GDG");
		// Stopping leads to onDestroy, which removes the callback and the notification.
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (networkCallback != null) {
			try {
				((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
			} catch (Exception e) {
			}
			networkCallback = null;
		}
		// STOP_FOREGROUND_REMOVE also clears the notification posted in onStartCommand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}
}
