/*
 * Builds and shows a dialog that lists the payment units stored in the configuration and reports
 * the tapped unit to a caller-supplied callback. showPaymentUnitsDialog reads the comma- or
 * space-separated unit list, creates one clickable row per non-empty unit with a thin separator
 * after it, and returns without showing anything when no units are configured. A tap goes through
 * dispatchSelection, which posts the unit and an action code as a Message to the callback and
 * closes the dialog. The action code tells the receiver whether the tapped unit is the first one
 * in the list.
 */
package app.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;
import app.dialog.StyledDialog;

/**
 * alternative dialog class for finding, displaying and managing payment units
 *   in dialogs
 */
public class CurrencyUnitsDialog {
	/**
	 * Sent in Message.arg1 when the tapped unit is the first, default unit in the list;
	 * ACTION_NORMAL marks any other unit.
	 */
	public static int ACTION_SELECTED = 0; 
	public static int ACTION_NORMAL = 1;
	
	/**
	 * Delivers the choice with apostrophes removed in msg.obj and the action code in msg.arg1,
	 * dismisses the dialog, and always returns true.
	 */
	public static boolean dispatchSelection(String selected, int action, 
			final Dialog dialog, final Handler.Callback cb) {
		boolean result = true;
		// Handler(Callback) binds to the calling thread's Looper, so this must run on a Looper
		// thread such as the UI thread, where the click listeners call it.
		Handler threadHandler = new Handler(cb);
		Message msg = new Message();
		msg.obj = selected.replace("'", "");
		msg.arg1 = action;
		
		threadHandler.sendMessage(msg);
		dialog.dismiss();
		
		return result;
	}
	
	public static void showPaymentUnitsDialog(final Context ctx, 
			DbInitializer myDataRef, 
			final Handler.Callback cb) {
		
		String units = myDataRef.getConfigValue(
				ctx.getString(R.string.appCfg_paymentUnits));
		
		// With no configured units nothing is built and no dialog appears, so the callback never
		// fires.
		if ( units == null || units.isEmpty()) {
			return;
		}
		
		final StyledDialog dialog = new StyledDialog(ctx, R.style.custom_dialog_style);  
		
		dialog.setContentView(R.layout.total_price_popup);
	    dialog.setTitle(ctx.getString(R.string.text_PaymentsUnitC));
	    ThemeUtils.applyDialogTheme(dialog);

	    dialog.setCancelable(true);
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		
		wlp.gravity = Gravity.CENTER;
		// Clears blur-behind so the screen under the centred dialog stays sharp.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
		window.setAttributes(wlp);
		
	    
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		int margin_r = ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		params.setMargins(margin_r, margin_r, margin_r, margin_r);
		
		// Separator height comes from the thin frame border dimension; these params are used for
		// the divider button added after every unit row.
		LayoutParams paramsLine = new LayoutParams(LayoutParams.FILL_PARENT, ctx.getResources().getDimensionPixelSize(0+R.dimen.thinFrame_border_width_1));
		margin_r = ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight);
		paramsLine.setMargins(margin_r, 0, margin_r, 0);

		Button btn = new Button(ctx);
		btn.setBackgroundColor(0x77AAAAAA);

		LayoutParams p = new LayoutParams(
				LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT
				);
		LayoutParams pv = new LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.FILL_PARENT
				);
		pv.setMargins(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, 0, 0);
		((LinearLayout)(dialog.findViewById(R.id.payment_units_ll)))
		.removeAllViews();
		
		// Splits on each comma or space, so "EUR, USD" yields "EUR", "", "USD"; a value made only
		// of separators such as ", " yields an empty array, since trailing empty strings are
		// dropped.
		final String[] ltmp = units.split("[,\\ ]"); 

		if ( ltmp == null || ltmp.length == 0 ) {
			// nothing to show
			return;
		} 
		else {
			// The first token defines the default unit; if the list starts with a separator, this
			// token is empty and no tapped unit will match it.
			final String defaultUnit = ltmp[0];
			
			TextView units_entry_btn = null;
			LinearLayout ll = null;

			String[] tmpS = (units).split("[,\\ ]");
			for(final String tmp3:tmpS) {
				// Skips the empty tokens left by adjacent separators.
				if (!tmp3.isEmpty()) {
					units_entry_btn = new TextView(ctx);
					units_entry_btn.setClickable(false);
					ThemeUtils.applyTextStyle(ctx, units_entry_btn, R.style.dataForm_labelStyle);
					units_entry_btn.setMinWidth(
							ctx.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth)-ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_minHeight));
					units_entry_btn.setSingleLine();
					units_entry_btn.setGravity(Gravity.CENTER);
					units_entry_btn.setTextColor(ThemeUtils.resolveColor(ctx, R.attr.textWhiteColor));
					units_entry_btn.setPadding(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
							ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
							ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
							ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
					units_entry_btn.setBackgroundColor(0x112233);
					String txt = tmp3.replace("'", "").trim();
					// The length test uses the untrimmed, apostrophe-free token, and long labels
					// keep three characters: "DOLLAR" shows as "DOL", while "EURO" (exactly 4)
					// stays whole.
					if ( tmp3.replace("'", "").length() > 4 ) { txt = txt.substring(0, 3); }
					units_entry_btn.setText(txt);

					ll = new LinearLayout(ctx);
					ll.setBackgroundResource(R.drawable.td_row_selector);
					ll.setClickable(true);
					ll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// update labels and dismiss selection dialog
							if ( !tmp3.trim().equals(defaultUnit.trim()) ) {
								dispatchSelection(tmp3.trim(), ACTION_NORMAL, dialog, cb);								
							}
							else {
								dispatchSelection(tmp3.trim(), ACTION_SELECTED, dialog, cb);								
							}
							
						}
					});

					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(units_entry_btn, p);
					
					// A new grey button is used as a horizontal divider under each unit row.
					btn = new Button(ctx);
					btn.setBackgroundColor(0x77AAAAAA);
					
					((LinearLayout)(dialog.findViewById(R.id.payment_units_ll))).addView(ll, p);
					((LinearLayout)(dialog.findViewById(R.id.payment_units_ll))).addView(btn, paramsLine);
				}
			}
			
			if ( units.isEmpty() ) {
				btn = new Button(ctx);
				btn.setBackgroundColor(0x77AAAAAA);
				btn.setMinimumWidth(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
				((LinearLayout)(dialog.findViewById(R.id.payment_units_ll))).addView(btn, paramsLine);
			}
			
		}

		// Cancel only dismisses the dialog, so the callback gets no message.
		View cancel_btn = dialog.findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		
	    dialog.show();
		
	}
}
