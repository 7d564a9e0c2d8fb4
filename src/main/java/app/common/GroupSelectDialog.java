/*
 * Builds and shows a cancelable dialog with one styled button per available servant row fetched
 * through ServantDao, so the user can pick a group. Picking a button posts a Message to the
 * caller's Handler.Callback and closes the dialog. The Message's obj is the row id as a Long. The
 * cancel button only closes the dialog. Nothing is shown when the lookup returns null or no rows.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.dialog.StyledDialog;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class GroupSelectDialog {
	/**
	 * Cancelling or dismissing sends no message, so the callback only runs for an actual pick.
	 */
	public static void showGroupSelectDialog(final Activity ctx, final DatabaseHelper helper, Handler.Callback callBack) {
		// Shows group select dialog
	    final StyledDialog dialog = new StyledDialog(ctx, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.cu_group_select_dialog);
       	dialog.setTitle(ctx.getResources().getText(R.string.text_Group));
		ThemeUtils.applyDialogStyle(dialog);
	    dialog.setCancelable(true);
	    
	    // Load groups as button list:
		ArrayList<ReservationPetRow> list = ServantDao.getServantSummaries(ctx, helper);
		// A null or empty result returns before show(), so the dialog built above is dropped and
		// the callback never runs.
		if (list==null){
			return;
		}
		if(list.size()==0){
			return;
		}
		LinearLayout llo;
		LinearLayout.LayoutParams pl;
		Button vg;
		
		llo = (LinearLayout)dialog.findViewById(R.id.items_list_ll);
		// Empties the container first so it holds only the buttons added below.
		llo.removeAllViews();
		pl = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// One LayoutParams instance is shared by every button. Margins scale the dialog margin
		// dimension: a 20px value gives 12px side margins and a 10px bottom margin (10.4
		// truncated), with no top margin.
		pl.leftMargin = pl.rightMargin = (int)(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*0.6f);
		pl.bottomMargin = (int)(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*0.52f);
		pl.topMargin = 0;
		// Add a button for each available group:
		for(int i=0; i<list.size(); i++){
			// Rows whose available flag is 0 get no button. If every row is unavailable, the
			// dialog opens with only the cancel button.
			if(list.get(i).getValues().getAsInteger( ctx.getString(R.string.tc_servant_available))==0){
				continue;
			}
			// Captured as final so each click listener reports its own row's id.
			final long gid = list.get(i).getId();
			int icid = list.get(i).getValues().getAsInteger( ctx.getString(R.string.tc_servant_const_id));
			// The caption joins the surname and name strings in that order.
			String captn = list.get(i).getValues().getAsString( ctx.getString(R.string.tc_servant_surname))+list.get(i).getValues().getAsString( ctx.getString(R.string.tc_servant_name));
			vg = new Button(ctx);
			vg.setBackgroundResource(ServantDao.getServantDrawable(ctx,icid));
			ThemeUtils.applyButtonStyle(ctx, vg, R.style.dialog_menu_item_style);
			// Single line with an end ellipsis keeps long captions from wrapping onto more lines.
			vg.setSingleLine();
			vg.setEllipsize(TextUtils.TruncateAt.END);
			vg.setTextColor(Color.WHITE);
			vg.setText(captn);
			vg.setPadding(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
			vg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onGroupPicked(view, dialog, callBack, gid);
				}
			});
	    	llo.addView(vg, pl);
		}
		// Cancel button:
		ImageButton btnCancel=(ImageButton)dialog.findViewById(R.id.srvc_sel_dialog_cancel_btn);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	public static boolean onGroupPicked(View clicked, Dialog dialog, Handler.Callback callBack, long groupId) {
		// The Handler binds to the calling thread's Looper, so this must run on a thread that has
		// one, such as the UI thread. The message is queued, so the callback runs after dismiss()
		// below.
		Handler cbkHandler = new Handler(callBack);
		Message m = new Message();
		// Only obj is set and what and arg1 stay 0, so the callback identifies the pick by this
		// Long id alone.
		m.obj = new Long(groupId);
		cbkHandler.sendMessage(m);
		dialog.dismiss();
		return true;
	}

}
