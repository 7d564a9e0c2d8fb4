/*
 * showSexDialog checks the mode and sex, shows a StyledDialog, empties its items list and refills
 * it. The list gets a top divider, then for each option a button from addOptionRow followed by its
 * own divider. Clicking an option goes through onOptionClicked, which queues the label on a
 * Handler wrapping the caller's callback and closes the dialog; the cancel button only closes it.
 * Every label and title comes from string resources, so the callback receives localized text.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.dialog.StyledDialog;
import gmin.app.reservations.pht.free.R;

/**
 * Shows a pick list inside a StyledDialog and sends the chosen label's text to the callback.
 * MODE_UNKNOWN_SEX offers the sexes; MODE_ACTIVE_SEX offers options that depend on the given sex.
 */
public class SexSelectDialog {
	/**
	 * Mode values compared by showSexDialog; any other value shows a dialog with no options.
	 */
	public static int MODE_UNKNOWN_SEX = 0;
	public static int MODE_ACTIVE_SEX = 1;
	/**
	 * ARGB colour whose 0x77 alpha byte makes the grey divider partly transparent.
	 */
	private static int DIVIDER_COLOR = 0x77AAAAAA;
	/**
	 * Builds one single-line button, ellipsized at its end and sized from dimension resources, and
	 * appends it to the items list. It then appends a thin Button coloured as a divider, laid out
	 * with divParams.
	 */
	private static void addOptionRow(final Activity parentActivity, final Dialog dialog, final String label, final Handler.Callback callback,
			LinearLayout.LayoutParams itbParams, long itemId, boolean disableOption, LinearLayout.LayoutParams divParams){
		// add the button and then the separator
		Button fd = new Button(parentActivity);
		ThemeUtils.applyStyle(parentActivity, fd, R.style.dialog_menu_item_style);
		fd.setBackgroundResource(R.drawable.td_row_selector);
		fd.setMinWidth(parentActivity.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
		fd.setTextColor(ThemeUtils.getThemeColor(parentActivity, R.attr.textWhiteColor));
		
		fd.setSingleLine();
		fd.setEllipsize(TextUtils.TruncateAt.END);
		fd.setMinHeight(parentActivity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
		fd.setPadding(parentActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				parentActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
				parentActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				parentActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
		fd.setText(label);
		fd.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Sends the label captured when the row was built, not the button's
						// current text.
						onOptionClicked(v, dialog, callback, label);
					}
					
				}
		);
		LinearLayout theList = (LinearLayout) dialog.findViewById(R.id.items_list_ll);
		theList.addView(fd, itbParams);
		
		// Separator line
		Button sv4 = new Button(parentActivity);
		sv4.setBackgroundColor(DIVIDER_COLOR);
		((LinearLayout) dialog.findViewById(R.id.items_list_ll)).addView(sv4, divParams);
	}
	/**
	 * The Handler binds to the calling thread's Looper, so the callback runs later from that queue
	 * rather than inside this call. message.obj holds the label as a String, and the return value
	 * is always true.
	 */
	public static boolean onOptionClicked(View view, Dialog dialog, Handler.Callback callback, String label){
		// pass the selected label to the callback
		Handler handler = new Handler(callback);
		Message message = new Message();
		message.obj = new String(label);
		handler.sendMessage(message);
		// The dialog is dismissed before the queued message is handled.
		dialog.dismiss();
		return true;
	}
	public static void showSexDialog(final Activity parentActivity, DatabaseHelper dbHelper,
			int mode, String sex, Handler.Callback callback){
		// MODE_ACTIVE_SEX needs sex to equal exactly the localized male or female label; otherwise
		// nothing is shown. MODE_UNKNOWN_SEX ignores sex.
		if(mode == MODE_ACTIVE_SEX && (sex == null || sex.isEmpty() ||
				(!sex.equals(parentActivity.getString(R.string.sex_male)) && !sex.equals(parentActivity.getString(R.string.sex_female)))) ){
			return;
		}
		// The dialog is shown before its rows exist, so rows are added to a dialog that is already
		// visible.
		final StyledDialog dialog = new StyledDialog(parentActivity, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.cu_group_select_dialog);
		ThemeUtils.applyDialogTheme(dialog);
		dialog.setCancelable(true);
		
		// begin building the dialog
		dialog.show();
		// configure layout params for option views
		Resources resources = parentActivity.getResources();
		LinearLayout.LayoutParams itbParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		itbParams.setMargins(resources.getDimensionPixelSize(R.dimen.dialog_btn_margin), 
				resources.getDimensionPixelSize(R.dimen.dialog_btn_margin), 
				resources.getDimensionPixelSize(R.dimen.dialog_btn_margin), 
				resources.getDimensionPixelSize(R.dimen.dialog_btn_margin));
		// divParams gives the leading divider a top margin. divBottomParams, which has no top
		// margin, is the one passed for the divider under each option.
		LinearLayout.LayoutParams divParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				parentActivity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
		divParams.setMargins(parentActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				parentActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				parentActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				0);
		LinearLayout.LayoutParams divBottomParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				parentActivity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
		divBottomParams.setMargins(parentActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				0,
				parentActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				0);
		// clear list for rebuilding
		((LinearLayout) dialog.findViewById(R.id.items_list_ll)).removeAllViews();
		// This leading divider sits above the first option; it is added after the list is cleared,
		// so the clearing does not remove it.
		Button sv4 = new Button(parentActivity);
		sv4.setBackgroundColor(DIVIDER_COLOR);
		((LinearLayout) dialog.findViewById(R.id.items_list_ll)).addView(sv4, divParams);
		if(mode == MODE_UNKNOWN_SEX){
			dialog.setTitle(parentActivity.getString(R.string.text_pet_sex));
			String[] sexOptions = new String[]{
					parentActivity.getString(R.string.sex_female), parentActivity.getString(R.string.sex_male)
			};
			for(int q=0; q<sexOptions.length; q++){
				// Female is listed before male.
				addOptionRow(parentActivity, dialog, sexOptions[q], callback, itbParams, -1, true, divBottomParams);
			}
			
		}else if(mode == MODE_ACTIVE_SEX){
			dialog.setTitle(parentActivity.getString(R.string.text_pet_sex_active));
			// Male gets the normal and neutered options; female gets the same normal option plus
			// sterilized.
			if(sex.equals(parentActivity.getString(R.string.sex_male))){
				String[] sexActOptions = new String[]{
						parentActivity.getResources().getString(R.string.sex_act_normal), parentActivity.getResources().getString(R.string.sex_neutered)	
				};
				for(int q=0; q<sexActOptions.length; q++){
					addOptionRow(parentActivity, dialog, sexActOptions[q], callback, itbParams, -1, true, divBottomParams);
				}
			}else if(sex.equals(parentActivity.getString(R.string.sex_female))){
				String[] sexActOptions = new String[]{
						parentActivity.getResources().getString(R.string.sex_act_normal), parentActivity.getResources().getString(R.string.sex_sterilized)	
				};
				for(int q=0; q<sexActOptions.length; q++){
					addOptionRow(parentActivity, dialog, sexActOptions[q], callback, itbParams, -1, true, divBottomParams);
				}
			}
			
		}
		
		// bind cancel button
		dialog.findViewById(R.id.srvc_sel_dialog_cancel_btn).setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Cancel closes the dialog without calling the callback.
						dialog.dismiss();
					}
				}
		);
	}
}
