/*
 * Settings screen for a reservation app. It reads the config table into `configValues` through
 * `DbInitializer`, wires every control in `onCreate`, and fills in the displayed values in
 * `onStart`, which runs again each time the screen returns from a child activity. Choices from
 * dialogs come back through the `Handler.Callback` fields. Some callbacks write straight to the
 * database, while others only set fields (`reservMode`, `numDaysOnMainView`, `keepDays`,
 * `labelMode`, `groupId`) that `saveSettings` writes on OK. Backup and restore run in
 * `BackupRestoreTask`. After a restore or a sync, the activity restarts itself with the "rst"
 * extra.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdView;

import app.common.AdConsentManager;
import app.common.DbInitializer;
import app.common.BackupManager;
import app.common.BackupFile;
import app.common.ButtonDialog;
import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.GroupSelectDialog;
import app.common.ListDialogHelper;
import app.common.NameEditDialog;
import app.common.OrientationHelper;
import app.common.PermissionHelper;
import app.common.PhoneIntents;
import app.common.PurchaseKeys;
import app.common.ReminderDialog;
import app.common.ServantDao;
import app.common.ThemeUtils;
import app.common.VolumeDialog;
import app.common.WebCalUpdateState;

import gmin.app.reservations.pht.free.ntbcp.ActNetDriveBcp;
import gmin.app.reservations.pht.free.rmd.ReminderService;
import gmin.app.reservations.pht.free.sync.BTmainActivity;
import gmin.app.reservations.pht.free.webcal.ActWebCal;

import docfile.DocumentFileWrapper;

import helpers.BatteryOptimiserChecker;
import app.dialog.StyledDialog;
import helpers.VersionInfo;

import registration.AppRegistration;

import report.ReportWriter;

import views.AppointmentButton;
import views.BlockShape;
import views.ReservationMode;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class AppConfigActivity extends Activity
{
	/**
	 * Set only when ads are shown; stays null when `PurchaseKeys.isAdbActive` is true, which is
	 * why every lifecycle method checks it for null.
	 */
	private AdView adView;
	/**
	 * Task type codes passed to `BackupRestoreTask`; `doInBackground` and `onPostExecute` branch
	 * on them.
	 */
	private  static int TASK_BACKUP = 1;
	private  static int TASK_RESTORE = 2;
	/**
	 * Pending reservation mode. The two mode buttons flip it, and `saveSettings` writes it as an
	 * integer resource value.
	 */
	ReservationMode reservMode;
	
	DbInitializer settings = null;
	DatabaseHelper dbHelper = null;

	/**
	 * Snapshot of the config table, keyed by parameter name. It is reloaded in `onStart` and after
	 * a volume change, so a read from it sees the last reload, not the live table.
	 */
	ContentValues configValues = null;
	
	/**
	 * Rebuilt on every `onStart`; only one of the two sits in the mode container at a time, and
	 * clicking it swaps in the other.
	 */
	AppointmentButton entireDayBtn = null;
	AppointmentButton halfDayBtn = null;

	/**
	 * Directory for local backups. A blank stored value falls back to the external storage root.
	 */
	private String backupPath = null;
	/**
	 * Lets the anonymous listeners and the inner task reach the activity without qualifying
	 * `this`.
	 */
	private Activity activity = this;
	/**
	 * Path of the last backup file, written by the background task or by child results and read on
	 * the UI thread by `showBackupResultDialog` and the "ntbcp" branch.
	 */
	String backupFilePath = null;
	/**
	 * Source that a `TASK_RESTORE` run reads; it must be set before that task is executed.
	 */
	Uri restoreUri = null;
	Handler handler = null;

	String ringtoneTitle = null;
	String ringtoneUri = null;
	
	/**
	 * Values of -1 or empty mean "not loaded yet": `onStart` fills them from the config only in
	 * that case, so a choice made in a dialog survives a later `onStart` until OK saves it.
	 */
	private long groupId = -1;
	private int numDaysOnMainView = -1;
	private String keepDays = "";
	private int labelMode = -1;
	/**
	 * Default reminder minutes, reset to -1 in `onStart` and kept at -1 when the stored value does
	 * not parse.
	 */
	int rmdMinutes = -2;
	int smsRmdMinutes = -2;
	/**
	 * Mode as first loaded; `saveSettings` compares it with `reservMode` to detect a mode change.
	 */
	private ReservationMode initialReservMode = null;

	public AppConfigActivity()
	{
		// the listener is created but never registered
		new TimePickerDialog.OnTimeSetListener()
		{
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				
			}
		};
	}

	/**
	 * Wires the listeners and static widget states; the values that depend on the config are shown
	 * by `onStart`, which runs after this.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.config_panel_layout);

		// Ads load only when the ad-free key is not active; otherwise the view is hidden and
		// `adView` stays null.
		if (!PurchaseKeys.isAdbActive(activity)) {
			AdConsentManager adConsentManager = new AdConsentManager();
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adConsentManager.createAdRequest(activity));
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}

		settings = new DbInitializer(getApplicationContext());
		configValues = DbInitializer.loadConfigValues(getApplicationContext());
		dbHelper = new DatabaseHelper(getApplicationContext());
		handler = new Handler();
		groupId = -1;

		ThemeUtils.initThemeButton(activity, (Button) findViewById(R.id.uiThemeSel_btn));
		findViewById(R.id.uiThemeSel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ThemeUtils.showThemeSelector(activity);
			}
		});

		// Backup path from config; a blank value becomes the external storage directory. `onStart`
		// repeats the same fallback.
		backupPath = configValues.getAsString(getResources().getString(
				R.string.app_cfg_param_bcp_path));
		if (backupPath.trim().equals("")) {
			backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		// Any stored mode other than `R_MODE_ENTIRE_DAY` counts as half-day.
		if (configValues.getAsInteger(
				getApplicationContext().getResources().getString(
								R.string.app_cfg_param_reservMode)).intValue() == getApplicationContext()
				.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY)) {
			reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
		} else {
			reservMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;
		}
		// Set only on the first pass, so later mode toggles can be compared against the loaded
		// value.
		if (initialReservMode == null) {
			initialReservMode = reservMode;
		}

		// The path, backup and restore controls all go through `handleBackupClick`, which
		// dispatches on the clicked view's id.
		findViewById(R.id.backup_path).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				handleBackupClick(view, "");
			}
		});
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				saveSettings(view);
			}
		});
		findViewById(R.id.webcalendar_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(getApplicationContext(), ActWebCal.class);
				startActivityForResult(intent, 31045);
			}
		});
		findViewById(R.id.group_select_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				GroupSelectDialog.showGroupSelectDialog(activity, dbHelper, groupCallback);
			}
		});
		// Does nothing when there is no default servant, because the child screen needs its `_id`.
		findViewById(R.id.sort_groups_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ContentValues srv = ServantDao.getDefaultServant(activity, dbHelper);
				if (srv == null) {
					return;
				}
				Intent intent = new Intent(getApplicationContext(), SetGrpListPositionAct.class);
				intent.putExtra("id", srv.getAsLong("_id"));
				startActivityForResult(intent, 83930);
			}
		});
		findViewById(R.id.enable_groups_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(getApplicationContext(), ActGroupMenuItems.class);
				startActivityForResult(intent, 83941);
			}
		});
		findViewById(R.id.resources_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				startActivityForResult(new Intent(getApplicationContext(), ResourcesListAct.class),
						getResources().getInteger(R.integer.RESOURCES_LIST_ACT_ID));
			}
		});
		findViewById(R.id.numOfViewDays_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ListDialogHelper.showListDialog(activity, activity.getString(R.string.text_numDaysOnMainView),
						ListDialogHelper.MODE_NUM_OF_WEEKS, numOfWeeksCallback);
			}
		});
		findViewById(R.id.deleteAfter_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ListDialogHelper.showListDialog(activity, activity.getString(R.string.text_keep_days),
						ListDialogHelper.MODE_DELETE_AFTER, keepDaysCallback);
			}
		});
		findViewById(R.id.rsvBtnLabelMode_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ListDialogHelper.showListDialog(activity, activity.getString(R.string.text_use_as_btn_label),
						ListDialogHelper.MODE_RSV_BUTTON_TEXT, labelModeCallback);
			}
		});
		// Opens an edit dialog prefilled with the shown password; `passwordCallback` stores the
		// result right away.
		findViewById(R.id.bcp_password_et).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				String s = ((TextView) findViewById(R.id.bcp_password_et)).getText().toString();
				String pass = (s == null) ? "" : s;
				NameEditDialog.showNameEditDialog(activity, getString(R.string.text_PasswordC), pass,
						passwordCallback);
			}
		});
		findViewById(R.id.bcp_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				handleBackupClick(view, "");
			}
		});
		findViewById(R.id.rst_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				handleBackupClick(view, "");
			}
		});
		findViewById(R.id.sync_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, BTmainActivity.class);
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(intent, 119);
			}
		});

		// On a device that can neither send SMS nor call, the SMS and call rows are hidden;
		// `onStart` and `saveSettings` use the same test before touching those views.
		if (!PhoneIntents.isSmsCapable(activity) &&
				!PhoneIntents.isVoiceCapable(activity)) {
			((RelativeLayout) findViewById(R.id.useSmsCall_rl)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.smsSignText_ll)).setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.rmdAlert_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// The ringtone picker's answer arrives as request code 121 in `onActivityResult`,
				// which takes the title and URI from it.
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
						activity.getString(R.string.text_rmdAudioName));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
				startActivityForResult(intent, 121);
			}
		});
		((Button) findViewById(R.id.rmdVol_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// The stored volume is a raw stream level kept as a string; the dialog starts from
				// it.
				int vol = Integer.parseInt(configValues.getAsString(
						activity.getString(R.string.appCfg_rmdVolume)));
				VolumeDialog.showVolumeDialog(activity, dbHelper, vol, ringtoneUri, volumeCallback);
			}
		});
		((Button) findViewById(R.id.alertPeriod_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// The five button ids map to 3000 to 30000 ms in `alertPeriodCallback`, which
				// saves the choice immediately.
				ButtonDialog.showButtonDialog(activity, alertPeriodCallback, R.layout.sel_alert_period_dlg,
						new int[] { R.id.per_3000ms, R.id.per_5000ms, R.id.per_10000ms,
								R.id.per_15000ms, R.id.per_30000ms },
						activity.getString(R.string.text_AlarmRepeatingC), 17);
			}
		});

		// Both checkboxes are set before `autoSmsListener` is attached below, so restoring their
		// state here does not start a permission request.
		if (DbInitializer.getConfigValue(activity,
				activity.getString(R.string.appCfg_autoSmsOnRsvCreated)).equals("1")) {
			((CheckBox) findViewById(R.id.sms_oncreated_cb)).setChecked(true);
		} else {
			((CheckBox) findViewById(R.id.sms_oncreated_cb)).setChecked(false);
		}
		if (DbInitializer.getConfigValue(activity,
				activity.getString(R.string.appCfg_autoSmsOnRsvCancelled)).equals("1")) {
			((CheckBox) findViewById(R.id.sms_oncancelled_cb)).setChecked(true);
		} else {
			((CheckBox) findViewById(R.id.sms_oncancelled_cb)).setChecked(false);
		}

		// Checking either box without SMS permission posts, after 120 ms, a reset of both boxes
		// plus a permission request. Unchecking then calls this listener with `isChecked` false,
		// which does nothing.
		CompoundButton.OnCheckedChangeListener autoSmsListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked && !ReminderService.hasRequiredPermissions(activity)) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run()
						{
							((CheckBox) findViewById(R.id.sms_oncreated_cb)).setChecked(false);
							((CheckBox) findViewById(R.id.sms_oncancelled_cb)).setChecked(false);
							ReminderService.requestSmsPermission(activity);
						}
					}, 120);
				}
			}
		};

		((CheckBox) findViewById(R.id.setGridLines_cb)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The grid-lines flag goes straight to shared preferences instead of waiting for
				// OK; `onStart` sets the box from the same preference.
				SharedPreferences.Editor prefsEd = activity.getSharedPreferences(
						activity.getPackageName(), MODE_PRIVATE).edit();
				prefsEd.putBoolean(getString(R.string.shPref_showGridLines), isChecked);
				prefsEd.commit();
			}
		});
		((CheckBox) findViewById(R.id.sms_oncreated_cb)).setOnCheckedChangeListener(autoSmsListener);
		((CheckBox) findViewById(R.id.sms_oncancelled_cb)).setOnCheckedChangeListener(autoSmsListener);

		// All five template editors share request code 31044 and differ only in the "md" extra (0
		// to 4); `onActivityResult` then refreshes every template button.
		findViewById(R.id.msg_simple_pattern_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
				intent.putExtra("md", new Integer(0));
				startActivityForResult(intent, 31044);
			}
		});
		findViewById(R.id.msg_ext_pattern_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
				intent.putExtra("md", new Integer(1));
				startActivityForResult(intent, 31044);
			}
		});
		findViewById(R.id.sms_rmd_pattern_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
				intent.putExtra("md", new Integer(2));
				startActivityForResult(intent, 31044);
			}
		});
		findViewById(R.id.sms_oncreated_pattern_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
				intent.putExtra("md", new Integer(3));
				startActivityForResult(intent, 31044);
			}
		});
		findViewById(R.id.sms_oncancelled_pattern_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
				intent.putExtra("md", new Integer(4));
				startActivityForResult(intent, 31044);
			}
		});
		findViewById(R.id.paid_info_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, PurchaseProdAct.class);
				startActivity(intent);
			}
		});

		// Any exception from the version display is swallowed, leaving the store button without a
		// listener.
		try {
			final VersionInfo versionInfo = new VersionInfo();
			versionInfo.showVersion(getApplicationContext(), (TextView) findViewById(R.id.appVersion_tv));
			findViewById(R.id.appStore_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					versionInfo.openStore(activity, "", false);
				}
			});
		} catch (Exception e) {}

		// The backup password lives in shared preferences, not in the config table.
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		((TextView) findViewById(R.id.bcp_password_et)).setText(
				prefs.getString(getString(R.string.appBackupPass_shPrefName), ""));

		// The eight ids are the options of the reminder layout; `rmdMinutesCallback` receives the
		// minutes in `arg1` and the label in `obj`.
		findViewById(R.id.defaultRsvRmd_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ReminderDialog.showOptionDialog(activity, activity.getString(R.string.text_Remind),
						R.layout.sel_rmd_dlg,
						new int[] { R.id.btn_normd, R.id.rmd_0d7, R.id.rmd_0d8, R.id.rmd_0d11,
								R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19 },
						rmdMinutesCallback);
			}
		});
		findViewById(R.id.defaultRsvSmsRmd_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// A device that cannot send SMS ignores the tap. Without permission, the tap only
				// requests it, so the dialog opens on a later tap once permission is granted.
				if (!PhoneIntents.isSmsCapable(activity)) {
					return;
				}
				if (!ReminderService.hasRequiredPermissions(activity)) {
					new Handler().post(new Runnable() {
						@Override
						public void run()
						{
							ReminderService.requestSmsPermission(activity);
						}
					});
				} else {
					ReminderDialog.showOptionDialog(activity, activity.getString(R.string.text_SmsRemind),
							R.layout.sel_sms_rmd_dlg,
							new int[] { R.id.btn_normd, R.id.rmd_0d7, R.id.rmd_0d8, R.id.rmd_0d11,
									R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19 },
							smsRmdMinutesCallback);
				}
			}
		});
	}

	/**
	 * Returns null, so no managed dialogs are created by id.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		return null;
	}

	/**
	 * Releases the ad view and the database helper that every config write in this class uses.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (adView != null) {
			adView.destroy();
		}

		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	@Override
	protected void onPause()
	{
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	/**
	 * A result of 0 from `PermissionHelper` re-enters the restore path, so the restore the
	 * permission request interrupted carries on.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int res = PermissionHelper.handlePermissionResult(this, new Handler(),
				requestCode, permissions, grantResults);
		if (res == 0) {
			handleBackupClick(findViewById(R.id.rst_btn), "");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Runs on every return to the screen, including after child activities, so it reloads the
	 * config and redraws every value-bearing widget.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		int r = 0;
		try {
			// "rst" is removed after it is read, so the battery check below runs once per restart
			// intent, not on every later `onStart`.
			r = getIntent().getIntExtra("rst", 0);
			getIntent().removeExtra("rst");
		} catch (Exception e) {}

		if (r == 1) {
			// With pending reminders and no battery-optimisation exemption, an info dialog is
			// shown whose callback asks for the exemption.
			boolean rPend = ReservationRepository.hasPendingReminder(activity, dbHelper);
			if (rPend) {
				BatteryOptimiserChecker batteryOptimiserChecker = 
						new BatteryOptimiserChecker();
				if (!batteryOptimiserChecker.isExempt(activity)) {
					ThemeUtils.showInfoDialog(activity,
							activity.getString(R.string.text_batteryOptimiserOFFrequired),
							null, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							batteryOptimiserChecker.requestExemption(activity);
							return false;
						}
					});
				}
			}
		}
		
		// Reloaded so that changes made by child activities or by a restore show up here.
		configValues = DbInitializer.loadConfigValues(getApplicationContext());
		
		if (backupPath.trim().equals("")) {
			backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		String s = backupPath.replace("/mnt", "");
		if (s.length() > 12) {
			s = s.substring(0, 7);
		}
		
		// Writes "ntbcp" as false and disables and hides the cloud controls, so the backup task's
		// cloud branch reads false afterwards unless the flag is set again.
		hideCloudBackup();
		
		// -1 is the fallback when the stored reminder value is missing or not a number.
		rmdMinutes = -1;
		try {
			rmdMinutes = Integer.parseInt(
					DbInitializer.getConfigValue(activity, getString(R.string.appCfg_defaultRsvRmd)));
		} catch (Exception e) {
		}
		((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(
				ReminderDialog.reminderLabel(activity, rmdMinutes));
		updateRmdIcon();
		
		smsRmdMinutes = -1;
		try {
			smsRmdMinutes = Integer.parseInt(
					DbInitializer.getConfigValue(activity, getString(R.string.appCfg_defaultRsvSmsRmd)));
		} catch (Exception e) {
		}
		((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(
				ReminderDialog.reminderLabel(activity, smsRmdMinutes));
		updateSmsRmdIcon();

		setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));

		// Half the screen width minus two dialog margins, e.g. 1080 px wide with a 16 px margin
		// gives 540 - 32 = 508 px.
		int reservBtnWidth = (getResources().getDisplayMetrics().widthPixels / 2 - getResources()
				.getDimensionPixelSize(R.dimen.dialog_btn_margin) * 2);

		int reservBtnHeight = getResources().getDimensionPixelSize(
				R.dimen.cfg_panel_btn_height);

		SharedPreferences prefs = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, getResources()
						.getDimensionPixelSize(R.dimen.datepicker_hdr_height));
		lp.setMargins(0, 0, 0, 0);
		
		// The click handler shows the half-day button and sets half-day mode, so the visible
		// button tracks `reservMode` after a toggle.
		entireDayBtn = new AppointmentButton(
				getApplicationContext(), -1L, ReservationMode.RESERV_MODE_ENTIRE_DAY, BlockShape.SQUARE,
				reservBtnWidth, reservBtnHeight, 1.0f, -10971284,
				-10971284, -10971284, R.drawable.service1_selector);

		entireDayBtn
		.setContentDescription("reservModeBtn");
		entireDayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				((LinearLayout) findViewById(R.id.reserv_mode_button_container))
						.removeAllViews();
				((LinearLayout) findViewById(R.id.reserv_mode_button_container))
						.addView(halfDayBtn, lp);
				((LinearLayout) findViewById(R.id.reserv_mode_button_container))
						.invalidate();

				reservMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;
			}
		});

		halfDayBtn = new AppointmentButton(
				getApplicationContext(), -1L, ReservationMode.RESERV_MODE_FROM_HALF_DAY, BlockShape.SLASH,
				reservBtnWidth, reservBtnHeight, 1.0f, -10971284,
				-10971284, -10971284, R.drawable.service1_selector);

		halfDayBtn.setContentDescription("reservModeBtn");
		halfDayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				((LinearLayout) findViewById(R.id.reserv_mode_button_container))
						.removeAllViews();
				((LinearLayout) findViewById(R.id.reserv_mode_button_container))
						.addView(entireDayBtn, lp);
				((LinearLayout) findViewById(R.id.reserv_mode_button_container))
						.invalidate();

				reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
			}
		});

		
		((LinearLayout) findViewById(R.id.reserv_mode_button_container))
				.removeAllViews();
		// The initial button is chosen from the stored config value.
		if (configValues.getAsInteger(
				getApplicationContext().getResources().getString(
								R.string.app_cfg_param_reservMode)) == getApplicationContext()
				.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY)) {
			((LinearLayout) findViewById(R.id.reserv_mode_button_container))
					.addView(entireDayBtn, lp);
		} else {
			((LinearLayout) findViewById(R.id.reserv_mode_button_container))
			.addView(halfDayBtn, lp);
		}
		((LinearLayout) findViewById(R.id.reserv_mode_button_container))
				.invalidate();
		
		// Falls back to 14 days when the stored value does not parse.
		if (numDaysOnMainView == -1) {
			try {
				numDaysOnMainView = Integer.parseInt(configValues
						.getAsString(activity.getResources().getString(
								R.string.app_cfg_param_numDaysOnMainView)));
			} catch (Exception e) {
				numDaysOnMainView = 14;
			}
		}
		updateNumOfDaysLabel();
		
		// When the default servant lookup fails, for example when none exists, the exception is
		// swallowed and `groupId` stays -1.
		if (groupId == -1) {
			try {
				ContentValues srv = ServantDao.getDefaultServant(activity, dbHelper);
				groupId = srv.getAsLong("_id");
				
				showSelectedGroup(groupId, 
						srv.getAsInteger(getResources().getString(R.string.tc_servant_const_id)),
						srv.getAsString(getResources().getString(R.string.tc_servant_surname)) +
						srv.getAsString(getResources().getString(R.string.tc_servant_name)));
			} catch (Exception e) {
			}
		}
		
		// `keepDays` holds one of the tokens that `keepDaysCallback` sets ("DAY", "WEEK", "MONTH",
		// "YEAR", "ALWAYS"); other values leave the label unchanged.
		if (keepDays == null || keepDays.isEmpty()) {
			keepDays = configValues.getAsString(activity.getResources().getString(
								R.string.app_cfg_param_keep_days));
		}
		updateDeleteAfterLabel();
		
		if (labelMode == -1) {
			labelMode = configValues.getAsInteger(
					getResources().getString(R.string.app_cfg_param_use_as_label));
		}
		updateLabelModeLabel();
		
		
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		if (prefs.getBoolean(getString(R.string.shPref_showGridLines), true)) {
			((CheckBox) findViewById(R.id.setGridLines_cb)).setChecked(true);
		} else {
			((CheckBox) findViewById(R.id.setGridLines_cb)).setChecked(false);
		}
		
		
		String val;
		// The GSM flag is stored as "Y" or "N" and is shown only on SMS- or call-capable devices,
		// matching the rows hidden in `onCreate`.
		if (PhoneIntents.isSmsCapable(activity) ||
				PhoneIntents.isVoiceCapable(activity)) {
			val = configValues.getAsString(
					getResources().getString(R.string.app_cfg_param_useGsm)).trim();
			if (val.equals("Y")) {
				((CheckBox) findViewById(R.id.useSmsCall_cb)).setChecked(true);
			} else {
				((CheckBox) findViewById(R.id.useSmsCall_cb)).setChecked(false);
			}
			
			refreshTemplateButtons();
		}
		
		
		
		// Creates the backup directory if it is missing; failures are ignored.
		File bcpPath = new File(backupPath);
		if (!bcpPath.isDirectory()) {
			try {
				bcpPath.mkdirs();
			} catch (Exception e2) {
			}
		}
		
		
		// The picker's result is kept across `onStart`; the config is used only when nothing was
		// picked. A missing or empty title shows "?".
		if (ringtoneTitle == null) {
			ringtoneTitle = configValues.getAsString(
					getApplicationContext().getResources()
					.getString(R.string.appCfg_rmdToneName));
		}
		if (ringtoneUri == null) {
			ringtoneUri = configValues.getAsString(
					getApplicationContext().getResources()
					.getString(R.string.appCfg_rmdToneUriStr));	
		}
		if (ringtoneTitle == null) ringtoneTitle = "?";
		if (ringtoneTitle.isEmpty()) ringtoneTitle = "?";
		((Button) findViewById(R.id.rmdAlert_btn)).setText(ringtoneTitle);

		val = configValues.getAsString(
				getApplicationContext().getResources()
				.getString(R.string.appCfg_rmdVolume));
		// Percent is level times 100 divided by the music stream maximum, using integer division,
		// e.g. level 7 of 15 gives 700 / 15 = 46, shown as "46 %".
		int n = Integer.parseInt(val);
		AudioManager audioManager = (AudioManager) activity
				.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		((Button) findViewById(R.id.rmdVol_btn)).setText("" + n * 100 /
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 
				" %");
		
		// 10000 ms is the default when the alert period is missing or not a number.
		n = 10 * 1000;
		try {
			n = Integer.parseInt(DbInitializer.getConfigValue(activity, 
					activity.getString(R.string.appCfg_alertPeriodMs)));
		} catch (Exception e) {}
		((Button) findViewById(R.id.alertPeriod_btn))
			.setText(activity.getString(periodTextRes(n)));
		
		// Filled from config only while the field is empty, so text the user typed survives a
		// later `onStart`.
		if (((EditText) findViewById(R.id.paymentUnits_et)).getText().toString() == null ||
				((EditText) findViewById(R.id.paymentUnits_et)).getText().toString().isEmpty()) {
			((EditText) findViewById(R.id.paymentUnits_et)).setText(
					configValues.getAsString(
						activity.getString(R.string.appCfg_paymentUnits)));
		}
		
		highlightPaymentUnits();
		
		// The last sync time is stored as epoch milliseconds and shown as day, short month, year
		// and 24-hour time; values of three characters or fewer are not shown.
		val = configValues.getAsString(getApplicationContext().getResources().getString(
				R.string.app_cfg_param_lastSyncTs));
		if (val != null && val.trim().length() > 3) {
			long millis = Long.parseLong(val);
			Calendar cd = Calendar.getInstance();
			cd.setTimeInMillis(millis);
			((TextView) findViewById(R.id.sync_date))
					.setText(String.format(Locale.getDefault(), "%te-%tb-%tY %tR", cd, cd, cd, cd));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Dispatches on the view id. The path control asks for registration and returns false, the
	 * backup control runs a backup when registered and requests access otherwise, and the restore
	 * control first requests permissions.
	 */
	public boolean handleBackupClick(View view, String path)
	{
		if (view.getId() == R.id.backup_path) {
			AppRegistration appReg = new AppRegistration();
			appReg.requestRegistration(activity);

			return false;
		} else if (view.getId() == R.id.bcp_btn) {
			AppRegistration appReg = new AppRegistration();
			if (true == appReg.isRegistered(activity)) {
				new BackupRestoreTask(TASK_BACKUP, getResources().getString(R.string.text_backup_waitMsg)).execute();
			} else {
				appReg.requestAccess(activity);
			}
		} else if (view.getId() == R.id.rst_btn) {
			// If a permission request was issued it returns true here, and
			// `onRequestPermissionsResult` calls back into this method once the user answers.
			boolean reqRead = PermissionHelper.requestPermissions(this,
					new Handler(), 1);
			if (reqRead) {
				return true;
			}

			getSharedPreferences(getPackageName(), MODE_PRIVATE);
			AppRegistration appReg = new AppRegistration();
			Uri uri = null;
			// Without registration the restore starts from a null URI; otherwise it uses the
			// persisted folder URI.
			if (false == appReg.isRegistered(activity)) {
				uri = null;
			} else {
				uri = appReg.getPersistedUri(activity);
			}
			appReg.restoreFromUri(activity, uri);
		}

		return true;
	}

	/**
	 * Each setting is an UPDATE on the config row whose name column equals the parameter key. An
	 * UPDATE changes nothing when no row has that name, so the rows must already exist.
	 */
	public boolean saveSettings(View view)
	{
		AutoCompleteTextView customerEditView = (AutoCompleteTextView) findViewById(R.id.customer_edit);

		if (view.getId() == R.id.ok_btn) {
			dbHelper.getWritableDatabase().setVersion(1);
			dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			dbHelper.getWritableDatabase().setLockingEnabled(true);
			
			String tbl = getApplicationContext().getResources().getString(
					R.string.db_tbl_config);
			
			
			ContentValues values = null;
			
			int rMode;

			values = new ContentValues();
			// The enum is mapped back to the integer resources that `onCreate` and `onStart`
			// compare against.
			if (reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY) {
				rMode = getApplicationContext().getResources().getInteger(
								R.integer.R_MODE_ENTIRE_DAY);
			} else {
				rMode = getApplicationContext().getResources().getInteger(
								R.integer.R_MODE_FROM_HALF_DAY);
			}
			values.clear();
			values.put(getApplicationContext().getResources().getString(
							R.string.tc_cfg_param_value), rMode);
			String where2 = getApplicationContext().getResources().getString(
					R.string.tc_cfg_param_name)
					+ " = ?";
			// One selection-args array is reused, and only its single name value changes before
			// each update.
			String[] selectionArgs2 = { "" };
			selectionArgs2[0] = getApplicationContext().getResources()
					.getString(R.string.app_cfg_param_reservMode);

			dbHelper.getWritableDatabase().update(tbl, values, where2,
					selectionArgs2);
			
			
			
			values.clear();
			// Saves 14 when the value was never loaded.
			if (numDaysOnMainView == -1) numDaysOnMainView = 14;
			values.clear();
			values.put(getApplicationContext().getResources().getString(
							R.string.tc_cfg_param_value), numDaysOnMainView);
			where2 = getApplicationContext().getResources().getString(
					R.string.tc_cfg_param_name)
					+ " = ?";
			selectionArgs2[0] = getApplicationContext().getResources()
					.getString(R.string.app_cfg_param_numDaysOnMainView);

			dbHelper.getWritableDatabase().update(tbl, values, where2,
					selectionArgs2);
			
			
			
			
			// Stores the chosen group as the default servant; if loading failed earlier, `groupId`
			// is still -1 here.
			ServantDao.setDefaultServant(activity, dbHelper, groupId);
			
			
			values.clear();
			values.put(getApplicationContext().getResources().getString(
							R.string.tc_cfg_param_value), keepDays);
			where2 = getApplicationContext().getResources().getString(
					R.string.tc_cfg_param_name)
					+ " = ?";
			selectionArgs2[0] = getApplicationContext().getResources()
					.getString(R.string.app_cfg_param_keep_days);

			dbHelper.getWritableDatabase().update(tbl, values, where2,
					selectionArgs2);
			
			
			
			
			values.clear();
			values.put(getApplicationContext().getResources().getString(
							R.string.tc_cfg_param_value), labelMode);
			where2 = getApplicationContext().getResources().getString(
					R.string.tc_cfg_param_name)
					+ " = ?";
			selectionArgs2[0] = getApplicationContext().getResources()
					.getString(R.string.app_cfg_param_use_as_label);

			dbHelper.getWritableDatabase().update(tbl, values, where2,
					selectionArgs2);

			
			// SMS settings are saved only on capable devices, since their views are hidden
			// otherwise.
			if (PhoneIntents.isSmsCapable(activity) || 
					PhoneIntents.isVoiceCapable(activity)) {
				values.clear();
				if (((CheckBox) findViewById(R.id.useSmsCall_cb)).isChecked()) {
					values.put(getResources().getString(
								R.string.tc_cfg_param_value), "Y");
				} else {
					values.put(getResources().getString(
								R.string.tc_cfg_param_value), "N");
				}
				where2 = getResources().getString(
						R.string.tc_cfg_param_name)
						+ " = ?";
				selectionArgs2[0] = getResources().getString(
						R.string.app_cfg_param_useGsm);

				dbHelper.getWritableDatabase().update(tbl, values, where2,
						selectionArgs2);
				
				
				values.clear();
				values.put(getResources().getString(
									R.string.tc_cfg_param_value), 
							((EditText) findViewById(R.id.sms_sign)).getText()
								.toString().trim());
				where2 = getResources().getString(
						R.string.tc_cfg_param_name)
						+ " = ?";
				selectionArgs2[0] = getResources().getString(
						R.string.app_cfg_param_sms_sign);

				dbHelper.getWritableDatabase().update(tbl, values, where2,
						selectionArgs2);
			}
			
			
			// Auto-SMS flags are saved as "1" or "0" through `setConfigValue`; `onCreate` checks
			// the boxes on "1".
			if (((CheckBox) findViewById(R.id.sms_oncreated_cb))
					.isChecked()) {
				settings.setConfigValue(
						activity.getString(
								R.string.appCfg_autoSmsOnRsvCreated),
								"1");
			} else {
				settings.setConfigValue(
						activity.getString(
								R.string.appCfg_autoSmsOnRsvCreated),
								"0");
			}
			
			if (((CheckBox) findViewById(R.id.sms_oncancelled_cb))
					.isChecked()) {
				settings.setConfigValue(
						activity.getString(
								R.string.appCfg_autoSmsOnRsvCancelled),
								"1");
			} else {
				settings.setConfigValue(
						activity.getString(
								R.string.appCfg_autoSmsOnRsvCancelled),
								"0");
			}

			
			
			// Title and URI are written as they are, so a null from the picker is saved as well.
			values.clear();
			values.put(getResources().getString(
								R.string.tc_cfg_param_value), 
						ringtoneTitle);
			where2 = getApplicationContext().getResources().getString(
					R.string.tc_cfg_param_name)
					+ " = ?";
			selectionArgs2[0] = getResources()
					.getString(R.string.appCfg_rmdToneName);
			dbHelper.getWritableDatabase().update(tbl, values, where2,
					selectionArgs2);
			
			values.clear();
			values.put(getResources().getString(
								R.string.tc_cfg_param_value), 
						ringtoneUri);
			where2 = getApplicationContext().getResources().getString(
					R.string.tc_cfg_param_name)
					+ " = ?";
			selectionArgs2[0] = getResources()
					.getString(R.string.appCfg_rmdToneUriStr);
			dbHelper.getWritableDatabase().update(tbl, values, where2,
					selectionArgs2);
			
			
			
			// An empty payment-units field is not written, so the stored value stays.
			if (((EditText) findViewById(R.id.paymentUnits_et)).getText().toString() != null &&
					!((EditText) findViewById(R.id.paymentUnits_et)).getText().toString().isEmpty()) {
				values.clear();
				values.put(getResources().getString(
									R.string.tc_cfg_param_value), 
							((EditText) findViewById(R.id.paymentUnits_et)).getText()
								.toString().trim());
				where2 = getApplicationContext().getResources().getString(
						R.string.tc_cfg_param_name)
						+ " = ?";
				selectionArgs2[0] = getResources()
						.getString(R.string.appCfg_paymentUnits);
				dbHelper.getWritableDatabase().update(tbl, values, where2,
						selectionArgs2);
			}
		}

		// OK and cancel set different results; this method calls `finish` whichever view was
		// passed.
		if (view.getId() == R.id.ok_btn) {
			// A mode change since the screen first loaded records the current time through
			// `WebCalUpdateState`.
			if (initialReservMode != null && initialReservMode != reservMode) { 
				new WebCalUpdateState().setLastGridUpdate(activity, 
						System.currentTimeMillis(), 1);
			}
			
			setResult(RESULT_OK);
		} else if (view.getId() == R.id.cancel_btn) {
			setResult(RESULT_CANCELED);
		}
		finish();

		return false;
	}

	/**
	 * Ignores any result that is not a `String`. Longer input is cut, e.g. a 40-character entry is
	 * stored as its first 31 characters. The password is written to shared preferences right away
	 * and echoed into the field.
	 */
	Handler.Callback passwordCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Object s;
			if (!(msg.obj instanceof String)) return false;
			s = msg.obj;
			
			String activityPassword = (s == null) ? "" : (String) s;
			if (!activityPassword.isEmpty()) {
				if (activityPassword.length() > 32) {
					activityPassword = activityPassword.substring(0, 31);
				}
			}
			
			SharedPreferences prefs = activity.getSharedPreferences(
					activity.getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor prefsEd = prefs.edit();
			prefsEd.putString(getString(R.string.appBackupPass_shPrefName), activityPassword);
			prefsEd.commit();
			
			((TextView) findViewById(R.id.bcp_password_et)).setText(activityPassword);
			return true;
		}
	};
	
	/**
	 * `arg1` carries the chosen raw volume level.
	 */
	Handler.Callback volumeCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int n = msg.arg1;
			
			saveRmdVolume(n);

			return true;
		}
	};
	
	/**
	 * `obj` carries the servant id as a `Long`. An unknown id returns false and changes nothing.
	 * The label joins surname and name with no separator.
	 */
	Handler.Callback groupCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			long id = (Long) msg.obj;
			ContentValues values = ServantDao.getServantById(id, activity, dbHelper);
			if (values == null) {
				return false;
			}
			
			String name = values.getAsString(getResources().getString(R.string.tc_servant_surname)) +
					values.getAsString(getResources().getString(R.string.tc_servant_name));
			showSelectedGroup(id, 
					values.getAsInteger(getResources().getString(R.string.tc_servant_const_id)),
					name);

			return true;
		}
	};
	
	/**
	 * Colours the group button with the servant's drawable and records `groupId`, which
	 * `saveSettings` stores as the default servant.
	 */
	private void showSelectedGroup(long id, int constServantCode, String name) {
		((Button) activity.findViewById(R.id.group_select_btn)).setBackgroundResource(
    			ServantDao.getServantDrawable(activity, constServantCode));
		((Button) activity.findViewById(R.id.group_select_btn)).setTextColor(Color.WHITE);
		((Button) activity.findViewById(R.id.group_select_btn)).setText(name);
		groupId = id;
	}
	
	/**
	 * Maps the week buttons to 7, 14, 21 or 28 days; any other id returns without changing the
	 * value.
	 */
	Handler.Callback numOfWeeksCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int n = 0;
			
			switch (msg.arg1) {
			case R.id.btn_numOfWeeks_1w:
				n = 7;
				numDaysOnMainView = n;
			break;
			case R.id.btn_numOfWeeks_2w:
				n = 14;
				numDaysOnMainView = n;
			break;
			case R.id.btn_numOfWeeks_3w:
				n = 21;
				numDaysOnMainView = n;
			break;
			case R.id.btn_numOfWeeks_4w:
				n = 28;
				numDaysOnMainView = n;
			break;
			default:
				return true;
			}
			
			updateNumOfDaysLabel();

			return true;
		}
	};
	
	/**
	 * A null `obj` is ignored. Unlike the OK-saved settings, the minutes are written to config
	 * immediately.
	 */
	Handler.Callback rmdMinutesCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			if (msg.obj == null) return true;
			
			rmdMinutes = msg.arg1;
			
			((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText((String) msg.obj);
			updateRmdIcon();
			
	        DbInitializer.setConfigValue(activity, 
	        		getString(R.string.appCfg_defaultRsvRmd),  "" + rmdMinutes);
			
			return true;
		}
	};
	
	/**
	 * Same handling as the reminder callback, but for the SMS reminder key.
	 */
	Handler.Callback smsRmdMinutesCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			if (msg.obj == null) return true;
			
			smsRmdMinutes = msg.arg1;
			
			((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText((String) msg.obj);
			updateSmsRmdIcon();
			
	        DbInitializer.setConfigValue(activity, 
	        		getString(R.string.appCfg_defaultRsvSmsRmd),  "" + smsRmdMinutes);
			
			return true;
		}
	};
	
	/**
	 * Stores a token that `updateDeleteAfterLabel` maps back to a label; `saveSettings` writes the
	 * token itself.
	 */
	Handler.Callback keepDaysCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.arg1) {
			case R.id.btn_deleteAfter_1d:
				keepDays = "DAY";
			break;
			case R.id.btn_deleteAfter_1w:
				keepDays = "WEEK";
			break;
			case R.id.btn_deleteAfter_1m:
				keepDays = "MONTH";
			break;
			case R.id.btn_deleteAfter_1y:
				keepDays = "YEAR";
			break;
			case R.id.btn_deleteAfter_never:
				keepDays = "ALWAYS";
			break;
			default:
				return true;
			}
			
			updateDeleteAfterLabel();

			return true;
		}
	};
	
	/**
	 * Stores the integer resource value that `saveSettings` writes and `updateLabelModeLabel` maps
	 * to a label.
	 */
	Handler.Callback labelModeCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.arg1) {
			case R.id.btn_rsvBtnText_title:
				labelMode = getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE);
			break;
			case R.id.btn_rsvBtnText_name:
				labelMode = getResources().getInteger(R.integer.OPT_LABEL_USE_NAME);
			break;
			case R.id.btn_rsvBtnText_grp:
				labelMode = getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP);
			break;
			default:
				return true;
			}
			
			updateLabelModeLabel();

			return true;
		}
	};
	
	/**
	 * Maps 3000, 5000, 10000, 15000 and 30000 ms to their labels; any other value gives -1.
	 */
	private int periodTextRes(int ms) {
		int res;
		switch (ms) {
		case 3000: res = R.string.text_3secs; break;
		case 5000: res = R.string.text_5secs; break;
		case 10000: res = R.string.text_10secs; break;
		case 15000: res = R.string.text_15secs; break;
		case 30000: res = R.string.text_30secs; break;
		default: res = -1; break;
		}
		
		return res;
	}
	
	/**
	 * Maps the dialog's button id to milliseconds, updates the label, and saves the value at once.
	 */
	Handler.Callback alertPeriodCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			int ms = 0;
			
			switch (msg.arg1) {
			case R.id.per_3000ms:
				ms = 3000;
			break;
			case R.id.per_5000ms:
				ms = 5000;
			break;
			case R.id.per_10000ms:
				ms = 10000;
			break;
			case R.id.per_15000ms:
				ms = 15000;
			break;
			case R.id.per_30000ms:
				ms = 30000;
			break;
			}
			
			((Button) findViewById(R.id.alertPeriod_btn))
				.setText(activity.getString(periodTextRes(ms)));
			
			DbInitializer.setConfigValue(activity, 
                    activity.getString(R.string.appCfg_alertPeriodMs), "" + ms);

			return true;
		}
	};

	/**
	 * `onPreExecute` locks the orientation and shows the spinner, `doInBackground` does the backup
	 * or restore, and `onPostExecute` unlocks the orientation and reports. The task reads and
	 * writes the activity's `backupFilePath`, `restoreUri` and `dbHelper`.
	 */
	class BackupRestoreTask extends AsyncTask<Void, Void, Integer>
	{
		int taskType;
		String waitMessage;
		/**
		 * Set only by the restore branch and read in `onPostExecute`.
		 */
		boolean success = false;

		public BackupRestoreTask(int type, String waitMsg) {
			waitMessage = waitMsg;
			taskType = type;
		}

		@Override
		protected Integer doInBackground(Void... voids)
		{
			if (taskType == TASK_BACKUP) {
				// Backs up into `backupPath`; the returned path is read later by the result dialog
				// or the "ntbcp" branch.
				backupFilePath = BackupManager.createBackup(backupPath, activity, dbHelper);
				
				SharedPreferences prefs = getSharedPreferences(getPackageName(),
						MODE_PRIVATE);
				// Without "ntbcp", a report is also written, and its exceptions are swallowed so
				// they do not affect the backup result.
				boolean b = prefs.getBoolean("ntbcp", false);
				if (b) {
					
				} else {
					try {
						ReportWriter.writeReport(activity, dbHelper, false);
					} catch (Exception e) {}
				}
			} else if (taskType == TASK_RESTORE) {
				// Restores from `restoreUri` using the current backup format version as the mode.
				int mode = BackupFile.formatVersion;
				success = (boolean) BackupManager.restoreBackup(false, mode,
						restoreUri, activity, dbHelper);
			}

			// The return value is fixed; the outcome travels in `success` and `backupFilePath`.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (activity == null) return;
			
			OrientationHelper.resetOrientation(activity);
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

			if (taskType == TASK_RESTORE) {
				// On success it shows OK, then after 400 ms finishes and relaunches this activity
				// with "rst" = 1, so the new instance reloads everything from the restored
				// database and runs the battery check in `onStart`.
				if (success) {
					((TextView) findViewById(R.id.progress_spinner_tv))
							.setText(getResources().getString(R.string.text_ok));

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run()
						{
							activity.setResult(RESULT_OK);
							activity.finish();
							
							Intent intent = new Intent(activity, activity.getClass())
							         .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							intent.putExtra("rst", 1);
							activity.startActivity(intent);
							
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
					}, 400);
				} else {
					ThemeUtils.showErrorDialog(activity,
							activity.getString(R.string.text_failed));
				}
			} else if (taskType == TASK_BACKUP) {
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
				
				SharedPreferences prefs = getSharedPreferences(getPackageName(),
						MODE_PRIVATE);
				boolean b = prefs.getBoolean("ntbcp", false);
				// With "ntbcp" set, the file path is handed to `ActNetDriveBcp` as "lbp" with "tt"
				// = 3; otherwise the local result dialog is shown.
				if (b) {
					Intent intent = new Intent(getApplicationContext(),
							ActNetDriveBcp.class);
					intent.putExtra("tt", 3);
					intent.putExtra("lbp", backupFilePath);
					startActivity(intent);
				} else {
					showBackupResultDialog();
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			OrientationHelper.lockOrientationToRotation(activity);

			((TextView) findViewById(R.id.progress_spinner_tv))
					.setText(waitMessage);
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes the file name after the last separator of `backupFilePath` and looks it up under the
	 * persisted folder URI. It returns without a dialog when there is no persisted URI or no such
	 * child.
	 */
	public void showBackupResultDialog()
	{
		String fName = "";
		if (backupFilePath != null) {
			if (backupFilePath.contains(File.separator)) {
				int idx = backupFilePath.lastIndexOf(File.separator);
				fName = backupFilePath.substring(idx + 1);
			}
		}
		
		AppRegistration appReg = new AppRegistration();
		Uri persistedUri = appReg.getPersistedUri(activity);
		if (persistedUri == null) return;
		
		DocumentFileWrapper targetDocument = DocumentFileWrapper.fromTreeUri(
				activity, persistedUri).child(fName);
		if (targetDocument == null) return;
		final Uri uri = targetDocument.getUri();

		// Shows the part after the last ':' with a leading separator, e.g. a path ending in
		// "primary:Backups/a.zip" shows "/Backups/a.zip".
		String text = uri.getPath().substring(
				uri.getPath().lastIndexOf(":") + 1);
		text = File.separator + text;
		
		// The title depends on whether the text before the first ':' contains the configured
		// primary-storage pattern.
		String title = uri.getPath().substring(0, uri.getPath().indexOf(":"))
				.contains(getString(R.string.dirUriStrPattern_primary)) ? 
				getString(R.string.text_DeviceStorageC) : 
				getString(R.string.text_SDcardStorageC);
		
		Dialog dlg = new StyledDialog(activity, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.bcp_result_dlg);
		ThemeUtils.applyDialogStyle(dlg);
		dlg.setCancelable(true);
		final Dialog dialog = dlg;
		// A missing path switches the dialog to its failure look: red text, a cancel icon and no
		// share button.
		if (backupFilePath == null || backupFilePath.isEmpty()) {
			dialog.setTitle(" !");
			((TextView) dialog.findViewById(R.id.alert_text1)).setTextColor(
					ThemeUtils.resolveThemeColor(activity, R.attr.textRedColor));
			((TextView) dialog.findViewById(R.id.alert_text1)).setText(getString(R.string.text_failed));
			((ImageButton) dialog.findViewById(R.id.ok_btn)).setImageResource(R.drawable.ic_cancel);
			((View) dialog.findViewById(R.id.share_btn)).setVisibility(View.GONE);
		} else {
			dialog.setTitle(title);
			((TextView) dialog.findViewById(R.id.alert_text1)).setMaxLines(6);
			((TextView) dialog.findViewById(R.id.alert_text1)).setText(text);
		}

		((View) dialog.findViewById(R.id.share_btn)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Shares the document URI with read permission granted to the receiver; the
				// subject is the app name, the backup label and the current date and time.
				final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		        emailIntent.setDataAndType(uri, "application/x-binary");
		        emailIntent.putExtra(Intent.EXTRA_STREAM, uri); 
		        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " +
						getString(R.string.text_BackupC) + "  " + 
						DateTimeFormats.formatDateTime(getApplicationContext(), Calendar.getInstance()));
			    startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.text_Send)));
		        
		        dialog.dismiss();
			}
		});
		((View) dialog.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * Results other than `RESULT_OK` are dropped before any request code is examined.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		
		if (resultCode != RESULT_OK) return;
		
		
		// 17032 and 17033 both apply the registration result and relocate the backup path; only
		// 17033 then starts a backup at once.
		if (requestCode == 17032) {
			AppRegistration appReg = new AppRegistration();
			appReg.handleResult(activity, data);
			if (false == appReg.isRegistered(activity)) {
				return;
			}
			
			DbInitializer.relocateBackupPath(activity);

		} else if (requestCode == 17033) {
			AppRegistration appReg = new AppRegistration();
			appReg.handleResult(activity, data);
			if (false == appReg.isRegistered(activity)) {
				return;
			}
			
			DbInitializer.relocateBackupPath(activity);

			
			new BackupRestoreTask(TASK_BACKUP, getResources().getString(R.string.text_backup_waitMsg)).execute();
			
		} else if (requestCode == 17034) {
			// A picked file whose name does not end with the backup zip suffix is not restored,
			// and no message is shown.
			AppRegistration appReg = new AppRegistration();
			restoreUri = appReg.getPickedUri(activity, data);
				
			String fName = appReg.getFileName(getApplicationContext(), restoreUri);
			if (fName.endsWith(getString(R.string.text_bcp_zipFileSuffix))) {
				new BackupRestoreTask(TASK_RESTORE,
						getResources().getString(R.string.text_restore_waitMsg)).execute();
			}

			return;
		} else if (requestCode == 31043) { // downloaded
			// A result with "tt" = 4 is ignored; otherwise a missing "nbp" shows an error, and a
			// present one restores from that local file.
			if (data.hasExtra("tt") && data.getIntExtra("tt", -1) == 4) {
				return;
			}
			if (!data.hasExtra("nbp")) {
				showMessageDialog("FATAL - cloud backup download problem !");
			} else {
				backupFilePath = data.getStringExtra("nbp");
				restoreUri = Uri.fromFile(new File(backupFilePath));
				
				new BackupRestoreTask(TASK_RESTORE, 
						getResources().getString(R.string.text_restore_waitMsg)).execute();
			}
		} else if (requestCode == getResources().getInteger(
				R.integer.MY_FILE_MANAGER_ACTIVITY_ID)) {
			// The new backup path is written to config at once, not through OK.
			backupPath = data.getStringExtra(getResources().getString(
					R.string.app_cfg_param_bcp_path));
			String s = backupPath.replace("/mnt", "");
			if (s.length() > 12) {
				s.substring(0, 7);
			}

			String tbl = getApplicationContext().getResources().getString(
					R.string.db_tbl_config);

			ContentValues values = new ContentValues();
			values.put(getResources().getString(
					R.string.tc_cfg_param_value), backupPath);
			String where = getApplicationContext().getResources().getString(
					R.string.tc_cfg_param_name)
					+ " = ?";
			String[] selectionArgs = { "" };
			selectionArgs[0] = getResources().getString(
					R.string.app_cfg_param_bcp_path);

			dbHelper.getWritableDatabase().update(tbl, values, where,
					selectionArgs);
		}
		
		// Starts a restore only when the result carries the backup-path extra.
		if (requestCode == 83928) {
			if (!data.hasExtra(getResources().getString(
					R.string.app_cfg_param_bcp_path))) {
				return;
			}
			backupFilePath = data.getStringExtra(getResources().getString(
					R.string.app_cfg_param_bcp_path));
			
			new BackupRestoreTask(TASK_RESTORE, 
					getResources().getString(R.string.text_restore_waitMsg)).execute();
		}
		
		// The title comes from the picked ringtone; a null title shows "-". Both title and URI are
		// saved on OK.
		if (requestCode == 121) {
			 Uri uri = data
					  .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		
			 ringtoneTitle = (String) (Object) data.getParcelableExtra(
					 RingtoneManager.EXTRA_RINGTONE_TYPE);
			 
			 ringtoneTitle = RingtoneManager.getRingtone(
					 getApplicationContext(), uri).getTitle(getApplicationContext());

			 ringtoneUri = (uri != null) ? uri.toString() : null;
			  
			 if (ringtoneTitle != null) {
			 	((Button) findViewById(R.id.rmdAlert_btn)).setText(ringtoneTitle);
			 } else {
				 ((Button) findViewById(R.id.rmdAlert_btn)).setText("-");
			 }
		}
		
		if (requestCode == 31044) { //选择短信模板
			refreshTemplateButtons();
		}
		
		// After a sync, the screen relaunches itself the same way as after a restore, so it shows
		// the synced data.
		if (requestCode == 119) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.setResult(RESULT_OK);
					activity.finish();
					
					Intent intent = new Intent(activity, activity.getClass())
					         .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("rst", 1);
					activity.startActivity(intent);
					
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}, 400);
		}
	}
	
	
	/**
	 * Fills the signature field and the five template buttons from config; the two auto-confirm
	 * templates have their newlines replaced by spaces so each fits on one button label.
	 */
	private void refreshTemplateButtons() {
		String s = DbInitializer.getConfigValue(activity, 
				activity.getString(R.string.app_cfg_param_sms_sign));
		EditText et = 
				(EditText) findViewById(R.id.sms_sign);
	
		et.setText(s);
	
		s = DbInitializer.getConfigValue(activity,
				activity.getString(R.string.appCfg_msgSimpleTemplate));


		Button cmd = 
				(Button) findViewById(R.id.msg_simple_pattern_btn);
		cmd.setText(s);
		
		s = DbInitializer.getConfigValue(activity,
				activity.getString(R.string.appCfg_msgExtTemplate));
		cmd = (Button) findViewById(R.id.msg_ext_pattern_btn);
		cmd.setText(s);
		
		s = DbInitializer.getConfigValue(activity, 
				activity.getString(R.string.appCfg_msgRmdTemplate));
		cmd = (Button) findViewById(R.id.sms_rmd_pattern_btn);
		cmd.setText(s);
		
		s = DbInitializer.getConfigValue(activity, 
				activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate)).
				replace("\n", " ");
		cmd = (Button) findViewById(R.id.sms_oncreated_pattern_btn);
		cmd.setText(s);
		
		s = DbInitializer.getConfigValue(activity, 
				activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate)).
				replace("\n", " ");
		cmd = (Button) findViewById(R.id.sms_oncancelled_pattern_btn);
		cmd.setText(s);
	}
	
	/**
	 * Clears the "ntbcp" preference and removes the cloud checkbox and icon from view and use.
	 */
	private void hideCloudBackup() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);
		prefs.edit().putBoolean("ntbcp", false).commit();

		((CheckBox) findViewById(R.id.cloud_cb)).setOnClickListener(null);
		((ImageView) findViewById(R.id.cloud_ico)).setImageResource(R.drawable.ic_cloud_bcp_off);
		
		
		((CheckBox) findViewById(R.id.cloud_cb)).setChecked(false);
		((CheckBox) findViewById(R.id.cloud_cb)).setEnabled(false);
		
		((ImageView) findViewById(R.id.cloud_ico)).setVisibility(View.GONE);
		((CheckBox) findViewById(R.id.cloud_cb)).setVisibility(View.GONE);
	}
	
	/**
	 * Does nothing for an empty or unrecognised token, leaving the previous label.
	 */
	private void updateDeleteAfterLabel() {
		if (keepDays == null || keepDays.isEmpty()) {
			return;
		}
		int res = -1;
		
		if (keepDays.equals("ALWAYS")) {
			res = R.string.text_keep_always;
		} else if (keepDays.equals("DAY")) {
			res = R.string.text_keep_1d;
		} else if (keepDays.equals("WEEK")) {
			res = R.string.text_keep_1w;
		} else if (keepDays.equals("MONTH")) {
			res = R.string.text_keep_1m;
		} else if (keepDays.equals("YEAR")) {
			res = R.string.text_keep_1y;
		}
		
		if (res == -1) {
			return;
		}

		((Button) activity.findViewById(R.id.deleteAfter_btn)).
				setText(activity.getString(res));
	}
	
	/**
	 * Only 7, 14, 21 and 28 have labels; other day counts leave the button text unchanged.
	 */
	private void updateNumOfDaysLabel() {
		if (numDaysOnMainView == -1) {
			return;
		}
		int res = -1;
		
		if (numDaysOnMainView == 7) {
			res = R.string.text_1week;
		} else if (numDaysOnMainView == 14) {
			res = R.string.text_2weeks;
		} else if (numDaysOnMainView == 21) {
			res = R.string.text_3weeks;
		} else if (numDaysOnMainView == 28) {
			res = R.string.text_4weeks;
		}
		
		if (res == -1) {
			return;
		}

		((Button) activity.findViewById(R.id.numOfViewDays_btn)).
				setText(activity.getString(res));
	}
	
	/**
	 * The icon depends on the minutes, with -1 covering the missing or unparsable case.
	 */
	private void updateRmdIcon() {
		int resId = ReminderDialog
				.reminderIcon(activity, rmdMinutes);
		((ImageView)findViewById(R.id.rsv_rmdmins_btn_ico)).setImageResource(resId);
	}
	
	/**
	 * A `labelMode` that matches none of the three option integers leaves the button text
	 * unchanged.
	 */
	private void updateLabelModeLabel() {

		int res = -1;
		
		if (labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
			res = R.string.text_use_title;
		} else if (labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
			res = R.string.text_use_name;
		} else if (labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP)) {
			res = R.string.text_group_name;
		}
		
		if (res == -1) {
			return;
		}

		((Button) activity.findViewById(R.id.rsvBtnLabelMode_btn)).
				setText(activity.getString(res));
	}
	
	private void updateSmsRmdIcon() {
		int resId = ReminderDialog
				.reminderIcon(activity, smsRmdMinutes);
		((ImageView)findViewById(R.id.rsv_sms_rmdmins_btn_ico)).setImageResource(resId);
	}
	
	/**
	 * Colours the first token before a comma or space, e.g. "EUR, USD" colours "EUR" (characters 0
	 * to 3). An empty field, or one starting with a separator, gives an empty first token and no
	 * colouring.
	 */
	private void highlightPaymentUnits() {
		String s = ((EditText) findViewById(R.id.paymentUnits_et)).getText().toString().trim();
		String sToSpan = null;
		String[] sList = s.split("[, ]");
		sToSpan = sList[0];
		if (sToSpan == null || sToSpan.isEmpty()) {
			return;
		}
		int fromIdx = 0;
		int toIdx = sToSpan.length();
		Spannable span = new SpannableString(s);
		int color = ThemeUtils.resolveThemeColor(activity, R.attr.textGreenColor);
		span.setSpan(new ForegroundColorSpan(color), fromIdx, toIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((EditText) findViewById(R.id.paymentUnits_et)).setText(span);
	}
	
	/**
	 * Simple cancelable dialog showing up to four lines of text.
	 */
	public void showMessageDialog(String text)
	{
		Dialog dlg = new StyledDialog(activity, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.tmessage);
		dlg.setTitle(getString(R.string.text_File));
		ThemeUtils.applyDialogStyle(dlg);
		dlg.setCancelable(true);

		final Dialog dialog = dlg;
		((TextView) dialog.findViewById(R.id.alert_text1)).setMaxLines(4);
		((TextView) dialog.findViewById(R.id.alert_text1)).setText(text);

		dialog.show();
	}
	
	/**
	 * Writes the raw level to config, reloads `configValues` so the next volume dialog starts from
	 * it, and shows the percentage, e.g. level 10 of 15 gives 1000 / 15 = 66 %.
	 */
	public void saveRmdVolume(int n) {
		String tbl = activity.getString(R.string.db_tbl_config);

		ContentValues values = new ContentValues();
		values.clear();
		values.put(activity.getString(
				R.string.tc_cfg_param_value),
				"" + n);
		String where = activity.getString(
				R.string.tc_cfg_param_name)
				+ " = ?";
		String[] selectionArgs = { "" };
		selectionArgs[0] = activity.getString(
				R.string.appCfg_rmdVolume);
		dbHelper.getWritableDatabase().update(tbl, values, where,
				selectionArgs);
		
		configValues = DbInitializer.loadConfigValues(getApplicationContext());
		AudioManager audioManager = (AudioManager) activity
				.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		((Button) findViewById(R.id.rmdVol_btn)).setText("" + n * 100
				/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + " %");
	}
}
