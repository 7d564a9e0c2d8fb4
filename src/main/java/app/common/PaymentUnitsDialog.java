/*
 * Lists a resource's price records as one button each in a centered dialog and returns the id of
 * the record tapped. showPaymentUnits does nothing unless the payment-units config value is
 * non-empty. It builds the title from the resource's short name, then fills payment_units_ll with
 * a button and a thin separator per record. Each button calls dismissWithId, which posts the
 * record id as a Long in Message.obj to the caller's callback and closes the dialog. Cancel closes
 * the dialog without calling back.
 */
package app.common;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

import app.dialog.StyledDialog;

public class PaymentUnitsDialog {

    /**
     * Dismiss with result
     *
     * @param retId - return the id of the payment unit.
     */
    public static boolean dismissWithId(long retId, Dialog dlg, Handler.Callback calbk) {
        // The callback runs later on the calling thread's looper; the id travels in obj because a
        // long does not fit the int arg fields.
        Handler h = new Handler(calbk);
        Message m = new Message();
        m.obj = new Long(retId);
        h.sendMessage(m);

        dlg.dismiss();

        return true;
    }

    public static void showPaymentUnits(long resourceId, final Context ctx, DbInitializer dbInitializer, DatabaseHelper dbHelper, final Handler.Callback calbk) {
        String currency = dbInitializer.getConfigValue(ctx.getString(R.string.appCfg_paymentUnits));
        // A null or empty config value means the feature is off: no dialog and no callback.
        if (currency == null || currency.isEmpty()) return;

        final StyledDialog dialog = new StyledDialog(ctx, R.style.custom_dialog_style);

        dialog.setContentView(R.layout.total_price_popup);

        ThemeUtils.applyDialogStyle(dialog);

        dialog.setCancelable(true);

        // get resourceName
        String resourceName = null;
        ContentValues resVals = ResourceTable.getResourceValues(resourceId, ctx, dbHelper);
        // The title becomes "<shortName> / <charge-type label>" when the resource row has a short
        // name, and the label alone otherwise, including when no row is found.
        if (resVals != null && resVals.containsKey(ctx.getString(R.string.tc_res_shortName)))
            resourceName = resVals.getAsString(ctx.getString(R.string.tc_res_shortName)) + " / " + ctx.getString(R.string.text_ChargeTypeC);
        else
            resourceName = ctx.getString(R.string.text_ChargeTypeC);

        dialog.setTitle(resourceName);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        // One params object, with equal margins on all four sides, is shared by every button.
        // Separators span the full width at a thin border height and are inset only horizontally.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ctx.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        lineParams.setMargins(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0, ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);

        Button line = new Button(ctx);
        line.setBackgroundColor(0x77AAAAAA);

        ((LinearLayout) dialog.findViewById(R.id.payment_units_ll)).removeAllViews();

        // Buttons appear in the order getPriceRecords returns the records.
        ArrayList<ReservationPetRow> priceRecords = ResourcePriceDao.getPriceRecords(resourceId, ctx, dbHelper);
        for (int i = 0; i < priceRecords.size(); i++){
            // rowId is final per iteration, so each listener captures its own record's id.
            final long rowId = priceRecords.get(i).getId();

            Button btn = new PaymentUnitButton(ctx, rowId);
            ThemeUtils.applyTextStyle(ctx, btn, R.style.dataForm_labelStyle);
            btn.setMinWidth(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
            btn.setSingleLine();
            btn.setTextColor(ThemeUtils.resolveColor(ctx, R.attr.textWhiteColor));
            btn.setPadding(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            btn.setBackgroundResource(R.drawable.td_row_selector);
            // The button text is the record's name column.
            btn.setText(priceRecords.get(i).getValues().getAsString(ctx.getString(R.string.tc_rp_name)));

            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissWithId(rowId, dialog, calbk);
                        }
                    }
            );

            ((LinearLayout) dialog.findViewById(R.id.payment_units_ll)).addView(btn, btnParams);

            // A separator follows every button, including the last one.
            line = new Button(ctx);
            line.setBackgroundColor(0x77AAAAAA);
            ((LinearLayout) dialog.findViewById(R.id.payment_units_ll)).addView(line, lineParams);
        }

        // With no records, a single separator with a minimum width keeps the list area from
        // collapsing to zero width.
        if (priceRecords.size() == 0) {
            line = new Button(ctx);
            line.setBackgroundColor(0x77AAAAAA);
            line.setMinimumWidth(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));

            ((LinearLayout) dialog.findViewById(R.id.payment_units_ll)).addView(line, lineParams);
        }

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );

        dialog.show();
    }

    /**
     * Button subclass created once for each price record.
     */
    static class PaymentUnitButton extends Button{
        public PaymentUnitButton(Context context, long rowId) {
            super(context);
        }
    }
}
