/*
 * Shows a bottom-anchored options dialog from the fmvlist_opts_dlg layout with three buttons,
 * food_btn, med_btn and vacc_btn. Each press goes through handleClick, which sends a Message whose
 * arg1 is the pressed button's id to the caller's Handler.Callback and then closes the dialog, so
 * the caller tells the choices apart by view id.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

//handles the creation, onClicks and showing of the options dialog with buttons.
//NOTE: The dialog layout must contain buttons with IDs corresponding to the button types

public class CategoryOptionsDialog {
    /**
     * Same behaviour as ButtonDialog.handleClick: the message is queued on the current thread's
     * Looper and handled after the dismiss.
     */
    public static boolean handleClick(View theButtonView, final Dialog dialog, Handler.Callback _handler) {
        Message mess = new Message();

        mess.arg1 = theButtonView.getId();
        Handler hdler = new Handler(_handler);
        hdler.sendMessage(mess);
        dialog.dismiss();
        return true;
    }

    public static void showCategoryOptions(Activity callerActivity, String theCatName, final Handler.Callback _handler) {
        //create and show the dialog. the result if any is returned through the handler
        final Dialog dialog = new Dialog(callerActivity);
        dialog.setContentView(R.layout.fmvlist_opts_dlg);
        dialog.setTitle(callerActivity.getResources().getText(R.string.app_options_label_text));
        ThemeUtils.styleDialog(dialog);
        dialog.setCancelable(true);
        // If the dialog has no title view or it is not a TextView, the null or failed cast throws
        // and is caught, and the title simply stays.
        try {
            ((TextView) dialog.findViewById(android.R.id.title)).setVisibility(View.GONE);
        } catch (Exception e) {
            //nothing
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        // Clearing the blur flag leaves the content behind the dialog unblurred; gravity BOTTOM
        // pins the dialog to the lower edge of the screen.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        ((Button) dialog.findViewById(R.id.food_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {
                    handleClick(view, dialog, _handler);
                }
            }
        });
        ((Button) dialog.findViewById(R.id.med_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {
                    handleClick(view, dialog, _handler);
                }
            }
        });
        ((Button) dialog.findViewById(R.id.vacc_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {
                    handleClick(view, dialog, _handler);
                }
            }
        });

        dialog.show();
    }

}
