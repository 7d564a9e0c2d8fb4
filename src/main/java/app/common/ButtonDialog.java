/*
 * Shows a styled dialog from a caller-supplied layout and reports which button was pressed: each
 * id in theIds gets a listener that posts a Message carrying that view id in arg1 to the caller's
 * Handler.Callback, then closes the dialog.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.reservations.pht.free.R;
import app.dialog.StyledDialog;

//handles the creation, onClicks and showing of dialogs with buttons.
//NOTE: The dialog layout must contain views with all the given IDs

public class ButtonDialog {
    /**
     * The Handler is built on the calling thread's Looper, so the callback runs later on that
     * thread, after dismiss has already happened.
     */
    public static boolean handleClick(View theButtonView, final Dialog dialog, Handler.Callback _handler) {
        Message mess = new Message();
        mess.arg1 = theButtonView.getId();
        Handler hdler = new Handler(_handler);
        hdler.sendMessage(mess);
        dialog.dismiss();
        return true;
    }

    public static void showButtonDialog(Activity caller, final Handler.Callback _handler, int menuLayoutId, int[] theIds, String menuTitle, int dialogGravity) {
        final StyledDialog dialog = new StyledDialog(caller, R.style.custom_dialog_style);
        dialog.setContentView(menuLayoutId);
        dialog.setTitle(menuTitle);
        ThemeUtils.styleDialog(dialog);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = dialogGravity;
        window.setAttributes(wlp);

        //setup btn click events here
        for (final int btnId : theIds) {
            // findViewById returns null for an id not in the layout, and the next line then
            // throws.
            View btn = dialog.findViewById(btnId);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClick(view, dialog, _handler);
                }
            });
        }
        // The optional cancel button only closes the dialog and sends no message; if its id is
        // also in theIds, this listener replaces the one set above.
        if (null != dialog.findViewById(R.id.cancel_btn)) {
            dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }
}
