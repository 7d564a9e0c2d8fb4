/*
 * Shows the app options menu as a dialog at the bottom of the screen and reports which button was
 * pressed. Every wired button takes the same path: its click goes to dispatchOptionClick, which
 * posts a Message with the clicked view's id in arg1 to a Handler wrapping the caller's callback,
 * then dismisses the dialog. The group-message button is wired only when the device can send SMS
 * and the useGsm setting is not "N"; otherwise it is hidden.
 */
package app.common;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

public class OptionsDialog {
	
	
	/**
	 * A Handler built from a callback alone uses the calling thread's Looper, so the callback runs
	 * later on that thread, after dismiss has returned. Callers tell buttons apart by comparing
	 * arg1 with the button ids. Always returns true.
	 */
	public static boolean dispatchOptionClick(View myView, Dialog dialog, final Handler.Callback callMe) {
		int[] intVals = myView.getContext().getResources().getIntArray(R.array.RESERV_DURATIONS);
    	
    	Message msg = null;
    	Handler rHand = new Handler(callMe);
    	
    	msg = new Message();
    	msg.arg1 = myView.getId();
    	rHand.sendMessage(msg);
		dialog.dismiss();
		return true;
	}
	
	
	public static void showOptionsDialog(View myView, String user_add, final Handler.Callback callMe) {
		final Dialog dialog = new Dialog(myView.getContext(), R.style.notitle_dialog_style);
		dialog.setContentView(R.layout.app_options_dialog);
		dialog.setTitle(myView.getContext().getResources().getText(R.string.app_options_label_text));
		ThemeUtils.applyTitleStyle(dialog);
	
		((TextView)dialog.findViewById(android.R.id.title)).setBackgroundColor(dialog.getContext().getResources().getColor(R.color.dialog_title_bgColor));
		
		// Back closes the dialog without any message reaching callMe.
		dialog.setCancelable(true);

		try {
			((TextView)dialog.findViewById(android.R.id.title)).setVisibility(View.GONE);
		} catch (Exception e) {}
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.BOTTOM;
		window.setAttributes(wlp);
		
		dialog.show();

		Button myButton = (Button)dialog.findViewById(R.id.app_opt_settings);
		myButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view){
				dispatchOptionClick(view, dialog, callMe);
			}
		});

		myButton = (Button)dialog.findViewById(R.id.app_opt_customers);
		myButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view){
				dispatchOptionClick(view, dialog, callMe);
			}
		});

		myButton = (Button)dialog.findViewById(R.id.app_opt_save2file);
		myButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dispatchOptionClick(view, dialog, callMe);
			}
		});
		myButton = (Button)dialog.findViewById(R.id.app_opt_fmv);
		myButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dispatchOptionClick(view, dialog, callMe);
			}
		});
		myButton = (Button)dialog.findViewById(R.id.app_opt_search);
		myButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dispatchOptionClick(view, dialog, callMe);
			}
		});
		myButton = (Button)dialog.findViewById(R.id.app_opt_tasks);
		myButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dispatchOptionClick(view, dialog, callMe);
			}
		});
		myButton = (Button)dialog.findViewById(R.id.app_opt_monthView);
		myButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dispatchOptionClick(view, dialog, callMe);
			}
		});

		// The config is read each time the dialog opens, so a changed useGsm value applies the
		// next time the dialog is shown.
		ContentValues cfg = DbInitializer.loadConfigValues(myView.getContext());

		boolean showGsmUi = true;
		if (showGsmUi) {
			if (!PhoneIntents.isSmsCapable(myView.getContext())) showGsmUi = false;
		}

		if (showGsmUi) {
			// The comparison is on the trimmed value and is case-sensitive: " N " hides the
			// button, while "n" or "Y" keeps it.
			if ((cfg.getAsString(myView.getContext().getResources().getString(R.string.app_cfg_param_useGsm))).trim().equals("N")) {
				showGsmUi=false;
			} else {
				myButton = (Button)dialog.findViewById(R.id.app_opt_grpmsg);
				myButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dispatchOptionClick(view, dialog, callMe);
					}
				});
			}
		}
		// Reached when the device cannot send SMS or useGsm is "N"; in both cases the button is
		// hidden rather than shown without a listener.
		if (!showGsmUi) {
			myButton = (Button)dialog.findViewById(R.id.app_opt_grpmsg);
			myButton.setVisibility(View.GONE);
		}

		Runnable dialogRun = new Runnable() {

			@Override
			public void run() {
				if (dialog!=null) {
					try {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception ignored) {}
				}
			}
		};
		// An outside tap also dismisses without calling dispatchOptionClick, so callMe gets no
		// message.
		dialog.setCanceledOnTouchOutside(true);
	}
}
