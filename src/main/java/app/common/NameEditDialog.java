/*
 * Shows a one-field text dialog filled with a trimmed name and, when OK is pressed, hands the
 * trimmed entry to the caller's Handler.Callback. showNameEditDialog builds and styles the dialog
 * and wires both buttons. The OK listener calls sendNameResult, which posts the result and closes
 * the dialog. Cancel closes it without sending any message.
 */
package app.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;

import app.dialog.StyledDialog;
import gmin.app.reservations.pht.free.R;

public class NameEditDialog {

	/**
	 * Handler(callback) binds to the calling thread's Looper, so the callback runs on that thread
	 * once its queue handles the message. arg1 is the clicked view's id, which lets one callback
	 * tell several dialogs or buttons apart.
	 */
	public static boolean sendNameResult(View view, Dialog dialog, Handler.Callback callback) {
		Handler mHandler = new Handler(callback);
		Message m = new Message();
		m.arg1 = view.getId();
		m.obj = ((android.widget.EditText) dialog.findViewById(R.id.name_edit))
				.getText().toString().trim();
		mHandler.sendMessage(m);
		dialog.dismiss();
		return true; 
	}
	
	public static void showNameEditDialog(Context context, final String title, String name, Handler.Callback callback) {
		final StyledDialog dialog = new StyledDialog(context, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.name_edit_dlg);
		dialog.setTitle(title);
		ThemeUtils.applyTheme(dialog);
		
		dialog.setCancelable(true);
		((android.widget.TextView) dialog.findViewById(R.id.et_lbl))
				.setVisibility(android.view.View.GONE);
		
		// Titles that start with either localized password label switch the field to password
		// input, show a 32-letter hint and cut input at 32 characters.
		if (title.startsWith(context.getString(R.string.text_NewPasswordC)) ||
				title.startsWith(context.getString(R.string.text_PasswordC)))
		{
			((android.widget.EditText) dialog.findViewById(R.id.name_edit))
			.setInputType(InputType.TYPE_CLASS_TEXT | 
					InputType.TYPE_TEXT_VARIATION_PASSWORD |
					InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			
			((android.widget.EditText) dialog.findViewById(R.id.name_edit))
			 .setHint(R.string.text_hintMax32Letters);
			
			((android.widget.EditText) dialog.findViewById(R.id.name_edit))
				.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
		}
		
		((android.widget.EditText) dialog.findViewById(R.id.name_edit))
				.setText(name.trim());

		dialog.findViewById(R.id.cancel_btn).setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 dialog.dismiss();
					}
				});

		dialog.findViewById(R.id.ok_btn).setOnClickListener(
	
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 sendNameResult(v, dialog, callback);
					}
				});

		dialog.show();
		

	}
}
