/*
 * Shows a cancelable options dialog anchored to the bottom of the screen and reports which of its
 * two buttons was tapped. Both button listeners call dismissWithViewId. That method posts a
 * Message carrying the tapped view's id in arg1 to the caller's Handler.Callback and then closes
 * the dialog, so the callback runs after the click handler returns.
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

public class CustomerOptionsDialog {

    /**
     * Dismiss with result
     **/
    public static boolean dismissWithViewId(View v, Dialog dlg, Handler.Callback calbk) {
        // The Handler binds to the calling thread's looper, and sendMessage only queues the
        // message, so calbk runs later rather than inside this call.
        Handler h = new Handler(calbk);
        Message m = new Message();
        m.arg1 = v.getId();
        h.sendMessage(m);

        // Dismissal follows the queuing directly, so the dialog is already closed by the time the
        // callback reads arg1.
        dlg.dismiss();

        return true;
    }

    public static void showCustomerOptions(Activity activity, String selectedTab, Handler.Callback calbk) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.customers_act_opts_dialog);
        dialog.setTitle(activity.getResources().getText(R.string.app_options_label_text));

        ThemeUtils.applyDialogStyle(dialog);

        dialog.setCancelable(true);

        // Hides the platform title view. Any failure, such as a null lookup or a failed cast, is
        // swallowed so the dialog still opens.
        try {
            ((TextView) dialog.findViewById(android.R.id.title)).setVisibility(View.GONE);
        } catch (Exception ex) { }

        final android.view.Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		// Anchors the window to the bottom edge and clears blur-behind; the attributes must be
		// written back with setAttributes to take effect.
		wlp.gravity = Gravity.BOTTOM;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
		window.setAttributes(wlp);

        ((Button) dialog.findViewById(R.id.cu_btn)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissWithViewId(v, dialog, calbk);
                    }
                }
        );

        ((Button) dialog.findViewById(R.id.vet_btn)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissWithViewId(v, dialog, calbk);
                    }
                }
        );

        dialog.show();
    }
}
