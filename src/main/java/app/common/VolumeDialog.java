/*
 * Shows a seek-bar dialog for the music stream volume. Each change is saved at once through
 * VolumeStore under settingKey. The last value is reported to a Handler.Callback when the dialog
 * is cancelled. All state lives in static fields set by showVolumeDialog and read by
 * VolumeSeekListener and sendVolumeResult, so a second open dialog overwrites the first one's
 * state.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import app.audio.VolumeStore;
import app.dialog.StyledDialog;
import gmin.app.reservations.pht.free.R;

public class VolumeDialog
{
	static Activity activity;
	static VolumeStore volumeStore;
	static int volume;
	static String settingKey;
	static StyledDialog volumeDialog;
	/**
	 * On each progress change, stores the new volume, saves it right away and rewrites the title
	 * as a percentage of the bar's maximum. For example, a maximum of 15 and progress 7 give
	 * 7*100/15 = 46, because integer division truncates.
	 */
	static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar sb, int newVolume, boolean fromUser)
		{
			volume = newVolume;
			volumeStore.saveVolume(volume, settingKey);
			
			volumeDialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + newVolume * 100 / sb.getMax() + " %");
		}

		@Override
		public void onStartTrackingTouch(SeekBar sb)
		{
			;
		}

		@Override
		public void onStopTrackingTouch(SeekBar sb)
		{
			;
		}
	}
	
	public static void showVolumeDialog(final Activity activity, 
			DatabaseHelper dbHelper, 
			int volume0, 
			String settingKey0,
			final Handler.Callback callback)
	{
		VolumeDialog.activity = activity;
		volume = volume0;
		settingKey = settingKey0;
		volumeStore = new VolumeStore(activity);
		
		volumeDialog = new StyledDialog(activity, 
				R.style.custom_dialog_style);
		volumeDialog.setContentView(R.layout.audio_cfg_dlg);
		ThemeUtils.applyDialogStyle(volumeDialog);
		volumeDialog.setCancelable(true);
		
		Window dlgWnd = volumeDialog.getWindow();
		WindowManager.LayoutParams lp = dlgWnd.getAttributes();
		lp.gravity = Gravity.CENTER;
		// Clears only the blur-behind bit and leaves the other window flags as they were.
		lp.flags = lp.flags & ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
		dlgWnd.setAttributes(lp);
		
		AudioManager audioManager = (AudioManager) activity.getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
		SeekBar seekBar = (SeekBar)volumeDialog.findViewById(R.id.vol_sb);
		// The bar's range runs from 0 to the device's maximum for STREAM_MUSIC, so progress uses
		// the same units as the stream volume.
		seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		seekBar.setProgress(volume);
		seekBar.setOnSeekBarChangeListener(seekListener);
		
		//set dialog title
		volumeDialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + volume * 100 / seekBar.getMax() + " %");
		volumeDialog.setCanceledOnTouchOutside(true);
		volumeDialog.show();
		
		// Cancel happens through the back key or a touch outside the dialog; it is the only path
		// that reports the volume to the callback.
		volumeDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
		@Override
		public void onCancel(DialogInterface arg0)
		{
			sendVolumeResult(volumeDialog, callback);
		}
		});

	}
	/**
	 * One listener instance, created when the class is initialised, is shared by every dialog this
	 * class shows.
	 */
	static VolumeSeekListener seekListener = new VolumeSeekListener();
	public static boolean sendVolumeResult(Dialog dialog, Handler.Callback callback)
	{
		Handler h = new Handler( callback );
		Message msg = new Message();
		// Receivers read the volume from msg.arg1; msg.obj stays null.
		msg.arg1 = volume;
		h.sendMessage( msg );
		dialog.dismiss();
		return true;
	}
}
