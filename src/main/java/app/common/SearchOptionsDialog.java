/*
 * Shows a bottom-anchored search options dialog with from, to, save and delete buttons and,
 * optionally, three checkboxes whose states persist in the app's private SharedPreferences. Every
 * button press or checkbox change reaches the caller as a Message whose arg1 is a view id, sent
 * through handleClick to the given Handler.Callback. Buttons close the dialog after sending;
 * checkbox changes leave it open so several options can be toggled in one visit.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

public class SearchOptionsDialog {
    /**
     * Posts to a Handler on the current thread's Looper, so the callback runs after this method
     * returns; only the three checkbox ids are exempt from the dismiss below.
     */
    public static boolean handleClick(View theButtonView, final Dialog dialog, Handler.Callback _handler) {
        Message mess = new Message();
        mess.arg1 = theButtonView.getId();
        Handler hdler = new Handler(_handler);
        hdler.sendMessage(mess);
        //the checkboxes keep the dialog open
        if (theButtonView.getId() != R.id.opt_highlight_cb
            && theButtonView.getId() != R.id.opt_title_cb
            && theButtonView.getId() != R.id.opt_descr_cb) {
            dialog.dismiss();
        }
        return true;
    }

    /**
     * The caller View supplies only the Context for the dialog and the preferences; the two labels
     * go on the from and to buttons, and the title set below is hidden right after.
     */
    public static void showSearchOptions(View caller, String dlgTitle, final Handler.Callback _handler, String textSrchFromLabel, String textSrchToLabel,
                                         boolean includeTextSearchCheckboxes) {
        //create and show the dialog. the result if any is returned through the handler
        final Dialog dialog = new Dialog(caller.getContext(), R.style.notitle_dialog_style);
        dialog.setContentView(R.layout.search_options_dialog);
        dialog.setTitle(caller.getContext().getResources().getText(R.string.app_options_label_text));
        ThemeUtils.styleDialog(dialog);
        dialog.setCancelable(true);
        try {
            ((TextView) dialog.findViewById(android.R.id.title)).setVisibility(View.GONE);
        } catch (Exception e) {
            //nothing
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
        // setContentView has already inflated the layout, so showing before the lookups below
        // still lets findViewById find every view.
        dialog.show();
        Button fromBtn = dialog.findViewById(R.id.srch_opt_from);
        ((Button) fromBtn).setText(textSrchFromLabel);
        fromBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick(view, dialog, _handler);
            }
        });
        Button toBtn = dialog.findViewById(R.id.srch_opt_to);
        ((Button) toBtn).setText(textSrchToLabel);
        toBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick(view, dialog, _handler);
            }
        });
        Button saveBtn = dialog.findViewById(R.id.srch_opt_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick(view, dialog, _handler);
            }
        });
        Button delBtn = dialog.findViewById(R.id.srch_opt_del);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick(view, dialog, _handler);
            }
        });

        //setup checkbox onClick events
        if (!includeTextSearchCheckboxes) {
            // Hiding the container hides all three checkboxes, and their listeners are never
            // attached.
            dialog.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.GONE);
        } else {
            dialog.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.VISIBLE);
            // Preferences file named after the package and private to the app; each option reads
            // as checked when it has never been saved.
            SharedPreferences shPref = caller.getContext().getSharedPreferences(caller.getContext().getPackageName(), Activity.MODE_PRIVATE);
            CheckBox _cb = dialog.findViewById(R.id.opt_title_cb);
            _cb.setChecked(shPref.getBoolean(caller.getContext().getString(R.string.appShPref_searchInTitle), true));
            _cb = dialog.findViewById(R.id.opt_descr_cb);
            _cb.setChecked(shPref.getBoolean(caller.getContext().getString(R.string.appShPref_searchInDescr), true));
            _cb = dialog.findViewById(R.id.opt_highlight_cb);
            // States are restored before any listener is attached, so these setChecked calls
            // neither write preferences nor send messages.
            _cb.setChecked(shPref.getBoolean(caller.getContext().getString(R.string.appShPref_highlightText), true));
            ((CheckBox) dialog.findViewById(R.id.opt_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences shPref = caller.getContext().getSharedPreferences(caller.getContext().getPackageName(), Activity.MODE_PRIVATE);
                    SharedPreferences.Editor shPrefEd = shPref.edit();
                    shPrefEd.putBoolean(caller.getContext().getString(R.string.appShPref_searchInTitle), isChecked);
                    // commit writes synchronously, so the new value is already stored when the
                    // caller's callback runs and rereads it.
                    shPrefEd.commit();
                    // Passing a checkbox view keeps the dialog open, since its id is one of those
                    // handleClick exempts from dismissing.
                    handleClick(dialog.findViewById(R.id.opt_title_cb), dialog, _handler);
                }
            });
            ((CheckBox) dialog.findViewById(R.id.opt_descr_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences shPref = caller.getContext().getSharedPreferences(caller.getContext().getPackageName(), Activity.MODE_PRIVATE);
                    SharedPreferences.Editor shPrefEd = shPref.edit();
                    shPrefEd.putBoolean(caller.getContext().getString(R.string.appShPref_searchInDescr), isChecked);
                    shPrefEd.commit();
                    handleClick(dialog.findViewById(R.id.opt_title_cb), dialog, _handler);
                }
            });
            ((CheckBox) dialog.findViewById(R.id.opt_highlight_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences shPref = caller.getContext().getSharedPreferences(caller.getContext().getPackageName(), Activity.MODE_PRIVATE);
                    SharedPreferences.Editor shPrefEd = shPref.edit();
                    // Same pattern for the highlight option: store the new state with commit, then
                    // notify the caller.
                    shPrefEd.putBoolean(caller.getContext().getString(R.string.appShPref_highlightText), isChecked);
                    shPrefEd.commit();
                    handleClick(dialog.findViewById(R.id.opt_title_cb), dialog, _handler);
                }
            });
        }
    }
}
