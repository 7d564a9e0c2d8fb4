package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;

import app.common.AdConsentManager;
import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.DbInitializer;
import app.common.DeleteDialog;
import app.common.SearchOptionsDialog;
import app.common.IdNameSuggestionAdapter;
import app.common.PurchaseKeys;
import app.common.ThemeUtils;
import app.common.ValueMap;
import registration.AppRegistration;
import report.ReportWriter;
import search.SearchMode;

public class SearchReservationActivity extends Activity {

	private static int searchMode;
	public static int MODE_BY_DATE = 1;
	public static int MODE_BY_NAME;

	private AdView adView;

	Handler handler = new Handler();



	AutoCompleteTextView customerInput;
	private static String[] customerNames;
	private static ArrayAdapter<String> suggestionAdapter;


	SearchTask searchTask = null;

	DbInitializer appConfig = null;

	DatabaseHelper dbHelper = null;
	ContentValues configValues = null;

	private ValueMap<Long, String> customerNamesById = new ValueMap<>();
	long selectedCustomerId = -1;
	long requestedCustomerId = -1;

	Calendar fromDate = null;
	Calendar toDate = null;

	Activity activityContext = this;




	static int datePickerTarget = -1;




	// -----------------------------------------------------------------------
	// Read all customer names from database and store them in customerNamesById
	// the user can either select one of the names with the dropdown list, or
	// enter the full name, manually
	// ---------------------------------------------
	// Initialize the value-map of known customer names in the
	// search-reservations-activity
	// ---------------------------------------------
	private boolean loadCustomerNames() {
		String tblName = getApplicationContext().getResources().getString(R.string.db_tbl_user);

		String[] columns = { "_id", getApplicationContext().getResources().getString(R.string.tc_user_name),
				getApplicationContext().getResources().getString(R.string.tc_user_surname) };

		// Only rows whose kind column equals "-1" are loaded as customers.
		String where = getString(R.string.tc_user_kind) + " = ?";
		String[] whereArgs = { "-1" };
		String groupBy = null;
		String having = null;
		String orderBy = getResources().getString(R.string.tc_user_surname) + ","
				+ getResources().getString(R.string.tc_user_name) + " COLLATE NOCASE";

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(tblName, columns, where, whereArgs, groupBy, having, orderBy);

		// The map is emptied first, so a reload drops customers no longer in the table.
		customerNamesById.clear();
		customerNamesById.setLimit(selectedCustomerId);

		if ( (cursor != null) && (cursor.moveToFirst()) ){
			Long curId = new Long(0);
			do {
				curId = cursor.getLong(cursor.getColumnIndex("_id"));
				// The full name is "surname name". A null column becomes the text "null" through
				// string concatenation. All later lookups compare this value after trim().
				String fullName = cursor.getString(cursor.getColumnIndex(
						getApplicationContext().getResources().getString(R.string.tc_user_surname)) )+ " "
						+ cursor.getString(cursor.getColumnIndex(
								getApplicationContext().getResources().getString(R.string.tc_user_name)) );
				// With duplicate full names every id is stored, but the lookup loops stop at the
				// first match in iteration order.
				customerNamesById.put(curId, fullName);
			} while (cursor.moveToNext());
		}

		if (cursor != null) cursor.close();

		// Always returns true; an empty result just leaves the map empty.
		return true;
	}
	// ---------------------------------------------



	// ======================================================================
	// click on the [OK] in main action bar --> return to Main activity
	// ======================================================================
	public boolean onOkClicked(View view) {
		int btnId = view.getId();
		if (btnId == R.id.ok_btn) {
			Intent actionIntenet = new Intent();
			actionIntenet.putExtra("to_year", -1);
			actionIntenet.putExtra("to_month", -1);
			actionIntenet.putExtra("to_day", -1);
			actionIntenet.putExtra("to_time", "");
			setResult(Activity.RESULT_OK, actionIntenet);
			finish();
		}
		return true;
	}
	// ======================================================================



	// -----------------------------------------------------------------------
	// Handle the press of the Search button
	// lookup customer by name, prepare a list of found reservations inside
	// selected time-period
	// and prepare to wait for user to select one of them, to modify or delete
	// the reservation
	// ---------------------------------------------
	public boolean onSearchClicked(View view) {
		int btnId = view.getId();
		if (btnId == R.id.search_btn) {
			String curCustName = customerInput.getText().toString();
			if (curCustName == null) return true;
			// Blank input does nothing, so the automatic calls from onStart and after a date
			// change are no-ops on an empty field.
			if (curCustName.isEmpty()) return true;
			curCustName=curCustName.trim();
			long chosenCustomerId = selectedCustomerId;


			// detect the ID of the customer, according to his Name, in case he is the currently-selected customer
			if (searchMode == MODE_BY_NAME) {
				// Exact, case-sensitive match against the trimmed full name; the first match wins.
				Iterator<Entry<Long, String>> iter = customerNamesById.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<Long, String> custEntry = iter.next();
					if (curCustName.equals(custEntry.getValue().trim())) {
						chosenCustomerId = custEntry.getKey();
						break;
					}
				}
			}



			// the Customer was not changed --> NOTHING TO DO
			if((chosenCustomerId == selectedCustomerId) && (searchMode!=MODE_BY_DATE)) return true;

			// Only the newest task is kept. An older one is cancelled with interruption, which
			// ends its 200 ms pause early.
			if (searchTask != null) {
				if (!searchTask.isCancelled())
					searchTask.cancel(true);
			}
			searchTask = null;

			if (searchMode == MODE_BY_NAME) {
				searchTask = new SearchTask(handler, chosenCustomerId, SearchMode.BY_USER);
				searchTask.execute();
			} else {
				// Date mode searches the raw, untrimmed input as text.
				String searchText = customerInput.getText().toString();
				if (searchText == null) {
					return true;
				}
				if (searchText.isEmpty() ) {
					return true;
				}
				searchTask = new SearchTask(handler, searchText , SearchMode.BY_TEXT);
				searchTask.execute();
			}

		}
		return true;
	}
	// ======================================================================



	// -----------------------------------------------------------------------
	// called from date-picker on year-month selection --> closing of the
	// picker-dialog
	// ---------------------------------------------
	// read the new FROM-TO period and refresh the list of bookings
	// ---------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or registration changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		// result of the registration request
		if (requestCode == 17032) {

			AppRegistration appReg_instance = new AppRegistration();
			appReg_instance.handleResult(activityContext, data);

			boolean bolActionDone = appReg_instance.isRegistered(getApplicationContext());
			if(bolActionDone) {
				// user registered,
				// patch old path-values of Backup-files
				DbInitializer.relocateBackupPath( getApplicationContext() );

				// retry the report export that required the registration
				Message mes = new Message();
				// Re-sends the export action, so the report is written once registration succeeds
				// without the user choosing it again.
				mes.arg1 = R.id.srch_opt_save ;
				optionsCallback.handleMessage(mes);
			}
			return;
		}

		if (!data.hasExtra("y") || !data.hasExtra("m") || !data.hasExtra("d")) return;

		// Any successful result other than the registration one that carries y, m and d lands
		// here. Only srch_opt_from moves the start; every other target value, including the
		// initial -1, moves the end.
		if(datePickerTarget == R.id.srch_opt_from) {
			fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
			fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
			fromDate.set(Calendar.DATE, data.getExtras().getInt("d"));
			// Choosing day D gives D 00:00:00 as the lower bound; milliseconds keep whatever the
			// calendar held before.
			fromDate.set(Calendar.HOUR_OF_DAY, 0);
			fromDate.set(Calendar.MINUTE, 0);
			fromDate.set(Calendar.SECOND, 0);

			// save last-selected period of time
			DatePrefs.saveMillis(getApplicationContext(), true, fromDate.getTimeInMillis());

		} else {
			toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
			toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
			toDate.set(Calendar.DATE, data.getExtras().getInt("d"));
			// The upper bound becomes 23:56:00 of the chosen day. The month is the same zero-based
			// Calendar.MONTH value that optionsCallback sends to the picker.
			toDate.set(Calendar.HOUR_OF_DAY, 23);
			toDate.set(Calendar.MINUTE, 56);
			toDate.set(Calendar.SECOND, 00);

			// save last-selected period of time
			DatePrefs.saveMillis(getApplicationContext(), false, toDate.getTimeInMillis());
		}


		TextView title = findViewById(R.id.hdr_label);
		title.setText(DateTimeFormats.formatDate(activityContext, fromDate) + "  -  " + DateTimeFormats.formatDate(activityContext, toDate));

		// start reading new list of bookings


		String curCustName = customerInput.getText().toString().trim();
		Iterator<Entry<Long, String>> iter = customerNamesById.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<Long, String> custEntry = iter.next();
			if (curCustName.equals(custEntry.getValue().trim())) {
				// launch search for this customer
				onSearchClicked((ImageView) findViewById(R.id.search_btn));
				break;
			}
		}

	}
	// ======================================================================



	// -----------------------------------------------------------------------
	// redraw the bookings after a configuration change
	// ---------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rerunning the search rebuilds the result rows for the new configuration.
		findViewById(R.id.search_btn).performClick();
	}
	// ======================================================================




	// =======================================================================
	// read latest searched time-period
	// read names of known-customers, fill autocomplete text-box
	// =======================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.applyTheme(activityContext);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.search_reservation_act);








		// ========================================================
		// ad banner, shown only in the non-premium version
		// ========================================================

		// check premium management; if yes, no ads are shown
		boolean isPremiumVersion = PurchaseKeys.isAdbActive(activityContext);

		if (!isPremiumVersion) {
			// build and show the ad banner
			AdConsentManager consentManager = new AdConsentManager();

			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(consentManager.createAdRequest(activityContext));

			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}






		// Without a "cid" extra requestedCustomerId stays -1 and no customer is preselected.
		if (getIntent() != null)
			requestedCustomerId = getIntent().getLongExtra("cid", -1);

		// A missing "md" extra gives 0, and MODE_BY_NAME is never assigned, so it is 0 as well:
		// such an intent opens in name mode.
		if (getIntent() != null)
			searchMode = getIntent().getIntExtra("md", 0);

		// get the AppConfigDB and connect it
		appConfig = new DbInitializer(this.getApplicationContext());
		configValues = DbInitializer.loadConfigValues(this.getApplicationContext());

		dbHelper = new DatabaseHelper(this.getApplicationContext());

		customerInput = (AutoCompleteTextView) findViewById(R.id.customer_edit);

		customerInput.setHint(
				searchMode == MODE_BY_NAME ?
				getApplicationContext().getResources().getString(R.string.text_enter_personname_prompt)
				:
				getApplicationContext().getResources().getString(R.string.text_enter_text_prompt)

		);

		selectedCustomerId = -1;

		((ImageView) findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
			// ---------------------------------------------
			// the search button has been clicked by user
			// ---------------------------------------------
			@Override
			public void onClick(View v) {
				onSearchClicked(v);
			}
		});








		// hide the layout containing the Checkbox of "CheckAll" item
		((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		// hide the CheckBox panel
		((LinearLayout) findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);


		DatePrefs.setupAllCheckBox(activityContext);


		// *********************************************
		// the [Delete] button invoked when the user is in SELECTION mode
		// *********************************************
		((ImageButton) findViewById(R.id.delBtn_btn)).setOnClickListener(new OnClickListener(){
			// ........................................
			// the [DELETE] of the Selection Panel is pressed
			// ........................................
			@Override
			public void onClick(View v) {
				// The confirmation is shown only when at least one reservation is checked.
				int selectedReservations = DatePrefs.countChecked(activityContext, dbHelper, true);

				if( selectedReservations > 0) {
					// askUser DELETE confirmation and handle it
					DeleteDialog.showDeleteDialog(v, "?", deleteCallback, false);
				}
			}
		});
		// hide
		findViewById(R.id.delBtn_btn).setVisibility(View.GONE);




		// *********************************************
		// the [OK] button, to dismiss the Search
		// *********************************************
		findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onOkClicked(v);		// quit, return to previous activity
			}
		});



		// -----------------------------------------------------------------------
		// in case the field-values are empty, get them from preferences
		// ---------------------------------------------
		if (fromDate == null) {
			fromDate = Calendar.getInstance();
			fromDate.setTimeInMillis( DatePrefs.loadSavedMillis(getApplicationContext(), true));
		}
		if (toDate == null) {
			toDate = Calendar.getInstance();
			toDate.setTimeInMillis( DatePrefs.loadSavedMillis(getApplicationContext(), false));
		}
		// -----------------------------------------------------------------------

		TextView title_tv = findViewById(R.id.hdr_label);
		title_tv.setText(  DateTimeFormats.formatDate(activityContext, fromDate) + "  -  " + DateTimeFormats.formatDate(activityContext, toDate) );


		// *********************************************
		// listen for [Menu] button
		// *********************************************
		findViewById(R.id.menu_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageButton imgBtn = (ImageButton) findViewById(R.id.ok_btn);
				String menu_lbl = getBaseContext().getResources().getString(R.string.app_options_label_text) ;

				SearchOptionsDialog.showSearchOptions(imgBtn, menu_lbl, optionsCallback,
					String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate),
					String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate),
					(searchMode == MODE_BY_DATE));
			}
		});




		// prepare the set of choices for the customerName
		// lookup is done by selecting the suggestion from AutoCompleteEditText
		// it is being read on clicking the Search button
		loadCustomerNames();
		// Names are loaded in every mode, but the dropdown and the auto-search watcher are
		// attached only in name mode with at least one customer.
		if(searchMode == MODE_BY_NAME)
			if( !customerNamesById.isEmpty() ) {
				int cnt=0;
				// The array follows the map's value iteration order and is trimmed the same way as
				// the lookups.
				customerNames = new String[customerNamesById.size()];
				for (Iterator iter = customerNamesById.values().iterator(); iter.hasNext();) {
					customerNames[cnt] = ((String) iter.next()).trim();
					cnt++;
				}
				customerInput = (AutoCompleteTextView) findViewById(R.id.customer_edit);
				suggestionAdapter = new IdNameSuggestionAdapter(this,
						android.R.layout.simple_dropdown_item_1line,
						customerNames,
						customerNamesById
				);
				customerInput.setAdapter(suggestionAdapter);

				customerInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {

						// Every edit that produces an exact full name starts a search right away
						// and cancels the previous one; the Search button is not needed for that.
						String curCustName = customerInput.getText().toString().trim();
						Iterator<Entry<Long,String>> iter = customerNamesById.entrySet().iterator();
						while( iter.hasNext() ) {
							Entry<Long,String> custEntry = iter.next();
							if (curCustName.equals(custEntry.getValue().trim() )) {
								// user chosen this customer,
								// dismiss keyboard
								ThemeUtils.hideKeyboard(activityContext, customerInput);

								// launch search for this customer
								if (searchTask != null) {
									if (!searchTask.isCancelled())
										searchTask.cancel(true);
								}
								searchTask = null;



								searchTask = new SearchTask(handler, custEntry.getKey(), SearchMode.BY_USER);
								searchTask.execute();
								break;
							}
						}

					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
			}

		if (requestedCustomerId != -1) {

			Iterator<Entry<Long, String>> iter = customerNamesById.entrySet().iterator();
			Entry<Long, String> curEntry = null;

			while (iter.hasNext()) {
				curEntry = iter.next();

				// The Long key is unboxed, so this is a numeric comparison, not a reference
				// comparison.
				if (curEntry.getKey() == requestedCustomerId) {


					// In name mode the text watcher is already attached, so when this text equals
					// a full name it starts a search for that customer at once.
					customerInput.setText(curEntry.getValue());

					break;
				}
			}
		}
	}
	// ======================================================================

	// Create the Callback, for action requested from the options Menu
	final Handler.Callback optionsCallback = new Handler.Callback() {

		// ........................................
		// search-options action button pressed
		// ........................................

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
				case R.id.opt_descr_cb:
				case R.id.opt_highlight_cb:
				case R.id.opt_title_cb:
					// a text-search option changed --> repeat the text search
					String optText = customerInput.getText().toString();
					// Blank text returns false without searching.
					if (optText == null || optText.trim().isEmpty()) {
						return false;
					}
					if (searchTask != null && !searchTask.isCancelled()) {
						searchTask.cancel(true);
					}
					// These options always rerun a text search, even in name mode.
					searchTask = new SearchTask(handler, optText, SearchMode.BY_TEXT);
					searchTask.execute();
					break;

				case R.id.srch_opt_from:
				case R.id.srch_opt_to:
					// Stored because the picked date comes back in onActivityResult, which uses
					// this field to decide between start and end.
					datePickerTarget = msg.arg1;

					Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
					intent.putExtra("svi", msg.arg1);

					if (msg.arg1 == R.id.srch_opt_from) {
						intent.putExtra("y", fromDate.get(Calendar.YEAR));
						intent.putExtra("m", fromDate.get(Calendar.MONTH));
						intent.putExtra("d", fromDate.get(Calendar.DATE));
					} else {
						intent.putExtra("y", toDate.get(Calendar.YEAR));
						intent.putExtra("m", toDate.get(Calendar.MONTH));
						intent.putExtra("d", toDate.get(Calendar.DATE));
					}
					((Activity) activityContext).startActivityForResult(intent,
							getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
					break;

				case R.id.srch_opt_del:
					LinearLayout rowsLs = (LinearLayout) activityContext.findViewById(R.id.cb_rows_ll);

					// Selection mode is entered only when result rows exist; the search is run
					// again before the panel is toggled.
					if (rowsLs.getChildCount() > 0) {
						findViewById(R.id.search_btn).performClick();

						DatePrefs.toggleSelectionPanel(activityContext);
					}

					break;


				case R.id.srch_opt_save:

					String curCustName = customerInput.getText().toString().trim();
					long chosenCustomerId = selectedCustomerId;

					if (searchMode == MODE_BY_NAME) {
						// detect the ID of the customer, according to his Name, in case he is the currently-selected customer
						Iterator<Entry<Long, String>> iter = customerNamesById.entrySet().iterator();
						while (iter.hasNext()) {
							Entry<Long, String> custEntry = iter.next();
							if (curCustName.equals(custEntry.getValue().trim())) {
								chosenCustomerId = custEntry.getKey();
								break;
							}
						}
					}


					// the Customer was not changed --> NOTHING TO DO SAVE
					if((chosenCustomerId == selectedCustomerId) && (searchMode!=MODE_BY_DATE)) break;

					// copy & prepare html template with search-options
					String searchText=  customerInput.getText().toString();
					if(searchText==null) {
						searchText = "";
					}
					searchText = searchText.trim();

					String exportFileName;

					if (searchMode != MODE_BY_NAME) {
						// Modes other than name mode use a fixed prefix string instead of the
						// search text.
						exportFileName =
								getString(R.string.text_TextSearch_htmlPrefix)
										+ "-" + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate)
										+ "-" + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate)
										+ ".html";
					} else {


						// prepare name of exported-file
						exportFileName =
								curCustName.replace(" ", "_")
										+ "-" + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate)
										+ "-" + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate)
										+ ".html";
					}



					// check if user registered to create reports, else inform him here what this feature requires
					AppRegistration appReg_instance =  new AppRegistration();
					boolean bolActionDone = appReg_instance.isRegistered(activityContext);
					// Unregistered users get the registration prompt and no report. The
					// registration branch in onActivityResult resends this action.
					if(!bolActionDone) {
						appReg_instance.requestRegistration(activityContext);
						break;
					} // user not registered

					// generate the report of found bookings

					ReportWriter.writeReport(activityContext, dbHelper, chosenCustomerId,
							fromDate, toDate,
							configValues.getAsString(
									getResources().getString(R.string.app_cfg_param_bcp_path)	),
							exportFileName, searchText, searchMode);

					break;
			}
			return true;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ImageButton imgBtn = (ImageButton) findViewById(R.id.ok_btn);
		String menu_lbl = getBaseContext().getResources().getString(R.string.app_options_label_text);
		SearchOptionsDialog.showSearchOptions(imgBtn, menu_lbl, optionsCallback,
				String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate),
				String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate),
				(searchMode == MODE_BY_DATE));
		// Returning false keeps the system options menu from showing; the search options dialog is
		// shown instead.
		return false;
	}


	// Create the Callback, for the answer of the delete confirmation
	final Handler.Callback deleteCallback = new Handler.Callback() {

		// ........................................
		// delete confirmation button pressed
		// ........................................

		@Override
		public boolean handleMessage(Message msg) {
			// Any answer other than the OK button leaves the reservations untouched.
			if(msg.arg1 != R.id.ok_btn)
				return false;

			//delete CHECKED Reservations From Database
			DatePrefs.countChecked(activityContext, dbHelper, false);

			// reload the list of Reservations
			onSearchClicked( (ImageView) findViewById(R.id.search_btn) );

			return true;
		}
	};


	// =======================================================================
	// release ads, background search and database
	// =======================================================================
	@Override
	protected void onDestroy() {
		if(adView !=null){
			adView.destroy();
		}



		if (searchTask != null)
			if(!searchTask.isCancelled())
				searchTask.cancel(true);

		searchTask=null;


		if(dbHelper!=null){
			dbHelper.close();
		}



		// Same result extras as onOkClicked: -1 date parts and an empty time.
		Intent actionIntenet = new Intent();
		actionIntenet.putExtra("to_year", -1);
		actionIntenet.putExtra("to_month", -1);
		actionIntenet.putExtra("to_day", -1);
		actionIntenet.putExtra("to_time", "");
		setResult(Activity.RESULT_OK, actionIntenet);

		super.onDestroy();
	}
	// ======================================================================

	// =======================================================================
	// intercept the BACK button
	// =======================================================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK) {
			// perform specific action of THIS activity when user press Back-Button

			int checkedRes = activityContext.findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE ?
					1 : 0;
			if(checkedRes>0) {
				// reload the list of Reservations
				View searchBtn = findViewById(R.id.search_btn);
				searchBtn.performClick();

				// restore buttons in the ActionBar
				DatePrefs.toggleSelectionPanel(activityContext);
			} else {
				// do the normal action
				setResult(Activity.RESULT_OK);
				finish();
			}
			return true;
		} // is Back Button Pressed
		return super.onKeyDown(keyCode, event);
	}
	// ======================================================================


	// -------------------------------------------
	// when the application is partially hidden, pause the ads
	// -------------------------------------------
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	// ------------------------------------------------------------------------

	// -------------------------------------------
	// when the application is shown again, resume the ads
	// -------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
	// ------------------------------------------------------------------------


	@Override
	protected void onStart() {
		super.onStart();
		((LinearLayout) activityContext.findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout) activityContext.findViewById(R.id.text_rows_ll)).removeAllViews();
		onSearchClicked( findViewById(R.id.search_btn) );
	}


	/**
	 * Runs one reservation search off the main thread and disables Search and OK while it runs.
	 */
	class SearchTask extends AsyncTask<Void, Void, Integer> {
		SearchMode mode=null;
		private String text="";
		private Handler handler;
		private long customerId = -1;

		/**
		 * Search by customer id; text stays "".
		 */
		public SearchTask(Handler handler, long customerId, SearchMode mode) {
			this.customerId = customerId;
			this.handler = handler;
			this.mode = mode;
		}

		/**
		 * Search by text; customerId stays -1.
		 */
		public SearchTask(Handler handler, String text, SearchMode mode) {
			this.text = text;
			this.handler = handler;
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Void... unused) {
			if (handler == null)
				return 0;

			// View changes are posted to the handler, which was created with the activity on the
			// main thread, because doInBackground runs on a worker thread.
			handler.post(new Runnable() {
				public void run() {
					// disable the buttons while the search is running
					ImageView searchBtn = (ImageView) activityContext.findViewById(R.id.search_btn);
					searchBtn.setEnabled(false);

					ImageButton ok_btn = (ImageButton) activityContext.findViewById(R.id.ok_btn);
					ok_btn.setEnabled(false);

					ThemeUtils.hideKeyboard(activityContext, customerInput);
				}
			});

			try {
				// An interruption from cancel(true) ends this pause early; a cancelled task stops
				// here without loading.
				Thread.sleep(200);
			} catch (Exception e) {
			}
			if (isCancelled())
				return 0;

			try {

				// Any exception from the search is swallowed. The list stays as
				// populateReservations left it, and the buttons are still re-enabled afterwards.
				DatePrefs.populateReservations(
						customerId, mode,
						handler, activityContext, dbHelper, configValues, fromDate, toDate, text);

			} catch (Exception e) {
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// AsyncTask skips onPostExecute for a cancelled task, so the task that replaced it
			// re-enables the buttons.
			if (handler == null) return;

			handler.post(new Runnable() {
				public void run() {
					// enable the buttons again
					ImageView searchBtn = (ImageView) activityContext.findViewById(R.id.search_btn);
					searchBtn.setEnabled(true);

					ImageButton ok_btn = (ImageButton) activityContext.findViewById(R.id.ok_btn);
					ok_btn.setEnabled(true);
				}
			});
		}

	}



}
