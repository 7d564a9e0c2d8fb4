/*
 * Plays the reminder tone as soon as the service starts with the "alen" preference on, then posts
 * a Runnable on a main-looper Handler that replays the tone each period until the flag turns
 * false. The tone, the handler and the pending Runnable are static, so prepare, including calls
 * from outside the service, reaches the tone and repeat chain of any earlier start. Each new start
 * and onDestroy both pass through prepare, so only one repeat chain is left pending.
 */
package gmin.app.reservations.pht.free.rmd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.common.DbInitializer;
import gmin.app.reservations.pht.free.R;

/**
 * Plays the reminder tone (config appCfg_rmdToneUriStr, default alarm tone) at the configured
 * volume (appCfg_rmdVolume, a music stream level), again every alert period (appCfg_alertPeriodMs)
 * while the shared preference "alen" is true. Action "BE" stops it.
 */
public class AlarmAudioService extends Service {

	public static final String ACTION_STOP = "BE";

	/**
	 * Static so that a later start or a static prepare call can stop a tone left by an earlier
	 * one.
	 */
	private static Ringtone ringtone;
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Runnable repeater;

	/** Stops a tone still playing and any pending repeat, so a new alarm starts clean. */
	public static void prepare(Context context) {
		if (repeater != null) {
			handler.removeCallbacks(repeater);
			repeater = null;
		}
		if (ringtone != null) {
			if (ringtone.isPlaying())
				ringtone.stop();
			ringtone = null;
		}
	}

	/**
	 * A missing preference counts as off, so a start without the flag set plays nothing.
	 */
	private static boolean isAlarmEnabled(Context ctx) {
		return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", false);
	}

	private void playOnce() {
		Context ctx = getApplicationContext();
		if (ringtone != null && ringtone.isPlaying())
			ringtone.stop();

		String uriStr = DbInitializer.getConfigValue(ctx, ctx.getString(R.string.appCfg_rmdToneUriStr));
		// An absent or empty config value falls back to the system's default alarm tone.
		Uri uri = (uriStr == null || uriStr.isEmpty()) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
				: Uri.parse(uriStr);
		ringtone = RingtoneManager.getRingtone(ctx, uri);
		if (ringtone == null)
			return;
		ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Defaults to 5 when the config value is missing or not a number. The volume is the
			// level's share of the music stream's maximum: level 5 with a maximum of 15 gives
			// 0.33, and a level above the maximum is capped at 1.
			int level = 5;
			try {
				level = Integer.parseInt(DbInitializer.getConfigValue(ctx, ctx.getString(R.string.appCfg_rmdVolume)));
			} catch (Exception e) {
			}
			int max = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			ringtone.setVolume(max > 0 ? Math.min(1f, (float) level / max) : 1f);
		}
		ringtone.play();
	}

	private long alertPeriod() {
		// Defaults to 10 seconds; a missing, unparsable, zero or negative setting also gives 10000
		// ms.
		long ms = 10 * 1000;
		try {
			ms = Long.parseLong(DbInitializer.getConfigValue(getApplicationContext(),
					getString(R.string.appCfg_alertPeriodMs)));
		} catch (Exception e) {
		}
		return ms > 0 ? ms : 10 * 1000;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("alen", false).commit();
			stopSelf();
			return START_NOT_STICKY;
		}
		if (!isAlarmEnabled(this)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Clears any earlier tone and pending repeat before starting, so a second alarm doesn't
		// leave two chains running.
		prepare(this);
		playOnce();
		repeater = new Runnable() {
			@Override
			public void run() {
				if (!isAlarmEnabled(AlarmAudioService.this)) {
					stopSelf();
					return;
				}
				playOnce();
				handler.postDelayed(this, alertPeriod());
			}
		};
		handler.postDelayed(repeater, alertPeriod());
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removes the pending repeat so it can't play again after the service is gone.
		prepare(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
