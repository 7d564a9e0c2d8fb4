/*
 * Shows a searchable list of food, medication or vaccination records, with the kind picked by the
 * "m" intent extra and later switchable through the options dialog. Each rebuild clears the row
 * layout and loads every record of the current kind through the shared dbHelper. It keeps those
 * whose name or brand contains the filter text, ignoring case, and adds one themed clickable label
 * per kept record with the matching text tinted. A click opens the editor for that record or, when
 * started with "ppm" true, returns the record id as "pid" and finishes. Rows are rebuilt on each
 * filter keystroke, mode switch, configuration change, return from the editor, start and resume.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.display.ScreenUtils;

import app.common.ActivityHelper;
import app.common.CategoryOptionsDialog;
import app.common.DatabaseHelper;
import app.common.FoodDao;
import app.common.MedicineDb;
import app.common.ReservationPetRow;
import app.common.ThemeUtils;
import app.common.VaccinationDao;
import views.CustomerLabelView;

public class FMVListActivity extends Activity {
	
	/**
	 * Holds only the rows of the latest rebuild, since every builder empties it before adding.
	 */
	LinearLayout rowsLayout;
	/**
	 * Set to the label last clicked outside picker mode, just before the editor opens.
	 */
	CustomerLabelView selectedRow;
	private ActivityHelper initHelper;
	/**
	 * Any value outside 0 to 2 leaves refreshRows building nothing and makes the add button do
	 * nothing.
	 */
	private int listMode=-1; // 0 - food, 1 - medication, 2 - vaccination
	/**
	 * Lets the anonymous listeners below reach the activity, where a bare this would mean the
	 * listener object.
	 */
	final Activity activity = this;
	/**
	 * Opened in onCreate and closed in onDestroy; every builder reads the lists through it.
	 */
	private  DatabaseHelper dbHelper   = null;
	private  Handler handler = null;
	AutoCompleteTextView filterInput = null; 
	/**
	 * When true, a row click hands the record id back to the caller instead of opening the editor.
	 */
	private boolean pickerMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		// Android accepts window features only before content is set, so this call must stay ahead
		// of setContentView.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customers_list);
		View importBtn = findViewById(R.id.import_btn);
		importBtn.setVisibility(View.GONE);
		
		// In picker mode the category options button is hidden, so the caller gets a list of a
		// single kind.
		if (getIntent()!=null) {
			if (getIntent().hasExtra("ppm")) {
				pickerMode = getIntent().getBooleanExtra("ppm", false);
				View catsOptionsView = findViewById(R.id.menu_btn);
				catsOptionsView.setVisibility(View.GONE);
			}
		}
		
		// An "m" value outside 0 to 2 leaves the header label unset and the list empty.
		listMode = 0; //default food
		if (getIntent()!=null) {
			if (getIntent().hasExtra("m")) {
				listMode = getIntent().getIntExtra("m", 0);
			}
		}
		
		dbHelper = new DatabaseHelper(activity.getApplicationContext());
		handler = new Handler();

		if (listMode==0)  ((TextView) findViewById(R.id.hdr_label)).setText(getResources().getString(R.string.text_food));
		if (listMode==1)  ((TextView) findViewById(R.id.hdr_label)).setText(getResources().getString(R.string.text_medication));
		if (listMode==2)  ((TextView) findViewById(R.id.hdr_label)).setText(getResources().getString(R.string.text_vaccination));
		
		rowsLayout =  (LinearLayout) findViewById(R.id.customerRows_layout);
		
		filterInput = (AutoCompleteTextView) findViewById(R.id.cu_filter_input);
		filterInput.setHint(getString(R.string.text_dots_search_pattern));
		filterInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke reloads and filters the whole list from the database, using the
				// untrimmed text.
				refreshRows(s + "");
			}
		});

		View addNewBtn = findViewById(R.id.add_new_btn);
		addNewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The new record's kind follows the current listMode, and the request code matches
				// the one the row clicks use.
				Intent intent;
				if (listMode==0) {
					intent = new Intent(getApplicationContext(), AddEditFMVActivity.class);
					intent.putExtra("md", AddEditFMVActivity.TYPE_FOOD);
				} else if (listMode==1) {
					intent = new Intent(getApplicationContext(), AddEditFMVActivity.class);
					intent.putExtra("md", AddEditFMVActivity.TYPE_MEDICATION);
				}  else if (listMode==2) {
					intent = new Intent(getApplicationContext(), AddEditFMVActivity.class);
					intent.putExtra("md", AddEditFMVActivity.TYPE_VACCINATION);
				}  else return;
				// onActivityResult ignores the request code, so any return from the editor
				// rebuilds the list.
				startActivityForResult(intent, 21043);
			}
		});

		// No listener is attached in picker mode, so the hidden button has no action either way.
		if (!pickerMode) {
			View catsOptionsView = findViewById(R.id.menu_btn);
			catsOptionsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Posting makes the dialog open on a later turn of the main-thread queue,
					// after the click handler has returned.
					handler.post(new Runnable() {
						@Override
						public void run() {
							CategoryOptionsDialog.showCategoryOptions(activity, 
									getString(R.string.app_options_label_text), 
									optionsCallback);
						}
					});
				}
			});
		}
		
		
		initHelper = new ActivityHelper();
		initHelper.init(activity);
	}
	
	/**
	 * Receives the id of the pressed option button in arg1 and switches listMode and the header
	 * together before the rebuild reads listMode. An unknown id keeps the current mode but still
	 * rebuilds with the trimmed filter.
	 */
	final Callback optionsCallback = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.arg1) {
			case R.id.med_btn:
				listMode = 1;
				((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_medication));
				break;
			case R.id.food_btn:
				listMode = 0;
				((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_food));
				break;
			case R.id.vacc_btn:
				listMode = 2;
				((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_vaccination));
				break;
			}
			
			refreshRows(((AutoCompleteTextView) findViewById(R.id.cu_filter_input)).getText().toString().trim());
			return true;
		}
	};
	
	private void buildMedicationRows(String filter) {
		rowsLayout.removeAllViews();
		int txtColor = ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor);

		// Screen width minus the dialog margin on both sides; row labels are stretched to it, so a
		// rebuild after rotation picks up the new width.
		int btnRowWidth  = ScreenUtils.getScreenWidth(activity)-2*this.getResources().getDimensionPixelSize( R.dimen.dialog_layout_margin);
		List<ReservationPetRow> rowsList =  MedicineDb.loadAll(activity, dbHelper);
		
		// Pattern.quote makes the typed text literal, so '.' or '*' match only themselves. The
		// surrounding .* turns the whole-string matches() into a contains test: "vit" becomes
		// .*\Qvit\E.* and matches "multivitamin". Quoting an empty string still gives a pattern
		// that accepts any name.
		if (filter=="") filter = ".*";
		else 
			filter = ".*" + Pattern.quote(filter.toLowerCase()) + ".*";
		
		// Counts only the rows that pass the filter, so the "cu_" descriptions run 0, 1, 2 …
		// within each rebuild.
		int ind=0;
		for (ReservationPetRow row : rowsList) {
			// Only name and brand are searched; the quantity unit shows in the label but never
			// decides a match.
			if (row.getValues().getAsString(getString(R.string.tc_medi_name)).toLowerCase().matches(filter) || 
				row.getValues().getAsString(getString(R.string.tc_medi_brand)).toLowerCase().matches(filter) )
			{
				// The label is name, then " / brand" and " / unit" when each is non-empty, e.g.
				// "Amoxil", "" and "mg" give "Amoxil / mg".
				String mediName = row.getValues().getAsString(this.getString(R.string.tc_medi_name));
				if (!row.getValues().getAsString(this.getString(R.string.tc_medi_brand)).isEmpty()) {
					mediName = mediName + " / " + row.getValues().getAsString(this.getString(R.string.tc_medi_brand));
				}
				if (!row.getValues().getAsString(this.getString(R.string.tc_medi_qtunit)).isEmpty()) {
					mediName = mediName + " / " + row.getValues().getAsString(this.getString(R.string.tc_medi_qtunit));
				}
				
				TextView btnRow = new CustomerLabelView(getApplicationContext(), row.getId());
				ThemeUtils.applyStyle(activity, btnRow, R.style.dataForm_labelStyle);
				btnRow.setTextColor(txtColor);
				btnRow.setSingleLine(true);
				btnRow.setText(mediName);
				// Must follow setText, since highlighting works on the label's current text.
				highlightMatches(btnRow);
				
				btnRow.setContentDescription("cu_"+ (ind++));
				btnRow.setBackgroundResource( ThemeUtils.getThemeDrawable(activity, R.attr.todoRowBackground));
				btnRow.setPadding(
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight),
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin),
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight),
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin));
				// Copied to a final local so the click listener can capture this row's id.
				final long rowId = row.getId();
				btnRow.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!pickerMode) {
							selectedRow = ((CustomerLabelView)v);	
							Intent intent = new Intent(activity, AddEditFMVActivity.class);
							intent.putExtra("id", rowId);
							intent.putExtra("md", AddEditFMVActivity.TYPE_MEDICATION);
							startActivityForResult(intent, 21043);
						} else {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("pid",rowId);
							setResult(Activity.RESULT_OK,returnIntent);
							finish();
						}
					}
				});

				// The minimum width is applied only when the computed width exceeds 100 pixels.
				if (btnRowWidth>100) 
					btnRow.setMinimumWidth(btnRowWidth);
				rowsLayout.addView(btnRow);

			}
		}
		// Requests a redraw once all rows are in place.
		rowsLayout.invalidate();
	}
	
	/**
	 * Same steps as buildMedicationRows, over the vaccination list and its column names.
	 */
	private void buildVaccinationRows(String filter) {
		rowsLayout.removeAllViews();
		int txtColor = ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor);

		int btnRowWidth  = ScreenUtils.getScreenWidth(activity)-2*this.getResources().getDimensionPixelSize( R.dimen.dialog_layout_margin);
		List<ReservationPetRow> rowsList =  VaccinationDao.listAll(activity, dbHelper);
		
		if (filter=="") filter = ".*";
		else 
			filter = ".*" + Pattern.quote(filter.toLowerCase()) + ".*";
		
		int ind=0;
		for (ReservationPetRow row : rowsList) {
			if (row.getValues().getAsString(getString(R.string.tc_vacc_name)).toLowerCase().matches(filter) || 
				row.getValues().getAsString(getString(R.string.tc_vacc_brand)).toLowerCase().matches(filter) )
			{
				String vaccName = row.getValues().getAsString(this.getString(R.string.tc_vacc_name));
				if (!row.getValues().getAsString(this.getString(R.string.tc_vacc_brand)).isEmpty()) {
					vaccName = vaccName + " / " + row.getValues().getAsString(this.getString(R.string.tc_vacc_brand));
				}
				if (!row.getValues().getAsString(this.getString(R.string.tc_vacc_qtunit)).isEmpty()) {
					vaccName = vaccName + " / " + row.getValues().getAsString(this.getString(R.string.tc_vacc_qtunit));
				}
				
				TextView btnRow = new CustomerLabelView(getApplicationContext(), row.getId());
				ThemeUtils.applyStyle(activity, btnRow, R.style.dataForm_labelStyle);
				btnRow.setTextColor(txtColor);
				btnRow.setSingleLine(true);
				btnRow.setText(vaccName);
				highlightMatches(btnRow);
				
				btnRow.setContentDescription("cu_"+ (ind++));
				btnRow.setBackgroundResource( ThemeUtils.getThemeDrawable(activity, R.attr.todoRowBackground));
				btnRow.setPadding(
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight),
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin),
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight),
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin));
				final long rowId = row.getId();
				btnRow.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!pickerMode) {
							selectedRow = ((CustomerLabelView)v);	
							Intent intent = new Intent(activity, AddEditFMVActivity.class);
							intent.putExtra("id", rowId);
							intent.putExtra("md", AddEditFMVActivity.TYPE_VACCINATION);
							startActivityForResult(intent, 21043);
						} else {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("pid",rowId);
							setResult(Activity.RESULT_OK,returnIntent);
							finish();
						}
					}
				});

				if (btnRowWidth>100) 
					btnRow.setMinimumWidth(btnRowWidth);
				rowsLayout.addView(btnRow);

			}
		}
		rowsLayout.invalidate();
	}
	
	/**
	 * Same steps as buildMedicationRows, over the food list, but with twice the vertical padding
	 * on each row.
	 */
	private void buildFoodRows(String filter) {
		rowsLayout.removeAllViews();
		int txtColor = ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor);

		int btnRowWidth  = ScreenUtils.getScreenWidth(activity)-2*this.getResources().getDimensionPixelSize( R.dimen.dialog_layout_margin);
		List<ReservationPetRow> rowsList =  FoodDao.getFoodEntries(activity, dbHelper);
		
		if (filter=="") filter = ".*";
		else 
			filter = ".*" + Pattern.quote(filter.toLowerCase()) + ".*";
		
		int ind=0;
		for (ReservationPetRow row : rowsList) {
			if (row.getValues().getAsString(getString(R.string.tc_food_name)).toLowerCase().matches(filter) || 
				row.getValues().getAsString(getString(R.string.tc_food_brand)).toLowerCase().matches(filter) )
			{
				String mediName = row.getValues().getAsString(this.getString(R.string.tc_food_name));
				if (!row.getValues().getAsString(this.getString(R.string.tc_food_brand)).isEmpty()) {
					mediName = mediName + " / " + row.getValues().getAsString(this.getString(R.string.tc_food_brand));
				}
				if (!row.getValues().getAsString(this.getString(R.string.tc_food_qtunit)).isEmpty()) {
					mediName = mediName + " / " + row.getValues().getAsString(this.getString(R.string.tc_food_qtunit));
				}
				
				TextView btnRow = new CustomerLabelView(getApplicationContext(), row.getId());
				ThemeUtils.applyStyle(activity, btnRow, R.style.dataForm_labelStyle);
				btnRow.setTextColor(txtColor);
				btnRow.setSingleLine(true);
				btnRow.setText(mediName);
				highlightMatches(btnRow);
				
				btnRow.setContentDescription("cu_"+ (ind++));
				btnRow.setBackgroundResource( ThemeUtils.getThemeDrawable(activity, R.attr.todoRowBackground));
				btnRow.setPadding(
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight),
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin)*2,
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight),
						activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin)*2);
				final long rowId = row.getId();
				btnRow.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!pickerMode) {
							selectedRow = ((CustomerLabelView)v);	
							Intent intent = new Intent(activity, AddEditFMVActivity.class);
							intent.putExtra("id", rowId);
							intent.putExtra("md", AddEditFMVActivity.TYPE_FOOD);
							startActivityForResult(intent, 21043);
						} else {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("pid",rowId);
							setResult(Activity.RESULT_OK,returnIntent);
							finish();
						}
						
					}
				});

				if (btnRowWidth>100) 
					btnRow.setMinimumWidth(btnRowWidth);
				rowsLayout.addView(btnRow);

			}
		}
		rowsLayout.invalidate();
	}
	
	/**
	 * Dispatches on listMode; each mode value selects at most one builder.
	 */
	private void refreshRows( String filter ) {
		if (listMode==0) buildFoodRows( filter );
		if (listMode==1) buildMedicationRows( filter );
		if (listMode==2) buildVaccinationRows( filter );
	}
	
	
	/**
	 * Tints each occurrence of the filter text in the label, reading the text straight from the
	 * input field rather than from the filter passed to the builder. Filters under two characters
	 * after trimming leave the label untouched.
	 */
	private void highlightMatches(TextView label) {
		Spannable WordtoSpan = new SpannableString(label.getText());
		String filter = ((AutoCompleteTextView) findViewById(R.id.cu_filter_input)).getText().toString();
		
		if ((filter!=null)&&(!filter.isEmpty())) {
			int txtColor = ThemeUtils.getThemeColor(activity, R.attr.textGreenColor);
			if (filter.trim().length()<2) return;
			ArrayList<Integer> foundAt = new ArrayList<Integer>();
			foundAt.clear();
			int k=0;
			int i=0;
			while (i<label.getText().length()) {
				// Searching resumes one past the last hit, so overlapping hits are found too. For
				// "Vit / vial" and filter "vi": hits at 0 and 6 are tinted, then indexOf returns
				// -1 and the loop ends.
				i = label.getText().toString().toLowerCase().indexOf(filter.toLowerCase(), i);
				if (i>=0) {
					foundAt.add(k++, new Integer(i));
					// The span length uses the untrimmed filter, so trailing spaces typed in the
					// box widen each tinted range.
					WordtoSpan.setSpan(new ForegroundColorSpan(txtColor), i, i + filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					i++;
				} else
					i = label.getText().length();
			}
			label.setText(WordtoSpan);
		}
	}
	
	/**
	 * Rebuilds with no filter whatever the request or result; Android calls onResume right after
	 * this, which reapplies the text still in the filter box.
	 */
	protected void onActivityResult(int req, int result, Intent data) {
		super.onActivityResult(req, result, data);
		refreshRows("");
	}
	
	/**
	 * Rebuilding recomputes the row width from the new screen size while keeping the trimmed
	 * filter text.
	 */
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		AutoCompleteTextView fi = (AutoCompleteTextView) findViewById(R.id.cu_filter_input);
		String filter = "";
		if ((fi!=null)&&(fi.getEditableText().toString()!=null)) filter =  fi.getEditableText().toString().trim();
		refreshRows(filter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options dialog opens here regardless of picker mode; returning false keeps the
		// standard menu from showing.
		CategoryOptionsDialog.showCategoryOptions(activity, getString(R.string.app_options_label_text), optionsCallback);
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper created in onCreate; no rebuild can run after this.
		dbHelper.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies whatever is in the filter box, trimmed, after any unfiltered rebuild from
		// onStart or onActivityResult.
		AutoCompleteTextView fi = (AutoCompleteTextView) findViewById(R.id.cu_filter_input);
		String filter = "";
		if ((fi!=null)&&(fi.getEditableText().toString()!=null)) filter =  fi.getEditableText().toString().trim();
		refreshRows(filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Builds the full unfiltered list; onResume follows at once and filters it again, so each
		// start builds the rows twice.
		refreshRows("");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
