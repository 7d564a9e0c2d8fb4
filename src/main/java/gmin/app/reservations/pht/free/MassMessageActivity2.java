/*
 * Lets the user pick SMS recipients in one of four modes and sends a single text to all of them at
 * once. onCreate fills the message box from a configured template, restores the saved date range,
 * wires the mode, resource, date, send and cancel buttons, registers a receiver for send reports
 * and shows the servant list first. Each mode rebuilds two parallel columns, check boxes on the
 * left and row texts on the right, and the check-box handlers recompute selectedUserIds and the
 * shown recipient count. Sending joins the selected users' phone numbers with commas and hands
 * them to a background thread, which waits up to ten seconds for the report the receiver stores in
 * sendResult. While the suppressListener flag is false, every check-box handler returns at once,
 * so code can set boxes without triggering recounts.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.common.ResourceTable;
import app.common.PhoneIntents;
import app.common.DatabaseHelper;
import app.common.ResourceSelectionDialog;
import app.common.ReservationPetRow;
import app.common.DbInitializer;
import app.common.ThemeUtils;
import app.common.ServantDao;
import app.common.ListDialogHelper;
import app.common.UserTable;
import views.ReservationMode;
import consent.ConsentChecker;

/**
 * Manages SMS campaign to group of recipients
 */
public class MassMessageActivity2 extends Activity {
    /**
     * Alias for the enclosing activity, so the anonymous listeners and runnables below can reach
     * it without qualifying this.
     */
    Activity activity = this;

    /**
     * Config store opened in onCreate; its getConfigValue supplies the reservation mode, the
     * message template and the signature.
     */
    DbInitializer settings = null;
    /**
     * Database helper shared by every lookup in this class and closed in onDestroy.
     */
    DatabaseHelper dbHelper = null;
    /**
     * Created on the main thread in onCreate, so every runnable posted to it adds views on that
     * thread, in the order posted.
     */
    Handler handler = null;

    /**
     * Recipient user ids, rebuilt from the checked rows by the selection handlers and read by
     * sendMessage; the handlers add an id only once, so a user matched by several rows gets one
     * message.
     */
    ArrayList<Long> selectedUserIds = new ArrayList<Long>();

    // persisted date selection time stamps:
    long fromTime = -1; // inclusive begin
    /**
     * Both bounds are loaded from DatePrefs in onCreate. After a picker result they are stored as
     * 00:00 of the chosen start day and 23:56 of the chosen end day.
     */
    long toTime = -1; // inclusive end

    /**
     * Id of the date button that opened the picker; onActivityResult uses it to tell which bound
     * the result sets, since both buttons send the same request code.
     */
    int pendingDateButtonId = -1;

    int targetMode = 1; // 1 - SMS
    /**
     * Current list mode, one of the four constants below. The initial 2 equals RSV_GROUP_MODE, but
     * populateCuGroups at the end of onCreate switches it to GROUPS_MODE before the list is shown.
     */
    int sendMode = 2;

    /**
     * Theme colours resolved in onCreate and used for the texts of reservation rows; being static,
     * they hold the values resolved by the last instance created.
     */
    static int noteTextColor;
    static int dateTextColor;
    static int durationTextColor;
    static int serviceTextColor;
    static int userTextColor;

    //---------------------------------------------------------------
    private static final int GROUPS_MODE = 1;
    /**
     * Values stored in sendMode; refreshReservationList tests the literal 4, which matches
     * RESOURCE_MODE.
     */
    private static final int RSV_GROUP_MODE = 2;
    private static final int RSV_DATE_MODE = 3;
    private static final int RESOURCE_MODE = 4;

    /**
     * Chosen in onCreate from the app config; it decides how a reservation's start and end times
     * are derived when they are compared with the date range.
     */
    ReservationMode reservMode; //alternative RESERV_MODE_FROM_HALF_DAY
    /**
     * Registered in onCreate and unregistered in onDestroy; it writes sendResult when a send
     * report arrives.
     */
    BroadcastReceiver smsSentReceiver;

    /**
     * Resource used in RESOURCE_MODE; -9999 until onCreate finds a first resource or the resource
     * dialog returns one.
     */
    long resourceId = -9999;

    /**
     * Send report: null while waiting, 0 for success and 1 for failure. The receiver writes it on
     * the main thread and the sending thread polls it, and volatile makes each write visible to
     * that poll.
     */
    volatile Integer sendResult = null;

    //-----------------------------------------------------------------
    // For GUI layout of the lisView elements
    private LinearLayout.LayoutParams wrapParams = null;
    /**
     * Layout params built once in onCreate and shared by all dynamic rows; onCreate builds them
     * before calling populateCuGroups, which needs them.
     */
    private LinearLayout.LayoutParams labelParams = null;
    private LinearLayout.LayoutParams checkRowParams = null;
    private LinearLayout.LayoutParams textRowParams = null;
    private LinearLayout.LayoutParams checkBoxParams = null;
    private LinearLayout.LayoutParams colorBoxParams = null;
    //
    //---------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(activity);

        int ofcSticker = ThemeUtils.resolveColorAttr(activity, R.attr.textOrangeColor);
        int userBoxColor = ThemeUtils.resolveColorAttr(activity, R.attr.textLightPurpleColor);
        int ofcTextColor = ThemeUtils.resolveColorAttr(activity, R.attr.textWhiteColor);
        int groupColor = ThemeUtils.resolveColorAttr(activity, R.attr.textOrangeColor);

        noteTextColor = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r1);
        dateTextColor = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r2);
        durationTextColor = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r3);
        ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r4);
        serviceTextColor = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r5);
        userTextColor = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r6);

        // Must come before setContentView, because Android rejects window features requested after
        // content has been set.
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.mass_msg_act);

        settings = new DbInitializer(getApplicationContext());
        DbInitializer.loadConfigValues(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();

        // get reservation mode configured by user
        reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY; // default mode
        // Any configured reservation-mode value other than the R_MODE_ENTIRE_DAY integer selects
        // half-day mode; a value that is not a number makes parseInt throw here.
        if(Integer.parseInt( // default from appconfig table
                settings.getConfigValue(activity.getString(R.string.app_cfg_param_reservMode))
        ) != activity.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY))
            reservMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;

        // template-based initialization
        String msgContent = settings.getConfigValue(
                activity.getString(R.string.appCfg_msgSimpleTemplate));
        // The message box starts from the simple template. The signature placeholder gets the
        // configured SMS signature, and both name placeholders are removed, since one text goes to
        // every recipient.
        String s = settings.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign));
        msgContent = msgContent.replace(
                activity.getString(R.string.smsPattern_signature), s);
        msgContent = msgContent.replace(activity.getString(R.string.smsPattern_fname), "");
        msgContent = msgContent.replace(activity.getString(R.string.smsPattern_name), "");
        ((EditText)findViewById(R.id.msg_text)).setText(msgContent);


        //---------------------------------------------------------------
        // opening activity options

        Calendar c = Calendar.getInstance();
        //...............................................................
        fromTime = DatePrefs.loadSavedMillis(getApplicationContext(), true);
        // The start button shows the saved bound as day of month, abbreviated month name and
        // four-digit year in the device locale.
        c.setTimeInMillis(fromTime);

        ((Button) findViewById(R.id.from_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", c, c, c));

        ((Button) findViewById(R.id.from_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Calendar c = Calendar.getInstance();
                c.setTimeInMillis(fromTime);

                // Remembered so onActivityResult knows this picker result sets fromTime.
                MassMessageActivity2.this.pendingDateButtonId = v.getId();

                // launch dialogue:
                Intent i = new Intent(getApplicationContext(), DatePickerAct.class);
                // The picker is seeded with the current bound. m is Calendar's zero-based month,
                // and onActivityResult feeds the returned m straight back into Calendar.MONTH, so
                // both ends use the same numbering.
                i.putExtra("svi", R.id.from_btn);
                i.putExtra("y", c.get(Calendar.YEAR));
                i.putExtra("m", c.get(Calendar.MONTH));
                i.putExtra("d", c.get(Calendar.DAY_OF_MONTH));
                // Both date buttons use the same request code; onActivityResult tells them apart
                // by pendingDateButtonId.
                activity.startActivityForResult(i,
                        getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
            }
        });

        //...............................................................
        toTime = DatePrefs.loadSavedMillis(getApplicationContext(), false);
        // Same setup as the start button, for the inclusive end bound.
        c.setTimeInMillis(toTime);

        ((Button) findViewById(R.id.to_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", c, c, c));

        ((Button) findViewById(R.id.to_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                c.setTimeInMillis(toTime);

                MassMessageActivity2.this.pendingDateButtonId = v.getId();

                // launch dialogue:
                Intent i = new Intent(getApplicationContext(), DatePickerAct.class);
                i.putExtra("svi", R.id.to_btn);
                i.putExtra("y", c.get(Calendar.YEAR));
                i.putExtra("m", c.get(Calendar.MONTH));
                i.putExtra("d", c.get(Calendar.DAY_OF_MONTH));
                activity.startActivityForResult(i,
                        getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
            }
        });

        //---------------------------------------------------------------
        // sending mode options:

        Handler.Callback modeCallback = new Handler.Callback() {
            // Called by the options dialog with the chosen button id in msg.arg1; each case sets
            // sendMode and rebuilds the list for that mode. An id that matches no case leaves
            // everything unchanged.
            @Override
            public boolean handleMessage(Message msg) {
                //------------------------------------------------------------
                switch (msg.arg1) {
                    case R.id.btn_grpmsg_mode_cugrp: {
                        sendMode = GROUPS_MODE;
                        populateCuGroups();
                        break;
                    }

                    case R.id.btn_grpmsg_mode_rsvgrp: {
                        sendMode = RSV_GROUP_MODE;
                        populateRsvGroups();
                        break;
                    }

                    case R.id.btn_grpmsg_mode_resource:
                        {
                            sendMode = RESOURCE_MODE;
                            // Uses the resource last picked, so the list shows only that
                            // resource's reservations.
                            refreshReservationList(resourceId);

                            break;
                        }

                    case R.id.btn_grpmsg_mode_rsvdate: {
                        sendMode = RSV_DATE_MODE;
                        // Passes -9999 as the resource, the same value that
                        // selectUsersByReservationDate marks as all resources, so reservations of
                        // every resource are listed.
                        refreshReservationList(-9999);
                        break;
                    }
                } //switch

                return true;
            }
        };

        ((Button) findViewById(R.id.to_mode_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the mode list; the chosen entry comes back through modeCallback.
                ListDialogHelper.showListDialog(
                        activity, activity.getString(R.string.app_options_label_text), ListDialogHelper.MODE_GROUP_MESSAGE,
                        modeCallback);
            }
        });

        //---------------------------------------------------------------
        // for resource mode config
        Handler.Callback resourceCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The resource dialog delivers the chosen id as a Long in msg.obj. It is stored
                // before the lookup, so resourceId changes even when the lookup below returns
                // null.
                resourceId = (Long) msg.obj;

                ContentValues cv = ResourceTable.getResourceValues(resourceId, activity, dbHelper);
                if(cv == null) {
                    return true;
                }
                ((Button) findViewById(R.id.srvc_btn)).setText("" +
                        cv.getAsString(
                                getApplicationContext().getResources().getString(R.string.tc_res_shortName)));

                // A resource colour of -1 means no colour: the button gets the default drawable
                // and text colour -1, which as an Android colour int is opaque white. Otherwise
                // the resource colour becomes the background and the resource's own text colour is
                // used.
                int c1 = cv.getAsInteger(getString(R.string.tc_res_color));
                int c2 = cv.getAsInteger(getString(R.string.tc_res_textcolor));

                if(c1 == -1) {
                    findViewById(R.id.srvc_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                    c2 = -1;
                }
                else {
                    findViewById(R.id.srvc_btn).setBackgroundColor(c1);
                }
                ((TextView) findViewById(R.id.srvc_btn)).setTextColor(c2);
                // Rebuilds the list for the new resource; refreshReservationList also redraws this
                // button from the same record.
                refreshReservationList(resourceId);
                return true;
            }
        };

        //----------------------------------------------------------------------------------------
        ArrayList<ReservationPetRow> resources = ResourceTable.getAllResources(activity, dbHelper);
        if(resources != null) {
            // The first resource in the list becomes the default for resource mode, and its short
            // name is shown on the button.
            this.resourceId = resources.get(0).getId();
            ((Button) findViewById(R.id.srvc_btn)).setText("" +
                    resources.get(0).getValues().
                            getAsString(
                                    getApplicationContext().getResources().getString(R.string.tc_res_shortName)));
        }
        //----------------------------------------------------------------------------------------

        ((Button) findViewById(R.id.srvc_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picked resource arrives in resourceCallback.
                ResourceSelectionDialog.showResourceDialog(
                        activity,
                        dbHelper,
                        resourceCallback);
            }
        });

        //---------------------------------------------------------------
        // recipients update etc

        ((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

        // The checks run in order. A device without SMS capability, and then an empty recipient
        // list, each show a dialog and stop; only after both pass is the analytics event logged
        // and sendMessage called.
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!PhoneIntents.isSmsCapable(activity)) {
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle("!");
                    alertDialog.setMessage(activity.getString(R.string.text_noGsm_warn));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.text_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    alertDialog.show();
                    return;
                }

                if(selectedUserIds == null || selectedUserIds.size() == 0) {
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(activity.getString(R.string.text_setMsgAndTargets));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.text_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    alertDialog.show();
                    return;
                }

                // The analytics event is logged only with consent. Any exception from it is caught
                // and ignored, so an analytics failure does not stop the send.
                if (ConsentChecker.isConsentGranted(activity)) {
                    try {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-MM-pht-free");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_mm_pht_free");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_mm_cnt");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    } catch (Exception e) {
                    }
                }
                //------------------------------------------------------------
                // else ready to send:

                MassMessageActivity2.this.sendMessage();
                return;
            }
        });

        //----------------------------------------------------------------
        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen with RESULT_CANCELED and an empty intent; nothing is sent.
                MassMessageActivity2.this.setResult(RESULT_CANCELED, new Intent());
                MassMessageActivity2.this.finish();
            }
        });

        //----------------------------------------------------------------------------------------
        ((LinearLayout) activity.findViewById(R.id.srvc_ll)).setVisibility(View.GONE );

        //----------------------------------------------------------------------------------------
        // Register for SMS send action
        smsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent arg1) {
                // Any result code other than RESULT_OK is stored as 1.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        sendResult = new Integer(0); //ok
                        break;

                    default:
                        sendResult = new Integer(1); //error
                        break;
                }
            }
        };
        // Only broadcasts with the action SMS_SENT reach the receiver. It is registered before any
        // send can start, because sendSms waits for the result it stores.
        registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"));

        //---------------------------------------------------------------
        // layout elements for dynamic layout

        labelParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Label params fill the text row and sit one dialog_btn_margin below its top.
        labelParams.setMargins(
                0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                0,
                0);
        labelParams.gravity = Gravity.CENTER_VERTICAL;
        //............................................
        wrapParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        // Wrap params size each reservation text to its content, with the same top margin as the
        // labels.
        wrapParams.setMargins(
                0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                0,
                0);
        wrapParams.gravity = Gravity.CENTER_VERTICAL;

        //............................................
        checkRowParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                (int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f)
        );
        // Check rows and text rows share the height edit_text_height × 1.07 cast to int, so the
        // two columns line up row by row; a 40 px dimension gives 42.8, stored as 42 px.
        checkRowParams.setMargins(
                0,
                0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                0);
        checkRowParams.gravity = Gravity.CENTER_VERTICAL;
        //............................................
        textRowParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f)
        );
        // Text rows get no margins, so the shared fixed height alone keeps them in step with the
        // check rows.
        textRowParams.setMargins(0, 0, 0, 0);
        textRowParams.gravity = Gravity.CENTER_VERTICAL;
        //............................................
        checkBoxParams = new LinearLayout.LayoutParams(
                1, // wrap box
                LayoutParams.WRAP_CONTENT);
        // Width 1 keeps the placeholder box at the start of each text row one pixel wide.
        checkBoxParams.setMargins(
                0,
                0,
                0,
                0);
        checkBoxParams.gravity = Gravity.CENTER_VERTICAL;

        //...................................................
        colorBoxParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        // Colour box margins are one dialog_btn_margin on the left, 0.76 of it on top and twice
        // formInputLabel_paddingV on the right, each cast to int; a 10 px margin gives 7.6, stored
        // as a 7 px top.
        colorBoxParams.setMargins(
                (int) (getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)),
                (int) (0.76f * getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)),
                (int) (2 * getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)),
                0);
        colorBoxParams.gravity = Gravity.CENTER_VERTICAL;
        //.............................................................
        //---------------------------------------------------------------

        ((CheckBox)this.findViewById(R.id.all_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The all box acts only while suppressListener is true. Row handlers set
                        // it with the flag false, so unchecking one row clears the all box without
                        // unchecking every other row.
                        if (!suppressListener) {
                            return;
                        }
                        // With the flag false, the setChecked calls on the row boxes below trigger
                        // no recounts.
                        suppressListener = false;

                        // the last row's box is toggled once more with listeners re-enabled,
                        // so the recipient count is refreshed a single time
                        int ln = ((LinearLayout)MassMessageActivity2.this.findViewById(R.id.cb_rows_ll)).getChildCount();
                        for (int j = 0; j < ln; j++) {
                            LinearLayout r = (LinearLayout)
                                    ((LinearLayout)MassMessageActivity2.this.findViewById(R.id.cb_rows_ll)).getChildAt(j);
                            for (int k = 0; k < r.getChildCount(); k++) {
                                if (r.getChildAt(k) instanceof RowCheckBox) {
                                    // Setting the opposite value first makes the final call always
                                    // change state. If the last box already equals isChecked, it
                                    // flips away silently and flips back with the flag true;
                                    // otherwise only the second call changes it. Either way its
                                    // handler runs once and recounts every row.
                                    if (j == ln - 1) {
                                        ((RowCheckBox) r.getChildAt(k)).setChecked(!isChecked);
                                        suppressListener = true;
                                    }
                                    ((RowCheckBox) r.getChildAt(k)).setChecked(isChecked);
                                }
                            }
                        }  //for
                    } // checked
                } // new
        ); //setOnCheckedChangeListener


        // The screen opens in servant-list mode, after all layout params and listeners are ready.
        populateCuGroups();
    }//onCreate

    //----------------------------------------------------------------------------------------
    boolean suppressListener = true;

    //----------------------------------------------------------------------------------------
    // load all groups from cuGroup and set listeners to set/remove recipients from selection
    private void populateCuGroups() {

        // Lists each available servant row with a check box whose row id is the servant's id;
        // checking a box runs selectUsersFromCuGroups. Old rows are removed at once, while new
        // rows are added through handler posts, so they appear after this method returns. The date
        // row is hidden because this mode's selection does not use dates.
        sendMode = GROUPS_MODE;
        updateModeButton();
        ((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);

        ((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();

        ((LinearLayout) activity.findViewById(R.id.srvc_ll)).setVisibility(View.GONE );
        ((LinearLayout) activity.findViewById(R.id.set_dates_ll)).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.msgsnum_tv)).setText("0");

        // A null list leaves both columns empty and the all row hidden; a servant whose available
        // column is 0 is skipped.
        ArrayList<ReservationPetRow> groups = ServantDao.getAllServants(activity, dbHelper);
        if (groups == null) {
            return;
        }

        // Looks up the platform's standard check-box drawable by name; the same id is used for the
        // real boxes and for the placeholders.
        int checkBoxDrawable = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
        for (ReservationPetRow item : groups) {
            if (item.getValues().getAsInteger(getString(R.string.tc_servant_available)) == 0) {
                continue;
            }
            //-----------------------------------------------------------
            int servantdbIdx = (int) item.getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            // Surname and name are joined without a space.
            String shortName = item.getValues().getAsString(activity.getString(R.string.tc_servant_surname)) +
                    item.getValues().getAsString(activity.getString(R.string.tc_servant_name));
            //--------------------------------------------------------------------------
            TextView tv1;
            tv1 = new TextView(activity);
            ThemeUtils.applyTextStyle(activity, tv1, R.style.dataForm_labelStyle);
            tv1.setTextColor(Color.WHITE);
            tv1.setText(shortName);
            tv1.setMaxLines(1);
            tv1.setEllipsize(TextUtils.TruncateAt.END);
            tv1.setGravity(Gravity.CENTER);

            // The label background is the servant's drawable, looked up by its const id column
            // rather than by its row id.
            tv1.setBackgroundResource(ServantDao.getServantDrawable(activity, servantdbIdx));

            tv1.setPadding((int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight)),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight)),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            // construct check box:
            CheckBox checkBox = new RowCheckBox(activity, item.getId()); // for check processing
            // RowCheckBox keeps the servant row id; selectUsersFromCuGroups reads it back through
            // getRowId to learn which groups are checked.
            checkBox.setButtonDrawable(checkBoxDrawable);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Returns at once while suppressListener is false, so boxes set by code do not
                    // trigger a recount.
                    if (!suppressListener) {
                        return;
                    }
                    selectUsersFromCuGroups();

                    if(!isChecked) {    // separated for independent handler
                        // Clears the all box with the flag false, so the all box's handler returns
                        // and the other rows keep their state.
                        suppressListener = false;
                        ((CheckBox)(activity.findViewById(R.id.all_cb))).setChecked(false);
                        suppressListener = true;
                    }
                } // checked
            }); //checkBox.setOnCheckedChangeListener

            // Placeholder box in the text column; the real box sits in the check column, and the
            // two rows line up by position.
            CheckBox dummy1 = new CheckBox(activity);
            dummy1.setButtonDrawable(checkBoxDrawable);
            dummy1.setWidth(1);
            dummy1.setBackgroundColor(0x112233);
            //....................................................
            final LinearLayout checkRowWrap = new LinearLayout(MassMessageActivity2.this);
            checkRowWrap.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)); // controls at the ends
            checkRowWrap.setOrientation(LinearLayout.HORIZONTAL);
            checkRowWrap.setPadding(
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                    0);
            //....................................................
            checkRowWrap.addView(checkBox);
            // Posted rather than added directly. The runnables run in posting order on the main
            // thread, so the check and text columns receive their rows in the same order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(checkRowWrap, checkRowParams);
                }
            });
            //====================================================
            final LinearLayout textRowWrap = new LinearLayout(MassMessageActivity2.this);
            textRowWrap.setOrientation(LinearLayout.HORIZONTAL);
            textRowWrap.addView(dummy1, checkBoxParams);
            textRowWrap.addView(tv1, labelParams);
            textRowWrap.setPadding(0, 0, 0, 0);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(textRowWrap, textRowParams);
                }
            });
        } // for

        //
        if (groups.size() > 0) {
            // The all row is shown when the servant list is non-empty, even if every servant was
            // skipped as unavailable.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout)
                            activity.findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
                }
            });
        }

        // Resets the all box without running its handler. This happens before the posted rows
        // exist, so no row box is touched.
        suppressListener = false;
        ((CheckBox) activity.findViewById(R.id.all_cb)).setChecked(false);
        suppressListener = true;

    } //populateCuGroups()

    //------------------------------------------------------------------------------------
    // fill up listView with reservation groups
    private void populateRsvGroups() {
        // Builds the same servant list as populateCuGroups, but its boxes run
        // selectUsersByReservationDate, which matches reservations of the checked groups inside
        // the date range, so the date row is shown here. It does not set sendMode; its callers
        // have already set it to RSV_GROUP_MODE.
        updateModeButton();
        ((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);

        ((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();

        ((LinearLayout)activity.findViewById(R.id.srvc_ll)).setVisibility(View.GONE );
        ((LinearLayout)activity.findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE );

        ((TextView) findViewById(R.id.msgsnum_tv)).setText("0");

        ArrayList<ReservationPetRow> groups = ServantDao.getAllServants(activity, dbHelper);
        if (groups == null) {
            return;
        }

        int checkBoxDrawable = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
        for (ReservationPetRow item : groups) {
            if (item.getValues().getAsInteger(getString(R.string.tc_servant_available)) == 0) {
                continue;
            }
            int servantdbIdx = (int) item.getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            String shortName = item.getValues().getAsString(activity.getString(R.string.tc_servant_surname)) +
                    item.getValues().getAsString(activity.getString(R.string.tc_servant_name));
            //--------------------------------------------------------------------------
            TextView tv1;
            tv1 = new TextView(activity);
            ThemeUtils.applyTextStyle(activity, tv1, R.style.dataForm_labelStyle);
            tv1.setTextColor(Color.WHITE);
            tv1.setText(shortName);
            tv1.setMaxLines(1);
            tv1.setEllipsize(TextUtils.TruncateAt.END);
            tv1.setGravity(Gravity.CENTER);

            tv1.setBackgroundResource(ServantDao.getServantDrawable(activity, servantdbIdx));

            tv1.setPadding((int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight)),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight)),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            // construct check box:
            CheckBox checkBox = new RowCheckBox(activity, item.getId()); // for check processing
            // The box's row id is the servant id; selectUsersByReservationDate compares it with
            // each reservation's group id column.
            checkBox.setButtonDrawable(checkBoxDrawable);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!suppressListener) {
                        return;
                    }

                    // The recount runs before the all box is updated, so the shown count reflects
                    // this change.
                    selectUsersByReservationDate();

                    if(!isChecked) {
                        suppressListener = false;
                        ((CheckBox)(activity.findViewById(R.id.all_cb))).setChecked(false);
                        suppressListener = true;
                    }
                } //checked
            }); //checkBox


            CheckBox dummy1 = new CheckBox(activity);
            dummy1.setButtonDrawable(checkBoxDrawable);
            dummy1.setWidth(1);
            dummy1.setBackgroundColor(0x112233);
            //....................................................
            final LinearLayout checkRowWrap = new LinearLayout(MassMessageActivity2.this);
            checkRowWrap.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)); // controls at the ends
            checkRowWrap.setOrientation(LinearLayout.HORIZONTAL);
            checkRowWrap.setPadding(
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                    0);
            //....................................................
            checkRowWrap.addView(checkBox);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(checkRowWrap, checkRowParams);
                }
            });
            //====================================================
            final LinearLayout textRowWrap = new LinearLayout(MassMessageActivity2.this);
            textRowWrap.setOrientation(LinearLayout.HORIZONTAL);
            textRowWrap.addView(dummy1, checkBoxParams);
            textRowWrap.addView(tv1, labelParams);
            textRowWrap.setPadding(0, 0, 0, 0);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(textRowWrap, textRowParams);
                }
            });
        } // for groups

        if (groups.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout)
                            activity.findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
                }
            });
        }

        suppressListener = false;
        ((CheckBox) activity.findViewById(R.id.all_cb)).setChecked(false);
        suppressListener = true;

    } //populateRsvGroups()


    //--------------------------------------------------------------------------------------
    // fill up listView with reservations for selected date range
    private void refreshReservationList(long resourceId) {
        // Lists reservations in the chosen date range, either for one resource in RESOURCE_MODE or
        // for all resources when the parameter is -9999. Each shown row carries the reservation id
        // in its box, and each box handler rebuilds selectedUserIds from all checked reservations.
        // In resource mode the header button is redrawn from this.resourceId while the query uses
        // the parameter; every caller passes that same field in this mode.
        updateModeButton();
        ((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);

        ((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();

        ((TextView) findViewById(R.id.msgsnum_tv)).setText("0");

        ((LinearLayout) activity.findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);

        // 4 is RESOURCE_MODE. A null or empty resource record stops the method before any list is
        // built, which leaves the columns empty.
        if(sendMode == 4) {
            ContentValues cv = ResourceTable.getResourceValues(this.resourceId, activity, dbHelper);
            if((cv == null) || (cv.size() == 0)) {
                return;
            }

            ((Button) findViewById(R.id.srvc_btn)).setText(cv.getAsString(getString(R.string.tc_res_shortName)));

            int c1 = cv.getAsInteger(getString(R.string.tc_res_color));
            int c2 = cv.getAsInteger(getString(R.string.tc_res_textcolor));

            if(c1 == -1) {
                findViewById(R.id.srvc_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                c2 = -1;
            }
            else {
                findViewById(R.id.srvc_btn).setBackgroundColor(c1);
            }
            ((TextView) findViewById(R.id.srvc_btn)).setTextColor(c2);

            ((LinearLayout) findViewById(R.id.srvc_ll)).setVisibility(View.VISIBLE);
        }

        else {
            ((LinearLayout) findViewById(R.id.srvc_ll)).setVisibility(View.GONE);
        }
    
        // Widens the selected range to whole days, from 00:00:01 of the start day to 23:58:01 of
        // the end day. For a range from the 3rd to the 5th, entryStart is the 3rd at 00:00:01 and
        // entryStop is the 5th at 23:58:01.
        Calendar workingCal = Calendar.getInstance();

        workingCal.setTimeInMillis(this.fromTime);
        workingCal.set(Calendar.HOUR_OF_DAY, 0);
        workingCal.set(Calendar.MINUTE, 0);
        workingCal.set(Calendar.SECOND, 1);
        long entryStart = workingCal.getTimeInMillis();
        
        workingCal.setTimeInMillis(this.toTime);
        workingCal.set(Calendar.HOUR_OF_DAY, 23);
        workingCal.set(Calendar.MINUTE, 58);
        workingCal.set(Calendar.SECOND, 1);
        long entryStop = workingCal.getTimeInMillis();
        
        // Only reservations in the APPOINTMENT_STATE_OK state are fetched, limited to the caller's
        // resource and to the widened range.
        ArrayList<ReservationPetRow> reservations = 
                ReservationRepository.getReservationsInRange(
                        -9999, //user
                        resourceId,
                                        activity, dbHelper, entryStart, entryStop,
                                        getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        if (reservations == null) {
            return;
        }

        int checkBoxDrawable = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
        // Maps a group id to its sticker drawable, used for each row's colour box.
        HashMap<Long, Integer> sgs = ServantDao.getServantDrawables(activity, dbHelper);

        for (ReservationPetRow item : reservations) {
            TableRow tr = new TableRow(getApplicationContext());
            tr.setPadding(0, 0, 0, 0);

            // A reservation starts on its stored day at 00:00:01, plus 12 hours in half-day mode.
            workingCal.set( (int) item.getValues().getAsInteger(activity.getString(R.string.tc_reservation_year)),
                            (int) item.getValues().getAsInteger(this.activity.getString(R.string.tc_reservation_month)),
                            (int) item.getValues().getAsInteger(this.activity.getString(R.string.tc_reservation_day)),
                            0, 0, 1);

            if (this.reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                workingCal.add(Calendar.HOUR_OF_DAY, 12);
            }

            long millis1 = workingCal.getTimeInMillis(); // reservation start
            // ending time (excluded from reservation):

            int duration = (int) item.getValues().getAsInteger(activity.getString(R.string.tc_reservation_duration));
            // In whole-day mode the end is the last occupied day at 23:55:01, that is, start plus
            // duration minus one days. Otherwise it is start plus duration days, keeping 12:00:01.
            // For a 3-day stay from the 10th, whole-day mode gives 10th 00:00:01 to 12th 23:55:01,
            // and half-day mode gives 10th 12:00:01 to 13th 12:00:01.
            if (reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY) {
                duration--;
            workingCal.add(Calendar.DAY_OF_MONTH, duration);
                workingCal.set(Calendar.HOUR_OF_DAY, 23);
                workingCal.set(Calendar.MINUTE, 55);
            }
            else {
                workingCal.add(Calendar.DAY_OF_MONTH, duration);
            }

            // A reservation is kept when its span touches the range at any point: it is dropped
            // only if it ends before entryStart or starts after entryStop. With a range of the
            // 12th alone, the whole-day stay above is kept.
            long millis2 = workingCal.getTimeInMillis(); // reservation end

            // detect overlaping with selection period:
            if((millis2 < entryStart) || (millis1 > entryStop)) { // not overlapping
                continue;
            }

            long reservationId = item.getId();
            //..............................................................
            // source table entry start date:
            int y = (int)item.getValues().
                    getAsInteger(activity.getString(R.string.tc_reservation_year));
            int m = (int)item.getValues().
                    getAsInteger(activity.getString(R.string.tc_reservation_month));
            int d = (int)item.getValues().
                    getAsInteger(activity.getString(R.string.tc_reservation_day));
            // The group id is read as int and widened to long, then used as the key into sgs.
            long groupDbId = (int) item.getValues().
                    getAsInteger(activity.getString(R.string.tc_rsv_group_dbId));

            String persons =
                    item.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list));

            // Sets the calendar back to the start day for the date label; the time fields keep the
            // end time set above, which the label does not show.
            workingCal.set(y, m, d);
            //-----------------------------------------------------------------------
            TextView tv1 = new TextView(getApplicationContext());

            tv1.setPadding(
                    (int)activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                    0, 0, 0);
            ThemeUtils.applyTextStyle(activity, tv1, R.style.dataForm_labelStyle);
            String dateStr = String.format(Locale.getDefault(), "%te %tb %tY", workingCal, workingCal, workingCal);
            tv1.setText(dateStr);
            tv1.setTextColor(dateTextColor);
            tv1.setSingleLine(true);
            tv1.setEllipsize(android.text.TextUtils.TruncateAt.END);
            tv1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

            //-----------------------------------------------------------------------
            TextView tv2 = null;
            // Outside resource mode each row names its resource; a reservation whose resource
            // lookup returns null is skipped entirely.
            if(sendMode != 4) {
                ContentValues cv = ResourceTable.getResourceValues(
                        item.getValues().getAsLong(activity.getString(R.string.tc_reservation_srvc_id)),
                        activity, dbHelper);

                if (cv == null) {
                    continue;
                }
                tv2 = new TextView(this.activity.getApplicationContext());

                tv2.setPadding(
                        (int) activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                        0, 0, 0);
                ThemeUtils.applyTextStyle(activity, tv2, R.style.dataForm_labelStyle);
                tv2.setText(cv.getAsString(activity.getString(R.string.tc_res_shortName)));
                tv2.setTextColor(serviceTextColor);
                tv2.setSingleLine(true);
                tv2.setEllipsize(android.text.TextUtils.TruncateAt.END);
                tv2.setGravity(Gravity.CENTER_VERTICAL);
            }
            //-----------------------------------------------------------------------
            TextView tv3 = new TextView(getApplicationContext());

            tv3.setPadding(
                    (int) activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                    0, 0, 0);
            ThemeUtils.applyTextStyle(activity, tv3, R.style.dataForm_labelStyle);
            // Duration label: the stored number, a space, then the singular unit for exactly 1 and
            // the plural unit for any other value.
            String durStr = item.getValues().getAsString(activity.getString(R.string.tc_reservation_duration)) + " ";

            if (item.getValues().getAsInteger(activity.getString(R.string.tc_reservation_duration)) == 1) {
                durStr += activity.getString(R.string.text_dayUnit_day);
            }
            else {
                durStr += activity.getString(R.string.text_dayUnit_days);
            }

            tv3.setText(durStr);
            tv3.setTextColor(durationTextColor);
            tv3.setSingleLine(true);
            tv3.setEllipsize(android.text.TextUtils.TruncateAt.END);
            tv3.setGravity(Gravity.CENTER_VERTICAL);

            //...................................................
            // group colors
            View jSticker =  new View(activity);
            // Colour box showing the reservation's group drawable from sgs.
            jSticker.setClickable(false);
            jSticker.setBackgroundResource(
                    sgs.get((long) groupDbId));

            //....................................................
            // userId-related fields
            ContentValues u = UserTable.readUser(
                    item.getValues().getAsLong(activity.getString(R.string.tc_reservation_user_id)),
                    activity, dbHelper);
            // Fill user data:
            if(u != null) {
                // Rows are built only when the reservation's user record exists. The name is the
                // surname, a space and the first name, with the space added only for a non-empty
                // surname, and the result is cut to 100 characters.
                String shortname = u.getAsString(activity.getString(R.string.tc_user_surname));
                if(!shortname.isEmpty()) {
                    shortname += " ";
                }
                shortname += u.getAsString(activity.getString(R.string.tc_user_name));

                String linename = "" + shortname;
                if(linename.length() > 100) {
                    linename = linename.substring(0, 100);
                }

                TextView tv4 = new TextView(activity.getApplicationContext());
                TextView tv5 = new TextView(activity.getApplicationContext());
                // Name and pet texts are filled only for a non-empty name; otherwise these empty
                // views are left out of the row.
                if (!linename.isEmpty()) {
                    tv4.setPadding(
                            (int) activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0,
                            (int) activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0);
                    tv4.setGravity(Gravity.CENTER_VERTICAL);
                    ThemeUtils.applyTextStyle(activity, tv4, R.style.dataForm_labelStyle);
                    tv4.setText(linename);
                    tv4.setTextColor(this.userTextColor);
                    tv4.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    tv4.setSingleLine(true);
                    tv4.setEllipsize(android.text.TextUtils.TruncateAt.END);


                    //=================================================================
                    String petsName =
                            ReservationRepository.getPetNames(
                                    reservationId,
                                    activity, dbHelper);

                    // Pet names are looked up by reservation id and shown inside parentheses.
                    tv5.setPadding(
                            (int) activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0,
                            (int) activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0);
                    tv5.setGravity(Gravity.CENTER_VERTICAL);
                    ThemeUtils.applyTextStyle(activity, tv5, R.style.dataForm_labelStyle);
                    tv5.setText("( " + petsName + " )");
                    tv5.setTextColor(this.userTextColor);
                    tv5.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    tv5.setSingleLine(true);
                    tv5.setEllipsize(android.text.TextUtils.TruncateAt.END);
                } // if line not empty

                //..........................................................
                // Note row:
                String sampleText = item.getValues().
                        getAsString(activity.getString(R.string.tc_reservation_note)).toString();
                // Line breaks become spaces, and notes longer than 100 characters are cut to 100
                // plus an ellipsis, so a 130-character note shows 103 characters.
                sampleText = sampleText.replace("\n"," ");
                final int N = 100; // limit text line size here
                if (sampleText.length() > N) {
                    sampleText = sampleText.substring(0, N) + "...";
                }
                TextView tv6 = new TextView(activity.getApplicationContext());
                tv6.setText(sampleText);

                tv6.setPadding(
                        (int) activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                        0,
                        (int) activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                        0);

                tv6.setGravity(Gravity.CENTER_VERTICAL);
                ThemeUtils.applyTextStyle(activity, tv6, R.style.dataForm_labelStyle);
                tv6.setTextColor(noteTextColor);
                tv6.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                tv6.setSingleLine(true);
                tv6.setEllipsize(android.text.TextUtils.TruncateAt.END);

                // construct check box:
                CheckBox checkBox = new RowCheckBox(activity, reservationId); // for check processing
                // The box's row id is the reservation id, which the handler below resolves to a
                // user.
                checkBox.setButtonDrawable(checkBoxDrawable);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each change rescans every checked box rather than adding or removing one
                        // id, so the list and the count match the checked boxes.
                        if (!suppressListener) {
                            return;
                        }
                        // scan all checkboxes and get row tag for reservations
                        selectedUserIds.clear();
                        int emlidsNo = 0;
                        for (int j = 0; j < ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildCount(); j++) {
                            LinearLayout r = (LinearLayout)
                                    ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildAt(j);
                            for (int k = 0; k < r.getChildCount(); k++) {
                                if ((r.getChildAt(k) instanceof RowCheckBox) &&
                                        ((RowCheckBox) r.getChildAt(k)).isChecked()) {
                                    long rsvId = ((RowCheckBox) r.getChildAt(k)).getRowId(); // dependent on kind of entries
                                    ContentValues rsvv = ReservationRepository.getReservationValues(rsvId, activity, dbHelper);

                                    if (rsvv != null) {
                                        long uid = rsvv.getAsLong(activity.getString(R.string.tc_reservation_user_id));
                                        ContentValues uv = UserTable.readUser(uid, activity, dbHelper);
                                        if (uv != null) {
                                            String tel = uv.getAsString(activity.getString(R.string.tc_user_tel_no));
                                            // Users whose trimmed phone number has fewer than 4
                                            // characters are left out: 123 is skipped and 1234 is
                                            // kept. Two checked reservations of one user add that
                                            // user once.
                                            if (tel.trim().length() >= 4) { // dummy most likely value
                                                // ensure uniqueness:
                                                if (!selectedUserIds.contains(uid)) {
                                                    selectedUserIds.add(uid);
                                                    emlidsNo++;
                                                }
                                            }
                                        }
                                    } // if(rsvv != null)
                                } // if is check box
                            } // for k ...checkboxes
                        } // for j ...rows

                        ((TextView) findViewById(R.id.msgsnum_tv)).setText("" + emlidsNo);

                        if(!isChecked) {    // separated for independent handler
                            suppressListener = false;
                            ((CheckBox)(activity.findViewById(R.id.all_cb))).setChecked(false);
                            suppressListener = true;
                        }
                    } // checked
                }); //checkBox

                CheckBox dummy1 = new CheckBox(activity);
                dummy1.setButtonDrawable(checkBoxDrawable);
                dummy1.setWidth(1);
                dummy1.setBackgroundColor(0x112233);
                //....................................................
                final LinearLayout checkRowWrap = new LinearLayout(MassMessageActivity2.this);
                checkRowWrap.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)); // controls at the ends
                checkRowWrap.setOrientation(LinearLayout.HORIZONTAL);
                checkRowWrap.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                        0);
                //....................................................
                checkRowWrap.addView(checkBox);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(checkRowWrap, checkRowParams);
                    }
                });
                //====================================================
                final LinearLayout textRowWrap = new LinearLayout(MassMessageActivity2.this);
                textRowWrap.setOrientation(LinearLayout.HORIZONTAL);
                textRowWrap.addView(dummy1, checkBoxParams);

                // Text row order: colour box, resource name (except in resource mode), date,
                // duration, name and pets when the name is non-empty, then the note.
                textRowWrap.addView(jSticker, colorBoxParams);

                if(sendMode != 4) { // not in resource mode
                    textRowWrap.addView(tv2, wrapParams); // texts as wraps!
                }

                textRowWrap.addView(tv1, wrapParams);
                textRowWrap.addView(tv3, wrapParams);
                if(!linename.isEmpty()) {
                    textRowWrap.addView(tv4, wrapParams);
                    textRowWrap.addView(tv5, wrapParams);
                }
                textRowWrap.addView(tv6, wrapParams);

                textRowWrap.setPadding(0, 0, 0, 0);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(textRowWrap, textRowParams);
                    }
                });
            } // if(u != null)
        } // for reservation groups

        // Shown whenever the query returned any reservations, counted before the range, resource
        // and user filters.
        if (reservations.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout)
                            activity.findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
                }
            });
        }

        suppressListener = false;
        ((CheckBox) activity.findViewById(R.id.all_cb)).setChecked(false);
        suppressListener = true;

    } // refreshReservationList() - in resource / all-resources mode

    //-------------------------------------------------------------------------------------------
    // User selection for selected user groups and current date range settings
    private void selectUsersFromCuGroups() {
        // Rebuilds selectedUserIds from the checked servant rows. Each user whose group id column
        // equals a checked row id and whose phone has at least 4 characters is added once. The
        // count label is zeroed first, so an early return leaves it at 0 with an empty list.
        if(!suppressListener) {
            return;
        }

        // clear result variable
        selectedUserIds.clear();
        ((TextView) findViewById(R.id.msgsnum_tv)).setText("" + 0);

        // user IDs to be copied find:
        ArrayList<Long> requiredRsvGroups = new ArrayList<Long>();

        // scan recipient groups:
        for (int j = 0; j <
                ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildCount(); j++) {
            LinearLayout r = (LinearLayout)
                    ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildAt(j);
            for (int k = 0; k < r.getChildCount(); k++) {
                if ((r.getChildAt(k) instanceof RowCheckBox) &&
                        ((RowCheckBox) r.getChildAt(k)).isChecked()) {
                    // Row ids here are servant ids, because populateCuGroups created these boxes.
                    long rsg = ((RowCheckBox) r.getChildAt(k)).getRowId(); // dependent on kind of entries
                    if (!requiredRsvGroups.contains(rsg)) {
                        requiredRsvGroups.add(rsg);
                    }
                }
            } // for k
        } // for j

        if (requiredRsvGroups.size() == 0) { // select sensible minimum data
            return;
        }

        // Get all users for particular groups (Do not get reservations!)
        // these recipients are to be checked for entries in recipient group
        ArrayList<ReservationPetRow> users =

                // get all clients' objects:
                UserTable.listUsersByKind(
                        -9999,  // ALL user groups
                        activity,
                        dbHelper);
        if (users == null) {    // no clients in database:
            return;
        }

        int emlidsNo = 0;
        for (ReservationPetRow urow : users) {
            TableRow tr = new TableRow(getApplicationContext());
            tr.setPadding(0, 0, 0, 0);

            Long userKind = urow.getValues().
                    getAsLong(activity.getString(R.string.tc_user_group_dbId));

            // contains compares by equals, so boxed Long ids match by value; a user with a null
            // group id never matches.
            if ((requiredRsvGroups.contains(userKind)) &&
                    !(urow.getValues().
                            getAsString(activity.getString(R.string.tc_user_tel_no)).trim().length() < 4) && // dummy most likely value
                    !selectedUserIds.contains(urow.getId())) {
                selectedUserIds.add(urow.getId());
                emlidsNo++;
            }
        }

        ((TextView) findViewById(R.id.msgsnum_tv)).setText("" + emlidsNo);
    } // selectUsersFromCuGroups()

    //-------------------------------------------------------------------------------------------
    // User selection for selected reservation groups and current date range settings
    // (actually re-used codes above  with some variable names changed)
    private void selectUsersByReservationDate() {
        // Works like selectUsersFromCuGroups, but the checked servant ids are matched against
        // reservations' group ids, and only reservations that overlap the range add their user.
        // The overlap test uses fromTime and toTime as stored, without the whole-day widening that
        // refreshReservationList applies.
        if(!suppressListener) {
            return;
        }

        // clear result variable
        selectedUserIds.clear();
        ((TextView) findViewById(R.id.msgsnum_tv)).setText("" + 0);

        // user IDs to be copied find:
        ArrayList<Long> requiredRsvGroups = new ArrayList<Long>();

        // scan recipient groups:
        for (int j = 0; j <
                ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildCount(); j++) {
            LinearLayout r = (LinearLayout)
                    ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildAt(j);
            for (int k = 0; k < r.getChildCount(); k++) {
                if ((r.getChildAt(k) instanceof RowCheckBox) &&
                        ((RowCheckBox) r.getChildAt(k)).isChecked()) {
                    long rsg = ((RowCheckBox) r.getChildAt(k)).getRowId(); // dependent on kind of entries
                    if (!requiredRsvGroups.contains(rsg)) {
                        requiredRsvGroups.add(rsg);
                    }
                }
            } // for k
        } // for j

        if (requiredRsvGroups.size() == 0) { // select sensible minimum data
            return;
        }

        // Get all reservations in the required state;
        // their users are to be checked for the selected groups and date range
        ArrayList<ReservationPetRow> reservations =
                
                ReservationRepository.getReservationsInRange(
                        -9999, // ALL clients
                        -9999, // ALL resources
                        activity, 
                        dbHelper, 
                        -1,  // ALL records
                        -1, // ALL records
                        this.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        
        if (reservations == null) {    // no reservations in database:
            return;
        }

        Calendar workingCal =  Calendar.getInstance();

        int emlidsNo = 0;
        for (ReservationPetRow reservation : reservations) {
            // The reservation span is derived the same way as in refreshReservationList: start day
            // at 00:00:01, plus 12 hours in half-day mode, and the end set by duration and mode.
            Long rsvKind = reservation.getValues().
                    getAsLong(activity.getString(R.string.tc_rsv_group_dbId));

            // find if reservation is in the list of required 'sticker' (rsv-group) ids:
            if (requiredRsvGroups.contains(rsvKind)) {
                // then check for date range
                workingCal.set((int) reservation.getValues().getAsInteger(activity.getString(R.string.tc_reservation_year)),
                        (int) reservation.getValues().getAsInteger(activity.getString(R.string.tc_reservation_month)),
                        (int) reservation.getValues().getAsInteger(activity.getString(R.string.tc_reservation_day)),
                        0, 0, 1);

                if (this.reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                    workingCal.add(Calendar.HOUR_OF_DAY, 12);
                }

                long millis1 = workingCal.getTimeInMillis(); // reservation start
                // ending time (excluded from reservation):

                int duration = (int) reservation.getValues().getAsInteger(activity.getString(R.string.tc_reservation_duration));
                if (reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY) {
                    duration--;
                    workingCal.add(Calendar.DAY_OF_MONTH, duration);
                    workingCal.set(Calendar.HOUR_OF_DAY, 23);
                    workingCal.set(Calendar.MINUTE, 55);
                }
                else {
                    workingCal.add(Calendar.DAY_OF_MONTH, duration);
                }

                // With bounds set by the picker, the range runs from 00:00:00 of the start day to
                // 23:56:00 of the end day; a reservation that ends earlier or starts later adds
                // nobody.
                long millis2 = workingCal.getTimeInMillis(); // reservation end

                // check for date range:
                if ((millis2 < this.fromTime) || (millis1 > this.toTime)) {
                    continue;
                }

                long userId = reservation.getValues().
                        getAsLong(activity.getString(R.string.tc_reservation_user_id));

                // A null user record or a phone under 4 characters is skipped; each user is added
                // once, however many reservations match.
                ContentValues cv = UserTable.readUser(userId, activity, dbHelper);
                if ((cv != null) &&
                        !(cv.getAsString(activity.getString(R.string.tc_user_tel_no)).trim().length() < 4)) { // dummy most likely value
                    // ensure uniqueness:
                    if (!selectedUserIds.contains(userId)) {
                        selectedUserIds.add(userId);
                        emlidsNo++;
                    }
                }
            } // if requiredRsvGroups contains the group
        } // for reservations

        ((TextView) findViewById(R.id.msgsnum_tv)).setText("" + emlidsNo);
    } // selectUsersByReservationDate()


    //----------------------------------------------------------------------------------------
    private synchronized int sendSms(String addressees, String msg) {
    // Runs on the sending thread. It clears sendResult, starts the send, then spins until the
    // receiver stores a result or 10 000 ms pass. It returns 1 when no report arrives and
    // otherwise the reported 0 or 1; synchronized stops two sends on this activity from
    // overlapping their waits.
    long timeStart = System.currentTimeMillis();
        this.sendResult = null;
        if (targetMode == 1) {
            sendTextTo(addressees);

            // suspend for reasonable time limit (10 seconds):
            while (System.currentTimeMillis() - timeStart < 10000) {
                // sendResult is volatile, so this poll sees the receiver's write without a lock.
                if (this.sendResult != null) {
                    break;
                }
            }

        }

        if (this.sendResult == null) {
            return 1; // unreach status: no result returned - error!
        }

        return this.sendResult;
    } // method sendSms()

    //--------------------------------------------------------------------------------------------------
    // MAIN MESSAGE SENDING METHOD
    boolean sendAllowed = true;

    /**
     * Reads the recipient count from the label rather than from the list; a count of 0 or a blank
     * message returns 1 without sending. Otherwise it joins the selected users' phone numbers into
     * one comma-separated string and starts a thread that calls sendSms, then returns 0 at once,
     * before the send finishes.
     */
    private int sendMessage() {
        //------------------------------------------------------------
        if (
            (Integer.parseInt(((TextView) findViewById(R.id.msgsnum_tv)).
                    getText().toString())) == 0) {
            return 1;   // error-check
        }
        //--------------------------------------------------------------------------
        if               (((EditText) activity.
                findViewById(R.id.msg_text)).getText().toString().trim().length() == 0) {
            return 1;   // error-check
        }
        //--------------------------------------------------------------------------
        // Send the message:

            sendAllowed = true;
            // Targets are built as a,b,c: the first number is added without a comma and each later
            // one with a leading comma. Users whose record reads as null are skipped.
            String targets = "";

            for(Long cliId : selectedUserIds) {

                ContentValues cv = UserTable.readUser( cliId,
                                                activity, dbHelper);
                if (cv == null) {
                    continue;
                }
                else {
                    // Collection stops at the first user reached after sendAllowed turns false; it
                    // is set to true just above.
                    if (!sendAllowed) {
                        break;
                    }
                    //-----------------------------------------------
                    if (targetMode == 1) {
                        if (targets.trim().length() == 0) {
                            targets = targets + cv.getAsString(activity.getString(R.string.tc_user_tel_no));
                        }
                        else {
                            targets = targets + "," + cv.getAsString(activity.getString(R.string.tc_user_tel_no));
                        }
                    }
                } // if ( cv != null) else
            } // for selectedUserIds

        if (targetMode == 1) {
            // The joined list must be longer than 5 characters after trimming, so a list holding a
            // single number of up to five characters is not sent.
            if (targets.trim().length() > 5) {
                // sendSms waits up to 10 s for the sent broadcast, which only a free main thread
                // can deliver, so it runs on a thread of its own.
                final String smsTargets = targets;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendSms(smsTargets, null);
                    }
                }).start();

            }
        }
        //---------------------------------------------------------------
        return 0;
    } // sendMessage()

    //----------------------------------------------------------------------------------------
    private void sendTextTo(String addressees) {

        // Sends the trimmed text of the message box to the comma-joined numbers through
        // PhoneIntents. A null or empty text returns without sending, which leaves sendResult
        // null, so sendSms waits out its limit and returns 1.
        if(((EditText) this.activity.findViewById(R.id.msg_text)).getText() == null) {
            return; //error sign
        }

        if (((EditText) this.activity.
                findViewById(R.id.msg_text)).getText().toString().isEmpty()) {
            return; // error sign
        }

        PhoneIntents.sendSms(activity, addressees,
                              ((EditText) this.activity.
                                  findViewById(R.id.msg_text)).getText().toString().trim()
                            );
        return;
    }


    //-------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only date-picker results: any result other than RESULT_OK, or a reply without y,
        // m and d, is ignored. The request code is not checked; pendingDateButtonId decides which
        // bound changes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        //----------------------------------------------------------------------------------

        if (!data.hasExtra("y") ||
                !data.hasExtra("m") ||
                !data.hasExtra("d")
        ) {
            return;
        }

        Calendar c = Calendar.getInstance();
        // Seconds are zeroed here and the hour and minute are set below, so the start bound
        // becomes 00:00:00 and the end bound 23:56:00 of the chosen day.
        c.set(Calendar.SECOND, 0);

        // Any id other than the start button, including the initial -1, updates the end bound.
        if (pendingDateButtonId ==  R.id.from_btn) {
            c.set(Calendar.YEAR, data.getExtras().getInt("y"));
            c.set(Calendar.MONTH, data.getExtras().getInt("m"));
            c.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            this.fromTime = c.getTimeInMillis();
            // Saved so that the next opening of the screen starts from the same range.
            DatePrefs.saveMillis(getApplicationContext(),true, this.fromTime);

            ((Button) findViewById(R.id.from_btn)).setText(
                    String.format(Locale.getDefault(), "%te %tb %tY", c, c, c));
        }

        else {
            c.set(Calendar.YEAR, data.getExtras().getInt("y"));
            c.set(Calendar.MONTH, data.getExtras().getInt("m"));
            c.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 56);
            this.toTime = c.getTimeInMillis();
            DatePrefs.saveMillis(getApplicationContext(),false, this.toTime);

            ((Button) findViewById(R.id.to_btn)).setText(
                    String.format(Locale.getDefault(), "%te %tb %tY", c, c, c));
        }


        //-------------------------------------------------------------
        // allow next logic:
        if(sendMode == RSV_GROUP_MODE) {
            // Lists that depend on the dates are rebuilt; GROUPS_MODE is not rebuilt, since its
            // selection ignores the range.
            populateRsvGroups();
        }

        else if(sendMode == RSV_DATE_MODE) {
            refreshReservationList(-9999);
        }

        else if(sendMode == RESOURCE_MODE) {
            refreshReservationList(resourceId);
        }

    } // method

    //.................................................................................................
    @Override
    protected void onStart() {
        super.onStart();
    } // method

    //---------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the helper and unregisters the send receiver. A send thread still waiting after
        // this gets no report and returns 1 once its 10-second limit passes.
        if(dbHelper != null){
            dbHelper.close();
        }

        unregisterReceiver(smsSentReceiver);
    }//onDestroy()

    //---------------------------------------------------
    // title mode (action) sign:
    private void updateModeButton() {
        // Shows the current mode's label and icon on the mode button. Theme indexes above 4 use
        // the alternate icon set, except RSV_GROUP_MODE, which has one icon.
        String modeText = "";
        int drw = -1;

        switch(this.sendMode) {
            case RESOURCE_MODE:
                modeText = activity.getString(R.string.text_smsResource);
                if ((ThemeUtils.getThemeIndex(activity)) > 4) {
                    drw = R.drawable.ic_resources_thl;
                }
                else {
                    drw = R.drawable.ic_resources;
                }
                break;

            case RSV_DATE_MODE:
                modeText = activity.getString(R.string.text_smsRsvDate);

                if ((ThemeUtils.getThemeIndex(activity)) > 4) {
                    drw = R.drawable.ic_go2cal_thl;
                }
                else {
                    drw = R.drawable.ic_go2cal;
                }
                break;

            case GROUPS_MODE: {
                modeText = activity.getString(R.string.text_smsCuGroup);

                if ((ThemeUtils.getThemeIndex(activity)) > 4) {
                    drw = R.drawable.ic_group_thl3;
                }
                else {
                    drw = R.drawable.ic_group;
                }
            } // group mode
                break;

            case RSV_GROUP_MODE:
                modeText = activity.getString(R.string.text_smsRsvGroup);
                drw = R.drawable.ic_group2;
                break;

            default:
                drw = -1;
        }

        ((Button) findViewById(R.id.to_mode_btn)).setText(modeText);
      ((Button) findViewById(R.id.to_mode_btn)).
              setCompoundDrawablesWithIntrinsicBounds(drw, 0, 0, 0);

    } //updateModeButton()
}
