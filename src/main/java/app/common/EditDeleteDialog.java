/*
 * Shows a cancelable dialog with edit, delete and cancel buttons, and reports a press on edit or
 * delete to the caller's Handler.Callback together with the item id and mode. The cancel button
 * only closes the dialog.
 */
package app.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import gmin.app.reservations.pht.free.R;

import app.dialog.StyledDialog;

public class EditDeleteDialog {

    /**
     * Sets arg1 to the pressed button's view id so one callback can tell edit from delete, arg2 to
     * the caller's mode and obj to the item id as a Long. The message is queued rather than
     * handled here, and the dialog is dismissed straight after. The method returns false in every
     * case.
     */
    public static boolean sendResult(View v, Dialog dialog, Handler.Callback callback, long vid, int inmode) {
        // A Handler built without a Looper uses the current thread's looper, so when a click calls
        // this, the callback runs on that thread after onClick returns.
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.arg2 = inmode;
        msg.obj = new Long(vid);
        h.sendMessage(msg);
        dialog.dismiss();
        return false;
    }

    public static void showEditDeleteDialog(final long vid, final int mode, View v, String title, Handler.Callback callback) {
        final Context ctx = v.getContext();

        final StyledDialog dialog = new StyledDialog(ctx, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.edit_delete_dialog);
        dialog.setTitle(title);

        ThemeUtils.applyDialogStyle(dialog);

        dialog.setCancelable(true);

        // mode 4 offers only deleting
        if (mode == 4){
            dialog.findViewById(R.id.top_sep_ln).setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(v, dialog, callback, vid, mode);
            }
        });
        dialog.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(v, dialog, callback, vid, mode);
            }
        });

        ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // With mode 4, only delete and cancel stay visible.
        if (mode == 4) {
            dialog.findViewById(R.id.edit_btn).setVisibility(View.GONE);
        }

        dialog.show();
    }
}
