/*
 * Builds and shows a cancelable dialog that lists available resources as tappable rows, each with
 * a color swatch and the resource's short name, separated by thin gray bars. Rows come from
 * ResourceTable.getAllResources. Tapping a row passes its id to notifyResourceSelected, which
 * posts the id to the caller's Handler.Callback and dismisses the dialog. The cancel button only
 * dismisses it.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import gmin.app.reservations.pht.free.R;
import app.dialog.StyledDialog;

public class ResourceSelectionDialog {
	
    /**
     * Every resource row must carry integer available and color values, and a text color when the
     * color is not -1. A missing value unboxes from null and throws.
     */
    public static void showResourceDialog(final Activity activity, DatabaseHelper dbHelper, final Handler.Callback callback) {
		Resources res =activity.getResources();
		final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.resource_sel_dlg);
		dialog.setTitle(res.getText(R.string.app_option_services_text));
		ThemeUtils.applyDialogTheme(dialog);
		dialog.setCancelable(true);
		LinearLayout lnLayout = (LinearLayout) dialog.findViewById(R.id.srvc_select_vlayout);
        int defMargin =res.getDimensionPixelSize(R.dimen.dialog_btn_margin);
		LinearLayout.LayoutParams trLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
		trLp.setMargins(defMargin, defMargin,defMargin,defMargin);
        trLp.gravity = Gravity.CENTER_HORIZONTAL;

        // The three separator layouts share the thin border height and the side margins. They
        // differ only in top margin: one above the list, one between rows and one at the bottom.
        LinearLayout.LayoutParams frmSeparatorTopLP = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
		frmSeparatorTopLP.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				0);        LinearLayout.LayoutParams frmSeparatorBottomLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
		frmSeparatorBottomLP.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);
		LinearLayout.LayoutParams frmSeparatorLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
		frmSeparatorLP.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);

		// A plain Button with a translucent gray background serves as a separator line. This first
		// one sits above every row.
		Button sv = new Button(activity);
		sv.setBackgroundColor(0x77aaaaaa);
		lnLayout.addView(sv, frmSeparatorTopLP);

		// Shared by every swatch in the loop. The swatch fills the row height and is centered
		// vertically.
		LinearLayout.LayoutParams dtRowLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		dtRowLp.gravity = Gravity.CENTER_VERTICAL;
        dtRowLp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

        ArrayList<ReservationPetRow> restArrList = ResourceTable.getAllResources(activity, dbHelper);
        int cnt =0;
        for (ReservationPetRow reservationPetRow : restArrList) {
            int isAvailable = reservationPetRow.getValues().getAsInteger(res.getString(R.string.tc_res_available));
            // Resources with available 0 are left out of the list entirely.
            if(0==isAvailable) continue;
								
                LinearLayout dtRow = new LinearLayout(activity);
								dtRow.setBackgroundResource(R.drawable.td_row_selector);
								dtRow.setOrientation(LinearLayout.HORIZONTAL);
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                TextView rClr = new TextView(activity);
                // -1 marks a resource without its own color
                if(-1==reservationPetRow.getValues().getAsInteger(activity.getString(R.string.tc_res_color))){
					rClr.setBackgroundResource(R.drawable.resource_slctr_ds);
                    rClr.setTextColor(Color.WHITE);
                }else{
                    // Other values are used directly as ARGB color ints, for the swatch background
                    // and for its text.
                    rClr.setBackgroundColor(reservationPetRow.getValues().getAsInteger(activity.getString(R.string.tc_res_color)));
                    rClr.setTextColor(reservationPetRow.getValues().getAsInteger(activity.getString(R.string.tc_res_textcolor)));
                }
                // Fixes the swatch width at two ems.
                rClr.setEms(2);

                dtRow.addView(rClr, dtRowLp);
				Button dtTxt = new Button(activity);
                // The button is not clickable, so taps on the name fall through to the row and
                // reach its click listener.
                dtTxt.setClickable(false);
				dtTxt.setTextAppearance(activity, R.style.common_items_dlg_btn_5m_style);
				// The alpha byte of this color is zero, so the background is fully transparent and
				// the row selector shows through.
				dtTxt.setBackgroundColor(0x112233);
				dtTxt.setMinWidth(res.getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
                dtTxt.setMaxLines(1);
                // cnt counts only the rows shown. srvcBtn0 is the first available resource even if
                // an unavailable one came before it.
                dtTxt.setContentDescription("srvcBtn"+cnt);
                dtTxt.setGravity(Gravity.CENTER);
				dtTxt.setPadding(res.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				                 res.getDimensionPixelSize(R.dimen.dialog_btn_padding),
				                 res.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				                 res.getDimensionPixelSize(R.dimen.dialog_btn_padding));
                dtTxt.setText(reservationPetRow.getValues().getAsString(res.getString(R.string.tc_res_shortName)));
			dtRow.addView(dtTxt);

			lnLayout.addView(dtRow, trLp);
            // A final copy of the id, so the listener created in this iteration reports its own
            // resource.
            final long id = reservationPetRow.getId();
            dtRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    notifyResourceSelected(id, dialog, callback);
                }
            });
			// Each row is followed by a between-row separator. After the loop the last row
			// therefore has this separator and then the bottom one.
			sv = new Button(activity);
			sv.setBackgroundColor(0x77aaaaaa);
			lnLayout.addView(sv, frmSeparatorLP);
            cnt++;
        }
		sv = new Button(activity);
		sv.setBackgroundColor(0x77aaaaaa);
		lnLayout.addView(sv, frmSeparatorBottomLP);
        // Cancel dismisses the dialog without calling the callback.
        dialog.findViewById(R.id.srvc_sel_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                dialog.dismiss();
            }
		});
		dialog.show();
    }
    
    
    /**
     * Posts a message whose obj is the resource id as a Long to a Handler bound to the calling
     * thread's Looper, then dismisses the dialog. The callback runs later from the message queue,
     * not inside this call. The return value is always true.
     */
    public static boolean notifyResourceSelected(long resourceId, Dialog dialog, final Handler.Callback callback) {
    	
    	boolean result = false;
		Handler mhandler = new Handler(callback);
	    Message m = new Message();
	    m.obj = new Long(resourceId);
		mhandler.sendMessage(m);

            dialog.dismiss();
            result = true;
        return result;
    }
	
}
