/*
 * Builds and shows a dialog listing one reservation's phone contacts as buttons, and turns a tap
 * on one of them into a Message for a caller's Handler.Callback. showHourClickDialog loads the
 * contacts through ReservationRepository.getReservationContacts, picks one icon for all buttons
 * from cs and message, colours and labels each entry by its type, and wires each button to
 * onHourOptionClick. That method packs the number, the body and the button label into
 * ContentValues, sends them with message as arg1, and closes the dialog.
 */
package gmin.app.reservations.pht.free;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.common.DatabaseHelper;
import app.common.ThemeUtils;
import app.dialog.StyledDialog;

public class HourClickDialogs {
    
    // translucent grey separator lines
    private static int separatorColor = 2007673514;
    
    /**
     * cs selects the icon family and clid the reservation whose contacts are listed. message
     * chooses the WhatsApp icon and is passed on as the arg1 of the Message that each button
     * sends.
     */
    public static void showHourClickDialog(
            int cs, long clid, final Context context, DatabaseHelper ds, final String title,
            final Handler.Callback viewInOutCalendarCBack, final String body, final int message) {
        
        final StyledDialog dialog = new StyledDialog(context, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.hour_item_click_simple_dialog);
        dialog.setTitle(title);
        ThemeUtils.styleDialog(dialog);
        dialog.setCancelable(true);

        // lpd2 spaces the entry buttons. lpd3 and lpd4 give the separators a thin fixed height:
        // lpd3 has a top margin and is used for the first separator only, and lpd4 has no vertical
        // margins and follows each entry.
        LinearLayout.LayoutParams lpd2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpd2.topMargin = lpd2.bottomMargin =
                context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
        lpd2.leftMargin = lpd2.rightMargin =
                context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        
        LinearLayout.LayoutParams lpd3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        lpd3.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0);
        
        LinearLayout.LayoutParams lpd4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        lpd4.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0,
                context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0);

        Drawable customIcon;
        // When cs is 0, the WhatsApp icon is shown if message is one of the two WhatsApp ids, and
        // the call icon otherwise. Any other cs shows the SMS icon. The same Drawable is set on
        // every button.
        if (cs == 0) {
            if (message == R.id.whatsapp_ll ||
                    message == R.id.whatsapp_btn) {
                customIcon =
                        context.getResources().getDrawable(R.drawable.ic_whatsapp);
            } else {
                customIcon =
                        context.getResources().getDrawable(R.drawable.ic_call_cn);
            }
        } else {
            customIcon =
                    context.getResources().getDrawable(R.drawable.ic_sms_cn);
        }
        
        ((LinearLayout) dialog.findViewById(R.id.hour_click_dialog1)).removeAllViews();
        
        Button separatorBtn1 = new Button(context);
        separatorBtn1.setBackgroundColor(separatorColor);
        ((LinearLayout) dialog.findViewById(R.id.hour_click_dialog1)).addView(separatorBtn1, lpd3);
        
        ArrayList<ContactInfo> phoneNumbers =
                ReservationRepository.getReservationContacts(clid, context, ds);
        
        for (int dmi = 0; dmi < phoneNumbers.size(); dmi++) {
            // Types other than -1, 2 and 1 keep -1 as the text colour.
            int fontColor = -1;
            if (phoneNumbers.get(dmi).getType() == -1) {
                fontColor = ThemeUtils.getAttrColor(
                        context, R.attr.textWhiteColor);
                
            } else if (phoneNumbers.get(dmi).getType() == 2) {
                fontColor = ThemeUtils.getAttrColor(
                        context, R.attr.textColor_r1);
                
            } else if (phoneNumbers.get(dmi).getType() == 1) {
                fontColor = ThemeUtils.getAttrColor(
                        context, R.attr.textColor_r2);
            }
            
            final String value = phoneNumbers.get(dmi).getValue();
            // Numbers shorter than four characters get no button: for example "123" is skipped and
            // "1234" is listed. A skipped entry gets no separator either.
            if (value.isEmpty() || value.length() < 4)
                continue;
            
            Button dialItemBtn = new Button(context);
            dialItemBtn.setMinWidth(context.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));

            dialItemBtn.setTextAppearance(context, R.style.dialog_menu_item_style);
            dialItemBtn.setBackgroundResource(R.drawable.td_row_selector);
            dialItemBtn.setCompoundDrawablesWithIntrinsicBounds(customIcon, null, null, null);
            dialItemBtn.setCompoundDrawablePadding(context.getResources()
                    .getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight));
            dialItemBtn.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            dialItemBtn.setTextColor(fontColor);
            dialItemBtn.setSingleLine();
            
            String menuName;
            // Labels are decorated by type. A label "Home" shows as "*  Home  *" for type -1, as
            // "( Home )" for type 2, and plain for any other type.
            if (phoneNumbers.get(dmi).getType() == -1) {
                menuName = "*  "+ phoneNumbers.get(dmi).getLabel()+ "  *";
                
            } else  if (phoneNumbers.get(dmi).getType() == 2) {
                menuName = "( "+ phoneNumbers.get(dmi).getLabel()+ " )";
                
            } else {
                menuName = phoneNumbers.get(dmi).getLabel();
            }
            dialItemBtn.setText(menuName);
            
            // Each listener captures its own value, so a tap sends the number of that entry.
            dialItemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View schoolItem) {
                    onHourOptionClick(
                            schoolItem, message, dialog, viewInOutCalendarCBack, value, body);
                }
            });
            ((LinearLayout) dialog.findViewById(R.id.hour_click_dialog1)).addView(dialItemBtn, lpd2);
            
            Button separatorBtn = new Button(context);
            separatorBtn.setBackgroundColor(separatorColor);
            ((LinearLayout) dialog.findViewById(R.id.hour_click_dialog1)).addView(separatorBtn, lpd4);
        }

        // The cancel button only dismisses the dialog, and no Message is sent.
        dialog.findViewById(R.id.hour_item_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }

    /**
     * The Handler is built on the calling thread's Looper, which for a click is the UI thread. The
     * callback therefore runs later from the message queue, after this method has already
     * dismissed the dialog. The method always returns true.
     */
    public static boolean onHourOptionClick(
            View schoolItem, int message, Dialog dialog, final Handler.Callback viewInOutCalendarCBack, String value, String body) {
        ContentValues cv = new ContentValues();
        cv.put("t", value);
        cv.put("b", body);
        // n holds the shown text trimmed at its ends only, so the decoration stays: a type 2 entry
        // sends "( Home )", not "Home".
        cv.put("n", ((Button) schoolItem).getText().toString().trim());
        Handler handler = new Handler(viewInOutCalendarCBack);
        Message msg = new Message();
        msg.obj = cv;
        // arg1 carries the message id that was given to showHourClickDialog.
        msg.arg1 = message;
        handler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }
}
