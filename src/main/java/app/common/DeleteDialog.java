/*
 * Shows a centered confirmation dialog for a delete and reports the user's choice through a
 * Handler.Callback. showDeleteDialog builds the dialog and wires both buttons to confirmDelete.
 * confirmDelete packs the clicked button's id and the state of the extra checkbox into one
 * Message, posts it and closes the dialog.
 */
package app.common;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import app.dialog.StyledDialog;
import gmin.app.reservations.pht.free.R;

public class DeleteDialog {


    /**
     * Both buttons route here, so arg1, the clicked view's id, is what lets the callback tell OK
     * from cancel. arg2 is 1 when the checkbox is ticked, else 0. Always returns true.
     */
    static public boolean confirmDelete( final View v, final Dialog dialog, Handler.Callback callBack ) {

        final    Handler                 handler  = new Handler( callBack );
        final    Message                 message  = new Message();
        CheckBox                         cb       = (CheckBox) dialog.findViewById( R.id.del_pbook_also_cb );
        boolean                          checked  = cb.isChecked();

        message.arg1 = v.getId();
        message.arg2 = checked ? 1 : 0;
        // The callback runs on the looper of the thread that made the Handler, after this method
        // has already called dismiss.
        handler.sendMessage( message );
        dialog.dismiss();

        return true;
    }

    public static void showDeleteDialog( final View v,
                                  final String   title,
                                  Handler.Callback  callBack,
                                  boolean    alsoDelPbookActive ) {

        final Dialog dialog = new StyledDialog( v.getContext(), R.style.custom_dialog_style );
        dialog.setContentView( R.layout.confirm_delete_dialog );
        dialog.setTitle(title);
        ThemeUtils.applyDialogStyle( dialog );
        dialog.setCancelable(true);

        Window         window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Clears only the blur flag and keeps every other window flag set by the style.
        params.flags   = params.flags & ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes( params );

        dialog.findViewById( R.id.ok_btn ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v1 ) {
                        confirmDelete( v1, dialog, callBack );
                    }
                }
        );

        dialog.findViewById( R.id.cancel_btn ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v1 ) {
                        DeleteDialog.confirmDelete( v1, dialog, callBack );
                    }
                }
        );

        // confirmDelete reads the checkbox even when this row is GONE, so the checkbox must exist
        // in the layout either way.
        if( alsoDelPbookActive )
            dialog.findViewById( R.id.del_pbook_also_rl ).setVisibility( View.VISIBLE );
        else
            dialog.findViewById( R.id.del_pbook_also_rl ).setVisibility( View.GONE );

        dialog.show();
    }


}
