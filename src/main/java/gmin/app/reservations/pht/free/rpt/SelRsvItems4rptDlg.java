/*
 * Shows a dialog where the user picks a date range and which sections and reservation fields go
 * into an HTML report, then builds and saves that report. Every choice is written at once to the
 * SharedPreferences file named after the package, so the dialog reopens with the last settings.
 * onCreate reads the y/m/d extras into static fields and calls initControls, which loads the
 * stored range and checkbox states and attaches the listeners. The date buttons open
 * DatePickerAct, and onActivityResult stores the picked day and enables OK only while from is not
 * later than to. OK checks registration and then runs HtmlReportTask, which disables the controls,
 * writes the report on a background thread, re-enables them and shows a message if either step
 * failed.
 */
package gmin.app.reservations.pht.free.rpt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.DbInitializer;
import app.common.ThemeUtils;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.pht.free.DatePickerAct;
import gmin.app.reservations.pht.free.R;

import java.util.Calendar;

import registration.AppRegistration;

import report.ReportWriter;

public class SelRsvItems4rptDlg extends Activity {

    /**
     * Kept so that the anonymous listeners and the inner task can reach the activity, because
     * inside them `this` is the listener or the task.
     */
    Activity activity = this;

    /**
     * Static, so every instance of this activity in the process shares them. They stay -1 until
     * initControls loads them from preferences or from the defaults, and onActivityResult
     * overwrites them after each date pick.
     */
    static long fromMillis = -1;
    static long toMillis = -1;

    /**
     * Static day chosen in onCreate, either from the launching intent or from today. month is
     * zero-based, as Calendar.MONTH is. HtmlReportTask builds the report calendar from these three
     * values.
     */
    static int year, month, day;

    /**
     * Disabled buttons are dimmed to alpha 0.79 and enabled ones go back to 1.0. Checkboxes are
     * only disabled, not dimmed.
     */
    private void setButtonsEnabled(boolean enabled){
        float alpha = 1.0f;
        if (!enabled)
            alpha = 0.79f;
        (findViewById(R.id.html_from_btn)).setEnabled(enabled); (findViewById(R.id.html_from_btn)).setAlpha(alpha);
        (findViewById(R.id.html_to_btn)).setEnabled(enabled); (findViewById(R.id.html_to_btn)).setAlpha(alpha);
        (findViewById(R.id.dlg_cancel_btn)).setEnabled(enabled); (findViewById(R.id.dlg_cancel_btn)).setAlpha(alpha);
        (findViewById(R.id.dlg_ok_btn)).setEnabled(enabled); (findViewById(R.id.dlg_ok_btn)).setAlpha(alpha);

        // Looks only one level deep: CheckBoxes that are direct children of a RelativeLayout that
        // is itself a direct child of html_items_dialog1. A checkbox placed anywhere else in the
        // layout is left enabled.
        for (int i = 0; i < ((LinearLayout) findViewById(R.id.html_items_dialog1)).getChildCount(); i++){
            if (((LinearLayout) findViewById(R.id.html_items_dialog1)).getChildAt(i) instanceof RelativeLayout){
                RelativeLayout rl = (RelativeLayout) ((LinearLayout) findViewById(R.id.html_items_dialog1)).getChildAt(i);
                for (int j = 0; j < rl.getChildCount(); j++) {
                    if (rl.getChildAt(j) instanceof CheckBox) {
                        (rl.getChildAt(j)).setEnabled(enabled);
                    }
                }
            }
        }
    }

    /**
     * Must run after setContentView, because every view is looked up with findViewById. Each
     * checkbox is given its stored state before its listener is attached, so loading the state
     * does not write it straight back to preferences.
     */
    void initControls(){

        // Same preferences file and keys that the checkbox listeners and onActivityResult write,
        // so a value saved here is the one read next time.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Calendar calendar = Calendar.getInstance();
        // A stored value of 0, or no value at all, counts as unset, and today's defaults below are
        // used and saved.
        fromMillis = prefs.getLong(getString(R.string.appShPref_htmlDlg_from), 0);
        if (fromMillis > 0) {
            calendar.setTimeInMillis(fromMillis);
        }
        else {
            // Default start is today at 00:00:00. Milliseconds are not cleared, so an activity
            // opened at 14:23:45.678 stores 00:00:00.678.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            editor.putLong(getString(R.string.appShPref_htmlDlg_from), calendar.getTimeInMillis());
            editor.commit();
            fromMillis = calendar.getTimeInMillis();
        }
        ((Button) findViewById(R.id.html_from_btn)).setText(DateTimeFormats.formatDate(activity, calendar));

        // The same calendar is reused. If no end is stored, the default end is counted from the
        // start shown above, whether that start came from storage or from the default.
        toMillis = prefs.getLong(getString(R.string.appShPref_htmlDlg_to), 0);
        if (toMillis > 0) {
            calendar.setTimeInMillis(toMillis);
        }
        else {
            // Default end is 30 days after the start, at 23:59:00. For example, a start on day 10
            // of a 31-day month gives an end on day 9 of the next month at 23:59:00.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.add(Calendar.DATE, 30);
            editor.putLong(getString(R.string.appShPref_htmlDlg_to), calendar.getTimeInMillis());
            editor.commit();
            toMillis = calendar.getTimeInMillis();
        }
        ((Button) findViewById(R.id.html_to_btn)).setText(DateTimeFormats.formatDate(activity, calendar));

        ((CheckBox) findViewById(R.id.groups_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_groups), true));
        ((CheckBox) findViewById(R.id.customers_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_customers), true));
        ((CheckBox) findViewById(R.id.vets_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_vets), true));
        ((CheckBox) findViewById(R.id.pets_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_pets), true));
        ((CheckBox) findViewById(R.id.services_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_srvcs), true));
        ((CheckBox) findViewById(R.id.resources_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_resources), true));
        ((CheckBox) findViewById(R.id.payments_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_payments), true));

        ((CheckBox) findViewById(R.id.rsv_to_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlRsv_to), true));
        ((CheckBox) findViewById(R.id.rsv_dur_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlRsv_dur), true));
        ((CheckBox) findViewById(R.id.rsv_resource_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlRsv_resource), true));
        ((CheckBox) findViewById(R.id.rsv_title_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlRsv_title), true));
        ((CheckBox) findViewById(R.id.rsv_participants_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlRsv_participants), true));
        ((CheckBox) findViewById(R.id.rsv_pet_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlRsv_pet), true));
        ((CheckBox) findViewById(R.id.rsv_srvcs_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlRsv_srvcs), true));
        ((CheckBox) findViewById(R.id.rsv_pricelist_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlRsv_payments), true));
        ((CheckBox) findViewById(R.id.rsv_desc_cb)).setChecked(prefs.getBoolean(getString(R.string.appShPref_htmlRsv_desc), true));

        // Sends the current start as y/m/d extras so the picker opens on that day. It also sends
        // the button id as "svi". Request code 17485 is the one that onActivityResult treats as a
        // start-date pick.
        findViewById(R.id.html_from_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, DatePickerAct.class);
                i.putExtra("svi", view.getId());
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(fromMillis);
                i.putExtra("y", calendar.get(Calendar.YEAR));
                i.putExtra("m", calendar.get(Calendar.MONTH));
                i.putExtra("d", calendar.get(Calendar.DATE));
                startActivityForResult(i, 17485);
            }
        });

        // Same as the start button, but it sends toMillis and uses request code 17486, which
        // onActivityResult treats as an end-date pick.
        findViewById(R.id.html_to_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, DatePickerAct.class);
                i.putExtra("svi", view.getId());
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(toMillis);
                i.putExtra("y", calendar.get(Calendar.YEAR));
                i.putExtra("m", calendar.get(Calendar.MONTH));
                i.putExtra("d", calendar.get(Calendar.DATE));
                startActivityForResult(i, 17486);
            }
        });

        ((CheckBox) findViewById(R.id.groups_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each listener commits its key synchronously as soon as the box changes. The key
                // must stay paired with the one read in initControls, or the box will reopen in a
                // different state.
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_groups), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.customers_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_customers), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.vets_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_vets), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.pets_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_pets), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.services_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_srvcs), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.resources_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_resources), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.payments_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_payments), b);
                editor.commit();
            }
        });

        ((CheckBox) findViewById(R.id.rsv_to_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The keys below are per-reservation field flags. They are separate from the
                // section flags above, which use the htmlDlg_inc keys.
                editor.putBoolean(activity.getString(R.string.appShPref_htmlRsv_to), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_dur_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlRsv_dur), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_resource_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlRsv_resource), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlRsv_title), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_participants_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlRsv_participants), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_pet_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlRsv_pet), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_srvcs_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlRsv_srvcs), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_pricelist_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // This box is paired with the htmlRsv_payments key, the same key initControls
                // reads for rsv_pricelist_cb.
                editor.putBoolean(activity.getString(R.string.appShPref_htmlRsv_payments), b);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_desc_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getString(R.string.appShPref_htmlRsv_desc), b);
                editor.commit();
            }
        });

        // Closes the dialog with RESULT_CANCELED. Nothing is undone, because every setting has
        // already been saved.
        findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.dlg_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If the app is not registered, registration is requested and no report is
                // started. onActivityResult handles request code 17032 through AppRegistration
                // and, once registered, clicks OK again from code.
                AppRegistration appReg = new AppRegistration();
                if (!appReg.isRegistered(activity)) {
                    appReg.requestRegistration(activity);
                    return;
                }
                else {
                    new HtmlReportTask(activity, "...").execute();
                }
            }
        });
    }

    /**
     * Inner, non-static class, so it can call the activity's setButtonsEnabled and
     * getApplicationContext. The flow is: onPreExecute disables the controls on the UI thread,
     * doInBackground builds and saves the report, and onPostExecute re-enables the controls and
     * reports failure.
     */
    class HtmlReportTask extends AsyncTask<Void, Void, Integer>{
        /**
         * Both results start empty. onPostExecute treats either one as failed only when it equals
         * the text_file_not_saved string.
         */
        String htmlResult = "", saveResult = "";
        Activity activity;
        public HtmlReportTask(Activity a, String string) {
            activity = a;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // This value is 1 on every path, and onPostExecute does not read it.
            int retVal = 1;

            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            DbInitializer dbInitializer = new DbInitializer(getApplicationContext());

            if (activity != null){
                // Uses the static year, month and day at hour 1. Minutes, seconds and milliseconds
                // keep their values from the moment the task runs.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DATE, day);
                cal.set(Calendar.HOUR_OF_DAY, 1);
                try {
                    htmlResult = ReportWriter.createHtmlReport(activity, db, dbInitializer, cal, true);
                    // Closes any open HTML viewer and polls every 50 ms until it reports closed,
                    // giving up after 7000 ms, which is about 140 polls. Any exception here,
                    // including an interrupted sleep, marks the HTML step as failed.
                    ActHtmlViewerCL.closeViewer();
                    long timeStarted = System.currentTimeMillis();
                    while (ActHtmlViewerCL.isViewerOpen() && System.currentTimeMillis() - timeStarted < 7000) // 7 sec limit
                        Thread.sleep(50);
                }
                catch (Exception e){
                    htmlResult = activity.getString(R.string.text_file_not_saved);
                }

                try {
                    // A 250 ms pause before saving. If the sleep is interrupted, it lands in the
                    // catch below and marks the save as failed.
                    Thread.sleep(250);

                    AppRegistration appReg = new AppRegistration();
                    // Registration is checked again on the background thread. If the app is not
                    // registered, the method returns before saving, saveResult stays empty, and no
                    // save failure is reported.
                    if (!appReg.isRegistered(activity)) {
                        appReg.requestRegistration(activity);
                        return retVal;
                    }

                    // An exception from saving is turned into the same failure text that
                    // onPostExecute looks for.
                    saveResult = ReportWriter.saveReportFile(activity, db, true);
                }
                catch (Exception e){
                    saveResult = activity.getString(R.string.text_file_not_saved);
                }

            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Integer integer) {

            // Re-enables every control, OK included, whatever the order of the from and to dates.
            setButtonsEnabled(true);

            // Failure is found by comparing text with the localized text_file_not_saved string.
            // One message is shown whether the HTML step, the save, or both failed.
            if (htmlResult.equals(activity.getString(R.string.text_file_not_saved)) || saveResult.equals(activity.getString(R.string.text_file_not_saved))){
                String message = activity.getString(R.string.text_file_not_saved);
                ReportWriter.showMessage(
                        activity, true,
                        message);
            }
        };

        @Override
        protected void onPreExecute() {

            // Without an activity, the controls are left as they are. doInBackground has the same
            // guard and then skips all work.
            if (activity == null) return;

            setButtonsEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // Non-OK results are dropped before anything else runs, including a cancelled date pick.
        // In that case the OK button's enabled state is not checked again.
        if (resultCode != RESULT_OK) return;

        // If the app is registered after this result, the backup path is moved and the controls
        // are disabled. OK is then clicked from code, which passes the registration check and
        // starts HtmlReportTask. The return skips the date-order check at the end.
        if (requestCode == 17032){
            AppRegistration ar = new AppRegistration();
            ar.handleResult(activity, i);
            if (ar.isRegistered(getApplicationContext())) {
                DbInitializer.relocateBackupPath(getApplicationContext());
                setButtonsEnabled(false);
                findViewById(R.id.dlg_ok_btn).callOnClick();
            }
            return;
        }

        if (requestCode == 17485){ // date selected in the date picker
            // A pick counts only if a positive year came back. If it did not, the stored start
            // stays as it was, but the order check below still runs.
            if (i != null && i.getIntExtra("y", -1) > 0){
                Calendar calendar = Calendar.getInstance();
                // set(y, m, d) keeps the current time of day, so the next three lines reset it to
                // 00:00:00. Milliseconds keep their current value.
                calendar.set(i.getIntExtra("y",-1),i.getIntExtra("m",-1),i.getIntExtra("d",-1));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                fromMillis = calendar.getTimeInMillis();
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(getString(R.string.appShPref_htmlDlg_from), calendar.getTimeInMillis());
                editor.commit();
                ((Button) findViewById(R.id.html_from_btn)).setText(DateTimeFormats.formatDate(activity, calendar));
            }
            // continue to the final processing of fromMillis, toMillis
        }
        else if (requestCode == 17486){ // date selected in the date picker
            // Same handling as the start date, but the end is set to 23:59:00 on the picked day.
            if (i != null && i.getIntExtra("y",-1) > 0){
                Calendar calendar = Calendar.getInstance();
                calendar.set(i.getIntExtra("y",-1),i.getIntExtra("m",-1),i.getIntExtra("d",-1));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                toMillis= calendar.getTimeInMillis();
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(getString(R.string.appShPref_htmlDlg_to), calendar.getTimeInMillis());
                editor.commit();
                ((Button) findViewById(R.id.html_to_btn)).setText(DateTimeFormats.formatDate(activity, calendar));
            }
            // continue to the final processing of fromMillis, toMillis
        }

        // Runs after either date pick, and after any other OK result that is not 17032. OK is
        // disabled with image alpha 100 of 255 when the start is later than the end. For example,
        // a start on day 12 at 00:00 and an end on day 11 at 23:59 disable it. The same day for
        // both leaves it enabled, because 00:00 comes before 23:59.
        long latestBackupTime = fromMillis;
        long latestRecordTime = toMillis;
        ImageButton btn = ((ImageButton) findViewById(R.id.dlg_ok_btn));
        if (latestBackupTime > latestRecordTime) {
            btn.setEnabled(false);
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setImageAlpha(100);
        }
        else {
            btn.setEnabled(true);
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setImageAlpha(255);
        }
    }

    /**
     * onStart, onResume, onPause and onDestroy only call the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // user interface setup
        ThemeUtils.applyTheme(activity);
        // Must come before setContentView. Android throws if a window feature is requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.html_rpt_items_dlg);

        // Reset on every creation. The fields are static and would otherwise keep the day from an
        // earlier instance.
        year = -1; month = -1; day = -1;
        // The intent values are used only when all three extras are present.
        if (
            getIntent() != null
            && getIntent().hasExtra("y")
            && getIntent().hasExtra("m")
            && getIntent().hasExtra("d")
        ){
            year = getIntent().getIntExtra("y", -1);
            month = getIntent().getIntExtra("m", -1);
            day = getIntent().getIntExtra("d", -1);
        }
        // Falls back to today for each extra that is missing. For example, an intent with only "y"
        // keeps that year and takes the month and day from today.
        if (year == -1){
            Calendar calendar = Calendar.getInstance();
            year = getIntent().getIntExtra("y", calendar.get(Calendar.YEAR));
            month = getIntent().getIntExtra("m", calendar.get(Calendar.MONTH));
            day = getIntent().getIntExtra("d", calendar.get(Calendar.DATE));
        }

        // Called after the layout is set, so initControls can find the views and fill in the
        // stored range and checkbox states.
        initControls();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
