/*
 * Splash screen that brings the local database up to date, checks ads consent, holds for at least
 * one second and then opens CsAppMl24Activity with the same start_lang extra. onCreate builds one
 * Runnable and one Thread. Before Android M the thread starts from onCreate; from M on it starts
 * from onStart or onRequestPermissionsResult once PermissionHelper has answered. The worker runs
 * DbInitializer.initDatabase and then this class's initDatabase, whose helpers add missing
 * columns, config rows and the history table. Consent callbacks report progress through the
 * volatile consentState and consentForm fields, which the worker polls before handing over.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

import app.common.AdConsentManager;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.CurrencyUnitsDialog;
import app.common.PermissionHelper;
import app.common.PhoneIntents;
import app.util.StatusCheck;

public class CsAppStartActivity extends Activity {

    /**
     * Created in onCreate from the application context; the worker calls its initDatabase with the
     * start language before this class's own schema upgrade runs.
     */
    DbInitializer configStore = null;
    /**
     * Shared by every schema helper; the worker closes it after the last database step and the
     * minimum delay, and onDestroy closes it again.
     */
    DatabaseHelper dbHelper = null;
    /**
     * Counts completed initialization passes so the database work inside startTask runs at most
     * once per activity instance, even if the Runnable is run again.
     */
    int runCount = 0;
    Runnable startTask = null;
    Thread startThread = null;
    /**
     * Created during construction on the main thread and passed to PermissionHelper for both the
     * request and the result handling.
     */
    Handler handler = new Handler();
    String startLang = null;
    /**
     * Lets the anonymous Runnable and listeners refer to the activity without qualifying this.
     */
    Activity activity = this;

    /**
     * True while a runtime permission request is outstanding; onStart then leaves the thread alone
     * so that onRequestPermissionsResult is the one that starts it.
     */
    private boolean permissionPending = false;

    /**
     * Set by showConsentForm and read by the worker thread's polling loops, hence volatile.
     */
    volatile ConsentForm consentForm;
    /**
     * 0 means no check was made, 1 means the consent check started, 2 means a form was built, 3
     * means ad settings were stored.
     */
    volatile int consentState;

    // Ensures that a given key/value pair exists in the app config table (insert default if absent).
    private boolean insertConfigIfMissing(String key, String defaultValue) {
        // Reads the whole config map on each call, so an existing key is never overwritten. The
        // insert uses insertOrThrow, so a database error propagates out of initDatabase rather
        // than being reported as false.
        if (!DbInitializer.loadConfigValues(this).containsKey(key)) {
            String tbl = getResources().getString(R.string.db_tbl_config);
            ContentValues cv = new ContentValues();
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_name), key);
            cv.put(getResources().getString(R.string.tc_cfg_param_value), defaultValue);
            dbHelper.getWritableDatabase().insertOrThrow(tbl, null, cv);
        }
        // Returns true whether or not a row was added; no caller uses the value.
        return true;
    }

    // Creates a database table if it does not exist (probes by querying _id).
    private boolean createTableIfMissing(String tableName, String createSql) {
        boolean tableExists = true;
        Cursor tmp_c = null;
        try {
            // The limit-1 select on _id is only a probe: it throws when the table does not exist,
            // and that exception is the sole existence test.
            tmp_c = dbHelper.getWritableDatabase().query(
                    tableName,
                    new String[]{"_id"},
                    "", new String[]{},
                    "", "", "", "1"
            );
        } catch (Exception e) {
            tableExists = false;
        }
        try {
            if (tmp_c != null) tmp_c.close();
        } catch (Exception e) {
        }

        // A failed CREATE is reported as false, which initDatabase passes back as its own result.
        if (!tableExists) {
            try {
                dbHelper.getWritableDatabase().execSQL(createSql);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    // Adds a column to a table if it does not exist (checks via PRAGMA table_info).
    private boolean addColumnIfMissing(String tableName, String columnName, String columnType, String defaultValue) {
        Cursor tmp_c = dbHelper.getReadableDatabase().rawQuery("PRAGMA table_info(" + tableName + ")", null);
        boolean alterTbl = false;
        // An empty result, such as for a table that does not exist, leaves alterTbl false, so no
        // ALTER is attempted.
        if (tmp_c != null && tmp_c.moveToFirst()) {
            alterTbl = true;
            do {
                String colName = tmp_c.getString(1);
                if (colName.equals(columnName)) {
                    alterTbl = false;
                    break;
                }
            } while (tmp_c.moveToNext());
        }
        if (alterTbl) {
            // Example: table X, column Y, INTEGER, -1 yields ALTER TABLE X ADD COLUMN Y INTEGER
            // DEFAULT -1, and existing rows read -1. TEXT columns pass two single quotes, so their
            // default is an empty string literal.
            dbHelper.getWritableDatabase().execSQL(
                    "ALTER TABLE " + tableName + " ADD COLUMN " + columnName
                            + " " + columnType + " DEFAULT " + defaultValue
            );
        }
        if (tmp_c != null) tmp_c.close();
        return true;
    }

    /*
     * Loads the ads consent form; it is shown as soon as it has been loaded.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            // A malformed URL is ignored, and the builder then receives null.
            privacyUrl = new URL(activity.getString(R.string.appShPref_prvplcy_url));
        } catch (MalformedURLException e) {
        }

        // The form is assigned to the field before n() is called, so callback c can reach the same
        // instance through consentForm.
        consentForm = new ConsentForm.Builder(activity, privacyUrl).
                h(new ConsentFormListener() {
                    @Override
                    public void a(ConsentStatus consentSt, Boolean userPrefsAdPers) {
                    }

                    @Override
                    public void b(String errorDescription) {
                    }

                    @Override
                    public void c() {
                        consentForm.o();
                    }

                    @Override
                    public void d() {
                    }
                }).j().i().g();
        consentForm.n();
        // State 2 tells the worker to keep waiting for as long as the form's m() returns true.
        consentState = 2;
    }


    private void updateConsentStatus(Activity activity) {
        // Resets both fields on every call so the worker never sees a form or state left from an
        // earlier pass.
        consentForm = null; consentState = 0;

        // A status of 0 returns with consentState still 0, so the worker skips the consent wait
        // entirely.
        if (StatusCheck.getStatus(activity) == 0) {
            return;
        }

        ConsentInformation consentInformation = ConsentInformation.e(activity);
        String[] publisherIds = {"pub-0000000000000000"};
        // Set before the request so the worker, which reads consentState after initialization,
        // waits for this listener.
        consentState = 1; // ads consent settings check started
        consentInformation.m(publisherIds, new ConsentInfoUpdateListener() {
            // The error callback leaves consentState at 1, so the worker waits out its full 12
            // second limit before continuing.
            @Override
            public void a(String errorDescription) {
            }
            @Override
            public void b(ConsentStatus consentStatus) {
                AdConsentManager gm = new AdConsentManager();
                // When h() returns true, the reported status picks the setting. UNKNOWN hands off
                // to showConsentForm and returns with state 2, and any status not listed returns
                // with state still 1.
                if (ConsentInformation.e(activity).h()) {
                    switch (consentStatus) {
                        case UNKNOWN:
                            // Show consent form
                            showConsentForm();
                            return;
                        case PERSONALIZED:
                            gm.setPersonalizedAds(activity, true);
                            break;
                        case NON_PERSONALIZED:
                            gm.setPersonalizedAds(activity, false);
                            break;
                        default:
                            return;
                    }
                }
                else {
                    // update ads settings without consent dialog
                    gm.setPersonalizedAds(activity, true);
                }
                // Reached only after AdConsentManager was updated; the worker's polling loop
                // breaks as soon as it sees 3.
                consentState = 3; // consent settings updated
            }
        });
    }

	/*
	 * Upgrades the database:
	 * - adds missing columns and default config values
	 * - updates preferences after an app version change
	 * - creates the history table if it does not exist
	 */
	public boolean initDatabase() {

        // Each step checks before it changes anything, so running this on every launch adds only
        // what is absent.
        addColumnIfMissing(
                getResources().getString(R.string.db_tbl_servant),
                getResources().getString(R.string.tc_grp_list_position),
                "INTEGER", "-1" );

        insertConfigIfMissing(
                getResources().getString(R.string.appCfg_paymentUnits),
                getResources().getString(R.string.text_defaultPayUnits)
        );
        addColumnIfMissing(getResources().getString(R.string.db_tbl_reservation),
                getResources().getString(R.string.tc_rsv_paymentUnit), "TEXT", "''");
        addColumnIfMissing(getResources().getString(R.string.db_tbl_reservation),
                getResources().getString(R.string.tc_rsv_paymentTotal), "REAL", "0.0");
        addColumnIfMissing(getResources().getString(R.string.db_tbl_reservation),
                getResources().getString(R.string.tc_rsv_paymentDiscount), "REAL", "0.0");
        addColumnIfMissing(getResources().getString(R.string.db_tbl_reservation),
                getResources().getString(R.string.tc_rsv_paymentAdvance), "REAL", "0.0");
        addColumnIfMissing(getResources().getString(R.string.db_tbl_reservation),
                getResources().getString(R.string.tc_rsv_paymentDeposit), "REAL", "0.0");
        addColumnIfMissing(getResources().getString(R.string.db_tbl_reservation),
                getResources().getString(R.string.tc_rsv_srvcs), "TEXT", "''");
        addColumnIfMissing(getResources().getString(R.string.db_tbl_reservation),
                getResources().getString(R.string.tc_rsv_res_price_id), "INTEGER", "-1");
        // The column default is the numeric value of CurrencyUnitsDialog.ACTION_SELECTED, turned
        // into SQL text by string concatenation.
        addColumnIfMissing(getResources().getString(R.string.db_tbl_reservation),
                getResources().getString(R.string.tc_rsv_price_editable), "INTEGER", ""+CurrencyUnitsDialog.ACTION_SELECTED);
        addColumnIfMissing(getResources().getString(R.string.db_tbl_resource),
                getResources().getString(R.string.tc_res_list_position), "INTEGER", "1");
        insertConfigIfMissing(
                getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate),
                getResources().getString(R.string.msgText_autoConfirm_created)
        );
        insertConfigIfMissing(
                getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate),
                getResources().getString(R.string.msgText_autoConfirm_cancelled)
        );
        insertConfigIfMissing(getResources().getString(R.string.appCfg_autoSmsOnRsvCreated), "0");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_autoSmsOnRsvCancelled), "0");
        // Default alert period in milliseconds: 10000 is ten seconds.
        insertConfigIfMissing(getResources().getString(R.string.appCfg_alertPeriodMs), "10000");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_webCal_coName), "");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_webCal_coDescr), "");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_webCal_coTel), "");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_webCal_coEma), "");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_webCal_coLocLat), "");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_webCal_coLocLng), "");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_webCal_subDir), "");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_webCal_pass), "");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_webCal_orderNo), "");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_defaultRsvRmd), "-1");
        insertConfigIfMissing(getResources().getString(R.string.appCfg_defaultRsvSmsRmd), "-1");
        addColumnIfMissing(getResources().getString(R.string.db_tbl_resource),
                getResources().getString(R.string.tc_res_color), "INTEGER", "-1" );
        addColumnIfMissing(getResources().getString(R.string.db_tbl_resource),
                getResources().getString(R.string.tc_res_textcolor), "INTEGER", "-460552" );
        // upgrade preferences configuration
        try {
            PackageInfo appi;
            // A NameNotFoundException for the app's own package skips only the preference step;
            // the rest of the upgrade continues.
            appi = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            // shared preferences don't require closing
            SharedPreferences sparams =
                    getSharedPreferences(getPackageName(), 0);
            // Example: installed versionCode 291 with stored spappv -1 on first run, or 290, sets
            // the GSM config value to Y on SMS- or voice-capable devices. A second launch of 291
            // finds spappv 291 and skips it.
            if ( appi.versionCode == 291 ) {
                if ( (sparams.getInt("spappv", -1) == -1)
                        || (sparams.getInt("spappv", -1) != appi.versionCode )
                ) {
                    if (PhoneIntents.isSmsCapable(activity) || PhoneIntents.isVoiceCapable(activity)) {
                        DbInitializer.setConfigValue(activity,
                                activity.getString(R.string.app_cfg_param_useGsm),
                                "Y");
                    }
                }
            }
            // update preferences
            SharedPreferences.Editor sparamsEd = sparams.edit();
            // Written on every launch whatever the version, so the block above fires only on the
            // first start after reaching 291; commit() writes synchronously.
            sparamsEd.putInt("spappv", appi.versionCode);
            sparamsEd.commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ReservationRepository.migratePetsToRelation(this.activity);

        // create history table if it does not exists
        String tbl = activity.getString(R.string.db_tbl_history);
        // Column names come from string resources. DATE columns default to -1 and money columns to
        // 0.0, in line with the reservation column defaults added above.
        String createTbl = "CREATE TABLE "+ tbl +
                "("
                +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +activity.getString(R.string.tc_hist_complete_ts)+" DATE DEFAULT -1,"
                +activity.getString(R.string.tc_hist_title)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_td_due_ts)+" DATE DEFAULT -1,"
                +activity.getString(R.string.tc_hist_rsv_grp_name)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_rsv_from_ts)+" DATE DEFAULT -1,"
                +activity.getString(R.string.tc_hist_rsv_to_ts)+" DATE DEFAULT -1,"
                +activity.getString(R.string.tc_hist_rsv_dur)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_desc)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_progress)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_closing_comment)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_rsv_participants_text)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_rsv_services_text)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_rsv_paymentTotal)+"  REAL DEFAULT 0.0,"
                +activity.getString(R.string.tc_hist_rsv_paymentDiscount)+"  REAL DEFAULT 0.0,"
                +activity.getString(R.string.tc_hist_rsv_paymentAdvance)+"  REAL DEFAULT 0.0,"
                +activity.getString(R.string.tc_hist_rsv_paymentDeposit)+"  REAL DEFAULT 0.0,"
                +activity.getString(R.string.tc_hist_rsv_paymentUnit)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_rsv_employee_text)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_rsv_resource_text)+" TEXT DEFAULT '',"
                +activity.getString(R.string.tc_hist_rsv_adults_cnt)+" INTEGER DEFAULT 0,"
                +activity.getString(R.string.tc_hist_rsv_children_cnt)+" INTEGER DEFAULT 0,"
                +activity.getString(R.string.tc_hist_rsv_loc_lat)+" REAL DEFAULT -1.0,"
                +activity.getString(R.string.tc_hist_rsv_loc_lon)+" REAL DEFAULT -1.0"
                +" )";
        // Only this result is returned; the column and config helpers always return true, and
        // their exceptions propagate instead.
        boolean success = createTableIfMissing(tbl, createTbl);

        DbInitializer.relocateBackupPath(this.activity);

        return success;
    }

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get language key
        Intent startIntent = getIntent();
        // May be null when launched without the extra; the worker replaces null with an empty
        // string before use.
        startLang = startIntent.getStringExtra("start_lang");

        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.app_start_activity);

        // set version number
        PackageManager pmm = activity.getPackageManager();
        if (pmm != null) {
            try {
                PackageInfo pmmi = pmm.getPackageInfo(activity.getPackageName(), 0);
                TextView vLabel = (TextView) this.findViewById(R.id.label2);
                // Shows v followed by versionName, for example v2.9; a missing package leaves the
                // label as laid out.
                vLabel.setText("v" + pmmi.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
        }

        // Configuration database
        configStore = new DbInitializer(getApplicationContext());
        dbHelper = new DatabaseHelper(activity);

        // The null checks keep the Runnable and Thread from being replaced, because a Thread
        // object can be started only once.
        if ( startTask == null ) {
            startTask = new Runnable() {
                @Override
                public void run() {

                    // Check status of Consent for Google Ads
                    updateConsentStatus(activity);

                    long taskStartTime = System.currentTimeMillis();

                    if ( runCount == 0 ) {
                        if (startLang == null) {
                            startLang = "";
                        }
                        configStore.initDatabase(startLang);
                        initDatabase();

                        runCount++;
                    }

                    long timePassed = System.currentTimeMillis() - taskStartTime;
                    // Keeps the splash visible for at least one second: if initialization took 300
                    // ms, the thread sleeps about 700 ms; work longer than a second skips the
                    // sleep.
                    if (timePassed < 1000) {
                        try {
                            Thread.sleep(1000 - (System.currentTimeMillis()-taskStartTime));
                        }
                        catch (Exception e) {}
                    }
                    // Closed on the worker after its last database use; onDestroy calls close
                    // again.
                    dbHelper.close();

                    // wait form for consent for Google Ads
                    if (consentState == 1 || consentState == 2) {
                        long startTime = System.currentTimeMillis();
                        // Polls every 100 ms until the form's m() returns true, the state reaches
                        // 3, or 12000 ms pass, which comes to about 120 polls at most.
                        while ( (consentForm == null || !consentForm.m() )
                                && (System.currentTimeMillis()-startTime < 12000)) {
                            try {
                                Thread.sleep(100);
                            }
                            catch (Exception e) {}
                            if (consentState == 3) {
                                // consent status checked => no need
                                // to wait form form completion
                                break;
                            }
                        }
                        // This loop has no time limit: it holds back the handover for as long as
                        // m() keeps returning true.
                        while (consentForm!=null && consentForm.m()) {
                            try {
                                Thread.sleep(100);
                            }
                            catch (Exception e) {}
                        }
                    }

                    // start main application screen
                    Intent startAppIntent = new Intent(activity, CsAppMl24Activity.class);
                    startAppIntent.putExtra("start_lang", startLang);
                    // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing CsAppMl24Activity instance
                    // forward instead of stacking a new one; finish() then removes the splash from
                    // the back stack.
                    startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(startAppIntent);
                    finish();
                }
            };
        }

        if ( startThread == null ) {
            startThread =  new Thread( startTask );
        }
        // Before Android M, permissions are granted at install, so the worker starts here; from M
        // on, the start waits for PermissionHelper.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            // by default app has all permissions at installation
            if ((startThread.getState() != Thread.State.RUNNABLE)
                    && (startThread.getState() != Thread.State.WAITING)
                    && (startThread.getState() != Thread.State.TIMED_WAITING)
                    && (startThread.getState() != Thread.State.BLOCKED)
            ) {
                try {
                    startThread.start();
                } catch (Exception e) {
                    finish();
                }

            }
        }
        else {
            // Verify/Request permissions at runtime
            permissionPending = PermissionHelper.requestPermissions(this, handler, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result returned to this activity ends the splash screen.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // check status of thread
        if (!permissionPending) {
            // Runs after onCreate on every start; a worker already started in onCreate is normally
            // in one of the excluded states and is left alone.
            if ((startThread.getState() != Thread.State.RUNNABLE)
                    && (startThread.getState() != Thread.State.WAITING)
                    && (startThread.getState() != Thread.State.TIMED_WAITING)
                    && (startThread.getState() != Thread.State.BLOCKED)
            ) {
                try {
                    startThread.start();
                } catch (Exception e) {
                    finish();
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closing again here covers the case where the worker never reached its own close.
        if ( dbHelper!= null ) dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A result of 1 from PermissionHelper ends the activity without starting the worker; any
        // other result starts it through the same state test as onStart.
        if ( 1 == PermissionHelper.handlePermissionResult(this, handler, requestCode, permissions, grantResults) ) {
            // closes current activity
            finish();
            return;
        }
        // check status of thread
        if ((startThread.getState() != Thread.State.RUNNABLE)
                && (startThread.getState() != Thread.State.WAITING)
                && (startThread.getState() != Thread.State.TIMED_WAITING)
                && (startThread.getState() != Thread.State.BLOCKED)
        ) {
            try {
                startThread.start();
            } catch (Exception e) {
                finish();
            }

        }
    }

}
