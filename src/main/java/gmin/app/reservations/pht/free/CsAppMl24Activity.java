/*
 * Runs the main reservation screen: it holds the selected date in
 * selectedYear/selectedMonth/selectedDay, reads it from the launch intent or falls back to today,
 * and passes it with dayCountMap to ReservationViewBuilder to draw the day grid and the cache
 * strip. onStart rebuilds the resource buttons and stores the map they return, and onResume then
 * draws the grid with that map. Tapping a reservation or cache button opens a popup that first
 * records the tapped view in selectedAppointmentView or cacheAnchorView. onItemMenuClick then
 * reads that field to find which reservation to edit, message, move, copy or delete. Tapping a
 * free slot opens a dialog whose choices go to onFreePlaceMenuClick. Handler.Callback fields
 * receive the choices made in the helper dialogs, and each reservation change is followed by a
 * redraw with the current selection.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.pht.free.rmd.AlarmAudioService;
import gmin.app.reservations.pht.free.rmd.ReminderService;
import gmin.app.reservations.pht.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.pht.free.tdl.ToDoTasksActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.backup.BackupService;
import app.common.ReservationCache;
import app.common.ReservationPetDb;
import app.common.ReservationPetRow;
import app.common.ResourceDao;
import app.common.ResourceTable;
import app.common.PhoneIntents;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.DateTimeFormats;
import app.common.DeleteDialog;
import app.common.ThemeUtils;
import app.common.PurchaseKeys;
import app.common.OptionsDialog;
import app.common.UserDao;
import app.common.WhatsAppHelper;
import app.common.InterstitialAdTask;
import app.common.UserTable;
import app.common.PermissionHelper;
import app.common.WebCalUpdateState;
import app.common.ButtonDialog;
import state.AppointmentStateHelper;
import app.dialog.StyledDialog;
import views.AppointmentButton;
import views.CacheButton;
import views.ReservationMode;

public class CsAppMl24Activity extends Activity {

	/**
	 * Static, so every instance of this activity shares it. It is replaced by the value that
	 * drawResourceButtons returns and is passed unchanged into every showDayView call. A recreated
	 * activity keeps the previous map until its own onStart draws the buttons again.
	 */
	private static HashMap<Long, Integer> dayCountMap = new HashMap<Long, Integer>();
	
	/**
	 * Set only by setCurrCachePopupMenuAnchorView, which showCachedReservationMenuPopup calls.
	 * onItemMenuClick reads it for every id outside the hour_item set, and deleteCacheItemCallback
	 * reads it too. It stays null until a cache popup has been opened.
	 */
	CacheButton cacheAnchorView;
	/**
	 * Set by showAppointmentSimpleMenuPopup before its dialog is shown. The hour_item cases of
	 * onItemMenuClick, deleteReservationCallback and showSelectedAppointmentMenu all take the
	 * reservation id from it.
	 */
	AppointmentButton selectedAppointmentView;
	
	DatabaseHelper dbHelper;
	/**
	 * Instance used for the non-static getConfigValue lookups of message templates and signatures.
	 * Other settings are read through the static DbInitializer methods.
	 */
	DbInitializer settings;
	Activity hostActivity = this;
	/**
	 * Theme level recorded in onCreate. onStart and the config-activity result compare it with the
	 * current level, and a difference finishes this activity and starts a fresh one of the same
	 * class.
	 */
	private static int startupVersion;
	/**
	 * Number of days each arrow tap moves the date. It is 0 until onStart sets it.
	 */
	int dayStep;
	private AdView adView;
	/**
	 * Created in onCreate and passed to drawResourceButtons, so it is null if that call were made
	 * earlier.
	 */
	private Handler uiHandler = null;
	ContentValues appSettingsValues = null;
	InterstitialAdTask adLoadTask;
	/**
	 * -1 marks the date as not yet chosen. onCreate replaces it with the intent extras or today.
	 * Month follows Calendar.MONTH, so it is zero-based.
	 */
	int selectedYear = -1;
	int selectedMonth = -1;
	int selectedDay = -1;
	private Activity activityContext = this;
	Intent launchIntent = null;
	/**
	 * Created at field initialisation, so it exists before onCreate. It is passed to the view
	 * builder, the ad task and the permission helper, and it also posts the delayed finish.
	 */
	Handler handler = new Handler();
	
/**
 * Receives the button chosen in the search selection dialog as msg.arg1. The two resource searches
 * share one activity and differ only in the "m" extra. Each search is started with a request code
 * that onActivityResult checks for returned y/m/d extras.
 */
final Handler.Callback searchMenuCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			Intent intent;
			switch (msg.arg1) {
			case R.id.searchbyname_btn:
				intent = new Intent(CsAppMl24Activity.this, SearchReservationActivity.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
				break;
			case R.id.searchbysrvc_btn:
			case R.id.searchbygroup_btn:
				intent = new Intent(CsAppMl24Activity.this, SearchResourceReservationAct.class);
				// Both case labels reach this code, so arg1 is tested again to pick the mode: 0
				// for the service button, 1 for the group button.
				if (msg.arg1 == R.id.searchbysrvc_btn) 
					intent.putExtra("m", 0);
				else
				if (msg.arg1 == R.id.searchbygroup_btn) 
					intent.putExtra("m", 1);
				startActivityForResult(intent, activityContext.getResources().getInteger(R.integer.SEARCH_RESOURCE_RESERVATIONS_ACT_ID));
				break;
			case R.id.searchbytext_btn:
				intent = new Intent(CsAppMl24Activity.this, SearchReservationActivity.class);
				intent.putExtra("md", SearchReservationActivity.MODE_BY_DATE);
				startActivityForResult(intent, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
				break;
			}
			// Any other arg1, including the cancel button id, falls through the switch and does
			// nothing.
			return true;
		}
	};

/**
 * Receives the option picked in the OptionsDialog, which opens from the gap_view1 icon or from
 * onCreateOptionsMenu. Most choices start a child activity whose request code onActivityResult
 * checks.
 */
final Handler.Callback optionsMenuCallback = new Handler.Callback() {
	
		@Override
		public boolean handleMessage(Message msg) {
			Intent intent;
			switch (msg.arg1) {
			case R.id.app_opt_search:
				// Opens a second dialog listing the five search buttons. Its callback is
				// searchMenuCallback. The title and the trailing 17 are passed to ButtonDialog
				// unchanged.
				ButtonDialog.showButtonDialog(activityContext, 
						searchMenuCallback, 
						R.layout.app_opt_search_sel_dlg,
					    new int[] { R.id.searchbyname_btn, R.id.searchbysrvc_btn, R.id.searchbygroup_btn, 
						  		    R.id.searchbytext_btn, R.id.dlg_cancel_btn } , 
						  	 	    activityContext.getString(R.string.text_search), 
							        17);
				break;
			
			case R.id.app_opt_customers:
				intent = new Intent(CsAppMl24Activity.this, CustomersActivity.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
				break;
			case R.id.app_opt_fmv:

				intent = new Intent(CsAppMl24Activity.this, FMVListActivity.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.EDIT_PETFOOD_ACTIVITY_ID));
				break;
			// Started without a result request and returns at once, so onActivityResult does not
			// hear from it.
			case R.id.app_opt_grpmsg:
				intent = new Intent(activityContext, MassMessageActivity2.class);
				intent.setAction(Intent.ACTION_PICK);
				startActivity(intent);
				return true;
			case R.id.app_opt_tasks:
				intent = new Intent(CsAppMl24Activity.this, ToDoTasksActivity.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.TODOTASKLIST_ACTIVITY_ID));
				break;
			// The report picker receives the current selected date as y/m/d extras.
			case R.id.app_opt_save2file:
			    intent = new Intent(activityContext, SelRsvItems4rptDlg.class);
				intent.setAction(Intent.ACTION_PICK);
				intent.putExtra("y", selectedYear); 
				intent.putExtra("m", selectedMonth); 
				intent.putExtra("d", selectedDay); 
				startActivityForResult(intent, 17482);
				return true;	
			// Cycles the stored scale divider 1.0 → 1.5 → 2.0 → 1.0. These three floats are exact
			// in binary, so the == tests match the stored values. Any other stored value matches
			// no branch and is written back unchanged.
			case R.id.app_opt_monthView:
				 
				SharedPreferences prefs = getSharedPreferences(
						getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor  editor = prefs.edit();
				float divider =  prefs.getFloat(getString(R.string.shPref_scaleDivider), 1.0f);
				if (divider == 1.0f)
					divider = 1.5f;
				else
				if (divider == 1.5f)
					divider = 2.0f;
				else
				if (divider == 2.0f)
					divider = 1.0f;
				editor.putFloat(getString(R.string.shPref_scaleDivider), divider);
				// commit writes synchronously, so the new divider is stored before the two redraw
				// calls below run.
				editor.commit();
				// The resource buttons are redrawn first because that call returns the new
				// dayCountMap, which showDayView needs next.
				dayCountMap = ReservationViewBuilder.drawResourceButtons(activityContext, dbHelper, settings, uiHandler);
				ReservationViewBuilder.showDayView(activityContext, dbHelper, settings, handler, 
					    selectedYear, 
					    selectedMonth, 
					    selectedDay, 
					    dayCountMap);
				return true;
			case R.id.app_opt_settings:
				intent = new Intent(CsAppMl24Activity.this, AppConfigActivity.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID));
				break;
			}
			return true;
		}
	};
	
	/**
	 * Expects msg.obj to be ContentValues with the number under "t" and the name under "n".
	 * Anything else is ignored. The whatsapp_btn id opens a WhatsApp chat, and every other arg1
	 * places a call.
	 */
	final Handler.Callback phoneActionCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj == null || !(msg.obj instanceof ContentValues))
				return true;
		
			ContentValues cv = (ContentValues)msg.obj;
			String tel = cv.getAsString("t");
			String name = cv.getAsString("n");
			// A number that does not match Patterns.PHONE is dropped with no message to the user.
			if (!Patterns.PHONE.matcher(tel).matches())
				return true;
			switch (msg.arg1) {
			case R.id.whatsapp_btn:
				WhatsAppHelper.openChat(hostActivity, tel, name);
				break;
			default:
				PhoneIntents.callNumber(activityContext, tel);
			}
			return true;
		}
	};
	
	/**
	 * Expects msg.obj to be ContentValues with the number under "t" and the message body under
	 * "b". The body is the template that onItemMenuClick filled in before opening the dialog.
	 */
	final Handler.Callback smsActionCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj == null || !(msg.obj instanceof ContentValues))
				return true;
		
			ContentValues cv = (ContentValues)msg.obj;
			String tel = cv.getAsString("t");
			String text = cv.getAsString("b");
			if (!Patterns.PHONE.matcher(tel).matches())
				return true;
			PhoneIntents.sendSms(activityContext, tel, text);
			return true;
		}
	};

/**
 * Confirmation callback for the delete dialog opened by hour_item_menu_delete. Only ok_btn acts.
 * It changes the reservation's state, deletes it through ReservationCache, stamps the grid update
 * time and redraws. Every arg1 returns false.
 */
Handler.Callback deleteReservationCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.arg1) {
			case R.id.ok_btn:
				// The reservation id comes from selectedAppointmentView as it stood when the popup
				// opened. The state value 2 is the same one move2cache passes.
				AppointmentStateHelper.setState(selectedAppointmentView.reservationId, 
						2, 
						activityContext, 
						dbHelper);
				
				// The "RM" action goes out before the delete and "ST" after it. move2cache and
				// onFreePlaceMenuClick use the same bracket around their changes.
				ReminderService.dispatchAction(
						getApplicationContext(),
						"RM",
						"");
				
				ReservationCache sCache = new ReservationCache(getApplicationContext(), dbHelper);
				sCache.deleteReservation(selectedAppointmentView.reservationId);
				ReminderService.dispatchAction(
						getApplicationContext(),
						"ST",
						"");
				// Records the current time with the value 2, as the other reservation changes in
				// this class do.
				new WebCalUpdateState().setLastGridUpdate(
						hostActivity,
						System.currentTimeMillis(), 
		        		2);
				
				// The cache strip is redrawn before the day grid. Both receive the current
				// selection and the shared dayCountMap.
				ReservationViewBuilder.drawCacheQueue(activityContext, 
						dbHelper, 
						settings, 
						handler);

				ReservationViewBuilder.showDayView(activityContext, 
												   dbHelper, 
												   settings, 
												   handler, 
												   selectedYear, 
												   selectedMonth, 
												   selectedDay,
												   dayCountMap);
			}
			return false;
		}
	};
	
	/**
	 * Confirmation callback for deleting a cache item. Unlike deleteReservationCallback, it sends
	 * no ReminderService actions, changes no state and records no grid update before redrawing.
	 */
	Handler.Callback deleteCacheItemCallback = new Handler.Callback() {
		
	@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.arg1) {
			case R.id.ok_btn:
				ReservationCache cache = new ReservationCache(getApplicationContext(), dbHelper);
				cache.deleteReservation(cacheAnchorView.reservationId);
				ReservationViewBuilder.drawCacheQueue(activityContext, 
						dbHelper, 
						settings, 
						handler);

				ReservationViewBuilder.showDayView(activityContext, 
												   dbHelper, 
												   settings, 
												   handler, 
												   selectedYear, 
												   selectedMonth, 
												   selectedDay,
												   dayCountMap);
			}
			return false;
		}
	};
    
   	/**
   	 * Listener for the DatePickerDialog that onCreateDialog builds for id 3. A year outside
   	 * 1971–2100 is ignored, so the previous selection and view stay as they were.
   	 */
   	private DatePickerDialog.OnDateSetListener dateSetListener = 
   			new DatePickerDialog.OnDateSetListener() {

   		@Override
   		public void onDateSet(DatePicker view, int year, int month,
   				int day) {
   			if (year >= 1971 && year <= 2100) {
   				selectedYear = year;
   				selectedMonth = month;
   				selectedDay = day;
   				ReservationViewBuilder.showDayView(activityContext, 
   												   dbHelper, 
   												   settings, 
   												   handler, 
   												   selectedYear, 
   												   selectedMonth, 
   												   selectedDay,
   												   dayCountMap);
   			}
   		}
   	};	

	/**
	 * Moves the selection by dayStep days: back for date_arr_left, forward for any other view.
	 * Calendar.add carries across month and year boundaries. For example, month 0 day 3 with step
	 * 7 going left becomes month 11 day 27 of the previous year. A result outside 1971–2100 is
	 * discarded. The title is reset in either case, and the method always returns false.
	 */
	private boolean shiftDateByArrow(View v) {
		this.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.YEAR, selectedYear);
		cal.set(Calendar.MONTH, selectedMonth);
		cal.set(Calendar.DAY_OF_MONTH, selectedDay);
		
		cal.add(Calendar.DATE, (v.getId() == R.id.date_arr_left ? -1 : 1)
				* this.dayStep);
	
		if (cal.get(Calendar.YEAR) >= 1971 && cal.get(Calendar.YEAR) <= 2100) {
			selectedYear = cal.get(Calendar.YEAR);
			selectedMonth = cal.get(Calendar.MONTH);
			selectedDay = cal.get(Calendar.DAY_OF_MONTH);
			
			ReservationViewBuilder.showDayView(activityContext, 
										       dbHelper, 
										       settings, 
										       handler, 
										       selectedYear, 
										       selectedMonth, 
										       selectedDay,
										       dayCountMap);
		}
		return false;
	}
	
	/**
	 * Maps the keep-days setting to a day count for onDestroy's cleanup: DAY 1, WEEK 7, MONTH 31,
	 * YEAR 365, ALWAYS -1. Any other value gives 0.
	 */
	private int getKeepDays() {
		String kdParam = DbInitializer.getConfigValue(
				hostActivity, 
				getString(R.string.app_cfg_param_keep_days));
		if (kdParam.equals("DAY"))
			return 1;
		else
		if (kdParam.equals("WEEK"))
			return 7;
		else
		if (kdParam.equals("MONTH"))
			return 31;
		else	
		if (kdParam.equals("YEAR"))
			return 365;
		else
		if (kdParam.equals("ALWAYS"))
			return -1;
		else	
			return 0;
		}
	
	/**
	 * Re-reads the reservation behind selectedAppointmentView. If the row can no longer be read it
	 * returns false and shows nothing, otherwise it reopens the appointment popup. The whatsapp
	 * cases and the permission result for request 3893 call it.
	 */
	private boolean showSelectedAppointmentMenu() {
		ContentValues cvReservation = 
				ReservationRepository.getReservationValues(selectedAppointmentView.reservationId,
													activityContext,
													dbHelper);
		if (cvReservation == null)
			return false;
		showAppointmentSimpleMenuPopup(selectedAppointmentView);
		return true; 
	}
	
	/**
	 * Shared click handler for the buttons of both popups. Which field supplies the reservation
	 * depends on the button id, so the popup that opened must already have set
	 * selectedAppointmentView or cacheAnchorView. It loads the reservation and its user once, then
	 * switches on the id.
	 */
	public boolean onItemMenuClick(View v) {
		ContentValues cvUser  = null;
		Intent intent;
		String msgTemplate  = "";
		Calendar rsvDate;
		long rsv_db_id;
		
		// Only these seven hour-popup ids use selectedAppointmentView. Every other id, including
		// the cache ids and the whatsapp ids, takes the reservation from cacheAnchorView.
		if ( 
			v.getId() == R.id.hour_item_menu_call            ||
			v.getId() == R.id.hour_item_menu_edit            ||
			v.getId() == R.id.hour_item_menu_send_sms        ||
			v.getId() == R.id.hour_item_menu_move2cache      ||
			v.getId() == R.id.hour_item_menu_copy2cache      ||
			v.getId() == R.id.hour_item_menu_delete	         ||
			v.getId() == R.id.hour_item_menu_send_email      ) {
			
			rsv_db_id = selectedAppointmentView.reservationId;
		}
		else
			rsv_db_id = cacheAnchorView.reservationId;

		ContentValues cv = ReservationRepository.getReservationValues(rsv_db_id, activityContext, dbHelper);
		// Starts as the current moment. When the reservation is found, its year, month and day are
		// copied in and the hour is set to 1. Minutes and seconds keep the current clock values,
		// and only the date is formatted later.
		rsvDate = Calendar.getInstance();
		if (cv != null) {
			rsvDate.set(
					Calendar.YEAR,
					cv.getAsInteger(
							getApplicationContext().getResources().getString(R.string.tc_reservation_year)
						       ).intValue()
					);
			rsvDate.set(
					Calendar.MONTH,
					cv.getAsInteger(
							getApplicationContext().getResources().getString(R.string.tc_reservation_month)
						       ).intValue()
					);
			rsvDate.set(
					Calendar.DAY_OF_MONTH,
					cv.getAsInteger(
							getApplicationContext().getResources().getString(R.string.tc_reservation_day)
						       ).intValue()
					);
			rsvDate.set(
					Calendar.HOUR_OF_DAY,
					1
					);
		}
		
		// cvUser is filled only when the reservation row was found.
		if (cv != null)
			cvUser = UserTable.readUser(
					cv.getAsLong(
					    activityContext.getString(R.string.tc_reservation_user_id)),  
					    activityContext,
					    dbHelper);
		
		switch (v.getId()) {
		
		case R.id.cache_item_menu_edit:
		case R.id.hour_item_menu_edit:
			intent = new Intent(this, AddEditReservationActivity.class);
			intent.putExtra("appointment_db_id", rsv_db_id);
			startActivityForResult(intent, getResources()
					.getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
			return true;
		// Delete only opens a confirmation anchored at the date button. The actual removal happens
		// in deleteCacheItemCallback or deleteReservationCallback when ok_btn is pressed.
		case R.id.cache_item_menu_delete:
			Button b = (Button)findViewById(R.id.date_buttonH);
			DeleteDialog.showDeleteDialog(b, "?", deleteCacheItemCallback, false);
			break;
		case R.id.hour_item_menu_delete:
			b = (Button)findViewById(R.id.date_buttonH);
			DeleteDialog.showDeleteDialog(b, "?", deleteReservationCallback, false);
			break;
			
		// Addresses shorter than four characters end the handler. Otherwise the message template's
		// placeholders are replaced in this order: date, duration, resource note, fname, name,
		// signature. The result is offered through a mail chooser.
		case R.id.cache_item_menu_send_email:
		case R.id.hour_item_menu_send_email:
			String email = cvUser.getAsString(activityContext.getString(R.string.tc_user_email));
			if (email.length() < 4)
				return true;
			
			msgTemplate = settings.getConfigValue(activityContext.getString(R.string.appCfg_msgExtTemplate));
			
			// Hour reservations get their real date. Cache items have no slot, so the date
			// placeholder becomes "- - -".
			if (v.getId() == R.id.hour_item_menu_send_email)
				msgTemplate = msgTemplate.replace(
					getApplicationContext().getString(R.string.smsPattern_date), 
					DateTimeFormats.formatDate(getApplicationContext(), rsvDate));
			else
				msgTemplate = msgTemplate.replace(
						getApplicationContext().getString(R.string.smsPattern_date), 
						"- - -");
			
			// The duration placeholder gets the reservation's day count formatted by
			// DateTimeFormats.formatDayCount.
			msgTemplate = msgTemplate.replace(
					getApplicationContext().getString(R.string.smsPattern_duration), 
					DateTimeFormats.formatDayCount(getApplicationContext(),
					   cv.getAsInteger(
							getApplicationContext().getString(R.string.tc_reservation_duration)).intValue()));
			
			ContentValues cvSrv = ResourceTable.getResourceValues(
					cv.getAsLong(getApplicationContext().getString(R.string.tc_reservation_srvc_id)), 
					 getApplicationContext(),
					 dbHelper);
			// When the resource row is missing or empty, the resource placeholder stays in the
			// text unchanged.
			if (cvSrv != null && cvSrv.size() > 0) 
				msgTemplate = msgTemplate.replace(
						getApplicationContext().getString(R.string.smsPattern_resource), 
						cvSrv.getAsString(
								getApplicationContext().getString(R.string.tc_res_note))); 
			// The fname placeholder is filled with formatName style 0 and the name placeholder
			// with style 1, both for the reservation's user id.
			msgTemplate = msgTemplate.replace(
					activityContext.getString(R.string.smsPattern_fname), 
					UserTable.formatName(
							   activityContext, 
							   dbHelper,
							   cv.getAsLong(
									activityContext.getString(R.string.tc_reservation_user_id)).longValue(),
						       0));
			
			msgTemplate = msgTemplate.replace(
					activityContext.getString(R.string.smsPattern_name), 
					UserTable.formatName(
							   activityContext, 
							   dbHelper,
							   cv.getAsLong(
									activityContext.getString(R.string.tc_reservation_user_id)).longValue(),
						       1));

			msgTemplate = msgTemplate.replace(
					activityContext.getString(R.string.smsPattern_signature), 
					settings.getConfigValue(activityContext.getString(R.string.app_cfg_param_sms_sign)));
			
			// EXTRA_EMAIL takes a String array. The message/rfc822 type makes the chooser list
			// apps that handle that mail MIME type.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ? ");
			emailIntent.putExtra(Intent.EXTRA_TEXT, msgTemplate);
			emailIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));
			break;
		// Opens the contact-choice dialog in mode 0. Its phoneActionCallback places the call, or
		// opens WhatsApp, with the number it receives.
		case R.id.cache_item_menu_call:
		case R.id.hour_item_menu_call:
			HourClickDialogs.showHourClickDialog(
					0,
					rsv_db_id,
					activityContext, 
					dbHelper, 
					activityContext.getString(R.string.text_call),
					phoneActionCallback, 
					"", 
					v.getId());
			break;

		// Builds the same template as the email case. The finished text goes to the contact dialog
		// in mode 1, and smsActionCallback sends it as the "b" value.
		case R.id.cache_item_menu_send_sms:
		case R.id.hour_item_menu_send_sms:
			
			msgTemplate = settings.getConfigValue(activityContext.getString(R.string.appCfg_msgExtTemplate));
			
			if (v.getId() == R.id.hour_item_menu_send_sms)
				msgTemplate = msgTemplate.replace(
					getApplicationContext().getString(R.string.smsPattern_date), 
					DateTimeFormats.formatDate(getApplicationContext(), rsvDate));
			else
				msgTemplate = msgTemplate.replace(
						getApplicationContext().getString(R.string.smsPattern_date), 
						"- - -");
			
			msgTemplate = msgTemplate.replace(
					getApplicationContext().getString(R.string.smsPattern_duration), 
					DateTimeFormats.formatDayCount(getApplicationContext(),
					   cv.getAsInteger(
							getApplicationContext().getString(R.string.tc_reservation_duration)).intValue()));
			
			cvSrv = ResourceTable.getResourceValues(
					cv.getAsLong(getApplicationContext().getString(R.string.tc_reservation_srvc_id)), 
					 getApplicationContext(),
					 dbHelper);
			
			
			if (cvSrv != null && cvSrv.size() > 0) 
			msgTemplate = msgTemplate.replace(
					getApplicationContext().getString(R.string.smsPattern_resource), 
					cvSrv.getAsString(
							getApplicationContext().getString(R.string.tc_res_note))); 
			
			msgTemplate = msgTemplate.replace(
					activityContext.getString(R.string.smsPattern_fname), 
					UserTable.formatName(
							   activityContext, 
							   dbHelper,
							   cv.getAsLong(
									activityContext.getString(R.string.tc_reservation_user_id)).longValue(),
						       0));
			
			
			
			msgTemplate = msgTemplate.replace(
					activityContext.getString(R.string.smsPattern_name), 
					UserTable.formatName(
							   activityContext, 
							   dbHelper,
							   cv.getAsLong(
									activityContext.getString(R.string.tc_reservation_user_id)).longValue(),
						       1));

			msgTemplate = msgTemplate.replace(
					activityContext.getString(R.string.smsPattern_signature), 
					settings.getConfigValue(activityContext.getString(R.string.app_cfg_param_sms_sign)));
			
			HourClickDialogs.showHourClickDialog(1, 
					rsv_db_id, 
					activityContext, 
					dbHelper, 
					activityContext.getString(R.string.text_send_sms),
					smsActionCallback, 
					msgTemplate, 
					v.getId());
			break;
		// Moves an hour reservation into the cache. Between the "RM" and "ST" actions it sets
		// state 2 and then the in-cache state on the same row. It then records the grid update and
		// redraws both views.
		case R.id.hour_item_menu_move2cache:
			ReminderService.dispatchAction(
					getApplicationContext(),
					"RM",
					"");
			
			AppointmentStateHelper.setState(rsv_db_id, 
					2, 
					activityContext,
					dbHelper);
			
			ReservationCache cache = new ReservationCache(getApplicationContext(), dbHelper);
			cache.updateState(rsv_db_id, getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
			
			ReminderService.dispatchAction(
					getApplicationContext(),
					"ST",
					"");
			new WebCalUpdateState().setLastGridUpdate(
					hostActivity,
					System.currentTimeMillis(), 
	        		2);
			ReservationViewBuilder.drawCacheQueue(activityContext, 
					dbHelper, 
					settings, 
					handler);

			ReservationViewBuilder.showDayView(activityContext, 
											   dbHelper, 
											   settings, 
											   handler, 
											   selectedYear, 
											   selectedMonth, 
											   selectedDay,
											   dayCountMap);
			return true;	
		// The whatsapp ids only reopen the appointment popup for selectedAppointmentView.
		case R.id.whatsapp_ll:
		case R.id.whatsapp_btn:
			showSelectedAppointmentMenu();
			break;
		// Copies the reservation into the cache and leaves the original untouched. Removing "_id"
		// makes the insert create a new row. The copy gets the in-cache state and a price id of
		// -1.
		case R.id.hour_item_menu_copy2cache:
			cv.remove("_id");
			cv.remove(this.getApplicationContext().getResources().getString(R.string.tc_reservation_state));
			cv.put(
					getApplicationContext().getResources().getString(R.string.tc_reservation_state),
					getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
			cv.put(
					getApplicationContext().getResources().getString(R.string.tc_rsv_res_price_id),
					-1L);
			long rsv_new_id = ReservationRepository.insertReservation(cv, activityContext, dbHelper);

			
			  // pet 2 reservation
			ContentValues pet_cv = new ContentValues();
			
			// Each pet row of the original is re-inserted with its reservation id replaced by the
			// new row's id. Without this loop the copy would have no pets.
			for (ReservationPetRow item : ReservationPetDb.loadPets(rsv_db_id, 
					hostActivity, dbHelper)) {
				pet_cv = item.getValues();
				pet_cv.put(getString(R.string.tc_rrp_rsv_id), rsv_new_id);
				ReservationPetDb.insertPet(pet_cv, hostActivity, dbHelper);
				pet_cv.clear();
			}
						
			ReservationViewBuilder.drawCacheQueue(activityContext, 
					dbHelper, 
					settings, 
					handler);

			ReservationViewBuilder.showDayView(activityContext, 
											   dbHelper, 
											   settings, 
											   handler, 
											   selectedYear, 
											   selectedMonth, 
											   selectedDay,
											   dayCountMap);
			return true;
		default:
			
			break;	
		}
		return true;
	}
	
	/**
	 * Handles the free-slot dialog. "add" opens the editor prefilled with the slot's date and
	 * service. The two cache choices place a cached reservation into the slot, either moving it or
	 * inserting a copy. Every path returns false.
	 */
	public boolean onFreePlaceMenuClick(View v, int year, int month, int dayOfMonth, long srvcId,
			String srvcName2) {
		Resources resources = getResources();
		Intent intent;
		switch (v.getId()) {
		case R.id.free_place_menu_add:
			intent = new Intent(this, AddEditReservationActivity.class);
			intent.putExtra("year", year);
			intent.putExtra("month", month);
			intent.putExtra("day", dayOfMonth);
			intent.putExtra("srvc_id", srvcId);
			intent.putExtra("srvc_sname", srvcName2);
			startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
			break;
		case R.id.free_place_menu_copy_from_cache:
		case R.id.free_place_menu_put_from_cache:
			LinearLayout ll = (LinearLayout)findViewById(R.id.cache_layout);
			
			
			// An empty cache strip leaves nothing to place.
			if (ll.getChildCount() == 0)
				return false;
		
			int idx = 0;
			long rsvId = -1;
			
			// Takes the first cache button flagged selected. With none selected, the first child
			// is used: of three unselected buttons, the first one's reservation is placed.
			for (idx = 0; idx < ll.getChildCount(); idx++) {
				if (((CacheButton)ll.getChildAt(idx)).selected) {
					rsvId = ((CacheButton)ll.getChildAt(idx)).reservationId;
					break;
				}
			}
			if (rsvId < 0 && ll.getChildCount() > 0) 
				rsvId =  ((CacheButton)ll.getChildAt(0)).reservationId;
		
			ContentValues cvRsv = ReservationRepository.getReservationValues(rsvId, activityContext, dbHelper);
			
			if (cvRsv == null)
				return false;
			
			
			// The tested interval runs from 00:00:01 on the clicked day for the reservation's
			// duration. For a duration of 3 it ends at 00:00:01 three days later. Milliseconds are
			// not reset and keep the current value.
			Calendar calFrom = Calendar.getInstance();
			Calendar calTo = Calendar.getInstance();
		
			calFrom.set(Calendar.YEAR, year);
			calFrom.set(Calendar.MONTH, month);
			calFrom.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			calFrom.set(Calendar.HOUR_OF_DAY, 0);
			calFrom.set(Calendar.MINUTE, 0);
			calFrom.set(Calendar.SECOND, 1);
		
			calTo.setTimeInMillis(calFrom.getTimeInMillis());
			
			int dayCount = cvRsv.getAsInteger(activityContext.getString(R.string.tc_reservation_duration));
			
			calTo.setTimeInMillis(calFrom.getTimeInMillis());
			calTo.add(Calendar.DATE, dayCount);
			
			// determine is there a conflict of dates
			
			if (ReservationRepository.hasConflict(activityContext, 
										   dbHelper, 
										   rsvId, 
										   calFrom.getTimeInMillis(), 
										   calTo.getTimeInMillis(), 
										   srvcId)) 
				return false;
			
			// put selected reservation @ clicked space
			// 1. update state
			// 2. dispatch action to plan notifications of the updated reservation
			

			cvRsv.put(resources.getString(R.string.tc_reservation_year),  year);
			// The new day, service and OK state are written into the loaded values. The move
			// branch updates the row with them, and the copy branch inserts them.
			cvRsv.put(resources.getString(R.string.tc_reservation_month), month);
			cvRsv.put(resources.getString(R.string.tc_reservation_day),   dayOfMonth);
			cvRsv.put(resources.getString(R.string.tc_reservation_srvc_id),   srvcId);
			cvRsv.put(resources.getString(R.string.tc_reservation_state), resources.getInteger(R.integer.APPOINTMENT_STATE_OK));
			
			
			ReminderService.dispatchAction(
					getApplicationContext(),
					"RM",
					"");
			
			long newId = 0;
			// "put" moves the cached row itself and sets state 1 on the existing id. newId stays 0
			// on this path.
			if (v.getId() == R.id.free_place_menu_put_from_cache) {
				ReservationRepository.updateReservation(rsvId, 
												 cvRsv,  
												 activityContext, 
												 dbHelper);
				
				AppointmentStateHelper.setState(rsvId, 
						1, 
						activityContext,
						dbHelper);
				
			}
			else {
				  // copy from cache requested
				  // 1. save a copy to DB
				  // 2. add pet items from prev. version of this reservation record
				cvRsv.remove("_id");
				newId = ReservationRepository.insertReservation(cvRsv, activityContext, dbHelper);
				new WebCalUpdateState().setLastGridUpdate(
						hostActivity,
						System.currentTimeMillis(), 
		        		2);
				// pet 2 reservation
				ContentValues pet_cv = new ContentValues();
				
				for (ReservationPetRow item : ReservationPetDb.loadPets(rsvId, 
						hostActivity, dbHelper)) {
					pet_cv = item.getValues();
					pet_cv.put(getString(R.string.tc_rrp_rsv_id), newId);
					ReservationPetDb.insertPet(pet_cv, hostActivity, dbHelper);
					pet_cv.clear();
				}
				AppointmentStateHelper.setState(newId, 
						1, 
						activityContext,
						dbHelper);
									
			}
			
			// The "ST" action, grid timestamp and redraw run for both move and copy.
			ReminderService.dispatchAction(
					getApplicationContext(),
					"ST",
					"");
			new WebCalUpdateState().setLastGridUpdate(
					hostActivity,
					System.currentTimeMillis(), 
	        		2);
			ReservationViewBuilder.drawCacheQueue(activityContext, 
					dbHelper, 
					settings, 
					handler);
			
			ReservationViewBuilder.showDayView(activityContext, 
					dbHelper, 
					settings, 
					handler, 
					selectedYear, 
					selectedMonth, 
					selectedDay,
					dayCountMap);
			break;
		}
		return false;
	}

	/**
	 * Only stores the date. Callers must redraw the view themselves.
	 */
	void setSelectedDate(int y, int m, int d) {
		selectedYear = y;
		selectedMonth = m;
		selectedDay = d;
	}

	/*
	 * show popup menu to deal with selected @ main view 
	 * reservation place  
	 */
	
	public void showFreePlaceDialog(View v, final int year, final int month, final int dayOfMonth, 
			final long srvcId, final String srvcName) {
			
			// The hour is set to 1 only so the title shows the intended day. The dialog title is
			// the service name and that date.
			Calendar rsvDate = Calendar.getInstance();
			rsvDate.set(Calendar.YEAR, year);
			rsvDate.set(Calendar.MONTH, month);
			rsvDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			rsvDate.set(Calendar.HOUR_OF_DAY, 1);
			
			final StyledDialog dialog = new StyledDialog(this, R.style.custom_dialog_style);
			
			dialog.setContentView(R.layout.resourcerow_freeplaceclick_dlg);
			dialog.setTitle(srvcName + " / " +  DatePrefs.formatDate(activityContext, rsvDate));
			
			ThemeUtils.applyDialogTheme(dialog);
			
			dialog.setCancelable(true);
			dialog.show();
			
			getResources();
			
			// The cache strip is read once when the dialog opens. When it is empty, the put and
			// copy rows are hidden and their buttons get no listeners.
			LinearLayout ll = (LinearLayout)this.findViewById(R.id.cache_layout);
			if (ll.getChildCount() == 0) {
				dialog.findViewById(R.id.free_place_menu_put_from_cache_ll).setVisibility(View.GONE);
				dialog.findViewById(R.id.free_place_menu_copy_from_cache_ll).setVisibility(View.GONE);
			}

			// Each choice passes the slot values captured when the dialog opened to
			// onFreePlaceMenuClick, then dismisses the dialog.
			dialog.findViewById(R.id.free_place_menu_add).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onFreePlaceMenuClick(v, year, month, dayOfMonth, srvcId, srvcName);
					dialog.dismiss();
				}
				
			});
			
			if (ll.getChildCount() > 0) {
				dialog.findViewById(R.id.free_place_menu_put_from_cache).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onFreePlaceMenuClick(v, year, month, dayOfMonth, srvcId, srvcName);
						dialog.dismiss();
					}
					
				});
				dialog.findViewById(R.id.free_place_menu_copy_from_cache).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onFreePlaceMenuClick(v, year, month, dayOfMonth, srvcId, srvcName);
						dialog.dismiss();
					}
					
				});
				
			}
			
			ImageButton btn = (ImageButton)dialog.findViewById(R.id.free_place_dialog_cancel_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

	/**
	 * Android calls this before onResume, so a date set here is drawn by onResume's showDayView.
	 * The progress indicator shown on back is hidden for every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		
		// refresh start-up
		// in order to adapt to theme change 
		if (requestCode == getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)) { 
			if (PurchaseKeys.isAdbExpired(hostActivity)) 
				findViewById(R.id.adView).setVisibility(View.GONE);
			if (startupVersion != ThemeUtils.getThemeLevel(hostActivity)) {
				hostActivity.finish();
				hostActivity.startActivity(new Intent(hostActivity, hostActivity.getClass()));
				hostActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		// Everything below needs RESULT_OK.
		if (resultCode != RESULT_OK)
			return;
		// The date picker opened from date_buttonH uses the search request code, so its result
		// arrives here too. All three extras must be 0 or more to replace the date, and the
		// horizontal scroll is reset to the start either way.
		if (requestCode == getResources().getInteger(R.integer.SEARCH_RESOURCE_RESERVATIONS_ACT_ID) 
				|| requestCode == getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID))  {
			if (data != null) {
				if (data.getIntExtra("y", -1) > -1 &&  
					data.getIntExtra("m", -1) > -1 &&
					data.getIntExtra("d", -1) > -1) {
					selectedYear = data.getIntExtra("y", -1);
					selectedMonth = data.getIntExtra("m", -1);
					selectedDay = data.getIntExtra("d", -1);
				}
			}
			((HorizontalScrollView)this.findViewById(
					R.id.reservation_rows_hscroll)).scrollTo(0, 0);
		}
		
		// After adding or editing an appointment, the date and the scroll reset change only when
		// valid y/m/d extras came back.
		if (requestCode == getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID)) {
			if (data != null) {
				if (data.getIntExtra("y", -1) > -1 &&  
					data.getIntExtra("m", -1) > -1 &&
					data.getIntExtra("d", -1) > -1) {
					selectedYear = data.getIntExtra("y", -1);
					selectedMonth = data.getIntExtra("m", -1);
					selectedDay = data.getIntExtra("d", -1);
					((HorizontalScrollView)this.findViewById(
						R.id.reservation_rows_hscroll)).scrollTo(0, 0);
				}
			}
		}
		
		// Settings and the resource list can change the resource rows, so the buttons and
		// dayCountMap are rebuilt.
		if (requestCode == getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID) || 
		 	   requestCode == getResources().getInteger(R.integer.RESOURCES_LIST_ACT_ID)) { 
			dayCountMap = ReservationViewBuilder.drawResourceButtons(activityContext, dbHelper, settings, uiHandler);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The theme is applied and requestWindowFeature is called before setContentView, which the
		// platform requires for window features.
		ThemeUtils.applyTheme(hostActivity);
		startupVersion = ThemeUtils.getThemeLevel(getApplicationContext());
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main2);
		
		// With ads still enabled, the ad task loads into the layout's AdView. Otherwise both the
		// ad view and its frame are hidden.
		if (!PurchaseKeys.isAdbExpired(hostActivity)) {
		
			adView = (AdView) findViewById(R.id.adView);
			adLoadTask = new InterstitialAdTask(activityContext, handler, (AdView) findViewById(R.id.adView));
			adLoadTask.execute();
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
			
		} 
		else {
			findViewById(R.id.adView).setVisibility(View.GONE);
			findViewById(R.id.ads_frame_ll).setVisibility(View.GONE);
		}
		
		launchIntent = getIntent();
		uiHandler = new Handler();
		dbHelper = new DatabaseHelper(getApplicationContext());
		settings = new DbInitializer(getApplicationContext());
		
		Calendar calToday = Calendar.getInstance();
	
			// Retrieve requested year, month, day from intent (if exists)
			if (getIntent() != null && getIntent().hasExtra("y")) {
				selectedYear = getIntent().getIntExtra("y", -1);
				selectedMonth = getIntent().getIntExtra("m", -1);
				selectedDay = getIntent().getIntExtra("d", -1);
			}

			if (selectedYear == -1) {
				selectedYear = calToday.get(Calendar.YEAR);
				selectedMonth = calToday.get(Calendar.MONTH);
				selectedDay = calToday.get(Calendar.DAY_OF_MONTH);
		    }

			appSettingsValues = DbInitializer.loadConfigValues(activityContext.getApplicationContext());
	
		findViewById(R.id.date_arr_left).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shiftDateByArrow(v);
			}
		});

		findViewById(R.id.date_arr_right).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shiftDateByArrow(v);
			}
		});

		// Opens DatePickerAct at the current selection. The search request code sends its result
		// through the search branch of onActivityResult.
		findViewById(R.id.date_buttonH).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activityContext, DatePickerAct.class);
				intent.putExtra("y", selectedYear);
				intent.putExtra("m", selectedMonth);
				intent.putExtra("d", selectedDay);
				startActivityForResult(intent, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
			}
		});
		
		
		findViewById(R.id.gap_view1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Button b = (Button)findViewById(R.id.date_buttonH);
				
				OptionsDialog.showOptionsDialog(b, 
						getBaseContext().getResources().getString(R.string.app_options_label_text), optionsMenuCallback);
			}
		});

		
		// Same footer toggle as the back-key handling: hide the footer and show the round add
		// button.
		activityContext.findViewById(R.id.fotter_btn).setOnClickListener(new OnClickListener() {

			
			@Override
			public void onClick(View btn) {
				activityContext.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
				activityContext.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
			}
			
		});
		
		activityContext.findViewById(R.id.main_add_round_btn).setOnClickListener(new OnClickListener() {

			
			@Override
			public void onClick(View btn) {
				// Opens the editor with no date or service extras, under the add-appointment
				// request code.
				Intent intent = new Intent(hostActivity, AddEditReservationActivity.class);
				
				startActivityForResult(intent, 
						getResources()
						.getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
			}
		});

		// Both scroll-sync helpers take the activity so they can reach its views.
		HorizontalScrollSync.attachHorizontalSync(activityContext);
		VerticalScrollSync.attachVerticalSync(activityContext);
	
		SharedPreferences prefs = getSharedPreferences(
				getApplicationContext().getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// The "alen" flag is reset to false on every creation.
		prefsEdit.putBoolean("alen", false);
		prefsEdit.commit();
		
		// Every creation prepares the alarm audio and cancels the daily alarms.
		AlarmAudioService.prepare(hostActivity);
	    ReminderService.cancelDailyAlarms(hostActivity);

	}

	/**
	 * Only id 3 yields a dialog: a DatePickerDialog set to the current selection and handled by
	 * dateSetListener. Any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case 3:
			return new DatePickerDialog(this, dateSetListener,
					selectedYear,
					selectedMonth,
					selectedDay);
		}
		return null;
	}

	/**
	 * Pressing the menu key opens the same options dialog as the gap_view1 icon. Returning false
	 * keeps the system options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Button b = (Button)findViewById(R.id.date_buttonH);
		
		OptionsDialog.showOptionsDialog(b, 
				getBaseContext().getResources().getString(R.string.app_options_label_text), optionsMenuCallback);

		return false;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null)
			adView.destroy();
		if (dbHelper != null) {
			// Old reservations are purged with getKeepDays' value before the helper is closed,
			// since the purge uses the helper.
			ReservationRepository.deleteOldReservations(getApplicationContext(), 
					dbHelper,
					getKeepDays());
			dbHelper.close();
		}
	}

	/**
	 * For back: a visible footer is hidden first. When the intent lacks any of y/m/d, the screen
	 * is the main entry. It shows the progress indicator and may show an interstitial, and a
	 * showInterstitial result of 0 keeps the activity open. An intent with a full date returns
	 * RESULT_CANCELED to its caller. Other keys go to super and return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// hide the footer if it is shown
			if (this.findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE) {
				findViewById(R.id.listview_footerA).setVisibility(View.GONE);
				findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
				return false; 
			}
			else
			if (getIntent().getIntExtra("y", -1) ==  -1	||
				getIntent().getIntExtra("m", -1) == -1	||
				getIntent().getIntExtra("d", -1) == -1) {
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
				if (!PurchaseKeys.isAdbExpired(hostActivity)) {
					if (adLoadTask != null) {
						if (adLoadTask.showInterstitial() == 0)
							return false;
					}
				}
				result = true;
			}
			else {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
			}
		}
		super.onKeyDown(keyCode, event);
		// result is true only on the main-entry back path when no interstitial kept the activity,
		// and finish runs after super.onKeyDown.
		if (result) {
			finish();
		}
		return false;
	}
	

	@Override
	protected void onPause() {
		// Ads are paused before super.onPause.
		if (adView != null)
			adView.pause();
		if (adLoadTask != null)
			adLoadTask.pauseAds();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
		int what = PermissionHelper.handlePermissionResult(
				(Activity)hostActivity, handler, requestCode, permissions, grantResults);
		
		// For request 3893 a helper result of 0 reopens the appointment popup. For any other
		// request a result of 1 schedules finish after 4000 ms on handler.
		if (requestCode == 3893 && what == 0) {
			showSelectedAppointmentMenu();
		}
		else
		if (requestCode != 3893 && what == 1) {
			try {
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				}, 4000L);
			}
			catch (Exception e) {
				
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onStart runs first and refreshes dayCountMap, so the grid drawn here uses the current
		// resource buttons.
		ReservationViewBuilder.drawCacheQueue(activityContext, 
				dbHelper, settings, handler);
		
		ReservationViewBuilder.showDayView(activityContext, 
				dbHelper, 
				settings, 
				handler, 
				selectedYear, 
				selectedMonth, 
				selectedDay,
				dayCountMap);
		
		if (adView != null) {
			adView.resume();
		}
        // create the ad task when none exists yet
	    if (!PurchaseKeys.isAdbActive(getApplicationContext()) && adLoadTask == null)
	  		adLoadTask = new InterstitialAdTask(hostActivity, handler, null);
	
	  	// The task may be the one created in onCreate or the view-less one just above, and either
	  	// is resumed.
	  	if (adLoadTask != null) 
	  		adLoadTask.resumeAds();
	  	
	}

	@Override
  	protected void onStart() {
  		super.onStart();
  	
  		new WebCalUpdateState();
		WebCalUpdateState.scheduleSyncCheck(getApplicationContext());
  		
  		SharedPreferences prefs = getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
  		
  		// When the "ntbcp" preference is true, BackupService is started with the KEY1 extra. From
  		// Android O on it must be started with startForegroundService.
  		boolean ntbcp = prefs.getBoolean("ntbcp", false);
  		
  		if (ntbcp) {
  			Intent intent = new Intent(hostActivity, BackupService.class);
  	   		intent.putExtra("KEY1", "AGO4P");
  	   		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
  	   			startService(intent);
  	   		else
  	   			ContextCompat.startForegroundService(getApplicationContext(), intent);
  		}
  		
  		// If the theme level changed since onCreate, the activity restarts with a fade. The rest
  		// of onStart still runs on this instance after finish.
  		if (startupVersion != ThemeUtils.getThemeLevel(getApplicationContext())) {
			finish();
			startActivity(new Intent(hostActivity, hostActivity.getClass()));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
  		
		UserTable.doNothing(activityContext, dbHelper);
  		
  		String lang  = launchIntent.getStringExtra("start_lang");
  		// Settings are reloaded on each start so changes made in the config screen apply.
  		appSettingsValues = DbInitializer.loadConfigValues(activityContext.getApplicationContext());

  		activityContext.setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));
  		
  		int dayCount = appSettingsValues.getAsInteger(getApplicationContext().getResources().getString(R.string.app_cfg_param_numDaysOnMainView)).intValue();
  		
  		dayStep = 7;
  		
  		int rMode = appSettingsValues.getAsInteger(getApplicationContext().getResources().getString(R.string.app_cfg_param_reservMode)).intValue();
  		// Any mode other than R_MODE_ENTIRE_DAY counts as hourly, giving
  		// RESERV_MODE_FROM_HALF_DAY.
  		boolean hRsv = ((rMode == getApplicationContext().getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY)) ? false : true);
  			
  		ReservationMode reservationMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
  		
  		
  		if (hRsv) 
  			reservationMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;


		// Theme levels below 5 get the white menu icon, and higher levels the dark one.
		if (ThemeUtils.getThemeLevel(activityContext) < 5) 
			((ImageView)activityContext.findViewById(R.id.gap_view1)).setImageResource(R.drawable.ic_menu2_white);
		else
			((ImageView)activityContext.findViewById(R.id.gap_view1)).setImageResource(R.drawable.ic_menu2_dark);
		
		
					
		if (ThemeUtils.getThemeLevel(activityContext) < 5) 
			((ImageView)activityContext.findViewById(R.id.gap_view1)).setImageResource(R.drawable.ic_menu2_white);
		else
			((ImageView)activityContext.findViewById(R.id.gap_view1)).setImageResource(R.drawable.ic_menu2_dark);
		
		
		
		// Each start shows the add button with the footer hidden, the same state the back key and
		// footer button restore.
		this.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
  		findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
  		
  		Button b = (Button)findViewById(R.id.date_buttonH);

		// The returned map becomes the dayCountMap that onResume's showDayView receives.
		dayCountMap = ReservationViewBuilder.drawResourceButtons(activityContext, 
				dbHelper, settings, uiHandler);
			
  	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The cast requires a CacheButton. Any other view throws ClassCastException.
	 */
	public void setCurrCachePopupMenuAnchorView(View view) {
		cacheAnchorView = (CacheButton)view;
	}

	/**
	 * Records the tapped AppointmentButton, which later menu clicks and the delete callback read,
	 * and opens its action dialog. The title joins the resource short name and the reservation
	 * date. Edit, move, copy and delete are always wired. Email, SMS, call and WhatsApp depend on
	 * the reservation's contacts and the device.
	 */
	public void showAppointmentSimpleMenuPopup(final View view) {
		AppointmentButton btnView = (AppointmentButton)view;
		final long appointment_db_id = btnView.reservationId;
		selectedAppointmentView = btnView;

		ContentValues reservation_cv =
				ReservationRepository.getReservationValues(appointment_db_id, activityContext, dbHelper);
		ResourceDao resourceDao = new ResourceDao(getApplicationContext(), dbHelper);
		
		ContentValues srvc_cv = 
				resourceDao.getResource(reservation_cv.getAsLong(getApplicationContext().getResources().getString(R.string.tc_reservation_srvc_id)));
		
		String title = "";
		Calendar rsvDate = Calendar.getInstance();
		
		rsvDate.set(Calendar.YEAR, ((Integer)reservation_cv.get(this.getApplicationContext().getResources().getString(R.string.tc_reservation_year))).intValue());
		rsvDate.set(Calendar.MONTH, ((Integer)reservation_cv.get(this.getApplicationContext().getResources().getString(R.string.tc_reservation_month))).intValue());
		rsvDate.set(Calendar.DAY_OF_MONTH, ((Integer)reservation_cv.get(this.getApplicationContext().getResources().getString(R.string.tc_reservation_day))).intValue());
		
		title = (srvc_cv.getAsString(getApplicationContext().getResources().getString(R.string.tc_res_shortName)) + " / " + 
				DatePrefs.formatDate(activityContext, rsvDate));
		
		
		// set lines Edit, [SMS], Call
		final StyledDialog dialog = new StyledDialog(activityContext, R.style.custom_dialog_style);
	
		dialog.setContentView(R.layout.hour_item_click_simple_dialog);
		dialog.setTitle(title);
		DateTimeFormats.applyTitleStyle(dialog);
		
		dialog.setCancelable(true);
		
		Button btnEdit = (Button)dialog.findViewById(R.id.hour_item_menu_edit); 
		btnEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onItemMenuClick(view);
				dialog.dismiss();
			}
		});
		
		Button btnMoveCache = (Button)dialog.findViewById(R.id.hour_item_menu_move2cache); 
		btnMoveCache.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onItemMenuClick(view);
				dialog.dismiss();
			}
		});
		
		
		Button btnCopyCache = (Button)dialog.findViewById(R.id.hour_item_menu_copy2cache); 
		btnCopyCache.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onItemMenuClick(view);
				dialog.dismiss();
			}
		});
		
		ArrayList<ContactInfo> ciList = ReservationRepository.getReservationContacts(appointment_db_id, activityContext, dbHelper);
		
		int ci_flags = 0;
		
		// Across all contacts, any email sets bit 2 and any phone sets bit 1. One email-only
		// contact and one phone-only contact give 3.
		for (int i = 0; i < ciList.size(); i++) {
			if (!ciList.get(i).getEmail().isEmpty()) 
				ci_flags |= 2;
			
			if (!ciList.get(i).getPhone().isEmpty()) 
				ci_flags |= 1;
		}
		
		if ((ci_flags & 2) != 0) { 
			Button btnEmail = (Button)dialog.findViewById(R.id.hour_item_menu_send_email);
			btnEmail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemMenuClick(view);
					dialog.dismiss();
				}
			});
		}
		else
		     dialog.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
		
		
		String useGsm = DbInitializer.getConfigValue(
				hostActivity, 
				hostActivity.getString(R.string.app_cfg_param_useGsm));
		
		// Surrounding spaces are trimmed, so " Y " also enables phone actions.
		boolean isPhone = useGsm.trim().equals("Y");
		
		// hide calls when the device cannot place them
		if (!isPhone || !PhoneIntents.isVoiceCapable(hostActivity)) { 
			dialog.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		}
	    
		if (!isPhone || !PhoneIntents.isSmsCapable(hostActivity)) { 
			dialog.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
		}
		
		// Call and SMS need the GSM setting and at least one phone number. Otherwise both rows are
		// hidden.
		if (isPhone && (ci_flags & 1) != 0) {
			Button btnSms = (Button)dialog.findViewById(R.id.hour_item_menu_send_sms);
			btnSms.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemMenuClick(view);
					dialog.dismiss();
				}
			});
	
			Button btnCall = (Button)dialog.findViewById(R.id.hour_item_menu_call);
			btnCall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemMenuClick(view);
					dialog.dismiss();
				}
			});
		}
		else {
			dialog.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		}
		
		// The WhatsApp row needs the app installed and at least one phone number.
		if (WhatsAppHelper.isInstalled(hostActivity) && (ci_flags & 1) != 0) {
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Passing whatsapp_btn's own id makes phoneActionCallback open a WhatsApp chat
					// instead of dialing.
					HourClickDialogs.showHourClickDialog(0, 
							appointment_db_id, 
							activityContext, 
							dbHelper, 
							activityContext.getString(R.string.text_call),
							phoneActionCallback, 
							"", 
							view.getId());
					dialog.dismiss();
				}
			});
		}
		else
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		
		Button btnDelete = (Button)dialog.findViewById(R.id.hour_item_menu_delete);
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onItemMenuClick(view);
				dialog.dismiss();
			}
		});
		
		ImageButton btnCancel = (ImageButton)dialog.findViewById(R.id.hour_item_dialog_cancel_btn);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				dialog.dismiss();
			}
		});
		
		dialog.show();
}
	
	/**
	 * Cache counterpart of the appointment popup. It records the CacheButton through the setter so
	 * onItemMenuClick's cache ids find it. The title is wrapped as "** short name / date **", and
	 * the short name and slash appear only when the resource row exists. Contact bits and
	 * visibility follow the same rules with cache_ ids, and there is no move or copy entry.
	 */
	public void showCachedReservationMenuPopup(final View view) {
		Resources res = getApplicationContext().getResources();
		String title;

		CacheButton btnView = (CacheButton)view;
		final long rsv_db_id = btnView.reservationId;
		
		setCurrCachePopupMenuAnchorView(btnView);
		
		ContentValues rsv_cv = ReservationRepository.getReservationValues(rsv_db_id, activityContext, dbHelper);
		ContentValues usr_cv = UserDao.getUserValues(getApplicationContext(), 
				(Long)rsv_cv.getAsLong(res.getString(R.string.tc_reservation_user_id)));
		Calendar rsvDate = Calendar.getInstance();
		
		rsvDate.set(Calendar.YEAR, ((Integer)rsv_cv.get(res.getString(R.string.tc_reservation_year))).intValue());
		rsvDate.set(Calendar.MONTH, ((Integer)rsv_cv.get(res.getString(R.string.tc_reservation_month))).intValue());
		rsvDate.set(Calendar.DAY_OF_MONTH, ((Integer)rsv_cv.get(res.getString(R.string.tc_reservation_day))).intValue());
		
		ContentValues srv_cv = ResourceTable.getResourceValues(
				(Long)rsv_cv.getAsLong(getString(R.string.tc_reservation_srvc_id)),
				getApplicationContext(),
				dbHelper);
		
		title = "** ";
		if (srv_cv != null && srv_cv.size() > 0) {
			title += srv_cv.getAsString(getString(R.string.tc_res_shortName));
			title += " / ";
		}

		title+= DatePrefs.formatDate(activityContext, rsvDate);
		title += " **";
		
		// set lines Edit, [SMS], Call
		final StyledDialog dialog = new StyledDialog(this, R.style.custom_dialog_style);
	
		dialog.setContentView(R.layout.cache_item_dialog_ds);
		dialog.setTitle(title);
		DateTimeFormats.applyTitleStyle(dialog);
		dialog.setCancelable(true);
		
		Button btnEdit = (Button)dialog.findViewById(R.id.cache_item_menu_edit); 
		btnEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onItemMenuClick(view);
				dialog.dismiss();
			}
		});
		
		ArrayList<ContactInfo> ciList = ReservationRepository.getReservationContacts(rsv_db_id, activityContext, dbHelper);
		
		int ci_flags = 0;
		
		for (int i = 0; i < ciList.size(); i++) {
			if (!ciList.get(i).getEmail().isEmpty()) 
				ci_flags |= 2;
			
			if (!ciList.get(i).getPhone().isEmpty()) 
				ci_flags |= 1;
		}
		
		if ((ci_flags & 2) != 0) { 
			Button btnEmail = (Button)dialog.findViewById(R.id.cache_item_menu_send_email);
			btnEmail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemMenuClick(view);
					dialog.dismiss();
				}
			});
		}
		else
		     dialog.findViewById(R.id.cache_item_menu_send_email_ll).setVisibility(View.GONE);
		
		String useGsm = DbInitializer.getConfigValue(
				hostActivity, 
				hostActivity.getString(R.string.app_cfg_param_useGsm));
		
		boolean isPhone = useGsm.trim().equals("Y");
		
		// hide calls when the device cannot place them
		if (!isPhone || !PhoneIntents.isVoiceCapable(hostActivity)) { 
			dialog.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}
	    
		if (!isPhone || !PhoneIntents.isSmsCapable(hostActivity)) { 
			dialog.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
		}
		
		if (isPhone && (ci_flags & 1) != 0) {
			Button btnSms = (Button)dialog.findViewById(R.id.cache_item_menu_send_sms);
			btnSms.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemMenuClick(view);
					dialog.dismiss();
				}
			});
	
			Button btnCall = (Button)dialog.findViewById(R.id.cache_item_menu_call);
			btnCall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemMenuClick(view);
					dialog.dismiss();
				}
			});
		}
		else {
			dialog.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}
		
		if (WhatsAppHelper.isInstalled(hostActivity) && (ci_flags & 1) != 0) {
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Uses this popup's own reservation id, so the cache item's contacts are
					// offered with WhatsApp picked by the button id.
					HourClickDialogs.showHourClickDialog(0, 
							rsv_db_id,
							activityContext, 
							dbHelper, 
							activityContext.getString(R.string.text_call),
							phoneActionCallback, 
							"", 
							view.getId());
					dialog.dismiss();
				}
			});
		}
		else
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		
		Button btnDelete = (Button)dialog.findViewById(R.id.cache_item_menu_delete);
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onItemMenuClick(view);
				dialog.dismiss();
			}
		});
		
		ImageButton btnCancel = (ImageButton)dialog.findViewById(R.id.cache_item_dialog_cancel_btn);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
}
