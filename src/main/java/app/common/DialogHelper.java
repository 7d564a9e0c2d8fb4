/*
 * Shows and handles a one-field name editing dialog. showEditNameDialog builds a StyledDialog,
 * fills its name field with the trimmed name, styles the title, shows the dialog and wires its two
 * buttons. Cancel only dismisses. OK goes through sendDialogResult, which packs the result code,
 * the clicked button id and the trimmed text into a Message for the caller's Handler.Callback,
 * then dismisses the dialog.
 */
package app.common;

import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

import app.dialog.StyledDialog;

public class DialogHelper {

    public static void applyTitleStyle(Dialog dialog) {
        // Below API 23 only the overload that takes a Context exists; from API 23 on, the
        // single-argument overload is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((TextView)dialog.findViewById(android.R.id.title))
                    .setTextAppearance(dialog.getContext(),
                            R.style.dialog_menu_item_style);
        } else {
            ((TextView)dialog.findViewById(android.R.id.title))
                    .setTextAppearance(R.style.dialog_menu_item_style);
        }
    }

    public static boolean sendDialogResult(int what,
                                           View v,
                                           Dialog dialog,
                                           Handler.Callback callback) {
        // Built with no Looper argument, so it binds to the calling thread's looper (the UI thread
        // when called from a click), and the callback runs on a later loop pass, after the dismiss
        // below.
        Handler activityHandler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = what;
        // The clicked view's id lets one callback tell apart results from different buttons.
        msg.arg2 = v.getId();
        EditText nameEdit = (EditText)dialog.findViewById(R.id.name_edit);
        // Requires the dialog's layout to contain R.id.name_edit; the text is trimmed, so "  Rex "
        // arrives as "Rex".
        msg.obj = nameEdit.getText().toString().trim();

        activityHandler.sendMessage(msg);

        dialog.dismiss();
        return true;
    }

    public static void showEditNameDialog(long id, final int resultCode,
                                          View anchor,
                                          String title, String name,
                                          Handler.Callback callback) {
        final Dialog dialog = new StyledDialog(anchor.getContext(),
                                         R.style.custom_dialog_style);
        dialog.setContentView(R.layout.add_edit_simplename_dialog);
        dialog.setTitle(title);

        // SET DIALOG TITLE STYLE
        applyTitleStyle(dialog);

        // CANCELABLE
        dialog.setCancelable(true);

        // DISPLAY DIALOG
        dialog.show();

        // SET DIALOG CONTENT
        EditText nameEdit = (EditText)dialog.findViewById(R.id.name_edit);
        // name must be non-null, since trim() is called on it directly.
        nameEdit.setText(name.trim());

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );

        dialog.findViewById(R.id.ok_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // v here is the OK button itself, so the message's arg2 is R.id.ok_btn and
                        // arg1 is the resultCode given to showEditNameDialog.
                        DialogHelper.sendDialogResult(resultCode, v, dialog,
                                                      callback);
                    }
                }
        );
    }
}
