/*
 * Shows one shared list dialog layout set up for one of several selection modes, and reports the
 * tapped choice to a Handler.Callback. showListDialog hides the item containers, reveals the one
 * for the requested mode, attaches click listeners to its buttons and shows the dialog. Each
 * listener calls sendChoice, which posts the view id and label to the callback and then dismisses
 * the dialog.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.dialog.StyledDialog;
import gmin.app.reservations.pht.free.R;

public class ListDialogHelper
{
	/**
	 * Mode selectors for showListDialog, each mapping to one container in the layout. A value
	 * matching none of them makes showListDialog return without showing anything.
	 */
	public static int MODE_TIMESLOT = 1;
	public static int MODE_RSV_DURATION = 2;
	public static int MODE_RSV_DURATION_AUTO = 3;
	public static int MODE_DELETE_AFTER = 4;
	public static int MODE_RSV_BUTTON_TEXT = 5;
	public static int MODE_NUM_OF_WEEKS = 6;
	public static int MODE_CHARGE_TYPE = 7;
	public static int MODE_CHARGE_TYPE_ALT = 8;
	public static int MODE_GROUP_MESSAGE = 9;
	public static int MODE_CP_RESOURCE = 10;
	public static int MODE_RESOURCE_COLOR = 14;
	
	/**
	 * The message goes through a new Handler on the calling thread's looper, so the callback runs
	 * on a later pass of that looper, after dismiss has been called. arg1 is the view id, and obj
	 * is the button label or an empty string for a non-Button view such as the auto row. Always
	 * returns true.
	 */
	public static boolean sendChoice(final View v,final Dialog dialog,Handler.Callback callback) {
		Handler handler = new Handler(callback);
	   	Message m = new Message();
	   	m.arg1 = v.getId();
	   	m.obj = "";
	   	if(v instanceof Button) {
	   		m.obj = ((Button)v).getText().toString();
	   	}
	   	handler.sendMessage(m);
	   	dialog.dismiss();
	   	return true;
	}
	
	public static void showListDialog(Activity activity,String title,int mode,final Handler.Callback callback) {
		final StyledDialog dialog = new StyledDialog(activity,R.style.custom_dialog_style);
		dialog.setContentView(R.layout.common_list_dialog);
		dialog.setTitle(title);
		ThemeUtils.applyDialogTheme(dialog);
		dialog.setCancelable(true);
		
		final LinearLayout layout;
		((LinearLayout)dialog.findViewById(R.id.items_list_calTimeslot)).setVisibility(View.GONE);
		((LinearLayout)dialog.findViewById(R.id.items_list_rsvDur)).setVisibility(View.GONE);
		((LinearLayout)dialog.findViewById(R.id.items_list_deleteAfter)).setVisibility(View.GONE);
		((LinearLayout)dialog.findViewById(R.id.items_list_rsvBtnText)).setVisibility(View.GONE);
		((LinearLayout)dialog.findViewById(R.id.items_list_numOfWeeks)).setVisibility(View.GONE);
		((LinearLayout)dialog.findViewById(R.id.items_list_chargeTypeOHDN)).setVisibility(View.GONE);
		((LinearLayout)dialog.findViewById(R.id.cp_resource_data)).setVisibility(View.GONE);
		
		if(mode==MODE_TIMESLOT) layout = ((LinearLayout)dialog.findViewById(R.id.items_list_calTimeslot));
		else if(mode==MODE_RSV_DURATION) layout = ((LinearLayout)dialog.findViewById(R.id.items_list_rsvDur));
		else if(mode==MODE_RSV_DURATION_AUTO) { 
			layout = ((LinearLayout)dialog.findViewById(R.id.items_list_rsvDur));
			dialog.findViewById(R.id.btn_rsvDur_auto_ll).setVisibility(View.GONE);
		} else if(mode==MODE_DELETE_AFTER) layout = ((LinearLayout)dialog.findViewById(R.id.items_list_deleteAfter));
		else if(mode==MODE_RSV_BUTTON_TEXT) layout = ((LinearLayout)dialog.findViewById(R.id.items_list_rsvBtnText));
		else if(mode==MODE_NUM_OF_WEEKS) layout = ((LinearLayout)dialog.findViewById(R.id.items_list_numOfWeeks));
		else if(mode==MODE_CHARGE_TYPE || mode==MODE_CHARGE_TYPE_ALT) {
			layout = ((LinearLayout)dialog.findViewById(R.id.items_list_chargeTypeOHDN));
			// The plain charge-type mode hides the per-hour choice and its separator, while
			// MODE_CHARGE_TYPE_ALT keeps them.
			if(mode==MODE_CHARGE_TYPE) { 
				dialog.findViewById(R.id.btn_chargePerHour).setVisibility(View.GONE);
				dialog.findViewById(R.id.btn_cphourSepLine).setVisibility(View.GONE);
			}
		}
		else if(mode==MODE_GROUP_MESSAGE) layout = ((LinearLayout)dialog.findViewById(R.id.items_list_grpmsg_mode));
		else if(mode==MODE_CP_RESOURCE) layout = ((LinearLayout)dialog.findViewById(R.id.cp_resource_data));
		else if(mode==MODE_RESOURCE_COLOR) layout = ((LinearLayout)dialog.findViewById(R.id.resource_color_menu));
		else return;
		
		// If the picked container is missing from the layout, the dialog is never shown.
		if(layout==null) return;
		layout.setVisibility(View.VISIBLE);
		
		// The auto row is wired separately because the loop below only reaches direct Button
		// children.
		if(mode==MODE_RSV_DURATION) {
			dialog.findViewById(R.id.btn_rsvDur_auto_ll).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendChoice(v, dialog,callback);
				}
			});
		}

		// Buttons nested inside child layouts get no listener and never produce a choice.
		for(int i=0;i<layout.getChildCount();i++) {
			if(layout.getChildAt(i) instanceof Button) {
				layout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendChoice(v, dialog,callback);
					}
				});
			}
		}
		// Cancel dismisses without posting a message, so the callback is not invoked.
		dialog.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
