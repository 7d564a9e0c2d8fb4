/*
 * Lets the user link one medicine to one pet, either creating a new link row or editing the row
 * named by the "rd" extra, with amount, frequency and note. onCreate reads the extras and wires
 * the buttons. onStart reloads the name suggestions, reattaches the name watcher and fills the
 * form once. The watcher turns the typed name into medId by exact match against every stored
 * medicine. The add/edit button opens either a medicine list picker or a medicine editor, and
 * onActivityResult feeds the returned id back into medId before refreshing the fields; OK writes
 * the row only when medId is set, then finishes with the pet and link ids.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.common.ActivityHelper;
import app.common.AutoCompleteHelper;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.MedicineDb;
import app.common.PetDao;
import app.common.PetMedicationStore;
import app.common.ReservationPetRow;
import app.common.ThemeUtils;

public class AddEditRelPetMedActivity extends Activity {

    /**
     * Link row id from the "rd" extra; -1 means a new row, so OK inserts instead of updating.
     */
    long relId = -1L;
    /**
     * Raw pet id from the "pd" extra, used for the header and passed on to the medicine editor;
     * petId copies it only when it is not -1.
     */
    long petIdExtra = -1L;
    private DatabaseHelper dbHelper = null;
    Activity activity = this;
    long petId = -1L;
    /**
     * Currently resolved medicine id, -1 when the name matches nothing; written by loadRecord, the
     * name watcher and onActivityResult, and read by OK.
     */
    long medId = -1L;
    AutoCompleteHelper autoCompleteHelper = new AutoCompleteHelper();
    private ActivityHelper screenHelper;
    /**
     * Set after the first onStart so the saved link row is copied into the form only once per
     * activity instance.
     */
    boolean fieldsLoaded = false;
    /**
     * Kept so onStart can detach the watcher from the previous start before adding a new one;
     * otherwise each return to the screen would stack another watcher.
     */
    private TextWatcher nameWatcher = null;

    public AddEditRelPetMedActivity() {
        new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                return false;
            }
        };
    }

    /**
     * Cancel finishes with RESULT_CANCELED. OK builds the row from petId, medId and the three
     * trimmed text fields, updates or inserts it, and finishes with RESULT_OK. Any other button id
     * is ignored.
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
        // A typed name that matches no medicine saves nothing.
        if (medId == -1L)
            return;
        ContentValues values = new ContentValues();
        // petId stays -1 without a "pd" extra.
        values.put(getResources().getString(R.string.tc_petmedi_petId), petId);
        values.put(getResources().getString(R.string.tc_petmedi_medId), medId);
        values.put(getResources().getString(R.string.tc_petmedi_aquantity), ((EditText) findViewById(R.id.aqty_edit)).getText().toString().trim());
        values.put(getResources().getString(R.string.tc_petmedi_afrequency), ((EditText) findViewById(R.id.afrequency_edit)).getText().toString().trim());
        values.put(getResources().getString(R.string.tc_petmedi_note), ((EditText) findViewById(R.id.note_edit)).getText().toString().trim());

        if (relId != -1L) {
            PetMedicationStore.updateById(relId, values, activity, dbHelper);
        } else {
            // A failed insert returns early, so the screen stays open and no result is set.
            if (PetMedicationStore.insert(values, activity, dbHelper) == -1L)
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
     * Reads link row vId and, if it is found, takes medId from it and fills amount, frequency and
     * note. The medicine lookup then uses medId whether or not the row was found, so the name and
     * brand of the medicine already held in medId are still shown. Setting the name also fires the
     * name watcher once it is attached.
     */
    private void loadRecord(long vId) {

        ContentValues values = PetMedicationStore.getValuesById(vId, activity, dbHelper);

        if (values != null) {
            medId = values.getAsLong(getResources().getString(R.string.tc_petmedi_medId));
            ((EditText) findViewById(R.id.aqty_edit)).setText(values.getAsString(getResources().getString(R.string.tc_petmedi_aquantity)));
            ((EditText) findViewById(R.id.afrequency_edit)).setText(values.getAsString(getResources().getString(R.string.tc_petmedi_afrequency)));
            ((EditText) findViewById(R.id.note_edit)).setText(values.getAsString(getResources().getString(R.string.tc_petmedi_note)));

            ((ImageView) findViewById(R.id.add_edit_btn)).setImageResource(ThemeUtils.getThemeAttrResource(activity, R.attr.formBtnEditIco));
        }
        values = MedicineDb.getValuesById(medId, activity, dbHelper);
        if (values != null) {
            ((AutoCompleteTextView) findViewById(R.id.name_edit)).setText(values.getAsString(getResources().getString(R.string.tc_medi_name)));
            ((TextView) findViewById(R.id.brand_name)).setText(values.getAsString(getResources().getString(R.string.tc_medi_brand)));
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
        // 21057 is the list picker started by the add/edit button; its "pid" replaces medId, and
        // becomes -1 when the extra is absent.
        if (requestCode == 21057) {
            nId = data.getLongExtra("pid", -1L);
            medId = nId;
        }
        else {
            // Any other request code is treated as the medicine editor, which reports its row
            // under "id".
            nId = data.getLongExtra("id", -1L);

            if (nId == -1L)
                return;

            // An already set medId is kept, so after editing a known medicine the form stays on
            // it; only an unresolved name takes the id the editor returned.
            if (medId == -1L) {
                medId = nId;
            }
        }

        // Shows the picked or saved medicine; the link row is read only on the first start.
        loadRecord(-1L);

	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply selected theme
        ThemeUtils.applyTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.rel_petmed_layout);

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
        // spaces, opens the editor with the trimmed name and the current medId, which is -1 for a
        // name not yet stored.
        findViewById(R.id.add_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mVal = ((AutoCompleteTextView) findViewById(R.id.name_edit)).getText().toString();
                if (mVal == null) {
                    mVal = "";
                }
                // check if a medicine name is filled in
                if (mVal.isEmpty()) {
                    // start medicines list activity selection
                    Intent intent = new Intent(getApplicationContext(), FMVListActivity.class);
                    // "m" is 1 here and 2 on the vaccination screen; both screens use request code
                    // 21057 for the picker.
                    intent.putExtra("m", 1);
                    intent.putExtra("ppm", true);
                    startActivityForResult(intent, 21057);
                } else {
                    // start add new activity
                    Intent iedit = new Intent(getApplicationContext(), AddEditFMVActivity.class);
                    iedit.putExtra("pd", petIdExtra);
                    iedit.putExtra("rd", relId);
                    iedit.putExtra("id", medId);
                    iedit.putExtra("md", AddEditFMVActivity.TYPE_MEDICATION);
                    iedit.putExtra("nm", ((AutoCompleteTextView) findViewById(R.id.name_edit)).getText().toString().trim());
                    activity.startActivityForResult(iedit, getResources().getInteger(R.integer.EDIT_FOODMEDVACC_ACTIVITY_ID));
                }
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleActionButton((ImageButton) view);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleActionButton((ImageButton) view);
            }
        });

        ((AutoCompleteTextView) findViewById(R.id.name_edit)).setThreshold(1);
        autoCompleteHelper.setDropDownOnFocus((AutoCompleteTextView) findViewById(R.id.name_edit));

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
     * database. That includes medicines just added in the editor.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // setup suggestions
        autoCompleteHelper.setSuggestions(activity, (AutoCompleteTextView) findViewById(R.id.name_edit),
                new String[]{getResources().getString(R.string.tc_medi_name)},
                MedicineDb.loadAll(activity, dbHelper), -1L);

        // check for name change
        if (nameWatcher != null)
            ((AutoCompleteTextView) findViewById(R.id.name_edit)).removeTextChangedListener(nameWatcher);
        ((AutoCompleteTextView) findViewById(R.id.name_edit)).addTextChangedListener(nameWatcher = new TextWatcher() {

			// Reloads all medicines on every edit and takes the first whose name equals the
			// trimmed text exactly, so a difference in case or inner spacing gives no match. The
			// icon follows the same split as the click handler: empty text shows the menu icon,
			// unmatched text the add icon, and a match the edit icon.
			public void afterTextChanged(Editable s) {

                ArrayList<ReservationPetRow> items = MedicineDb.loadAll(activity, dbHelper);
                if(items==null)
                    return;

                ReservationPetRow row;
                long nId = -1L;

                for (ReservationPetRow item : items) {

                    row = item;
                    String name = row.getValues().getAsString(getResources().getString(R.string.tc_medi_name));

                    // A null stored name never equals the text, so that row is skipped.
                    if (s.toString().trim().equals(name)) {
                        nId = row.getId();
                        break;
                    }
                }

                // set "+" sign if the medicine does not exist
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
                    ContentValues cvalues = MedicineDb.getValuesById(nId, activity, dbHelper);

                    if (cvalues == null)
                        return;

                    ((TextView) findViewById(R.id.brand_name)).setText(cvalues.getAsString(getResources().getString(R.string.tc_medi_brand)));

                } else {
                    ((TextView) findViewById(R.id.brand_name)).setText("?");
                }

                // -1 means OK saves nothing.
                medId = nId;
            }
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}
		});

        // The watcher is already attached, so names set by loadRecord also pass through
        // afterTextChanged, which re-resolves medId from the name. The link row is read on the
        // first start only, so a pick or entries not yet saved are kept when the screen returns.
        if (!fieldsLoaded) {
            loadRecord(relId);
            fieldsLoaded = true;
        }

        ((AutoCompleteTextView) findViewById(R.id.name_edit)).clearFocus();
        // The header reads "<pet name> : <medication text>", with "?" as the name when no pet id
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
        ((TextView)findViewById(R.id.hdr_label)).setText(petName + " : " +  getResources().getString(R.string.text_medication));

    }

}
