/*
 * Edits, creates or deletes one person record (personType 1 in the user table, 2 in the
 * alternative-contact table) and optionally mirrors type 1 into the device phonebook. onCreate
 * reads the id, type, parent id and search name from the launching intent, opens the config and
 * database helpers and wires the buttons. onStart then fills the form through loadRecord, which
 * only writes into empty fields. OK, cancel and delete end the activity, and the result intent
 * carries the record id under "pi". The phonebook link lives in phonebookId, which loadRecord,
 * saveOrCancel and the delete callback all read or change.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import dialogs.CallLogLibDialog;
import app.dialog.StyledDialog;
import app.common.ActivityHelper;
import app.common.AltContactDao;
import app.common.ButtonDialog;
import app.common.ContactsHelper;
import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.DbInitializer;
import app.common.DeleteDialog;
import app.common.PhoneIntents;
import app.common.ThemeUtils;
import app.common.UserTable;
import app.common.WhatsAppHelper;

public class AddEditVEpersonActivity extends Activity {

    /**
     * Row id of the record being edited; -1 means a new record, which hides the delete button and
     * makes saveOrCancel insert instead of update.
     */
    long personId = -1;
    long parentId = -1; // affects only newly created alternative contacts
    int personType = -1; // 1: vet, 2: alternative contact
    /**
     * Text from the "sn" extra, copied into both name fields of a new record in onStart.
     */
    String searchName = null;

    /**
     * Config source for the GSM switch, the message template and the signature; created in
     * onCreate, so every handler assumes onCreate has run.
     */
    private DbInitializer appSettings = null;
    private DatabaseHelper dbHelper = null;
    /**
     * Raw contact id of the linked phonebook entry; -1, or any value not above 0, means no link.
     * Every phonebook call is guarded by a check for a value above 0.
     */
    private int phonebookId = -1;
    /**
     * Becomes true after the first loadRecord, so later loads (each onStart) keep the checkbox
     * state the user has set.
     */
    private boolean phoneChkLoaded = false;

    private ActivityHelper helper;
    /**
     * Outer-activity reference used by the anonymous listeners and callbacks below.
     */
    Activity activity = this;

    /**
     * Shared click handler for the contact-action dialog; whatever the button, control reaches the
     * final dismiss, because every break leaves only the switch.
     */
    private void onActionClick(final Dialog dialog, View v) {
        switch (v.getId()) {
            case R.id.sms_btn:
                //fall through
            case R.id.call_btn: {
                // Re-reads the stored record, not the form, so the number used is the saved one; a
                // missing record breaks out and the dialog is simply dismissed.
                ContentValues uv = UserTable.readUser(personId, activity, dbHelper);
                if(uv == null) break;

                String tel = uv.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();

                // Builds the message body from the configured template by replacing the
                // first-name, name and signature placeholders; formatName is called with 0 and
                // with 1 for the two name forms.
                String simpleT = appSettings.getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate))
                        .replace(activity.getString(R.string.smsPattern_fname), UserTable.formatName(activity, dbHelper, personId, 0))
                        .replace(activity.getString(R.string.smsPattern_name),UserTable.formatName(activity, dbHelper, personId, 1))
                        .replace(activity.getString(R.string.smsPattern_signature),appSettings.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));

                // Within this case the id is either sms_btn or call_btn, so the choice below falls
                // to the SMS or the call branch.
                if (v.getId() == R.id.email_btn) {
                    String email = uv.getAsString(activity.getString(R.string.tc_user_email)).trim();
                    if(email.length()<4) break;
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{email});
                    i.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                    i.putExtra(Intent.EXTRA_TEXT   , simpleT);
                    i.setType("message/rfc822");
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.text_email)));
                }
                else
                if (v.getId() == R.id.sms_btn) {
                    // Numbers shorter than 4 characters after trimming are treated as absent and
                    // nothing is sent.
                    if(tel.length()<4) {break;}
                    PhoneIntents.sendSms(this, tel, simpleT);
                }
                else {
                    if(tel.length()<4) break;
                    PhoneIntents.callNumber(this, tel);
                }
            } break;
            // The button and its surrounding row share this branch, so a tap on either opens the
            // chat.
            case R.id.whatsapp_btn:
            case R.id.whatsapp_ll: {
                ContentValues uv = UserTable.readUser(personId, activity, dbHelper);
                if(uv == null) break;

                String tel = uv.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
                // The given name follows the surname, after a space only when the surname is not empty.
                String adressee = "" + uv.getAsString(getString(R.string.tc_user_surname));

                // Example: surname "Smith" and name "Ann" give "Smith Ann"; an empty surname gives
                // just "Ann".
                if(!adressee.isEmpty())
                    adressee += " ";
                adressee += uv.getAsString(getString(R.string.tc_user_name));

                WhatsAppHelper.openChat(activity, tel, adressee);
            } break;
        }
        // Also the path for the cancel button and any other id, which match no case.
        dialog.dismiss();
    }

    /**
     * Asks the package manager for services matching the explicit component; true when at least
     * one matches, false when that package is absent.
     */
    public static boolean isCallLogInstalled(Context context) {
        Intent intent = new Intent();
        intent.setClassName("gmin.app.libcalllog", "gmin.app.libcalllog.CallLogSrvcExt");
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);
        return list.size()>0;
    }

    /**
     * Handles the three-button number picker shown when the empty phone field gains focus;
     * msg.arg1 holds the clicked button id.
     */
    Handler.Callback pickerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.arg1 == R.id.from_calllog_btn) {
                // Without the call-log package installed, the user gets an explanatory dialog
                // instead of a launch that would fail.
                if(!isCallLogInstalled(activity)) {
                    showCallLogRequiredDialog(activity);
                    return false;
                }

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName("gmin.app.libcalllog", "gmin.app.libcalllog.CallLogAct");
                intent.putExtra("thi", ThemeUtils.getThemeIndex(activity));
                // Passes the current theme index as "thi" so the picker matches this screen; the
                // request code is matched in onActivityResult.
                startActivityForResult(intent, 21092);
            }
            else
            if(msg.arg1 == R.id.enter_number_btn) {
                 // The 30 ms delay lets the picker dialog close before focus and the soft keyboard
                 // are requested on the phone field.
                 new Handler().postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         try {
                             EditText telEdit = findViewById(R.id.tel_no);
                             telEdit.requestFocus();
                             InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                             imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                         }
                         catch(Exception e) {}
                     }
                 }, 30);
            }
            return false;
        }
    };

    /**
     * Runs when the delete dialog is confirmed; any button other than OK returns without deleting.
     */
    Handler.Callback okCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if(msg.arg1 != R.id.ok_btn) {
                return false;
            }

            //oh, we want to delete GSM contact too?
            if(PhoneIntents.isSmsCapable(activity.getApplicationContext()) &&
                    appSettings.getConfigValue(getResources().getString(R.string.app_cfg_param_useGsm))
                            .trim().equals("Y")
                    && phonebookId>0
                    && msg.arg2 == 1) {
                // The phonebook entry is removed only when the device can send SMS, the GSM
                // setting is "Y", a link exists and msg.arg2 equals 1.
                ContactsHelper.deleteRawContact(activity, phonebookId);
            }

            // The table matches personType: 2 deletes from the alternative-contact table, every
            // other type deletes from the user table.
            if(personType==2) {
                AltContactDao.deleteById(personId, activity, dbHelper);
            }
            else {
                UserTable.deleteUser(personId, activity, dbHelper);
            }

            // Returns the deleted id so the caller can drop it from its own data, then closes the
            // screen.
            final Intent intent = new Intent();
            intent.putExtra("pi", personId);
            setResult(RESULT_OK, intent);
            finish();
            return false;
        }
    };

    /**
     * Builds the contact-action dialog; each action row is hidden when the config, the device or
     * the record's contact flags rule it out, and the dialog opens only if at least one
     * phone-based row remains.
     */
    public void showContactDialog(View view, String title) {
        final Dialog dialog = new StyledDialog(this, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.cu_list_item_dialog);
        dialog.setTitle(title);
        DateTimeFormats.applyTitleStyle(dialog);
        dialog.setCancelable(true);
        // Edit, search and email rows always start hidden here, so the email row never counts
        // toward showing the dialog.
        dialog.findViewById(R.id.edit_btn_ll).setVisibility(View.GONE);
        dialog.findViewById(R.id.search_btn_ll).setVisibility(View.GONE);
        dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);

        // "Y" after trimming is the only value treated as GSM enabled; anything else hides call
        // and SMS.
        boolean isGsmUsed = appSettings.getConfigValue(
                getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");


        if(!isGsmUsed || !PhoneIntents.isVoiceCapable(this))
            dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);

        if(!isGsmUsed || !PhoneIntents.isSmsCapable(this))
            dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);


        // Bit 1 of the flags gates call, SMS and chat, bit 2 gates the email listener. Example:
        // flags 2 attach the email listener but hide call, SMS and chat, so nothing visible
        // remains and the dialog is not shown.
        int cf = UserTable.getContactFlags(personId, activity, dbHelper);

        if((cf & 2)!=0) {
            ((Button) dialog.findViewById(R.id.email_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClick(dialog, v);
                }
            });
        }
        else {
            dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
        }

        // Reads the GSM setting a second time through the static accessor and also hides both rows
        // when bit 1 is clear; listeners are attached only when both checks pass.
        if(!DbInitializer.getConfigValue(activity, getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
           || (cf & 1) ==0
        ) {
            dialog.findViewById(R.id.sms_btn_ll) .setVisibility(View.GONE);
            dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }
        else {
            ((Button) dialog.findViewById(R.id.sms_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClick(dialog, v);
                }
            });
            ((Button) dialog.findViewById(R.id.call_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClick(dialog, v);
                }
            });
        }

        // The chat row needs both the installed app and bit 1 of the flags.
        if(!WhatsAppHelper.isInstalled(activity) || (cf & 1)==0) {
            dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }
        else {
            dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClick(dialog, v);
                }
            });
        }

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(dialog, v);
            }
        });

        // With every phone-based row hidden the dialog is built but never shown.
        if (   dialog.findViewById(R.id.sms_btn_ll).getVisibility() == View.VISIBLE
            || dialog.findViewById(R.id.call_btn_ll).getVisibility()== View.VISIBLE
            || dialog.findViewById(R.id.whatsapp_ll).getVisibility()== View.VISIBLE
            )
        dialog.show();
    }

    /**
     * Shows the dialog that explains that the external call-log package is required, with a link
     * to where it can be obtained.
     */
    public static void showCallLogRequiredDialog(final Activity act) {
        String url = "http://www.apps-site.example/apps/CallLogLib";
        CallLogLibDialog.show(act
                , "!"
                , act.getString(R.string.text_CallLogLibRequired)
                , url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the call-log picker result is handled; a missing intent or a missing "cn" extra
        // leaves the phone field unchanged.
        if (requestCode == 21092) {
            if(intent==null) return;
            if(!intent.hasExtra("cn")) return;
            ((EditText) findViewById(R.id.tel_no)).setText(intent.getStringExtra("cn"));
        }
    }

    /**
     * Ends the activity for OK or cancel; any other button id returns before finish and the screen
     * stays open.
     */
    private void saveOrCancel(int btnId) {
        final Intent intent = new Intent();
        if(btnId == R.id.cancel_btn) {
            setResult(RESULT_CANCELED, intent);
        }
        else if(btnId == R.id.ok_btn) {

            // Column names come from string resources, so each key must match the table for this
            // personType; only type 1 stores an email.
            ContentValues uv = new ContentValues();
            if(personType == 1) {
                uv.put(getResources().getString(R.string.tc_user_surname)
                      , ((EditText) findViewById(R.id.sname_edit))
                        .getText().toString().trim()
                      );

                uv.put(getResources().getString(R.string.tc_user_name)
                    , ((EditText) findViewById(R.id.name_edit))
                    .getText().toString().trim()
                    );

                uv.put(getResources().getString(R.string.tc_user_tel_no)
                    , ((EditText) findViewById(R.id.tel_no))
                    .getText().toString().trim()
                    );

                uv.put(getResources().getString(R.string.tc_user_email)
                    , ((EditText) findViewById(R.id.email))
                    .getText().toString().trim()
                    );

                uv.put(getResources().getString(R.string.tc_user_address)
                    , ((EditText) findViewById(R.id.address_edit))
                    .getText().toString().trim()
                    );

                uv.put(getResources().getString(R.string.tc_user_note)
                    , ((EditText) findViewById(R.id.note_edit))
                    .getText().toString().trim()
                    );
            }
            else
            if (personType == 2) {
                uv.put(getResources().getString(R.string.tc_altcn_sname)
                        , ((EditText) findViewById(R.id.sname_edit))
                        .getText().toString().trim()
                        );

                uv.put(getResources().getString(R.string.tc_altcn_name)
                        , ((EditText) findViewById(R.id.name_edit))
                        .getText().toString().trim()
                        );

                uv.put(getResources().getString(R.string.tc_altcn_tel)
                        , ((EditText) findViewById(R.id.tel_no))
                        .getText().toString().trim()
                        );

                uv.put(getResources().getString(R.string.tc_altcn_address)
                        , ((EditText) findViewById(R.id.address_edit))
                        .getText().toString().trim()
                        );

                uv.put(getResources().getString(R.string.tc_altcn_note)
                        , ((EditText) findViewById(R.id.note_edit))
                        .getText().toString().trim()
                        );
            }
            else {
                setResult(RESULT_CANCELED, intent);
                finish();
            }

            // Id of a newly inserted row; stays -1 when an existing record is updated.
            long rcId = -1;

            // Phonebook syncing applies to type 1 only; alternative contacts never touch the
            // phonebook.
            if(personType == 1) {
                if (((CheckBox) findViewById(R.id.chk_cp_to_phone)).isChecked()) {
                    // create a phone contact for a new person or one not yet linked to the phonebook
                    if ((personId != -1 && phonebookId == -1) || personId == -1 ) {
                        // The insert result becomes the new link. Example: an existing record with
                        // phonebookId -1 and the box checked gets the returned id, which the
                        // update step below then writes to the record and also passes to
                        // updateContact.
                        phonebookId = ContactsHelper.insertContact(
                                activity

                                , ((EditText) findViewById(R.id.sname_edit))
                                        .getText().toString().trim()


                                , ((EditText) findViewById(R.id.name_edit))
                                        .getText().toString().trim()

                                , ((EditText) findViewById(R.id.tel_no))
                                        .getText().toString().trim()

                                , ((EditText) findViewById(R.id.email))
                                        .getText().toString().trim()


                                , ((EditText) findViewById(R.id.address_edit))
                                        .getText().toString().trim());
                    }
                }
                else if (PhoneIntents.isSmsCapable(activity.getApplicationContext()) &&
                        appSettings.getConfigValue(getResources().getString(R.string.app_cfg_param_useGsm))
                                .trim().equals("Y")
                        && phonebookId > 0) {
                    // checkbox cleared: remove the linked phone contact
                    ContactsHelper.deleteRawContact(activity, phonebookId);
                    // Clearing the link here makes the update or insert below store -1 as the
                    // phonebook id.
                    phonebookId = -1;
                }
            }

            // Existing record: update in place and return its id; the insert branch below is for
            // new records.
            if (personId != -1) {
                if(personType == 1) {
                    // Stores the possibly changed link, so a link created or removed above is
                    // persisted with the rest of the form.
                    uv.put(getResources().getString(R.string.tc_user_phonebook_id)
                          , phonebookId);

                    // Pushes the edited fields to the linked phonebook entry so both copies stay
                    // in step.
                    if(phonebookId > 0)
                        ContactsHelper.updateContact(activity, phonebookId
                                , ((EditText) findViewById(R.id.sname_edit))
                                    .getText().toString().trim()
                                , ((EditText) findViewById(R.id.name_edit))
                                    .getText().toString().trim()
                                , ((EditText) findViewById(R.id.tel_no))
                                    .getText().toString().trim()
                                , ((EditText) findViewById(R.id.email))
                                    .getText().toString().trim()
                                , ((EditText) findViewById(R.id.address_edit))
                                    .getText().toString().trim());

                    UserTable.updateUser(personId, uv, activity, dbHelper);
                }
                else
                if(personType == 2) {
                    AltContactDao.update3(personId, uv, activity, dbHelper);
                }

                intent.putExtra("pi", personId);

            }//personId != -1
            else {
                // New records get kind 1 and the current link; alternative contacts are tied to
                // the parent id from the launching intent.
                if(personType == 1) {
                    uv.put(getResources().getString(R.string.tc_user_kind), 1);
                    uv.put(getResources().getString(R.string.tc_user_phonebook_id), phonebookId);
                    rcId = UserTable.insertUser(uv, activity, dbHelper);
                }
                else if(personType == 2) {
                    uv.put(getResources().getString(R.string.tc_altcn_parentusr_dbId), parentId);
                    rcId = AltContactDao.insert(uv, activity, dbHelper);
                }
                else {
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }

                // The caller receives the new row id, the type and the parent id so it can place
                // the new entry.
                intent.putExtra("pi", rcId);
                intent.putExtra("pt", personType);
                intent.putExtra("pc", parentId);
            }

            setResult(RESULT_OK, intent);
        }
        else {
            // Ignores ids that are neither OK nor cancel, leaving the activity open.
            return;
        }
        finish();
    }

    /**
     * Copies a stored record into the form, filling only fields that are still empty after
     * trimming, so text entered earlier, such as a number chosen from the call log, survives each
     * onStart.
     */
    private void loadRecord(long profileId) {

        ContentValues uv;

        if(personType == 1) {
            uv = UserTable.readUser(profileId, activity, dbHelper);
            // A missing row leaves the form and the header as they are.
            if(uv == null) return;

            // On the first load only, the checkbox is cleared and then checked for a stored id
            // above 0. A null id leaves phonebookId as it was.
            Integer val = uv.getAsInteger(getResources().getString(R.string.tc_user_phonebook_id));
            boolean firstLoad = !phoneChkLoaded;
            phoneChkLoaded = true;
            if (firstLoad)
                ((CheckBox)findViewById(R.id.chk_cp_to_phone)).setChecked(false);
            // Example: a stored id of 12 sets phonebookId to 12 and, on the first load, checks the
            // box; a stored 0 sets phonebookId to 0 and leaves the box clear.
            if (val != null) {
                phonebookId = val;
                if(val>0 && firstLoad) {
                    ((CheckBox) findViewById(R.id.chk_cp_to_phone)).setChecked(true);
                }
            }

            ((TextView) findViewById(R.id.hdr_label))
                    .setText(
                            getResources().getString(R.string.text_pet_vet) + " : "
                                    + uv.getAsString(getResources().getString(R.string.tc_user_surname)) + " "
                                    + uv.getAsString(getResources().getString(R.string.tc_user_name))
                    );

            if(((EditText) findViewById(R.id.sname_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.sname_edit))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_user_surname)));

            if(((EditText) findViewById(R.id.name_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.name_edit))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_user_name)));

            if(((EditText) findViewById(R.id.tel_no)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.tel_no))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_user_tel_no)));

            if(((EditText) findViewById(R.id.email)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.email))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_user_email)));

            if(((EditText) findViewById(R.id.address_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.address_edit))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_user_address)));

            if(((EditText) findViewById(R.id.note_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.note_edit))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_user_note)));
        }
        else
        if(personType == 2) {
            // Alternative contacts have no email or phonebook columns, so only the header and five
            // fields are filled.
            uv = AltContactDao.getValues(profileId, activity, dbHelper);
            if(uv == null) return;
            ((TextView) findViewById(R.id.hdr_label))
                    .setText(
                            getResources().getString(R.string.text_alt_contact) + " : "
                                    + uv.getAsString(getResources().getString(R.string.tc_altcn_sname)) + " "
                                    + uv.getAsString(getResources().getString(R.string.tc_altcn_name))
                    );

            if(((EditText) findViewById(R.id.sname_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.sname_edit))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_altcn_sname)));

            if(((EditText) findViewById(R.id.name_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.name_edit))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_altcn_name)));

            if(((EditText) findViewById(R.id.tel_no)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.tel_no))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_altcn_tel)));

            if(((EditText) findViewById(R.id.address_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.address_edit))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_altcn_address)));

            if(((EditText) findViewById(R.id.note_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.note_edit))
                        .setText(uv.getAsString(getResources().getString(R.string.tc_altcn_note)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_ve_person);
        Intent i = getIntent();
        // Launch extras: "pi" record id, "pt" type, "pc" parent id, "sn" search name; each missing
        // number defaults to -1.
        personId = i.getLongExtra("pi",-1);
        personType =i.getIntExtra("pt",-1);
        parentId  =i.getLongExtra("pc",-1);
        searchName=i.getStringExtra("sn");

        appSettings = new DbInitializer(getApplicationContext());
        dbHelper    = new DatabaseHelper(getApplicationContext());
        // Config snapshot taken once here; the phonebook section is hidden below from it, while
        // other handlers read the setting live through appSettings.
        ContentValues cv = DbInitializer.loadConfigValues(getApplicationContext());//test if phone contacts can be used

        // Opens the contact-action dialog built by showContactDialog.
        findViewById(R.id.callsms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactDialog(v, "?");
            }
        });

        ((ImageButton)findViewById(R.id.email_now)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email needs a saved record, because the template names are read from the
                // database by personId, and an address of at least 2 characters.
                if(personId == -1) return;
                if(((EditText) findViewById(R.id.email)).getText().toString().trim().length()<2) return;

                final String address = ((EditText) findViewById(R.id.email)).getText().toString().trim();

                // Same template expansion as in onActionClick, but the address comes from the form
                // instead of the stored record.
                String simpleT = appSettings.getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate))
                        .replace(activity.getString(R.string.smsPattern_fname), UserTable.formatName(activity, dbHelper, personId, 0))
                        .replace(activity.getString(R.string.smsPattern_name), UserTable.formatName(activity, dbHelper, personId, 1))
                        .replace(activity.getString(R.string.smsPattern_signature),appSettings.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));

                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL  , new String[] {address});
                i.putExtra(Intent.EXTRA_SUBJECT, "... ?");
                i.putExtra(Intent.EXTRA_TEXT   , simpleT);
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, getResources().getString(R.string.text_email)));
            }
        });

        ((ImageView)findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.note_edit)).append("\n------\n");
            }
        });

        ((ImageView)findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the device's locale date and time formats, so the stamp appended to the
                // note follows user settings.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

                ((EditText) findViewById(R.id.note_edit)).append(" * "
                                + dateFormat.format(new Date())//day
                                + " "
                                + timeFormat.format(new Date())
                                + " *  "
                );
            }
        });


        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrCancel(v.getId());
            }
        });

        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrCancel(v.getId());
            }
        });

        // New records cannot be deleted, so the delete button is hidden until the record has an
        // id.
        boolean flag = (personId==-1);
        ImageButton b = findViewById(R.id.delete_btn);
        if(flag) {
            b.setVisibility(View.GONE);
        }
        else {
            b.setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last argument tells the delete dialog whether a phonebook link exists;
                    // okCallback reads msg.arg2 to decide whether that entry is removed as well.
                    DeleteDialog.showDeleteDialog(v, "?",
                            phonebookId>0
                                ? okCallback
                                : okCallback
                          , phonebookId>0
                    );
                }
            });
        }

        // Alternative contacts have no phonebook copy and no email, so those controls are hidden.
        if(personType == 2) {
            ((RelativeLayout) findViewById(R.id.phone_contacts_rl)).setVisibility(View.GONE);
            findViewById(R.id.separatorline1)                      .setVisibility(View.GONE);
            ((TextView)findViewById(R.id.email_label))             .setVisibility(View.GONE);
            ((EditText)findViewById(R.id.email))                   .setVisibility(View.GONE);
            ((ImageButton)findViewById(R.id.email_now))            .setVisibility(View.GONE);
        }

        // With GSM disabled the phonebook checkbox section is hidden even for type 1.
        if(!cv.getAsString(getResources().getString(R.string.app_cfg_param_useGsm))
                .trim().equals("Y")) {
            ((RelativeLayout) findViewById(R.id.phone_contacts_rl)).setVisibility(View.GONE);
        }

        ((EditText)findViewById(R.id.tel_no)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean flag) {

                // Returns when focus is lost or when the field already holds text, so the picker
                // appears only when the empty phone field gains focus.
                if (flag && ((EditText) view).getText().toString() != null && !((EditText) view).getText().toString().isEmpty())
                    return;
                else {
                    if (!flag)
                        return;
                }

                if(flag && (((EditText) view).getText().toString() != null &&
                            ((EditText) view).getText().toString().isEmpty())) {
                    // The picker's button ids are what pickerCallback compares against msg.arg1.
                    ButtonDialog.showButtonDialog(activity, pickerCallback,R.layout.phone_number_dlg
                            , new int[]{
                                R.id.from_calllog_btn,
                                R.id.enter_number_btn,
                                R.id.dialog_cancel_btn
                            }, getString(R.string.text_tel_no), Gravity.CENTER);
                }
            }
        });

        (helper = new ActivityHelper()).init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate; the activity does no database work after this.
        dbHelper.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Placeholder header; loadRecord replaces it with the stored names when a record exists.
        if(personType == 1) {
            ((TextView) findViewById(R.id.hdr_label))
                    .setText(
                            getResources().getString(R.string.text_pet_vet) + " : ?"
                    );
        }
        else
        if(personType == 2) {
            ((TextView) findViewById(R.id.hdr_label))
                    .setText(
                         getResources().getString(R.string.text_alt_contact) + " : ?"
                    );
        }

        // Runs on every start, including returns from the call-log picker or the email chooser;
        // loadRecord filling only empty fields keeps those edits.
        if (personId != -1) {
            loadRecord(personId);
        }
        else   { //brand new entry, not yet in DB: prepopulate with the searched name
            // For a new entry the searched text goes into both surname and given name as a
            // starting point.
            if(searchName!=null) {
                ((EditText) findViewById(R.id.sname_edit)).setText(searchName);
                ((EditText) findViewById(R.id.name_edit)).setText(searchName);
            }
        }
        ((EditText) findViewById(R.id.name_edit)).clearFocus();
    }
}
