/*
 * Create-or-edit screen for one customer row in the user table: name fields, phone, e-mail,
 * address, note, an assigned group (servant), and lists of that customer's alternative contacts
 * and pets. onCreate wires the views and reads the "user_db_id" and "servant_id" extras. onStart
 * and onActivityResult both refill the form through loadUser, which writes only into blank fields,
 * so text typed before visiting a child screen survives the reload. saveUser inserts or updates
 * the row, can mirror it into the device contacts, and hands the id back to the caller.
 * deleteCallback removes the customer together with its reservations, alternative contacts and
 * pets.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.common.ActivityHelper;
import app.common.AdConsentManager;
import app.common.AltContactDao;
import app.common.BreedDao;
import app.common.ButtonDialog;
import app.common.ContactsHelper;
import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.DbInitializer;
import app.common.DeleteDialog;
import app.common.EditDeleteDialog;
import app.common.GroupSelectDialog;
import app.common.PermissionHelper;
import app.common.PetDao;
import app.common.PhoneIntents;
import app.common.PurchaseKeys;
import app.common.ReservationPetRow;
import app.common.ServantDao;
import app.common.SpeciesDao;
import app.common.ThemeUtils;
import app.common.UserTable;
import app.common.WhatsAppHelper;
import dialogs.CallLogLibDialog;
import app.dialog.StyledDialog;
import views.ContactRowLayout;

/**
 * A userId equal to NO_ID means the screen is creating a customer. Any other value means it edits
 * that row. The delete button, name hints, default group and save path all branch on this.
 */
public class CreateUserActivity extends Activity {

    /**
     * Request code for the call-log picker. onActivityResult treats every other request code as a
     * return from a group, contact or pet screen and reloads the form.
     */
    private static final int SELECT_FROM_PHONEBOOK_REQCODE = 21092;
    private ActivityHelper activityHelper;
	private AdView adView;

    /**
     * Used for getConfigValue lookups of the message template and SMS signature.
     */
    private DbInitializer settings = null;
	private DatabaseHelper dbHelper = null;
    /**
     * Config values read once in onCreate. saveUser and deleteCallback read the GSM flag from this
     * snapshot, while showContactDialog also asks DbInitializer directly.
     */
    private ContentValues appSettings = null;
	private EditText firstNameField = null;
	private EditText lastNameField = null;
	private EditText telNoField = null;
	private EditText emailField = null;
	private EditText noteField = null;
	private Button groupButton = null;
	
	private String userTable;
	/**
	 * Row id of the customer being edited, or NO_ID for a new one. The OK path of saveUser
	 * replaces NO_ID with the id of the inserted row.
	 */
	private long userId;
	/**
	 * Assigned -1 in onCreate, before the intent extras are read with it as their default.
	 */
	private static long NO_ID;
	private long defaultServantId = -1;
	/**
	 * Group id passed in by the caller. It is returned unchanged as "servant_db_id" on save and
	 * cancel.
	 */
	private long servantId;
    /**
     * Group currently shown on the group button, or -1 while none is chosen. setServantButton sets
     * it, and saveUser stores it in tc_user_group_dbId.
     */
    private long selectedServantId = -1;
    /**
     * Device-contacts id linked to this customer, or -1 when there is none. loadUser reads it from
     * tc_user_phonebook_id, and saveUser creates, updates or deletes the device contact by it.
     */
    private int phonebookId = -1;
    /**
     * Becomes true after the first loadUser, so later reloads leave the copy-to-phone checkbox as
     * the user set it.
     */
    private boolean phoneChkLoaded = false;
    private String telHint;
    private String nameHint;
	/**
	 * Alias of this activity for use inside the anonymous listeners and callbacks below.
	 */
	private Activity activity = this;

	/**
	 * Builds a contact-action dialog for the saved customer and shows it only if the SMS, call or
	 * WhatsApp row remains visible. Rows are hidden step by step: first by the GSM setting and
	 * device capability, then by the stored contact flags. A row hidden by an earlier check is
	 * never made visible again here, apart from WhatsApp, which is decided on its own.
	 */
	public void showContactDialog(View view, String dialogTitle) {
		final StyledDialog dialog = new StyledDialog(this, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.cu_list_item_dialog);
		dialog.setTitle(dialogTitle);
		DateTimeFormats.applyTitleStyle(dialog);
		dialog.setCancelable(true);
		// hide edit, search and email rows:
		dialog.findViewById(R.id.edit_btn_ll).setVisibility(View.GONE);
		dialog.findViewById(R.id.search_btn_ll).setVisibility(View.GONE);
		dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		
		// render buttons only if phone capable
		boolean isUseGsm = DbInitializer.getConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
		if(true == isUseGsm) {
			if(!PhoneIntents.isVoiceCapable(activity)) {
				dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
			}
			if(!PhoneIntents.isSmsCapable(activity)) {
				dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
			}
		}
		else {
			dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		}
		
		// Bit mask read from the stored customer: value 1 marks a phone number and value 2 an
		// e-mail. For example, flags 2 (e-mail only) hide SMS, call and WhatsApp, so the dialog is
		// not shown at all.
		int contactFlags = UserTable.getContactFlags(userId, activity, dbHelper);		
		
		// bit 2: e-mail present
		if((contactFlags & 2) != 0) {
			Button email_btn = (Button) dialog.findViewById(R.id.email_btn);
			email_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					handleContactClick(dialog, view);
				}
			});		
		}
		else {
			dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		}

		// sms and call only with GSM enabled and a phone number (bit 1)
		if(appSettings.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")) {
			if((contactFlags & 1) != 0) {
				((Button) dialog.findViewById(R.id.sms_btn)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						handleContactClick(dialog, view);
					}
				});
				((Button) dialog.findViewById(R.id.call_btn)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						handleContactClick(dialog, view);
					}
				});
			}
			else {
				dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
				dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
			}
		}
		else {
			dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}
		
		// WhatsApp only if available and a phone number is set
		if(WhatsAppHelper.isInstalled(activity) && ((contactFlags & 1) != 0)) {
				dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        handleContactClick(dialog, view);
                    }
                });
		}
		else {
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}
		
		// The switch in handleContactClick has no case for this id, so a cancel tap only dismisses
		// the dialog.
		dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleContactClick(dialog, view);
			}
		});
		
		// show only if at least one action is available
		if(dialog.findViewById(R.id.sms_btn_ll).getVisibility() == View.VISIBLE
				|| dialog.findViewById(R.id.call_btn_ll).getVisibility() == View.VISIBLE
                || dialog.findViewById(R.id.whatsapp_ll).getVisibility() == View.VISIBLE) {
			dialog.show();
		}
	}

	/**
	 * Acts on the tapped dialog button and then always dismisses the dialog. Dismissal also
	 * happens when the customer cannot be read or the number is too short, because those cases
	 * only break out of the switch.
	 */
	private void handleContactClick(Dialog dialog, View clicked) {
		switch (clicked.getId()) {
			case R.id.call_btn:
			case R.id.sms_btn:
				// Reads the customer from the database, so the action uses the saved phone number,
				// not any unsaved text in the form.
				ContentValues v = UserTable.readUser(userId, activity, dbHelper);
				if(v == null) {
					break;
				}
				String ph = v.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();

				// Message body built from the configured template. Each occurrence of the
				// first-name pattern is replaced by formatName mode 0, the name pattern by mode 1,
				// and the signature pattern by the configured SMS signature. String.replace
				// substitutes every occurrence.
				String msgTemplate = settings.
						getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate)).
						replace(activity.getString(R.string.smsPattern_fname), UserTable.formatName(activity, dbHelper, userId, 0)).
						replace(activity.getString(R.string.smsPattern_name), UserTable.formatName(activity, dbHelper, userId, 1)).
						replace(activity.getString(R.string.smsPattern_signature), settings.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));
				
				if(clicked.getId() == R.id.email_btn) {
					String em = v.getAsString(activity.getString(R.string.tc_user_email)).trim();
					if(em.length()<4) {
						break;
					}
					Intent email = new Intent(Intent.ACTION_SEND);
					email.putExtra(Intent.EXTRA_EMAIL, new String[]{em});
					email.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
					email.putExtra(Intent.EXTRA_TEXT, msgTemplate);
					email.setType("message/rfc822");
					startActivity(Intent.createChooser(email, getResources().getString(R.string.text_email)));
				}
				else if(clicked.getId() == R.id.sms_btn) {
					// A trimmed number shorter than 4 characters, such as "112", sends nothing,
					// but the dialog is still dismissed.
					if(ph.length()<4) {
						break;
					}
			    	PhoneIntents.sendSms(this, ph, msgTemplate);
				}
				else /* call */ {
					if(ph.length()<4) {
						break;
					}
	        		PhoneIntents.callNumber(this, ph);					
				}
				break;

            case R.id.whatsapp_btn:
            case R.id.whatsapp_ll:
                ContentValues v2 = UserTable.readUser(userId, activity, dbHelper);
                if(v2 == null) {
                    break;
                }
                // WhatsApp also uses the stored number and sends no template text.
                String ph2 = v2.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
                // The chat name is the surname column, then a space when that part is non-empty,
                // then the name column.
                String whatsAppName = "" + v2.getAsString(getString(R.string.tc_user_surname));
                if(!whatsAppName.isEmpty()) {
                    whatsAppName += " ";
                }
                whatsAppName += v2.getAsString(getString(R.string.tc_user_name));
                WhatsAppHelper.openChat(activity, ph2, whatsAppName);
                break;
        }
		dialog.dismiss();		
	}

    /**
     * Handles the buttons of the phone-number chooser that the telephone field opens when it gains
     * focus while empty. Every branch returns false.
     */
    Callback phoneNumberCallback = new Callback() {
		public boolean handleMessage(Message msg) {
			// The call-log picker is an external component. Its result arrives in onActivityResult
			// under SELECT_FROM_PHONEBOOK_REQCODE, with the number in the "cn" extra.
			if(msg.arg1 == R.id.from_calllog_btn) {
				if(isCallLogLibInstalled(activity) != true) {
					showCallLogRequired(activity);
					return false;
				}

				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClassName(getString(R.string.libcalllog_pkg), getString(R.string.libcalllog_clist_act));
				
				// Passes the current theme to the picker in the "thi" extra.
				i.putExtra("thi", ThemeUtils.currentTheme(activity));

				startActivityForResult(i, SELECT_FROM_PHONEBOOK_REQCODE);
			}
			else if(msg.arg1 == R.id.enter_number_btn) {
				// Focus and keyboard are requested 30 ms later, from a new posted message, not
				// inside this callback. Any exception from the view or input service is ignored.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						try {
							EditText et = (EditText) findViewById(R.id.tel_no);
							et.requestFocus();
	
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
						} catch (Exception e) {
						}
					}
				}, 30);
			}
			return false;
		}
	};

    /**
     * Checks for the library's service component, not the list activity that is launched. It
     * returns true when at least one service resolves for that explicit class name.
     */
    public static boolean isCallLogLibInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setClassName(context.getString(R.string.libcalllog_pkg), context.getString(R.string.libcalllog_clist_srvc));
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
        return services.size() > 0;
    }
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout is styled by it.
        ThemeUtils.applyTheme(activity);

		// Android requires window features to be requested before content is set, so this call
		// must stay before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.create_user);

		// When PurchaseKeys reports expiry, the ad view is hidden and adView stays null, which the
		// lifecycle methods below check.
		if(PurchaseKeys.isAdbExpired(activity)) {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}
		else  {
			final AdConsentManager adCM = new AdConsentManager();

			adView = (AdView) findViewById(R.id.adView);
			// The ad request is built by AdConsentManager from the activity.
			adView.loadAd(adCM.createAdRequest(activity));

			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		}

		settings = new DbInitializer(getApplicationContext());		
		dbHelper  = new DatabaseHelper(this.getApplicationContext());
		// Snapshot of config values. See the appSettings field.
		appSettings = DbInitializer.loadConfigValues(this.getApplicationContext());
		
		firstNameField = (EditText) findViewById(R.id.first_name);
		lastNameField = (EditText) findViewById(R.id.name);
		telNoField = (EditText) findViewById(R.id.tel_no);
		emailField = (EditText) findViewById(R.id.email);
		noteField = (EditText) findViewById(R.id.note);
        groupButton = (Button) findViewById(R.id.customer_group_sel_btn);
			
		userTable = this.getApplicationContext().getResources().getString(R.string.db_tbl_user);
		NO_ID = -1L;
		// A missing "user_db_id" extra yields NO_ID and puts the screen in create mode.
		userId = getIntent().getLongExtra("user_db_id", NO_ID);
        telHint = "";
		servantId = getIntent().getLongExtra("servant_id", NO_ID);
		
		// The contact dialog is opened with "?" as its title.
		findViewById(R.id.callsms_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showContactDialog(view, "?");
			}
		});

		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick( View view) {
				saveUser(view);
			}
		});
		// A new customer has nothing to delete, so the button is hidden. For an existing one the
		// dialog gets true only when a device contact is linked, and deleteCallback removes that
		// contact only when msg.arg2 is 1.
		ImageButton delBtn = (ImageButton) findViewById(R.id.delete_btn);
		if(userId == NO_ID) {
			delBtn.setVisibility(View.GONE);
		}
		else {
			delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(phonebookId>0) {
						DeleteDialog.showDeleteDialog(view, "?", deleteCallback, true);
					}
					else {
						DeleteDialog.showDeleteDialog(view, "?", deleteCallback, false);
					}
				}
			});
		}
		((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick( View view) {
				saveUser(view);
			}
		});
		groupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The chosen group comes back to servantCallback with its id in msg.obj.
				GroupSelectDialog.showGroupSelectDialog(activity, dbHelper, servantCallback);
			}
		});
		((ImageView)findViewById(R.id.edit_cu_group_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the editor for the group currently on the button. Its return lands in the
				// else branch of onActivityResult, which re-reads the group and redraws the
				// button.
				Intent i = new Intent(getApplicationContext(), UpdateServantActivity.class);
                i.putExtra("servant_id", selectedServantId);
				startActivityForResult(i, getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
			}
		});		
		findViewById(R.id.add_altcn_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// New alternative contact: "pi" -1 asks for a new record, "pt" is 2, and "pc" is
				// the parent customer. For an unsaved customer that parent is NO_ID, the same
				// value that saveUser's insert branch and cancel branch pass to AltContactDao and
				// PetDao.
				Intent i = new Intent(getApplicationContext(), AddEditVEpersonActivity.class);
				i.putExtra("pi", -1);
				i.putExtra("pt", 2);
				i.putExtra("pc", userId);
				startActivityForResult(i, getResources().getInteger(R.integer.CREATE_VE_PERSON_ACTIVITY_ID));
			}
		});
		
		findViewById(R.id.add_pet_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AddEditPetActivity.class);
				// New pet owned by userId, passed in "pod". It may be NO_ID while the customer is
				// unsaved.
				i.putExtra("pod", userId);
				startActivityForResult(i, getApplicationContext().getResources().getInteger(R.integer.CREATE_PET_ACTIVITY_ID));
			}
		});

		// Unlike the dialog path, this uses the e-mail text currently in the field, saved or not.
		// It does nothing for an unsaved customer or for an address shorter than 2 characters
		// after trim.
		ImageView email_now = (ImageView) findViewById(R.id.email_now);
		email_now.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(userId == NO_ID) {
					return;
				}
				if(((EditText) findViewById(R.id.email)).getText().toString().trim().length()<2) {
					return;
				}
				String em = ((EditText) findViewById(R.id.email)).getText().toString().trim();
								
				// Same template substitution as in handleContactClick. The names come from the
				// stored customer, not from the form.
				String msgTemplate = settings.
						getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate)).
						replace(activity.getString(R.string.smsPattern_fname), UserTable.formatName(activity, dbHelper, userId, 0)).
						replace(activity.getString(R.string.smsPattern_name), UserTable.formatName(activity, dbHelper, userId, 1)).
						replace(activity.getString(R.string.smsPattern_signature), settings.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));
				
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{em});
				email.putExtra(Intent.EXTRA_SUBJECT, "... ?");
				email.putExtra(Intent.EXTRA_TEXT, msgTemplate);
				email.setType("message/rfc822");
				startActivity(Intent.createChooser(email, getResources().getString(R.string.text_email)));
			}
		});

		// Passes the trimmed note text as the "tx" extra to the search screen.
		ImageView search_in_map = (ImageView) findViewById(R.id.ico_search_text);
		search_in_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent search_intent = new Intent(getApplicationContext(), SearchTextAct.class);
				String search = ((EditText) findViewById(R.id.note)).getText().toString().trim();
				search_intent.putExtra("tx", search);
				startActivity(search_intent);
			}
		});

		ImageView insert_hrsep = (ImageView) findViewById(R.id.ico_hrsep);
		insert_hrsep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.note)).append("\n------\n");
			}
		});

		ImageView insert_timestamp = (ImageView) findViewById(R.id.ico_dt);
		insert_timestamp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Date and time use the device's locale formats, and the stamp is appended to the
				// end of the note.
				DateFormat df = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				DateFormat tf = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.note)).append(" * " + df.format(new Date()) + "  " + tf.format(new Date()) + " *  ");
			}
		});

		// Offers the call-log or manual-entry chooser only when the field gains focus while empty.
		// Losing focus, or focusing a field that already holds text, does nothing.
		telNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				EditText editText = null;
				if(!hasFocus) {
					return;
				}
				else {
					editText = (EditText) view;
				}
				if( (editText.getText().toString()==null) || editText.getText().toString().isEmpty()) {
					ButtonDialog.showButtonDialog(activity, phoneNumberCallback, R.layout.phone_number_dlg, 
						new int[] { R.id.from_calllog_btn, R.id.enter_number_btn, R.id.dialog_cancel_btn },
						getString(R.string.text_tel_no), Gravity.CENTER);
				}
			}
		});

		activityHelper = new ActivityHelper();
		activityHelper.init(activity);

	}
	

	
	/**
	 * Resumes the ad only when ads were set up in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(adView!=null) {
			adView.resume();
		}
	}

	/**
	 * The shared dbHelper is closed here, so callbacks that use it must not run after destruction.
	 */
	@Override
	protected void onDestroy() {
		if(adView!=null) {
			adView.destroy();
		}
		dbHelper.close();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		if(adView!=null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Styles the group button by matching constId against the 15 SERVANT*_CONST_ID resources in
	 * order. For example, a value equal to SERVANT3_CONST_ID selects service3_selector. Every path
	 * sets the text to groupName and records servantId as selectedServantId.
	 */
	private void setServantButton(long servantId, int constId, String groupName) {
		int resid = R.drawable.service1_selector;
		int textColor = 0xFFFFFFFF;
		
		if(constId == getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
			resid = R.drawable.service1_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
			resid = R.drawable.service2_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
			resid = R.drawable.service3_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
			resid = R.drawable.service4_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
			resid = R.drawable.service5_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
			resid = R.drawable.service6_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
			resid = R.drawable.service7_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
			resid = R.drawable.service8_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
			resid = R.drawable.service9_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
			resid = R.drawable.service10_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
			resid = R.drawable.service11_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
			resid = R.drawable.service12_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
			resid = R.drawable.service13_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
			resid = R.drawable.service14_selector;
		}
		else if(constId == getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
			resid = R.drawable.service15_selector;
		}
		else {
            groupButton.setTextColor(textColor);
            groupButton.setText(groupName);
            selectedServantId = servantId;
            return;
		}

		groupButton.setBackgroundResource(resid);
		textColor = 0xFFFFFFFF;
		groupButton.setTextColor(textColor);
		groupButton.setText(groupName);
        selectedServantId = servantId;
	}

	/**
	 * Receives the group picked in GroupSelectDialog. msg.obj holds the group id as a Long. The
	 * label joins surname and name with no separator, and the group's const id picks the button
	 * style.
	 */
	Callback servantCallback = new Callback() {
		public boolean handleMessage(Message msg) {
			long servantId = (Long) msg.obj;
            String groupName;

            ContentValues v = ServantDao.getServantValues(getApplicationContext(), servantId);
			groupName = v.getAsString(getResources().getString(R.string.tc_servant_surname));
			groupName += v.getAsString(getResources().getString(R.string.tc_servant_name));

			setServantButton(servantId, v.getAsInteger(getResources().getString(R.string.tc_servant_const_id)), groupName);
			return true;
		}
	};

	/**
	 * Refreshes the form from the stored customer and then rebuilds both child lists. Fields are
	 * filled only when blank, so user edits survive the repeated calls from onStart and
	 * onActivityResult. When the customer row is missing, the header and fields are skipped, but
	 * the lists are still rebuilt for this id.
	 */
	private void loadUser(long userId) {
		ContentValues cv;
		
		cv = UserTable.readUser(userId, activity, dbHelper);
		if(cv != null) {
			((TextView)findViewById(R.id.hdr_label)).
				setText(getResources().getString(R.string.text_act_title_new_customer) 
						+ " : "
						+ cv.getAsString(getResources().getString(R.string.tc_user_surname))
						+ " "
						+ cv.getAsString(getResources().getString(R.string.tc_user_name))
					);
			// Group stored on the customer. It is applied below only when no group has been chosen
			// yet.
			long groupId = cv.getAsLong(getResources().getString(R.string.tc_user_group_dbId));

			if(firstNameField.getText().toString().trim().length()==0){
				firstNameField.setText(cv.getAsString(getResources().getString(R.string.tc_user_surname)));
			}
			if(lastNameField.getText().toString().trim().length()==0){
				lastNameField.setText(cv.getAsString(getResources().getString(R.string.tc_user_name)));
			}

			if(telNoField.getText().toString().trim().length()==0){
				telNoField.setText(cv.getAsString(getResources().getString(R.string.tc_user_tel_no)));
			}
			if(emailField.getText().toString().trim().length()==0) {
				emailField.setText(cv.getAsString(getResources().getString(R.string.tc_user_email)));
			}
			if(((EditText)findViewById(R.id.address)).getText().toString().trim().length()==0) {
				((EditText)findViewById(R.id.address)).setText(cv.getAsString(getResources().getString(R.string.tc_user_address)));
			}
			if(noteField.getText().toString().trim().length()==0) {
				noteField.setText(cv.getAsString(getResources().getString(R.string.tc_user_note)));
			}

			// On the first load only, the checkbox is reset and then ticked for a positive
			// phonebook id, so the user's choice is kept on later loads.
			Integer pid = cv.getAsInteger(getResources().getString(R.string.tc_user_phonebook_id));
			// Example: on the first load a stored phonebook id of 12 ticks the box. If the user
			// unticks it and then adds a pet, the reload on return finds firstLoad false and keeps
			// the box unticked.
			boolean firstLoad = !phoneChkLoaded;
			phoneChkLoaded = true;
			if(firstLoad)
				((CheckBox)findViewById(R.id.chk_cp_to_phone)).setChecked(false);
			// A stored id of 0 or less is copied into phonebookId but leaves the box unticked.
			if(pid!=null) {
				phonebookId = pid.intValue();
				if(phonebookId > 0 && firstLoad) {
					((CheckBox)findViewById(R.id.chk_cp_to_phone)).setChecked(true);
				}
			}
			// Skipped once a group is on the button, so a group picked in the dialog is not
			// overwritten by the stored one.
			if(selectedServantId == -1) {
				cv = ServantDao.getServantValues(this, groupId);
				if(cv!=null && userId != NO_ID) {
					if(cv != null ) {
						setServantButton(groupId, cv.getAsInteger(getResources().getString(R.string.tc_servant_const_id)),
								cv.getAsString(getResources().getString(R.string.tc_servant_surname))
								+ cv.getAsString(getResources().getString(R.string.tc_servant_name)));
					}
				}
			}
		}
		
		//
		// user alternative contacts
		//
		LinearLayout altcnListLayout = (LinearLayout) findViewById(R.id.altcn_list_llayout);
		// The list is cleared first so that each reload does not duplicate rows.
		altcnListLayout.removeAllViews();
		// Margins shared by every contact and pet block added below.
		final LinearLayout.LayoutParams af = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		af.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

		int nAltCn = 0;
		// For an unsaved customer this queries the rows whose parent is NO_ID, that is, contacts
		// added during this session.
		ArrayList<ReservationPetRow> vepersons = AltContactDao.queryByParent(userId, activity, dbHelper);
		if(vepersons!=null) {
			for (final ReservationPetRow vep : vepersons) 
			{
				// A reference of -1 means name, phone and address are stored inline in the contact
				// row. Any other value points to another customer, whose name, phone and address
				// are read from the user table. The note always comes from the contact row.
				long lref = vep.getValues().getAsLong(getResources().getString(R.string.tc_altcn_refusr_dbId)).longValue();
				String description = "";
				String name = "";
				String tel = "";
				String address = "";
				if(lref == -1) {
					name = vep.getValues().getAsString(getResources().getString(R.string.tc_altcn_sname));
					name += " " + vep.getValues().getAsString(getResources().getString(R.string.tc_altcn_name));
					tel = vep.getValues().getAsString(getResources().getString(R.string.tc_altcn_tel));
					address = vep.getValues().getAsString(getResources().getString(R.string.tc_altcn_address));
					description = vep.getValues().getAsString(getResources().getString(R.string.tc_altcn_note));
				}
				else {
					cv = UserTable.readUser(lref, activity, dbHelper);
					name = cv.getAsString(getResources().getString(R.string.tc_user_surname));
					name += " " + cv.getAsString(getResources().getString(R.string.tc_user_name));
					tel = cv.getAsString(getResources().getString(R.string.tc_user_tel_no));
					address = cv.getAsString(getResources().getString(R.string.tc_user_address));
					description = vep.getValues().getAsString(getResources().getString(R.string.tc_altcn_note));
				}
				
				final TableLayout.LayoutParams tp = new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				tp.setMargins(
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
				);
				
				// The block records the contact's id as itemId. The delete callback matches that
				// id to remove this block without a full reload.
				TableLayout tl = new ContactRowLayout(activity, vep.getId());
				tl.setColumnShrinkable(1, true);
				tl.setPadding(
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
				tl.setBackgroundColor(0x1a888888);
				tl.setOrientation(TableLayout.VERTICAL);
				// Content descriptions number the blocks "fli_0", "fli_1", and so on, in list
				// order.
				tl.setContentDescription("fli_" + nAltCn++);
				tl.setClickable(true);
				tl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The edit/delete dialog reports back to altContactCallback with the
						// button id in arg1 and this contact's id in obj.
						EditDeleteDialog.showEditDeleteDialog(vep.getId(), 5, view, getResources().getString(R.string.text_alt_contact), altContactCallback);
					}
				});
								
				// Each block has four label/value rows: name (bold), phone, address and
				// description. Only the name label uses the orange text colour.
				TextView lbl = new TextView(activity);
				TextView val = new TextView(activity);
				lbl.setTextAppearance(activity, R.style.add_user_label_style);
				lbl.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textOrangeColor));
				val.setTextAppearance(activity, R.style.add_user_label_style);
				val.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
				lbl.setText(getResources().getString(R.string.text_itemName)+" ");
				val.setTypeface(null, Typeface.BOLD);
				val.setText(name);
				TableRow tr = new TableRow(activity);
				tr.addView(lbl);
				val.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
				tr.addView(val);
				tl.addView(tr, tp);

				lbl = new TextView(activity);
				val = new TextView(activity);
				lbl.setTextAppearance(activity, R.style.add_user_label_style);
				lbl.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textBlueColor));
				val.setTextAppearance(activity, R.style.add_user_label_style);
				val.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
				lbl.setText(getResources().getString(R.string.text_tel_no)+" ");
				val.setText(tel);
				tr = new TableRow(activity);
				tr.addView(lbl);
				val.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
				tr.addView(val);
				tl.addView(tr, tp);

				lbl = new TextView(activity);
				val = new TextView(activity);
				lbl.setTextAppearance(activity, R.style.add_user_label_style);
				lbl.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textBlueColor));
				val.setTextAppearance(activity, R.style.add_user_label_style);
				val.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
				lbl.setText(getResources().getString(R.string.text_address)+" ");
				val.setText(address);
				
				tr = new TableRow(activity);
				tr.addView(lbl);
				val.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
				tr.addView(val);
				tl.addView(tr, tp);

				lbl = new TextView(activity);
				val = new TextView(activity);
				lbl.setTextAppearance(activity, R.style.add_user_label_style);
				lbl.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textBlueColor));
				val.setTextAppearance(activity, R.style.add_user_label_style);
				val.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
				lbl.setText(getResources().getString(R.string.text_Description)+" ");
				val.setText(description);
				tr = new TableRow(activity);
				tr.addView(lbl);
				val.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
				tr.addView(val);
				tl.addView(tr, tp);

				altcnListLayout.addView(tl, af);
			}
		}

        //
        // user pets
        //
        LinearLayout petsListLayout = (LinearLayout) findViewById(R.id.pets_list_llayout);
        // Pets are rebuilt from scratch on every load, like the contacts above.
        petsListLayout.removeAllViews();

        int nPets = 0;
        ArrayList<ReservationPetRow> pets = PetDao.loadByOwner(userId, activity, dbHelper);
        if(pets!=null) {
            for (final ReservationPetRow pet : pets) {
                // Only a positive vet reference is looked up, using formatName mode 2. Otherwise
                // the vet row stays empty.
                long lref = pet.getValues().getAsLong(getResources().getString(R.string.tc_pet_vet_id)).longValue();
                String vet = "";
                if(lref > 0) {
                    vet = UserTable.formatName(activity, dbHelper, lref, 2);
                }
                String petName = pet.getValues().getAsString(getResources().getString(R.string.tc_pet_name));

                // The species id is resolved to the species name, and the breed id below is
                // resolved to the breed name in the same way.
                lref = pet.getValues().getAsLong(activity.getString(R.string.tc_pet_species_id)).longValue();
                ContentValues speciesValues = SpeciesDao.getSpeciesValues(lref, activity, dbHelper);
                String petSpeciesName = speciesValues.getAsString(getString(R.string.tc_species_name));

                lref = pet.getValues().getAsLong(activity.getString(R.string.tc_pet_breed_id)).longValue();
                ContentValues breedValues = BreedDao.getBreedValues(lref, activity, dbHelper);
                String petBreedName = breedValues.getAsString(getResources().getString(R.string.tc_breed_name));

                String sex = pet.getValues().getAsString(getResources().getString(R.string.tc_pet_sex));

                final TableLayout.LayoutParams tp;
                tp = new TableLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                // Rows inside pet blocks use fixed 3-pixel vertical margins, not the dimension
                // resource used for contacts.
                tp.setMargins(0, 3, 0, 3);

                TableLayout tl = new ContactRowLayout(activity, pet.getId());
                tl.setColumnShrinkable(1, true);
                tl.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
                tl.setBackgroundColor(0x1a888888);
                tl.setOrientation(TableLayout.VERTICAL);
                tl.setContentDescription("fli_" + nPets++);
                tl.setClickable(true);
                tl.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Pet taps report to petCallback with the button id in arg1 and the pet id
                        // in obj.
                        EditDeleteDialog.showEditDeleteDialog(pet.getId(), 5, view, getResources().getString(R.string.text_pet), petCallback);
                    }
                });

                TextView lbl = new TextView(activity);
                TextView val = new TextView(activity);
                lbl.setTextAppearance(activity, R.style.add_user_label_style);
                lbl.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textOrangeColor));
                val.setTextAppearance(activity, R.style.add_user_label_style);
                val.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                lbl.setText(getResources().getString(R.string.text_pet_name)+" ");
                val.setTypeface(null, Typeface.BOLD);
                val.setText(petName);
                TableRow tr = new TableRow(activity);
                tr.addView(lbl);
                val.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                tr.addView(val);
                tl.addView(tr, tp);

                lbl = new TextView(activity);
                val = new TextView(activity);
                lbl.setTextAppearance(activity, R.style.add_user_label_style);
                lbl.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textBlueColor));
                val.setTextAppearance(activity, R.style.add_user_label_style);
                val.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                lbl.setText(getResources().getString(R.string.text_pet_species)+" ");
                val.setText(petSpeciesName);
                tr = new TableRow(activity);
                tr.addView(lbl);
                val.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                tr.addView(val);
                tl.addView(tr, tp);

                lbl = new TextView(activity);
                val = new TextView(activity);
                lbl.setTextAppearance(activity, R.style.add_user_label_style);
                lbl.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textBlueColor));
                val.setTextAppearance(activity, R.style.add_user_label_style);
                val.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                lbl.setText(getResources().getString(R.string.text_pet_breed)+" ");
                val.setText(petBreedName);
                tr = new TableRow(activity);
                tr.addView(lbl);
                val.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                tr.addView(val);
                tl.addView(tr, tp);

                lbl = new TextView(activity);
                val = new TextView(activity);
                lbl.setTextAppearance(activity, R.style.add_user_label_style);
                lbl.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textBlueColor));
                val.setTextAppearance(activity, R.style.add_user_label_style);
                val.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                lbl.setText(getResources().getString(R.string.text_pet_sex)+" ");
                val.setText(sex);
                tr = new TableRow(activity);
                tr.addView(lbl);
                val.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                tr.addView(val);
                tl.addView(tr, tp);

                lbl = new TextView(activity);
                val = new TextView(activity);
                lbl.setTextAppearance(activity, R.style.add_user_label_style);
                lbl.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textBlueColor));
                val.setTextAppearance(activity, R.style.add_user_label_style);
                val.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                lbl.setText(getResources().getString(R.string.text_pet_vet)+" ");
                val.setText(vet);
                tr = new TableRow(activity);
                tr.addView(lbl);
                val.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                tr.addView(val);
                tl.addView(tr, tp);

                petsListLayout.addView(tl, af);
            }
        }

	}

	/**
	 * Handles edit and delete from the contact dialog and ignores every other button. Edit reopens
	 * the contact screen, whose return reloads the lists through onActivityResult. Delete asks for
	 * confirmation, removes the database row, then removes the matching block in place.
	 */
	Callback altContactCallback = new Callback() {
		public boolean handleMessage(Message msg) {
			if(msg.arg1 != R.id.edit_btn && msg.arg1 != R.id.delete_btn) {
				return false;
			}
			final long altId = (Long) msg.obj;
			if(msg.arg1 == R.id.edit_btn)
			{
				Intent editVePerson = new Intent(getApplicationContext(), AddEditVEpersonActivity.class);
				// An existing contact is edited by passing its id in "pi". The type "pt" stays 2,
				// as when creating one.
				editVePerson.putExtra("pi", altId);
				editVePerson.putExtra("pt", 2);
				startActivityForResult(editVePerson, getResources().getInteger(R.integer.CREATE_VE_PERSON_ACTIVITY_ID));
			}
			else {
				// The confirmation dialog is anchored to the screen's delete button view.
				DeleteDialog.showDeleteDialog(findViewById(R.id.delete_btn), "?", new Callback() {
					public boolean handleMessage(Message msg) {
						if(msg.arg1 != R.id.ok_btn) {
							return false;
						}
						AltContactDao.deleteById(altId, activity, dbHelper);
						
						// The index is declared outside the loop so that, after break, it still
						// points at the block to remove. If no block matches, nothing is removed
						// from the view.
						int i=0;
						boolean found = false;
						for(; i<((LinearLayout) activity.findViewById(R.id.altcn_list_llayout)).getChildCount(); i++)
						{
							if ((((LinearLayout) activity.findViewById(R.id.altcn_list_llayout)).getChildAt(i) instanceof ContactRowLayout)
								&& (((ContactRowLayout) ((LinearLayout) activity.findViewById(R.id.altcn_list_llayout)).getChildAt(i)).itemId == altId)
							)
							{
								found = true;
								break;
							}
						}
						if(found==true)
						{
							((LinearLayout) activity.findViewById(R.id.altcn_list_llayout)).removeViewAt(i);
						}
						return false;
					}
				}, false);
			}
			return false;
		}
	};

	/**
	 * Same edit/delete flow as altContactCallback, applied to pets.
	 */
	Callback petCallback = new Callback() {
		public boolean handleMessage(Message msg) {
			if(msg.arg1 != R.id.edit_btn && msg.arg1 != R.id.delete_btn) {
				return false;
			}
			final long petId = (Long) msg.obj;
			if(msg.arg1 == R.id.edit_btn)
			{
				Intent editPet = new Intent(getApplicationContext(), AddEditPetActivity.class);
				// The pet id goes in "pd" and the owner in "pod", so the editor keeps the pet
				// attached to this customer.
				editPet.putExtra("pd", petId);
				editPet.putExtra("pod", userId);
				startActivityForResult(editPet, getResources().getInteger(R.integer.CREATE_PET_ACTIVITY_ID));
			}
			else {
				DeleteDialog.showDeleteDialog(findViewById(R.id.delete_btn), "?", new Callback() {
					public boolean handleMessage(Message msg) {
						if(msg.arg1 != R.id.ok_btn) {
							return false;
						}
						// Deletes the pet from the database, then removes the block whose itemId
						// equals petId.
						PetDao.deleteById(petId, activity, dbHelper);

						int i=0;
						boolean found = false;
						for(; i<((LinearLayout) activity.findViewById(R.id.pets_list_llayout)).getChildCount(); i++)
						{
							if ((((LinearLayout) activity.findViewById(R.id.pets_list_llayout)).getChildAt(i) instanceof ContactRowLayout)
									&& (((ContactRowLayout) ((LinearLayout) activity.findViewById(R.id.pets_list_llayout)).getChildAt(i)).itemId == petId)
									)
							{
								found = true;
								break;
							}
						}
						if(found==true)
						{
							((LinearLayout) activity.findViewById(R.id.pets_list_llayout)).removeViewAt(i);
						}
						return false;
					}
				}, false);
			}
			return false;
		}
	};

	/**
	 * Handles both the OK and Cancel buttons and always returns true. On OK it writes the form
	 * into the user table, syncs the device contact, returns the customer id with RESULT_OK and
	 * finishes. Any other view id does nothing.
	 */
	public boolean saveUser(View view) {
		Intent result = new Intent();
		if (view.getId() == R.id.ok_btn) 
		{
			// Saving needs at least one name field with 2 or more characters after trim. For
			// example, "A" and "" leave the screen open, while "Al" and "" save.
			if(firstNameField.getText().toString().trim().length()<2 && lastNameField.getText().toString().trim().length()<2) {
				return true;
			}
			DatabaseHelper dbh;			
			ContentValues vnote = new ContentValues();
			long rowId;
			// A separate helper used only for this save and closed after the write.
			dbh  = new DatabaseHelper(this.getApplicationContext());
			vnote.clear();
			vnote.put(getResources().getString(R.string.tc_user_group_dbId), selectedServantId);
			// The first-name field is stored in the surname column and the last-name field in the
			// name column. loadUser reads them back the same way.
			vnote.put(getResources().getString(R.string.tc_user_surname), firstNameField.getText().toString().trim());
			vnote.put(getResources().getString(R.string.tc_user_name), lastNameField.getText().toString().trim());
			vnote.put(getResources().getString(R.string.tc_user_tel_no), telNoField.getText().toString().trim());
			vnote.put(getResources().getString(R.string.tc_user_email), emailField.getText().toString().trim());
			vnote.put(getResources().getString(R.string.tc_user_address), ((EditText)findViewById(R.id.address)).getText().toString().trim());
			vnote.put(getResources().getString(R.string.tc_user_note), noteField.getText().toString().trim());
			
			if(((CheckBox)findViewById(R.id.chk_cp_to_phone)).isChecked()) {
				// A device contact is created only when none is linked yet or the customer is new.
				// For example, an existing customer with phonebookId 57 skips this step and is
				// updated further down.
				if((userId != NO_ID && phonebookId==NO_ID) || userId == NO_ID) {
					// When requestPermissions returns true, the save stops here and nothing is
					// written.
					if(true == PermissionHelper.requestPermissions(this, new Handler(), 1)) {
						return true;
					}

					phonebookId = ContactsHelper.insertContact(
							activity,
							firstNameField.getText().toString().trim(),
							lastNameField.getText().toString().trim(),
							telNoField.getText().toString().trim(),
							emailField.getText().toString().trim(),
							((EditText)findViewById(R.id.address)).getText().toString().trim()
					);
				}
			}
			else {
				// Unticking the box deletes the linked device contact only when the device can
				// send SMS and the GSM setting is "Y". Otherwise the link is kept.
				if(PhoneIntents.isSmsCapable(activity.getApplicationContext())
						&& appSettings.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")) {
					if(phonebookId>0) {
						if(true == PermissionHelper.requestPermissions(this, new Handler(), 1)) {
							return true;
						}
						ContactsHelper.deleteRawContact(activity, phonebookId);
						phonebookId = -1;
					}
				}
			}
			
			if(userId != NO_ID) {
				String[] args = { "" + userId };
				// The link id, -1 when there is none, is written along with the other fields.
				vnote.put(getResources().getString(R.string.tc_user_phonebook_id), Integer.valueOf(phonebookId));
				if(phonebookId>0) {
					ContactsHelper.updateContact(
							activity,
							phonebookId, 
							firstNameField.getText().toString().trim(),
							lastNameField.getText().toString().trim(),
							telNoField.getText().toString().trim(),
							emailField.getText().toString().trim(),
							((EditText)findViewById(R.id.address)).getText().toString().trim());
				}
				dbh.getWritableDatabase().update(userTable, vnote, "_id = ?", args);						
			}
			else {
				// insertOrThrow raises an exception if the row cannot be inserted. The new row id
				// becomes userId, so later code and the result use it.
				rowId = dbh.getWritableDatabase().insertOrThrow(userTable, null, vnote);
				userId = rowId;
				String[] args = { "" + userId };
				// The values are cleared so that the follow-up update writes only the phonebook
				// id.
				vnote.clear();
				vnote.put(getResources().getString(R.string.tc_user_phonebook_id), Integer.valueOf(phonebookId));
				dbh.getWritableDatabase().update(userTable, vnote, "_id = ?", args);
				
				// Contacts and pets added while the customer was unsaved are handed to the new id
				// through these DAO calls.
				AltContactDao.updateParent(userId, activity, dbHelper);
                PetDao.reassignOwner(userId, activity, dbHelper);
			}
			dbh.close();
			
			// The names in the result are the untrimmed field texts.
			result.putExtra("user_db_id", userId);
			result.putExtra(this.getApplicationContext().getResources().getString(R.string.tc_user_surname), firstNameField.getText().toString());
			result.putExtra(this.getApplicationContext().getResources().getString(R.string.tc_user_name), lastNameField.getText().toString());
			result.putExtra("servant_db_id", servantId);
			setResult(RESULT_OK, result);
			finish();
		}
		// Cancel never writes the customer. An existing customer returns RESULT_OK with its id and
		// the current field texts. A new one deletes the contacts and pets parented to NO_ID and
		// returns RESULT_CANCELED.
		if(view.getId() == R.id.cancel_btn) {
			result.putExtra("servant_db_id", servantId);
			if(userId != NO_ID) {
				result.putExtra("user_db_id", userId);
				result.putExtra(this.getApplicationContext().getResources().getString(R.string.tc_user_surname), firstNameField.getText().toString());
				result.putExtra(this.getApplicationContext().getResources().getString(R.string.tc_user_name), lastNameField.getText().toString());
				setResult(RESULT_OK, result);
			}
			else {
				AltContactDao.deleteByParent(NO_ID, activity, dbHelper);
				PetDao.deleteByOwner(NO_ID, activity, dbHelper);
				setResult(RESULT_CANCELED, result);
			}
			finish();
		}
		return true;
	}
	
	/**
	 * Confirmation handler for deleting the customer. It acts only on the OK button and only for a
	 * saved customer. Dependents are deleted first: reservations, alternative contacts, pets, then
	 * the user row. The caller receives RESULT_OK with user_db_id set to NO_ID.
	 */
	Callback deleteCallback = new Callback() {
		public boolean handleMessage(Message msg) {
			if(msg.arg1 != R.id.ok_btn) {
				return false;
			}
			if(false==(userId != NO_ID)) {
				return false;
			}
			DatabaseHelper dbh  = new DatabaseHelper(getApplicationContext());
			String[] args = { "" + userId };

            // The linked device contact is removed only when the device can send SMS, the GSM
            // setting is "Y", a contact is linked, and the dialog reported arg2 equal to 1.
            if(PhoneIntents.isSmsCapable(activity.getApplicationContext())
					&& appSettings.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")) {
                if(phonebookId>0) {
                    if(msg.arg2 == 1) {
                        ContactsHelper.deleteRawContact(activity, phonebookId);
                    }
                }
            }

			ReservationRepository.deleteByUserId(userId, activity, dbHelper);
			AltContactDao.deleteByParent(userId, activity, dbHelper);
            PetDao.deleteByOwner(userId, activity, dbHelper);
            dbh.getWritableDatabase().delete(userTable, "_id = ?", args);
			dbh.close();
			
			Intent result = new Intent();
			result.putExtra("user_db_id", NO_ID);
			setResult(RESULT_OK, result);
			finish();
			return false;
		}
	};
	/**
	 * The call-log return copies the "cn" extra into the phone field. resultCode is not checked,
	 * so any returned intent that carries "cn" is applied. Every other return refreshes the group
	 * button and reloads the form.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == SELECT_FROM_PHONEBOOK_REQCODE) {
			if(data==null) {
				return;
			}
			if(data.hasExtra("cn")==false) {
				return;
			}
			telNoField.setText(data.getStringExtra("cn"));
		}
		else {
			ContentValues sv = null;
			// With no group chosen, the default group is selected and stored in selectedServantId.
			// Otherwise the chosen group is re-read, which picks up edits made in the group
			// editor.
			if(selectedServantId == -1) {
				sv = ServantDao.getDefaultServant(activity, dbHelper);
				if(sv != null) {
					selectedServantId = sv.getAsLong(BaseColumns._ID);
				}
			}
			else {
				sv = ServantDao.getServantById(selectedServantId, activity, dbHelper);
			}
			if(sv != null) {
				String groupName = sv.getAsString(getResources().getString(R.string.tc_servant_surname));
				groupName += sv.getAsString(getResources().getString(R.string.tc_servant_name));
	
				setServantButton(selectedServantId, sv.getAsInteger(getResources().getString(R.string.tc_servant_const_id)), groupName);
			}
			// Reloads fields that are still blank and rebuilds the contact and pet lists, so items
			// added or edited in a child screen appear.
			loadUser(userId);
		}
	}
	/**
	 * Runs each time the screen becomes visible. For a new customer it prefills the phone number,
	 * the names and the default group before loadUser. Every prefill is guarded by an empty check,
	 * so user input is kept.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		((TextView)findViewById(R.id.hdr_label)).
			setText(getResources().getString(R.string.text_act_title_new_customer) + " : " + "?"
				);

		// The number from PhoneIntents is tried first. The intent extra below is used only if the
		// field is still empty.
		if(userId == NO_ID) {
			if(telNoField.getText().toString().trim().length()==0){
				telNoField.setText(PhoneIntents.getDialedNumber());
			}
		}

		if(userId == NO_ID) {
			((ImageButton) findViewById(R.id.delete_btn)).setEnabled(false);
			try
			{
				if(telNoField.getText().toString().trim().length()==0) {
					// The extra key is the resource name of the phone column. Any exception while
					// reading it is ignored.
					telHint = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_tel_no));
					telNoField.setText(telHint);
				}
			}catch(Exception e){}
			try
			{
				if((firstNameField.getText().toString().trim().length()==0)
						&& (lastNameField.getText().toString().trim().length()==0)
				) {
					// The same hint goes into both name fields, and only when both are blank.
					nameHint = getIntent().getStringExtra(this.getApplicationContext().getResources().getString(R.string.tc_user_name));
					firstNameField.setText(nameHint);
					lastNameField.setText(nameHint);
				}
			}catch(Exception e){}

			long defId = ServantDao.getDefaultServantId(this.getApplicationContext());
			defaultServantId = defId;
			
			if(selectedServantId == -1)
			{
				ContentValues cv;
				cv = ServantDao.getServantValues(this.getApplicationContext(), defId);
				// Without a usable default group the screen closes, and loadUser is not reached.
				if(cv == null || cv.size() == 0) {
					finish();
					return;
				}
				else {
					int constId = cv.getAsInteger(getResources().getString(R.string.tc_servant_const_id));
					String groupName = cv.getAsString(getResources().getString(R.string.tc_servant_surname));
					groupName += cv.getAsString(getResources().getString(R.string.tc_servant_name));
					setServantButton(defId, constId, groupName);
				}
			}
		}
		// Runs for both new and existing customers.
		loadUser(userId);
	}

	/**
	 * Shows a notice that the call-log library is required, titled "!", built by CallLogLibDialog.
	 */
	public static void showCallLogRequired(Activity act) {
		CallLogLibDialog.show(act, "!", 
			act.getString(R.string.text_CallLogLibRequired),
				 "http://www.vendor.example/apps/CallLogLib");
	}
	/**
	 * Forwards every permission result to PermissionHelper, with a new Handler on the current
	 * thread.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults);
	}

}
