/*
 * Converts reminder codes into times, clock labels and icons, and shows a dialog whose buttons
 * pick a code. Codes 1 to 3 mean 7:00, 8:00 and 11:00 on the event's day. Codes 4 to 7 mean 8:00,
 * 11:00, 16:00 and 19:00 the day before, and -1 means no reminder. showOptionDialog relabels each
 * listed button from its code and wires it to onOptionPicked, which posts the code and label to
 * the caller's callback.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.dialog.StyledDialog;

import gmin.app.reservations.pht.free.R;

import java.util.Calendar;

public class ReminderDialog {
	/**
	 * Uses the default time zone. It keeps or steps back the day, sets the hour, and zeroes minute
	 * and second. Example: code 5 with an event at 14:30 on day D gives 11:00 on day D-1. Other
	 * codes except -1 return the input with only seconds cleared.
	 */
	public static long nextReminderTime(int reminder, long time){
		Calendar rmd=Calendar.getInstance();
		rmd.setTimeInMillis(time);
		rmd.set(Calendar.SECOND, 0);
		switch (reminder) {
		case 1:
			rmd.set(Calendar.HOUR_OF_DAY, 7);
			rmd.set(Calendar.MINUTE, 0);
			break;
		case 2:
			rmd.set(Calendar.HOUR_OF_DAY, 8);
			rmd.set(Calendar.MINUTE, 0);
			break;
		case 3:
			rmd.set(Calendar.HOUR_OF_DAY, 11);
			rmd.set(Calendar.MINUTE, 0);
			break;
		case 4:
			// Calendar.add carries across month and year boundaries, so the day before the 1st is
			// the previous month's last day.
			rmd.add(Calendar.DATE, -1);
			rmd.set(Calendar.HOUR_OF_DAY, 8);
			rmd.set(Calendar.MINUTE, 0);
			break;
		case 5:
			rmd.add(Calendar.DATE, -1);
			rmd.set(Calendar.HOUR_OF_DAY, 11);
			rmd.set(Calendar.MINUTE, 0);
			break;
		case 6:
			rmd.add(Calendar.DATE, -1);
			rmd.set(Calendar.HOUR_OF_DAY, 16);
			rmd.set(Calendar.MINUTE, 0);
			break;
		case 7:
			rmd.add(Calendar.DATE, -1);
			rmd.set(Calendar.HOUR_OF_DAY, 19);
			rmd.set(Calendar.MINUTE, 0);
			break;
		default:
			break;
		}
		// -1 matches no case above, so rmd goes unused for it.
		if (reminder==-1){
			return -1;
		}else{
			return rmd.getTimeInMillis();
		}
	}
	/**
	 * Only the hour and minute of cal are read, so the date shift in cases 4 to 7 does not affect
	 * the text. Those cases append the day-before suffix instead. Example: code 6 gives the 16:00
	 * clock text, a space, then that suffix. Unknown codes give an empty string.
	 */
	public static String reminderLabel(Context ctx, int reminder){
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		switch(reminder){
			case -1:
				return ctx.getString(R.string.text_No);
			case 1:
				cal.set(Calendar.HOUR_OF_DAY, 7);
				cal.set(Calendar.MINUTE, 0);
				return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			case 2:
				cal.set(Calendar.HOUR_OF_DAY, 8);
				cal.set(Calendar.MINUTE, 0);
				return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			case 3:
				cal.set(Calendar.HOUR_OF_DAY, 11);
				cal.set(Calendar.MINUTE, 0);
				return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			case 4:
				cal.add(Calendar.DATE, -1);					
				cal.set(Calendar.HOUR_OF_DAY, 8);
				cal.set(Calendar.MINUTE, 0);
				return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))+" "+ctx.getString(R.string.text_rmd_dayBefore);
			case 5:
				cal.add(Calendar.DATE, -1);					
				cal.set(Calendar.HOUR_OF_DAY, 11);
				cal.set(Calendar.MINUTE, 0);
				return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))+" "+ctx.getString(R.string.text_rmd_dayBefore);
			case 6:
			{
				cal.add(Calendar.DATE, -1);					
				cal.set(Calendar.HOUR_OF_DAY, 16);
				cal.set(Calendar.MINUTE, 0);
				return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))+" "+ctx.getString(R.string.text_rmd_dayBefore);
			}
			case 7:
			{
				cal.add(Calendar.DATE, -1);					
				cal.set(Calendar.HOUR_OF_DAY, 19);
				cal.set(Calendar.MINUTE, 0);
				return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))+" "+ctx.getString(R.string.text_rmd_dayBefore);
			}
		}
		return "";
	}
	public static int reminderIcon(Context ctx, int reminder){
		switch (reminder){
			// default falls through to case -1, so any unrecognised code gets the reminder-off
			// icon.
			default:
			case -1: return ThemeUtils.getThemeDrawable(ctx, R.attr.ic_clock2_off_drawable);
			case 1: return ThemeUtils.getThemeDrawable(ctx, R.attr.ic_clock2_7am_td_drawable);
			case 2: return ThemeUtils.getThemeDrawable(ctx, R.attr.ic_clock2_8am_td_drawable);
			case 3: return ThemeUtils.getThemeDrawable(ctx, R.attr.ic_clock2_11am_td_drawable);
			case 4: return ThemeUtils.getThemeDrawable(ctx, R.attr.ic_clock2_8am_drawable);
			case 5: return ThemeUtils.getThemeDrawable(ctx, R.attr.ic_clock2_11am_drawable);
			case 6: return ThemeUtils.getThemeDrawable(ctx, R.attr.ic_clock2_4pm_drawable);
			case 7: return ThemeUtils.getThemeDrawable(ctx, R.attr.ic_clock2_7pm_drawable);
		}
	}
	
	/**
	 * Maps a layout button id to its reminder code. Ids not listed yield -1, the same as the
	 * no-reminder button.
	 */
	static int optionIdToCode(Context ctx, int optionId){
		int reminder=-1;

		switch (optionId) {
			case R.id.btn_normd : reminder=-1; break;
			case R.id.rmd_0d7: reminder=1; break;
			case R.id.rmd_0d8: reminder=2; break;
			case R.id.rmd_0d11: reminder=3; break;
			case R.id.rmd_1d8: reminder=4; break;
			case R.id.rmd_1d11: reminder=5; break;
			case R.id.rmd_1d16: reminder=6; break;
			case R.id.rmd_1d19: reminder=7; break;
		}
		return reminder;
	}

	/**
	 * Handles the button clicks.
	 */
	public static boolean onOptionPicked(View anchor, Dialog dialog, Handler.Callback messageHandler) {
		// When button is clicked, call up to owning activity.
		Handler cbkHandler = new Handler(messageHandler);
		Message m = new Message();
		// The code comes from the clicked view's id, so buttons unknown to optionIdToCode send -1.
		m.arg1 = ReminderDialog.optionIdToCode(anchor.getContext(), ((Button)anchor).getId());
		// obj carries the button's current text, which showOptionDialog replaces with
		// reminderLabel output.
		m.obj = ((Button) anchor).getText().toString();
		cbkHandler.sendMessage(m);
		dialog.dismiss();
		return true;
	}

	/**
	 * resId lists the option button ids to wire, and ids missing from the layout are skipped. The
	 * layout must contain dlg_cancel_btn, because its listener is set without a null check.
	 */
	public static void showOptionDialog(final Activity context, String title, int contentViewId, int[] resId, Handler.Callback messageHandler){

		final StyledDialog dialog = new StyledDialog(context, R.style.custom_dialog_style);
		dialog.setContentView(contentViewId);
       	dialog.setTitle(title);
		DateTimeFormats.applyTitleStyle(dialog);
	    dialog.setCancelable(true);
	    
	    dialog.show();

		for(int i=0; i<resId.length; i++){
			Button btn = (Button)dialog.findViewById(resId[i]);
			if(btn!=null){
				// Whatever text the layout gives the button is replaced. For example, rmd_1d19
				// maps to code 7, giving the 19:00 clock text plus the day-before suffix.
				btn.setText(ReminderDialog.reminderLabel(context, optionIdToCode(context, resId[i])));
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onOptionPicked(view, dialog, messageHandler);
					}
				});
			}
		}
		// Cancel button:
		ImageButton btnCancel=(ImageButton)dialog.findViewById(R.id.dlg_cancel_btn);
		// Cancel only dismisses, and no message reaches messageHandler.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}
}
