/*
 * Lets the user link one vaccination to one pet, creating a new link row or editing the one named
 * by the "rd" extra, with amount, a date and a note. onCreate reads the extras and wires the
 * buttons and the date picker. onStart reloads the name suggestions, reattaches the name watcher
 * and fills the form once. The watcher resolves the typed name to vaccId by exact match against
 * every stored vaccination, and the add/edit button opens a vaccination list picker or editor
 * whose returned id onActivityResult feeds back into vaccId. The shared calendar holds the chosen
 * date from form start to save, and OK stores it as milliseconds, only when vaccId is set.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.common.ActivityHelper;
import app.common.AutoCompleteHelper;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.PetDao;
import app.common.PetVaccTable;
import app.common.ReservationPetRow;
import app.common.ThemeUtils;
import app.common.VaccinationDao;

public class AddEditRelPetVaccActivity extends Activity {

    /**
     * Link row id from the "rd" extra; -1 means a new row, so OK inserts instead of updating.
     */
    long relId = -1L;
    /**
     * Raw pet id from the "pd" extra, used for the header and passed on to the vaccination editor;
     * petId copies it only when it is not -1.
     */
    long petIdExtra = -1L;
    private DatabaseHelper dbHelper = null;
    Activity activity = this;
    long petId = -1L;
    /**
     * Currently resolved vaccination id, -1 when the name matches nothing; written by loadRecord,
     * the name watcher and onActivityResult, and read by OK.
     */
    long vaccId = -1L;
    /**
     * Starts at the current moment, is overwritten by loadRecord and the date picker, and is saved
     * by OK as epoch milliseconds.
     */
    Calendar calendar = Calendar.getInstance();
    AutoCompleteHelper autoCompleteHelper = new AutoCompleteHelper();
    private ActivityHelper screenHelper;
    /**
     * Set after the first onStart so the saved link row is copied into the form only once per
     * activity instance.
     */
    boolean fieldsLoaded = false;
    /**
     * Kept so onStart can remove the watcher added on the previous start before adding a new one,
     * so only one watcher is attached at a time.
     */
    private TextWatcher nameWatcher = null;

    public AddEditRelPetVaccActivity() {
        new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                return false;
            }
        };
    }

    /**
     * Cancel finishes with RESULT_CANCELED. OK builds the row from petId, vaccId, the trimmed
     * amount and note and the calendar time, updates or inserts it, and finishes with RESULT_OK.
     */
    private void handleActionButton(ImageButton actionBtn) {
        Intent intent = new Intent();
        if (actionBtn.getId() == R.id.cancel_btn) {
            setResult(RESULT_CANCELED, intent);
            finish();
            return;

        } else if (actionBtn.getId() != R.id.ok_btn)
            return;

        // ok button
        // A typed name that matches no vaccination saves nothing.
        if (vaccId == -1L)
            return;
        ContentValues values = new ContentValues();
        // petId stays -1 without a "pd" extra.
        values.put(getResources().getString(R.string.tc_petvacc_petId), petId);
        values.put(getResources().getString(R.string.tc_petvacc_vaccId), vaccId);
        values.put(getResources().getString(R.string.tc_petvacc_aquantity), ((EditText) findViewById(R.id.aqty_edit)).getText().toString().trim());
        // The stored value includes whatever time of day the calendar holds, not only the date.
        values.put(getResources().getString(R.string.tc_petvacc_adate), calendar.getTimeInMillis());
        values.put(getResources().getString(R.string.tc_petvacc_note), ((EditText) findViewById(R.id.note_edit)).getText().toString().trim());

        if (relId != -1L) {
            PetVaccTable.updateById(relId, values, activity, dbHelper);
        } else {
            // A failed insert returns early, so the screen stays open and no result is set.
            if (PetVaccTable.insert(values, activity, dbHelper) == -1L)
                return;
        }
        // For a new row "rd" is still -1, because the id returned by insert is only compared, not
        // stored.
        intent.putExtra("pd", petId);
        intent.putExtra("rd", relId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reads link row vId and, if it is found, takes vaccId and the date from it and fills amount
     * and note. The vaccination lookup then uses vaccId whether or not the row was found. The date
     * button label is refreshed only when that vaccination exists, so otherwise it can lag behind
     * the calendar.
     */
    private void loadRecord(long vId) {

        ContentValues values = PetVaccTable.readValues(vId, activity, dbHelper);

        if (values != null) {
            vaccId = values.getAsLong(getResources().getString(R.string.tc_petvacc_vaccId));
            calendar.setTimeInMillis(values.getAsLong(getResources().getString(R.string.tc_petvacc_adate)));
            ((EditText) findViewById(R.id.aqty_edit)).setText(values.getAsString(getResources().getString(R.string.tc_petvacc_aquantity)));
            ((EditText) findViewById(R.id.note_edit)).setText(values.getAsString(getResources().getString(R.string.tc_petvacc_note)));

            ((ImageView) findViewById(R.id.add_edit_btn)).setImageResource(ThemeUtils.getThemeAttrResource(activity, R.attr.formBtnEditIco));
        }
        values = VaccinationDao.getValues(vaccId, activity, dbHelper);
        if (values != null) {
            ((Button) findViewById(R.id.adate_btn)).setText(String.format(Locale.getDefault(), "%te %tB %tY", calendar, calendar, calendar));
            ((AutoCompleteTextView) findViewById(R.id.name_edit)).setText(values.getAsString(getResources().getString(R.string.tc_vacc_name)));
            ((TextView) findViewById(R.id.brand_name)).setText(values.getAsString(getResources().getString(R.string.tc_vacc_brand)));
        }
    }

    /**
     * Any result other than RESULT_OK leaves the form unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        // An OK result without data closes this screen as well, passing RESULT_OK without extras
        // to its own caller.
        if (data == null)  {
            setResult(RESULT_OK);
            finish();
            return;
        }

        long nId;
        // 21057 is the list picker; its "pid" replaces vaccId, and becomes -1 when the extra is
        // absent.
        if (requestCode == 21057) {
            nId = data.getLongExtra("pid", -1L);
            vaccId = nId;
        }
        else {
            // Any other request code is treated as the vaccination editor, which reports its row
            // under "id".
            nId = data.getLongExtra("id", -1L);

            if (nId == -1L)
                return;

            // An already set vaccId is kept; only an unresolved name takes the id the editor
            // returned.
            if (vaccId == -1L) {
                vaccId = nId;
            }
        }

        // Shows the picked or saved vaccination; the link row is read only on the first start.
        loadRecord(-1L);

	}

    /**
     * The picker's month is zero-based like Calendar.MONTH, so it is copied without adjustment.
     * The label format gives the unpadded day of month, the full month name in the default locale
     * and the four-digit year.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The time is fixed at 01:00, while seconds and milliseconds keep the values the
            // calendar already had.
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
            ((Button) findViewById(R.id.adate_btn)).setText(String.format(Locale.getDefault(), "%te %tB %tY", calendar, calendar, calendar));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply selected theme
        ThemeUtils.applyTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.rel_petvacc_layout);

        // extract intent extras
        Intent intent = getIntent();
        // Both extras default to -1 when absent.
        petIdExtra = intent.getLongExtra("pd", -1L);
        relId = intent.getLongExtra("rd", -1L);

        // update pet id
        if (petIdExtra != -1L) {
            petId = petIdExtra;
        }

        new DbInitializer(getApplicationContext());

        dbHelper = new DatabaseHelper(getApplicationContext());

        // The field decides the action. Empty text opens the list picker. Anything else, even
        // spaces, opens the editor with the trimmed name and the current vaccId, which is -1 for a
        // name not yet stored.
        findViewById(R.id.add_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mVal = ((AutoCompleteTextView) findViewById(R.id.name_edit)).getText().toString();
                if (mVal == null) {
                    mVal = "";
                }
                // check if a vaccination name is filled in
                if (mVal.isEmpty()) {
                    // start vaccinations list activity selection
                    Intent intent = new Intent(getApplicationContext(), FMVListActivity.class);
                    // "m" is 2 here and 1 on the medication screen.
                    intent.putExtra("m", 2);
                    intent.putExtra("ppm", true);
                    startActivityForResult(intent, 21057);
                } else {
                    // start add new activity
                    Intent iedit = new Intent(getApplicationContext(), AddEditFMVActivity.class);
                    iedit.putExtra("pd", petIdExtra);
                    iedit.putExtra("rd", relId);
                    iedit.putExtra("id", vaccId);
                    iedit.putExtra("md", AddEditFMVActivity.TYPE_VACCINATION);
                    iedit.putExtra("nm", ((AutoCompleteTextView) findViewById(R.id.name_edit)).getText().toString().trim());
                    activity.startActivityForResult(iedit, getResources().getInteger(R.integer.EDIT_FOODMEDVACC_ACTIVITY_ID));
                }
            }
        });
        ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleActionButton((ImageButton) view);
            }
        });
        ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleActionButton((ImageButton) view);
            }
        });

        ((AutoCompleteTextView) findViewById(R.id.name_edit)).setThreshold(1);
        autoCompleteHelper.setDropDownOnFocus((AutoCompleteTextView) findViewById(R.id.name_edit));

        ((Button) findViewById(R.id.adate_btn)).setText(String.format(Locale.getDefault(), "%te %tB %tY", calendar, calendar, calendar));
        ((Button)findViewById(R.id.adate_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the date the calendar currently holds: the current day on a
                // new row, otherwise the loaded or last picked date.
                DatePickerDialog dialog = new DatePickerDialog(view.getContext(), dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        // screen helper
        screenHelper = new ActivityHelper();
        screenHelper.init(activity);
    }

    @Override
    protected void onDestroy() {
        // close database
        super.onDestroy();
        dbHelper.close();
    }

    /**
     * This runs each time the screen becomes visible, so suggestions are reloaded from the
     * database. That includes vaccinations just added in the editor.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // setup suggestions
        autoCompleteHelper.setSuggestions(activity, (AutoCompleteTextView) findViewById(R.id.name_edit),
                new String[]{getResources().getString(R.string.tc_vacc_name)},
                VaccinationDao.listAll(activity, dbHelper), -1L);

        // check for name change
        if (nameWatcher != null)
            ((AutoCompleteTextView) findViewById(R.id.name_edit)).removeTextChangedListener(nameWatcher);
        nameWatcher = new TextWatcher() {

			// Reloads all vaccinations on every edit and takes the first whose name equals the
			// trimmed text exactly. The icon follows the same split as the click handler: empty
			// text shows the menu icon, unmatched text the add icon, and a match the edit icon.
			public void afterTextChanged(Editable s) {

                ArrayList<ReservationPetRow> items = VaccinationDao.listAll(activity, dbHelper);
                if(items==null)
                    return;

                ReservationPetRow row;
                long nId = -1L;

                for (ReservationPetRow item : items) {

                    row = item;
                    String name = row.getValues().getAsString(getResources().getString(R.string.tc_vacc_name));

                    // A null stored name never equals the text, so that row is skipped.
                    if (s.toString().trim().equals(name)) {
                        nId = row.getId();
                        break;
                    }
                }

                // set "+" sign if the vaccination does not exist
                if (nId == -1L && s.toString().isEmpty())
                    ((ImageView) findViewById(R.id.add_edit_btn)).setImageResource(ThemeUtils.getThemeAttrResource(activity, R.attr.formBtnMenuIco));
                else if (nId == -1L)
                    ((ImageView) findViewById(R.id.add_edit_btn)).setImageResource(R.drawable.ic_add_new);
                else
                    ((ImageView) findViewById(R.id.add_edit_btn)).setImageResource(ThemeUtils.getThemeAttrResource(activity, R.attr.formBtnEditIco));

                // A match hides the keyboard and shows its brand; an unmatched name shows "?" as
                // the brand.
                if (nId != -1L) {
                    autoCompleteHelper.hideKeyboard(activity, (AutoCompleteTextView) findViewById(R.id.name_edit));
                    ContentValues cvalues = VaccinationDao.getValues(nId, activity, dbHelper);

                    if (cvalues == null)
                        return;

                    ((TextView) findViewById(R.id.brand_name)).setText(cvalues.getAsString(getResources().getString(R.string.tc_vacc_brand)));

                } else {
                    ((TextView) findViewById(R.id.brand_name)).setText("?");
                }

                // -1 means OK saves nothing.
                vaccId = nId;
            }
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}
		};
        ((AutoCompleteTextView) findViewById(R.id.name_edit)).addTextChangedListener(nameWatcher);

        // The watcher is already attached, so names set by loadRecord also pass through
        // afterTextChanged, which re-resolves vaccId from the name. The link row is read on the
        // first start only, so a pick or entries not yet saved are kept when the screen returns.
        if (!fieldsLoaded) {
            loadRecord(relId);
            fieldsLoaded = true;
        }

        ((AutoCompleteTextView) findViewById(R.id.name_edit)).clearFocus();
        // The header reads "<pet name> : <vaccination text>", with "?" as the name when no pet id
        // was passed.
        String petName = "?";
        if (petIdExtra!=-1L) {

            ContentValues values = PetDao.loadValues(petIdExtra, activity, dbHelper);

            // If the pet row is missing, the method returns here and the header keeps its previous
            // text.
            if (values == null)
                return;
            petName = values.getAsString(getResources().getString(R.string.tc_pet_name));
        }
        ((TextView)findViewById(R.id.hdr_label)).setText(petName + " : " +  getResources().getString(R.string.text_vaccination));

    }

}
