/*
 * Lists reservations between two dates for one resource (mode 0) or one group (mode 1), lets the
 * user change the dates, delete checked rows and export an HTML report. The selected id, the date
 * range and the mode sit in fields shared by the dialog callbacks, the menu callback and
 * LoadReservationsTask. Each selection or date change ends in runSearch, which cancels any running
 * task and starts one that hands the query to DatePrefs.populateReservations. The intent extra "m"
 * must be present, because the database, config, dates and listeners are set up only then. Date
 * picks come back through onActivityResult, which uses the static lastPickedField to tell which
 * end of the range was edited.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

import app.common.AdConsentManager;
import app.common.DateTimeFormats;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.DeleteDialog;
import app.common.GroupSelectDialog;
import app.common.PurchaseKeys;
import app.common.ResourceSelectionDialog;
import app.common.ResourceTable;
import app.common.SearchOptionsDialog;
import app.common.ServantDao;
import app.common.ThemeUtils;
import app.common.ValueMap;
import registration.AppRegistration;
import report.ReportWriter;
import search.SearchMode;

public class SearchResourceReservationAct extends Activity {

	// 0: search by service, 1: search by servant
	int searchMode;

	/**
	 * Static, so it outlives this instance. It holds R.id.srch_opt_from or R.id.srch_opt_to for
	 * the picker that is open. onActivityResult updates fromDate only when it equals
	 * srch_opt_from, and updates toDate in every other case.
	 */
	static int lastPickedField = -1;
	/**
	 * Built on the thread that creates the activity, so runnables the load task posts to it run on
	 * that thread.
	 */
	Handler handler = new Handler();
	/**
	 * At most one load is kept here; runSearch and onDestroy cancel it before they replace or drop
	 * it.
	 */
	LoadReservationsTask loadTask = null;

	DbInitializer configHelper = null;
	DatabaseHelper dbHelper = null;
	ContentValues config = null;

	/**
	 * -1 means nothing is picked. The service button then shows "*", and a service report takes
	 * the generic services label as its name.
	 */
	private long selectedId = -1;
	/**
	 * Maps each servant row _id to "surname name", filled by loadServants.
	 */
	private ValueMap<Long, String> servantNames = new ValueMap<Long, String>();

	/**
	 * Null until onCreate loads it from saved millis. After a pick, fromDate is set to 00:00:00
	 * and toDate to 23:56:00 of their days.
	 */
	Calendar fromDate = null;
	Calendar toDate = null;
	Activity activity = this;

	private AdView adView;

	/**
	 * Receives the id chosen in the resource or group dialog as a Long in msg.obj. Null or -1 is
	 * ignored and returns false. Any other id is stored, shown on the button and searched at once.
	 */
	Handler.Callback servantPickCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj == null)
				return false;
			if ((Long) msg.obj == -1)
				return false;
			selectedId = (Long) msg.obj;
			updateSelectionButton();
			runSearch((ImageView) findViewById(R.id.search_btn));
			return true;
		}
	};

	final Handler.Callback menuCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
				case R.id.srch_opt_del:
					// Acts only while checkbox rows exist: it clicks search to start a fresh load,
					// then toggles the selection panel off.
					if (((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).getChildCount() > 0) {
						findViewById(R.id.search_btn).performClick();
						DatePrefs.toggleSelectionPanel(activity);
					}
					break;
				case R.id.srch_opt_from:
					// Remembered so that onActivityResult knows which date to update when the
					// picker returns.
					lastPickedField = msg.arg1;
					Intent dpIntent = new Intent(getApplicationContext(), DatePickerAct.class);
					// "svi" names the field being edited, and y/m/d seed the picker with the
					// current from date; the month is zero-based as in Calendar.
					dpIntent.putExtra("svi", R.id.srch_opt_from);
					dpIntent.putExtra("y", fromDate.get(Calendar.YEAR));
					dpIntent.putExtra("m", fromDate.get(Calendar.MONTH));
					dpIntent.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH));
					// The request code comes from a resource integer. onActivityResult treats
					// every code except 17032 as a date result.
					startActivityForResult(dpIntent, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
					break;
				case R.id.srch_opt_to:
					lastPickedField = msg.arg1;
					Intent dpIntent_ = new Intent(getApplicationContext(), DatePickerAct.class);
					dpIntent_.putExtra("svi", R.id.srch_opt_to);
					dpIntent_.putExtra("y", toDate.get(Calendar.YEAR));
					dpIntent_.putExtra("m", toDate.get(Calendar.MONTH));
					dpIntent_.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH));
					startActivityForResult(dpIntent_, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
					break;
				case R.id.srch_opt_save:
					AppRegistration registration = new AppRegistration();
					// If not registered, it asks for registration and stops. onActivityResult
					// replays this save once registration succeeds.
					if (!registration.isRegistered(activity)) {
						registration.requestRegistration(activity);
						break;
					}
					if (searchMode == 0) {
						// save to file by service
						// export resource data
						Button vice_btn = (Button) activity.findViewById(R.id.srchPerSrvc_service_spinner_btn);
						String resName = vice_btn.getText().toString().replace(" ", "_").trim();
						// "*" is the label updateSelectionButton shows when no resource is picked,
						// so it is swapped for the localized services text.
						if (resName.equals("*")) {
							resName = activity.getString(R.string.app_option_services_text);
						}
						resName = resName.replace(" ", "_");
						String simpleDateFormat = "%tY%tm%td";
						// Each %t conversion takes its own argument, hence three copies of the
						// date. The name has the form yyyymmdd-yyyymmdd.html. For example, a
						// button reading "Room A" gives "Room_A-yyyymmdd-yyyymmdd.html".
						String fmtName = String.format(Locale.getDefault(), simpleDateFormat, fromDate, fromDate,
								fromDate) + "-"
								+ String.format(Locale.getDefault(), simpleDateFormat, toDate, toDate, toDate) + ".html";
						String fileName = resName + "-" + fmtName;

						// The report is written under the backup path read from config.
						ReportWriter.writeServiceReport(activity, dbHelper, selectedId, fromDate, toDate,
								config.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)), fileName);
					} else {
						if (searchMode == 1) {

							ContentValues values = ServantDao.getServantById(selectedId, activity, dbHelper);
							// An id with no servant row writes no report.
							if (values == null)
								return false;

							// Surname and name are joined without a separator here, unlike the
							// "surname name" labels in servantNames.
							String servantFullName = values.getAsString(activity.getString(R.string.tc_servant_surname))
									+ values.getAsString(activity.getString(R.string.tc_servant_name));
							servantFullName = servantFullName.replace(" ", "_");
							String fmtName = String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate,
									fromDate) + "-"
									+ String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) + ".html";
							String fileName = servantFullName + "-" + fmtName;

							ReportWriter.writeServantReport(activity, dbHelper, selectedId, fromDate, toDate,
									config.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)), fileName);

						}
					}
					break;
			}

			return true;
		}
	};

	final Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
				case R.id.ok_btn:
					// The delete button first calls this with true and opens the dialog only when
					// that count is above zero.
					DatePrefs.countChecked(activity, dbHelper, false); // delete only checked rows
					// invoke the query again
					runSearch((ImageView) findViewById(R.id.search_btn));
					break;
				default:
					return false;
			}
			return true;
		}
	};

	/**
	 * Reads every servant row into servantNames. An empty table, or a null cursor, adds nothing
	 * and still returns true.
	 */
	private boolean loadServants() {
		ValueMap<Long, String> servantNamesAux = new ValueMap<Long, String>();
		String tblName = getApplicationContext().getResources().getString(R.string.db_tbl_servant);
		String[] colNames = new String[] { "_id", getApplicationContext().getResources().getString(R.string.tc_servant_name),
				getApplicationContext().getResources().getString(R.string.tc_servant_surname),
				getApplicationContext().getResources().getString(R.string.tc_servant_is_default),
				getApplicationContext().getResources().getString(R.string.tc_servant_available),
				getApplicationContext().getResources().getString(R.string.tc_servant_const_id) };

		Cursor cursor = dbHelper.getReadableDatabase().query(tblName, colNames, null, null, null, null, null, null);
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null)
				cursor.close();
			return true;
		}

		Long _id = new Long(0);
		do {
			_id = cursor.getLong(cursor.getColumnIndex("_id"));
			// Label format is surname, a space, then name; e.g. surname "Lee" and name "Ana" give
			// "Lee Ana".
			servantNames.put(_id, cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_surname))) + " "
					+ cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_name))));
		} while (cursor.moveToNext());
		cursor.close();
		return true;
	}

	/**
	 * Sets the label, colours and background of the selection button from selectedId and
	 * searchMode. If the selected row cannot be loaded, the button is left unchanged.
	 */
	private void updateSelectionButton() {
		int icon = -1;
		String label = "?";
		String mainColorName = "";
		int iconTextcolor = -1;
		ContentValues vals;
		if (searchMode == 1) {
			if (selectedId != -1) {
				vals = ServantDao.getServantById(selectedId, activity, dbHelper);
				if (vals == null)
					return;
				mainColorName = vals.getAsString(activity.getString(R.string.tc_servant_name));
				label = vals.getAsString(activity.getString(R.string.tc_servant_surname)) + mainColorName;
				icon = ServantDao.getServantDrawable(activity,
						vals.getAsInteger(activity.getString(R.string.tc_servant_const_id)));
				((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.WHITE);
			}
		} else if (searchMode == 0) {
			icon = R.drawable.resource_btn_slctr_ds;
			if (selectedId != -1) {
				vals = ResourceTable.getResourceValues(selectedId, activity, dbHelper);
				if (vals == null)
					return;
				mainColorName = vals.getAsString(activity.getString(R.string.tc_res_shortName));
				label = mainColorName;
				// A stored colour of -1 means the row has no custom colour, so the drawable
				// selector is used. Otherwise the stored background and text colours are applied.
				int mainColorValue = vals.getAsInteger(getString(R.string.tc_res_color));
				int resTextColor = vals.getAsInteger(getString(R.string.tc_res_textcolor));
				if (mainColorValue == -1)
					((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn))
							.setBackgroundResource(R.drawable.resource_slctr_ds);
				else {
					findViewById(R.id.srchPerSrvc_service_spinner_btn).setBackgroundColor(mainColorValue);
					iconTextcolor = resTextColor;
				}

				((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(iconTextcolor);
				((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(label);
				// Returns early so that the default icon set above does not overwrite the colour
				// or drawable just applied.
				return;
			} else {
				((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.WHITE);
				label = "*";
			}
		}
		// Mode 1 with nothing picked leaves icon at -1, so only the "?" label is set.
		if (icon != -1)
			((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setBackgroundResource(icon);
		((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(label);
	}

	/**
	 * Returns RESULT_OK with all "to_" extras set to -1 or empty, meaning no date is handed back,
	 * and closes the screen.
	 */
	public boolean onOkClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.ok_btn) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("to_year", -1);
			returnIntent.putExtra("to_month", -1);
			returnIntent.putExtra("to_day", -1);
			returnIntent.putExtra("to_time", "");

			this.setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
		return true;
	}

	/**
	 * Acts only for the search button's view. Every caller, including performClick on that button,
	 * ends up here.
	 */
	public boolean runSearch(View v) {
		int viewId = v.getId();
		if (viewId == R.id.search_btn) {
			AsyncTask<Void, Void, Integer> task = loadTask;
			// Cancelling first keeps an older, slower load from being the only one left running
			// when the new one starts.
			if (task != null && !task.isCancelled())
				loadTask.cancel(true);

			// Mode 0 searches by service and mode 1 by group.
			if (searchMode == 0) {
				loadTask = new LoadReservationsTask(handler, selectedId, SearchMode.BY_SERVICE);
			} else {
				if (searchMode == 1) {
					loadTask = new LoadReservationsTask(handler, selectedId, SearchMode.BY_GROUP);
				}
			}
			loadTask.execute(new Void[0]);

		}

		return true;
	}

	/**
	 * Runs one reservation query off the UI thread. The buttons are disabled before the query and
	 * enabled again after it.
	 */
	class LoadReservationsTask extends AsyncTask<Void, Void, Integer> {

		SearchMode mode = null;
		private Handler handler = null;

		/**
		 * The id argument is not stored; doInBackground reads the activity's selectedId at the
		 * moment it runs.
		 */
		public LoadReservationsTask(Handler handler, long id, SearchMode mode) {
			this.handler = handler;
			this.mode = mode;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			if (handler == null)
				return 0;

			// Short pause before the query; a cancelled task stops here without loading.
			try {
				// Short pause before the query; a cancelled task stops here without loading.
				Thread.sleep(200);
			} catch (Exception e) {
				// w8ing
			}
			if (isCancelled())
				return 0;

			// The results and the rows they produce reach the screen through the handler passed
			// in.
			DatePrefs.populateReservations(selectedId, mode, handler, activity, dbHelper, config, fromDate,
					toDate, "");
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (handler == null)
				return;

			// AsyncTask skips onPostExecute for a cancelled task, so after a replacement the
			// buttons are enabled again by the newer task.
			handler.post(new Runnable() {
				public void run() {
					((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(true);
					((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(true);
				}
			});
		}

		@Override
		protected void onPreExecute() {
			if (handler == null)
				return;

			// Disabling search and OK stops a second search or a close while this load runs.
			handler.post(new Runnable() {
				public void run() {
					((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(false);
					((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(false);
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads the list after a configuration change.
		findViewById(R.id.search_btn).performClick();
	}

	@Override
	protected void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
		// Any result other than RESULT_OK, such as a cancelled picker, is ignored.
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (reqCode) {
					// Registration result. On success, the backup path is moved and the save
					// action is replayed through menuCallback.
					case 17032:
						AppRegistration registration = new AppRegistration();
						registration.handleResult(activity, data);
						if (registration.isRegistered(getApplicationContext())) {
							DbInitializer.relocateBackupPath(getApplicationContext());
							Message msg = new Message();
							msg.arg1 = R.id.srch_opt_save;
							menuCallback.handleMessage(msg);
						}
						break;
					default:
						// A result without all of y, m and d leaves both dates unchanged.
						if (!data.hasExtra("y") || !data.hasExtra("m") || !data.hasExtra("d"))
							// no date was selected
							break;

						if (lastPickedField == R.id.srch_opt_from) {
							fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
							fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
							fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
							// The start of the range is moved to the first second of the chosen
							// day.
							fromDate.set(Calendar.HOUR_OF_DAY, 0);
							fromDate.set(Calendar.MINUTE, 0);
							fromDate.set(Calendar.SECOND, 0);

							// Saved so that the next onCreate starts from this date; true selects
							// the from value.
							DatePrefs.saveMillis(getApplicationContext(), true, fromDate.getTimeInMillis());
						} else {
							toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
							toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
							toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
							// The end of the range is set to 23:56:00 of the chosen day.
							toDate.set(Calendar.HOUR_OF_DAY, 23);
							toDate.set(Calendar.MINUTE, 56);
							toDate.set(Calendar.SECOND, 0);

							DatePrefs.saveMillis(getApplicationContext(), false, toDate.getTimeInMillis());
						}
						((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDate(activity, fromDate)
								+ "  -  " + DateTimeFormats.formatDate(activity, toDate));

						// The header now shows the new range, and the list is reloaded for it.
						runSearch((ImageView) findViewById(R.id.search_btn));
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		// Android requires this to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_resource_reservations_act);

		// Ads load only while PurchaseKeys reports the ad period as not expired; otherwise the ad
		// view is hidden.
		if(!PurchaseKeys.isAdbExpired(activity)) {

			AdConsentManager adManager = new AdConsentManager();
			// Create an ad.
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adManager.createAdRequest(activity));
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.adView).setVisibility(View.GONE);

		// Without "m", only the layout and ads are set up, and dbHelper, config and the dates stay
		// null.
		if (getIntent().hasExtra("m")) {

			searchMode = getIntent().getIntExtra("m", -1);
			configHelper = new DbInitializer(getApplicationContext());
			config = DbInitializer.loadConfigValues(getApplicationContext());
			dbHelper = new DatabaseHelper(getApplicationContext());
			selectedId = -1;

			((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View vi) {
							if (searchMode == 0)
								ResourceSelectionDialog.showResourceDialog(activity, dbHelper, servantPickCallback);
							else {
								if (searchMode == 1)
									GroupSelectDialog.showGroupSelectDialog(activity, dbHelper, servantPickCallback);
							}
						}
					});

			((ImageView) findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vi) {
					runSearch(vi);
				}
			});

			((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);

			// The checkbox rows start hidden, and the delete button stays hidden until the
			// selection panel is shown.
			DatePrefs.setupAllCheckBox(activity);

			((ImageButton) findViewById(R.id.delBtn_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DatePrefs.countChecked(activity, dbHelper, true) > 0)
						DeleteDialog.showDeleteDialog(v, "?", deleteCallback, false);
				}
			});
			findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
			findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);

			((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vi) {
					onOkClick(vi);
				}
			});

			// Null on a new instance, so each date is read back from the millis stored by
			// onActivityResult.
			if (fromDate == null) {
				fromDate = Calendar.getInstance();
				fromDate.setTimeInMillis(DatePrefs.loadSavedMillis(getApplicationContext(), true));
			}
			if (toDate == null) {
				toDate = Calendar.getInstance();
				toDate.setTimeInMillis(DatePrefs.loadSavedMillis(getApplicationContext(), false));
			}

			((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDate(activity, fromDate)
					+ "  -  " + DateTimeFormats.formatDate(activity, toDate));

			findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SearchOptionsDialog.showSearchOptions((ImageButton) findViewById(R.id.ok_btn), getBaseContext()
									.getResources().getString(R.string.app_options_label_text), menuCallback,
							String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate),
							String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate), false);
				}
			});

			// Names are loaded before the button is labelled, which with selectedId at -1 shows
			// the empty-selection look.
			loadServants();
			updateSelectionButton();

			String[] names = new String[servantNames.size()];
			servantNames.values().toArray(names);
		}
	}

	@Override
	protected void onStart() {
		// Clears old result rows each time the activity becomes visible, so only a new load fills
		// them.
		super.onStart();
		((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout) activity.findViewById(R.id.text_rows_ll)).removeAllViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shows the app's own options dialog instead of a system menu; returning false keeps the
		// system menu from appearing.
		SearchOptionsDialog.showSearchOptions((ImageButton) findViewById(R.id.ok_btn), getBaseContext().getResources()
						.getString(R.string.app_options_label_text), menuCallback,
				String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate),
				String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate), false);
		return false;
	}

	@Override
	protected void onPause() {
		if(adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adView != null)
			adView.resume();
	}

	@Override
	protected void onDestroy() {
		if(adView != null)
			adView.destroy();
		// Stops any running load before the database helper it uses is closed.
		AsyncTask<Void, Void, Integer> task = loadTask;
		if (task != null && !task.isCancelled())
			loadTask.cancel(true);
		loadTask = null;

		if (dbHelper != null)
			dbHelper.close();

		// Same "no date" result as onOkClick.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("to_year", -1);
		returnIntent.putExtra("to_month", -1);
		returnIntent.putExtra("to_day", -1);
		returnIntent.putExtra("to_time", "");

		this.setResult(Activity.RESULT_OK, returnIntent);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When checkbox rows are visible, Back leaves selection mode by reloading and toggling
			// the panel, and the screen stays open.
			if ((activity.findViewById(R.id.cb_rows_ll)).getVisibility() == View.VISIBLE) {
				findViewById(R.id.search_btn).performClick();
				DatePrefs.toggleSelectionPanel(activity);
				return true;
			}
			// Otherwise Back closes the screen with RESULT_OK and no data.
			setResult(Activity.RESULT_OK);
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
}
