/*
 * Creates or edits one pet record (name, species, breed, vet, sex, sex activity and note) and
 * shows the pet's food, medication, vaccination and photo entries. onCreate reads the ids passed
 * in "pd", "pod" and "si" and wires the fixed buttons. onStart, which runs again each time the
 * screen returns, installs the suggestion lists and text watchers and then calls loadPetDetails to
 * fill the fields and rebuild the lists. The watchers, the pick dialogs, the name edit dialogs and
 * onActivityResult all write the shared fields speciesId, breedId, vetId and petId, and
 * handleOkCancel validates and saves from those ids. For a new pet, child rows and photos are
 * stored under pet id -1 and are moved to the real id only when the pet is first inserted.
 */
package gmin.app.reservations.pht.free;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.common.ActivityHelper;
import app.common.AutoCompleteHelper;
import app.common.BreedDao;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.DeleteDialog;
import app.common.DialogHelper;
import app.common.EditDeleteDialog;
import app.common.FoodDao;
import app.common.MedicineDb;
import app.common.PermissionHelper;
import app.common.PetDao;
import app.common.PetFoodDao;
import app.common.PetMedicationStore;
import app.common.PetPhotoTable;
import app.common.PetSelectDialog;
import app.common.PetVaccTable;
import app.common.PhotoHelper;
import app.common.ReservationPetRow;
import app.common.SexSelectDialog;
import app.common.SpeciesDao;
import app.common.ThemeUtils;
import app.common.UserDao;
import app.common.UserTable;
import app.common.VaccinationDao;
import views.ContactRowLayout;

/**
 * One screen per pet. Every database call goes through the single dbHelper opened in onCreate and
 * closed in onDestroy, and the -1 value marks "not chosen" or "not yet saved" for every id field
 * below.
 */
public class AddEditPetActivity extends Activity {

    // The data base
    private DatabaseHelper dbHelper = null;
    // This Activity
    Activity activity = this;

    // Intents to receive/return data
    // the key of this record in table 'pets'
    long petId = -1;
    // the key of a Pet owner
    long ownerId = -1;
    // the key of the calling source
    long sourceId = -1;

    // Photo
    Uri photoUri;
    /**
     * Absolute path of the temp file the camera writes to. It is set as a side effect of
     * createImageFile, read once in onActivityResult and reset to null there on every result.
     */
    String photoPath;
    /**
     * Built in onCreate and passed to PhotoHelper when thumbnails load. onResume and onDestroy
     * hide it, so it never stays on screen across a return to this activity.
     */
    ProgressDialog progressDialog;

    // Pet species and breed
    ArrayList<ReservationPetRow> speciesList = null;
    /**
     * Breeds of the currently resolved species. It stays null until the species watcher or
     * addNewCallback fills it, and while it is null the breed watcher cannot resolve any breedId.
     */
    ArrayList<ReservationPetRow> breedList = null;
    /**
     * Vet candidates loaded with kind 1. The vet watcher matches the field's text against "surname
     * name" built from these rows, so the list must be reloaded before vet text is written
     * programmatically.
     */
    ArrayList<ReservationPetRow> vetList = null;
    // Selected species and breed IDs from db tables
    long speciesId = -1;
    /**
     * Must be above -1 for Save to succeed. Any change to the species text resets it to -1, so a
     * breed is only kept if it is resolved again after the species.
     */
    long breedId = -1;
    /**
     * The vet is optional: -1 is stored as-is on save, and the vet watcher resets the field to -1
     * whenever the text matches no row in vetList.
     */
    long vetId = -1;

    // Suggestions for the species, breed and vet fields
    AutoCompleteHelper suggestionHelper = new AutoCompleteHelper();

    // Activity helper
    private ActivityHelper helperState;

    // Text watchers added in onStart, kept so they can be removed before they are added again
    private TextWatcher speciesWatcher, breedWatcher, vetWatcher;

    // Just clear the list
    private void clearListViews() {
        // Empties the three relation lists. onStart calls this first, so a stale list is never
        // shown while loadPetDetails rebuilds them.
        LinearLayout fLiLayout = findViewById(R.id.food_list_llayout);
        fLiLayout.removeAllViews();
        LinearLayout mLiLayout = findViewById(R.id.medi_list_llayout);
        mLiLayout.removeAllViews();
        LinearLayout vLiLayout = findViewById(R.id.vacc_list_llayout);
        vLiLayout.removeAllViews();
    }

    /**
     * Returns a new empty .jpg in the app's external pictures directory and stores its path in
     * photoPath for onActivityResult. createTempFile inserts a generated part between prefix and
     * suffix, giving a name of the form photo-<digits>.jpg, and it throws IOException when the
     * file cannot be made. The click handler then stops without starting the camera.
     */
    private File createImageFile() throws IOException {

        // Create an image directory to store a new photo
        // Get the directory for the app's private pictures directory.
        File imgDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Every file already in the directory is deleted first, so at most one capture file is
        // left there at a time. A photo must therefore be imported before the next capture starts.
        if (true == imgDir.isDirectory()) {
            File [] list = imgDir.listFiles();
            for (File f : list) {
                f.delete();
            }
        }

        // Create a temp image file in that directory
        File newDir = File.createTempFile("photo-", ".jpg", imgDir);
        // Set the class field
        photoPath = newDir.getAbsolutePath();

        // Return the file
        return newDir;
    }



    // Result of the species or breed name edit dialog
    Handler.Callback addNewCallback = new Handler.Callback() {
        // Message layout from the name edit dialog: arg2 is the clicked button id, arg1 is 1 for
        // species or 2 for breed, and obj is the typed name.
        @Override
        public boolean handleMessage(Message msg) {
            // Skip the cancel button, we re not interested
            if (msg.arg2 != R.id.ok_btn) {
                // Cancel changes nothing, neither in the database nor in the fields.
                return false;
            }
            // Get the text for a new species or breed name
            String typedTextStr = (String) msg.obj;
            ContentValues contentValues = new ContentValues();
            // Do species insert
            // obj1 is 1 for species, 2 for breed
            if ( msg.arg1 == 1 ) {
                // The column key comes from a string resource, as for every ContentValues key in
                // this class, so renaming a column means changing only the resource.
                contentValues.put(getResources().getString(R.string.tc_species_name), typedTextStr.trim());
                // If there is a species Id received then update the db, otherwise insert
                if ( speciesId > -1 ) {
                    // A species that is already resolved is renamed in place, so every pet that
                    // points to this id shows the new name.
                    SpeciesDao.updateSpeciesById(speciesId, contentValues, activity, dbHelper);
                } else {
                    // An unresolved species is inserted, and the new row id becomes the current
                    // species. A new species has no breeds yet, so the breed field, its adapter
                    // and breedId are cleared.
                    speciesId = SpeciesDao.insertSpecies(contentValues, activity, dbHelper);
                    // Clear breed
                    AutoCompleteTextView breedTxtView = findViewById(R.id.pet_breed);
                    breedTxtView.setAdapter(null);
                    breedTxtView.setText("");
                    // Little icon
                    ImageView breedBtn = findViewById(R.id.add_edit_breed_btn);
                    // The breed button is enabled here because the species watcher disables it
                    // whenever the species text changes. A new species would otherwise leave it
                    // disabled.
                    breedBtn.setEnabled(true);
                    breedId = -1;
                }
                // Update the species list
                speciesList = SpeciesDao.getAllSpecies(activity, dbHelper);
                suggestionHelper.setSuggestions(activity, (AutoCompleteTextView) findViewById(R.id.pet_species),
                        new String[] {getResources().getString(R.string.tc_species_name)}, speciesList, -1);
                // Select it
                AutoCompleteTextView speText = findViewById(R.id.pet_species);
                // Setting the text runs the species watcher. The watcher looks the trimmed name up
                // in the list just reloaded and sets speciesId again. It also clears the breed
                // text and sets breedId to -1, so renaming a species also drops the chosen breed.
                speText.setText(typedTextStr.trim());
                // Little icon
                ImageView breedBtn = findViewById(R.id.add_edit_breed_btn);
                // When the lookup succeeds the watcher has already enabled the button, and
                // enabling it again here has no further effect.
                breedBtn.setEnabled(true);

            } else if ( 2 == msg.arg1) {
                // The breed row is tied to the species currently held in speciesId, whatever that
                // value is at this moment.
                contentValues.put(getResources().getString(R.string.tc_species_id), speciesId);
                contentValues.put(getResources().getString(R.string.tc_breed_name), typedTextStr.trim());

                // If there is a breed Id received then eddit the db, otherwise insert
                if ( breedId > -1 ) {
                    // A resolved breed is renamed in place; the species id in contentValues is
                    // written again with it.
                    BreedDao.updateBreedById(breedId, contentValues, activity, dbHelper);
                } else {
                    // An unresolved breed is inserted, and its new id becomes the current breed.
                    breedId = BreedDao.insertBreed(contentValues, activity, dbHelper);
                }
                // Update breed list
                breedList = BreedDao.listBreeds(speciesId, activity, dbHelper);

                // Update suggestions with the new list again
                suggestionHelper.setSuggestions(activity, (AutoCompleteTextView) findViewById(R.id.pet_breed),
                        new String[] {getResources().getString(R.string.tc_breed_name)}, breedList, -1);
                // Select it
                AutoCompleteTextView breText = findViewById(R.id.pet_breed);
                // The untrimmed text is written, but the breed watcher trims it before comparing,
                // so a name such as " Mix " still resolves to the row stored as "Mix".
                breText.setText(typedTextStr);
            }

            return false;
        }
    };

    // Pet delete in table pets
    // Send the callback to the confirmation delete dialog
    Handler.Callback deleteCallback = new Handler.Callback() {
        // Unlike addNewCallback, this delete dialog reports the clicked button in arg1.
        @Override
        public boolean handleMessage(Message msg) {
            // Skip the cancel button
            if (msg.arg1 != R.id.ok_btn) {
                // Cancel leaves the pet and the screen untouched.
                return false;
            }


            // Only the pet row is deleted here; the food, medication, vaccination and photo rows
            // are left to whatever the DAO method does.
            PetDao.deleteById(petId, activity, dbHelper);
            // Create intent for result code, the pet ID is set to -1
            Intent returnIntent = new Intent();
            // A long -1 under "pd" tells the caller the pet no longer exists. The owner and source
            // ids are returned unchanged so the caller can restore its own state.
            returnIntent.putExtra("pd", -1L);
            returnIntent.putExtra("pod", ownerId);
            returnIntent.putExtra("si", sourceId);
            // Set result and finish
            setResult(RESULT_OK, returnIntent);
            // finish() returns RESULT_OK with these extras to the activity that started this one.
            finish();

            return false;
        }
    };

    // Remove the row with the given record ID from a list layout
    private void removeListItem( LinearLayout ll, long ii ) {
        // Scans the children for the first ContactRowLayout whose rowId equals ii. The found flag
        // is needed because kk equals the child count after a loop that finds nothing. Example:
        // children [row 7, row 9] with ii = 9 stop at kk = 1 and remove the second view. With ii =
        // 4, nothing is removed.
        int found = 0;
        int kk;
        for ( kk = 0; kk < ll.getChildCount(); kk++ ) {
            if ( ll.getChildAt(kk) instanceof ContactRowLayout) {
                if ( ((ContactRowLayout) ll.getChildAt(kk)).rowId == ii   ) {
                    found=1;
                    break;
                }
            }
        }
        if ( found == 1 ) {
            // Remove this item from the list
            ll.removeViewAt(kk);
        }
    }


    // Action code for Edit/Delete item
    Handler.Callback itemActionCallback = new Handler.Callback() {
        // Message layout from EditDeleteDialog: arg1 is the clicked button id, arg2 is the kind (1
        // food, 2 medication, 3 vaccination), and obj is the boxed record id of the relation row.
        @Override
        public boolean handleMessage(Message msg) {

            // Arrive here from a food, medikation or vacc item context menu
            // item with an more , from EditDeleteDialog
            if ( msg.arg1 != R.id.edit_btn  && msg.arg1 != R.id.delete_btn ) {
                // Any other button, such as cancel, is reported as not handled.
                return false;
            }

            // For food, medication, vaccination
            // The db table row ID is in our object this time
            final long recordId = (long) msg.obj;

            // This is food ?
            if ( msg.arg2 == 1 ) {
                // Edit button clicked ?
                if ( msg.arg1 == R.id.edit_btn ) {
                    // Create a new Intent
                    Intent intent = new Intent(getApplicationContext(), AddEditRelPetFoodActivity.class);
                    // Pass the pet ID and record ID to the activity
                    intent.putExtra("pd", petId);
                    // Pass the related mapping ID
                    intent.putExtra("rd", recordId);
                    // Wait for the result
                    startActivityForResult(intent, getResources().getInteger(R.integer.EDIT_PETFOOD_ACTIVITY_ID));

                    // Only the food edit branch returns here; every other handled branch falls
                    // through to the final return true.
                    return true;
                } else {
                    // Must be delete button, create the ok/cancel dialog, it has its own handlers
                    View myView = findViewById(R.id.delete_btn);
                    // The activity's delete button view is passed even when it was hidden for a
                    // new pet. After the user confirms, only the chosen food row is deleted and
                    // its view removed, without a full reload.
                    DeleteDialog.showDeleteDialog(myView, "?", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Skip the cancel button
                            if (msg.arg1 != R.id.ok_btn) {
                                return false;
                            }
                            // Call the dao method
                            PetFoodDao.deleteById(recordId, activity, dbHelper);
                            // Remove item from list
                            removeListItem((LinearLayout) activity.findViewById(R.id.food_list_llayout), recordId);
                            // The record id is captured as a final local, so the confirm handler
                            // deletes the row that was clicked even if other rows change in the
                            // meantime.
                            return false;
                        }
                    }, false);
                }
            // this is medication
            } else if ( msg.arg2 == 2 ) {
                // Edit button clicked ?
                if ( msg.arg1 == R.id.edit_btn ) {
                    // Create a new Intent
                    Intent intent = new Intent(getApplicationContext(), AddEditRelPetMedActivity.class);
                    // Pass the pet ID and record ID to the activity
                    intent.putExtra("pd", petId);
                    // Pass the related mapping ID
                    intent.putExtra("rd", recordId);
                    // Wait for the result
                    startActivityForResult(intent, getResources().getInteger(R.integer.EDIT_PETMED_ACTIVITY_ID));

                } else {
                    // Must be delete button, create the ok/cancel dialog, it has its own handlers
                    View myView = findViewById(R.id.delete_btn);
                    // The same confirm-then-delete pattern is used for a medication row, with the
                    // medication list as the view to update.
                    DeleteDialog.showDeleteDialog(myView, "?", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Skip the cancel button
                            if (msg.arg1 != R.id.ok_btn) {
                                return false;
                            }
                            // Call the dao method
                            PetMedicationStore.deleteById(recordId, activity, dbHelper);
                            // Remove item from list
                            removeListItem((LinearLayout) activity.findViewById(R.id.medi_list_llayout), recordId);
                            // After a medication row is deleted, only its view is removed; the
                            // other medication rows and the food and vaccination lists stay as
                            // they are.
                            return false;
                        }
                    }, false);
                }
            // this is vaccination
            } else if ( msg.arg2 == 3 ) {
                // Edit button clicked ?
                if ( msg.arg1 == R.id.edit_btn ) {
                    // Create a new Intent
                    Intent intent = new Intent(getApplicationContext(), AddEditRelPetVaccActivity.class);
                    // Pass the pet ID and vacc vacc ID to the activity
                    intent.putExtra("pd", petId);
                    // Pass the related mapping ID
                    intent.putExtra("rd", recordId);
                    // Wait for the result
                    startActivityForResult(intent, getResources().getInteger(R.integer.EDIT_PETVACC_ACTIVITY_ID));

                } else {
                    // Must be delete button, create the ok/cancel dialog, it has its own handlers
                    View myView = findViewById(R.id.delete_btn);
                    // The same confirm-then-delete pattern is used for a vaccination row, removing
                    // its view from the vaccination list.
                    DeleteDialog.showDeleteDialog(myView, "?", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Skip the cancel button
                            if (msg.arg1 != R.id.ok_btn) {
                                return false;
                            }
                            // Call the dao method
                            PetVaccTable.deleteById(recordId, activity, dbHelper);
                            // Remove item from list
                            removeListItem((LinearLayout) activity.findViewById(R.id.vacc_list_llayout), recordId);
                            // The database row is deleted before its view is removed, so a row
                            // still on screen has not yet been deleted.
                            return false;
                        }
                    }, false);
                }
            }
            // Edit actions start a child activity whose result, through onActivityResult, reloads
            // all lists.
            return true;
        }
    };

    // Ok or cancel button clicked
    private void handleOkCancel( int btnId ) {
        // The intent is created up front so both branches can return it: filled with ids after a
        // save, or empty on cancel.
        Intent returnIntent = new Intent();
        // Handle the button
        if ( btnId == R.id.ok_btn ) {

            // Pet name is required
            String petNameStr = ((EditText) findViewById(R.id.pet_name)).getText().toString();
            // After this guard the name is never null, so the empty check below only has to handle
            // empty or whitespace-only input.
            if ( petNameStr == null )
                petNameStr = "";
            if ( true == petNameStr.trim().isEmpty() ) {
                // The message is the field label with every ":" replaced by " !", so a label
                // "Name:" is shown as "Name !". A name of only spaces also fails this check.
                ThemeUtils.showMessage(activity, getString(R.string.text_pet_name).replace(":", " !"));
                return;
            }

            // Pet species is required
            if ( speciesId == -1 ) {
                // speciesId is set only when the species text exactly matches a stored name,
                // through the watcher, the select dialog or addNewCallback. Text that matches
                // nothing leaves -1 and stops the save here.
                ThemeUtils.showMessage(activity, getString(R.string.text_pet_species).replace(":", " !"));
                return;
            }
            // Pet breed is required
            if ( breedId == -1 ) {
                // This check runs after the species check, and any species edit resets breedId, so
                // the breed must be resolved again after the last species change.
                ThemeUtils.showMessage(activity, getString(R.string.text_pet_breed).replace(":", " !"));
                return;
            }

            // Set values
            ContentValues contentValues = new ContentValues();
            // Clear the values
            contentValues.clear();
            // The name is saved trimmed; it was read from the field a second time rather than
            // reused from the check above.
            contentValues.put(getResources().getString(R.string.tc_pet_name), ((EditText) findViewById(R.id.pet_name)).getText().toString().trim());
            contentValues.put(getResources().getString(R.string.tc_pet_owner_id), ownerId);
            // The vet id is saved even when it is -1, which means no vet.
            contentValues.put(getResources().getString(R.string.tc_pet_vet_id), vetId);
            contentValues.put(getResources().getString(R.string.tc_pet_species_id), speciesId);
            contentValues.put(getResources().getString(R.string.tc_pet_breed_id), breedId);
            // The button text itself is the stored value. After a sex change, the activity button
            // holds "..." until a new activity is chosen, and that text is saved if the user does
            // not choose one.
            String pet_sex = ((Button) findViewById(R.id.pet_sex)).getText().toString();
            if ( pet_sex == null ) {
                pet_sex = "";
            }
            contentValues.put(getResources().getString(R.string.tc_pet_sex),pet_sex.trim());

            // This is read and trimmed the same way as the sex value above.
            String pet_sex_act = ((Button) findViewById(R.id.pet_sex_activity)).getText().toString();
            if ( pet_sex_act == null ) {
                pet_sex_act = "";
            }
            contentValues.put(getResources().getString(R.string.tc_pet_sex_activity),pet_sex_act.trim());

            // The note is trimmed, so leading and trailing blank lines added by the separator
            // button are not saved.
            String note = ((EditText) findViewById(R.id.pet_note)).getText().toString();
            if ( note == null ) {
                note = "";
            }
            contentValues.put(getResources().getString(R.string.tc_pet_note),note.trim());

            // An existing pet is updated in place, and its id stays the same.
            if ( petId != -1 ) {
                PetDao.update(petId, contentValues, activity, dbHelper);
            } else {

                // The insert must come first because the new id is needed next. The photo, food,
                // medication and vaccination rows saved under -1 while this pet was being created
                // are then moved to the new id.
                petId = PetDao.insert(contentValues, activity, dbHelper);

                // Associate photos, foods, medications and vaccinations with this pet ID
                PetPhotoTable.reassignPetId(petId, activity, dbHelper);
                // Like the other three calls here, this runs only for a new pet, never when an
                // existing pet is updated.
                PetFoodDao.assignPetId(petId, activity, dbHelper);
                PetMedicationStore.reassignOrphans(petId, activity, dbHelper);
                PetVaccTable.reassignPetId(petId, activity, dbHelper);
            }

            // Return the pet Id in the intent
            returnIntent.putExtra("pd", petId);
            // The same three extras as in deleteCallback, with "pd" now holding the saved id.
            returnIntent.putExtra("pod", ownerId);
            returnIntent.putExtra("si", sourceId);
            // Set result and finish
            setResult(RESULT_OK,returnIntent);
            // finish() sends the result back to the caller.
            finish();

        } else if ( btnId == R.id.cancel_btn ) {
            // A new pet is dropped together with the photos, foods, medications and vaccinations
            // added to it under -1, so the next new pet doesn't take them over.
            if ( petId == -1 ) {
                // petId is -1 here, so these calls delete every row still stored under -1,
                // including rows left by any earlier unsaved new pet.
                PetPhotoTable.deleteByPetId(petId, activity, dbHelper);
                PetFoodDao.deleteByPetId(petId, activity, dbHelper);
                PetMedicationStore.deleteByPetId(petId, activity, dbHelper);
                PetVaccTable.deleteByPetId(petId, activity, dbHelper);
            }
            // Set result and finish
            setResult(RESULT_CANCELED, returnIntent);
            // For an existing pet, cancel only drops unsaved field edits; relation rows already
            // added or deleted stay as they are in the database.
            finish();
        }
    }


    /**
     * Connects the three add buttons. Each one starts the related child activity with "pd" set to
     * the current pet id, which is -1 for a new pet, and "rd" set to -1 for a new relation row.
     * onStart calls this on every start, and each call replaces the previous listeners.
     */
    private void setupAddButtons() {
        findViewById(R.id.add_food_btn).setClickable(true);
        findViewById(R.id.add_food_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create a new Intent
                Intent intent = new Intent(getApplicationContext(), AddEditRelPetFoodActivity.class);
                // Pass the pet ID and -1 as record ID to the activity
                intent.putExtra("pd", petId);
                // On return, onActivityResult reloads the whole screen, and the new food row
                // appears in the list.
                intent.putExtra("rd", -1);
                // Wait for the result
                startActivityForResult(intent, getResources().getInteger(R.integer.EDIT_PETFOOD_ACTIVITY_ID));
            }
        });

        findViewById(R.id.add_medi_btn).setClickable(true);
        findViewById(R.id.add_medi_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create a new Intent
                Intent intent = new Intent(getApplicationContext(), AddEditRelPetMedActivity.class);
                // Pass the pet ID and record ID to the activity
                intent.putExtra("pd", petId);
                // This uses the same pd/rd contract as the food button.
                intent.putExtra("rd", -1);
                // Wait for the result
                startActivityForResult(intent, getResources().getInteger(R.integer.EDIT_PETMED_ACTIVITY_ID));
            }
        });

        findViewById(R.id.add_vacc_btn).setClickable(true);
        findViewById(R.id.add_vacc_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create a new Intent
                Intent intent = new Intent(getApplicationContext(), AddEditRelPetVaccActivity.class);
                // Pass the pet ID and -1 as a vacc ID to the activity
                intent.putExtra("pd", petId);
                // This uses the same pd/rd contract; the result code lets the return be
                // recognised.
                intent.putExtra("rd", -1);
                // Wait for the result
                startActivityForResult(intent, getResources().getInteger(R.integer.EDIT_PETVACC_ACTIVITY_ID));

            }
        });
    }


    // Load pet details from the different database tables
    private void loadPetDetails( final long pp ) {
        // Read pet again
        ContentValues petData = PetDao.loadValues(pp, activity, dbHelper);
        // When no pet row is loaded, the ids and typed fields keep their current values, and only
        // the species, breed and vet names and the lists are refreshed.
        if ( petData != null   ) {
            // Get fresh the existing species and breed
            if ( speciesId == -1 ) {
                // Only unset ids are filled from the stored pet, so a species, breed or vet chosen
                // earlier in this session survives a reload after returning from a child activity.
                speciesId = petData.getAsLong(getResources().getString(R.string.tc_pet_species_id));
            }
            if ( breedId == -1 ) {
                breedId = petData.getAsLong(getResources().getString(R.string.tc_pet_breed_id));
            }
            if ( vetId == -1 ) {
                // As with species and breed, the vet value comes from the pet row only if none has
                // been chosen yet in this session.
                vetId = petData.getAsLong(getResources().getString(R.string.tc_pet_vet_id));
            }
            // Get the user for this pet
            long userId = petData.getAsLong(getResources().getString(R.string.tc_pet_owner_id));
            // The header is overwritten with the owner of the stored pet, surname first. This
            // replaces the "owner : pet" text that onStart has just set.
            ContentValues userValues = UserTable.readUser(userId, activity, dbHelper);
            // Set the title
            if ( null != userValues ) {
                ((TextView) findViewById(R.id.hdr_label)).setText(userValues.getAsString(activity.getResources().getString(R.string.tc_user_surname)) +
                        " " + userValues.getAsString(activity.getResources().getString(R.string.tc_user_name)));
            }
        }

        // Get the species, breed and vet values
        ContentValues speciesValues = SpeciesDao.getSpeciesValues(speciesId, activity, dbHelper);
        // The breed values are read before the species text is set below. Setting the species text
        // runs the watcher, which resets breedId to -1, so reading later would find no breed.
        ContentValues breedValues = BreedDao.getBreedValues(breedId, activity, dbHelper);
        // The vet is read as a user row, with surname and name shown joined by a space.
        ContentValues vetValues = UserTable.readUser(vetId, activity, dbHelper);

        // We have a pet values ?
        if (petData != null) {
            // Name only if nothing was typed yet
            if (((EditText) findViewById(R.id.pet_name)).getText().toString().length() == 0) {
                ((EditText) findViewById(R.id.pet_name)).setText(petData.getAsString(getResources().getString(R.string.tc_pet_name)));
            }
            // SEX is in any case, refresh the value
            ((Button) findViewById(R.id.pet_sex)).setText(petData.getAsString(getResources().getString(R.string.tc_pet_sex)));
            ((Button) findViewById(R.id.pet_sex_activity)).setText(petData.getAsString(getResources().getString(R.string.tc_pet_sex_activity)));
            // NOTE only if nothing was typed yet
            if (((EditText) findViewById(R.id.pet_note)).getText().toString().length() == 0) {
                ((EditText) findViewById(R.id.pet_note)).setText(petData.getAsString(getResources().getString(R.string.tc_pet_note)));
            }
        }
        // Species, Breed, Vet names
        if ( speciesValues != null ) {
            ((AutoCompleteTextView) findViewById(R.id.pet_species)).setText(speciesValues.getAsString(getResources().getString(R.string.tc_species_name)));
        }
        // The species text must be written before the breed text. The species watcher clears the
        // breed field and rebuilds breedList, and only then can the breed watcher resolve this
        // name back to breedId.
        if ( breedValues != null ) {
            ((AutoCompleteTextView) findViewById(R.id.pet_breed)).setText(breedValues.getAsString(getResources().getString(R.string.tc_breed_name)));
        }
        // Writing this text runs the vet watcher, which resolves vetId again against the current
        // vetList.
        if ( vetValues != null ) {
            ((AutoCompleteTextView) findViewById(R.id.pet_vet)).setText(vetValues.getAsString(getResources().getString(R.string.tc_user_surname)) +
                    " " + vetValues.getAsString(getResources().getString(R.string.tc_user_name)));
        }


        // Each list is emptied right before it is rebuilt, so repeated reloads do not duplicate
        // rows.
        LinearLayout fLiLayout = findViewById(R.id.food_list_llayout);
        LinearLayout mLiLayout = findViewById(R.id.medi_list_llayout);
        LinearLayout vLiLayout = findViewById(R.id.vacc_list_llayout);

        // Clean up the rows
        fLiLayout.removeAllViews();

        // These parameters are shared by every row added to the three lists. The margins are raw
        // pixel values, not dp.
        LinearLayout.LayoutParams ll2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll2Params.leftMargin = 12;
        ll2Params.rightMargin = 3;
        ll2Params.topMargin = 5;
        ll2Params.bottomMargin = 5;

        // The counter numbers the rows' content descriptions, restarting at 0 for each list, for
        // example "fli_0", "fli_1".
        int kk;

        // All food associated to this pet     =======================================================
        ArrayList<ReservationPetRow> pfoodList = PetFoodDao.getPetFoodsByPetId(pp, activity, dbHelper);
        // A null list leaves the food section empty.
        if ( pfoodList != null ) {
            kk = 0;

            for (final ReservationPetRow entry : pfoodList) {
                // Table equivalent to LL
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Every label/value row inside an item gets the same top and bottom margin.
                int margin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
                params.setMargins(0, margin, 0, margin);
                // The relation row id is stored in the item view, and removeListItem matches on it
                // later to remove this item after a delete.
                TableLayout tableLayout = new ContactRowLayout(activity, entry.getId());
                // Column 1 holds the values, and making it shrinkable lets long text wrap instead
                // of pushing the row past the screen.
                tableLayout.setColumnShrinkable(1, true);
                tableLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
                tableLayout.setBackgroundColor(0x1a888888);
                tableLayout.setOrientation(LinearLayout.VERTICAL);
                // The counter is post-incremented, so the first food item is "fli_0" and the next
                // is "fli_1".
                tableLayout.setContentDescription("fli_" + kk++ );

                tableLayout.setClickable(true);
                // Tapping an item opens the edit/delete dialog with kind 1 and the row id. The
                // title is the current pet name plus the food label, and the choice returns
                // through itemActionCallback.
                tableLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditDeleteDialog.showEditDeleteDialog(entry.getId(),
                                1, //food
                                view,
                                ((EditText) activity.findViewById(R.id.pet_name)).getText().toString().trim() + " / " +
                                        getResources().getString(R.string.text_pet_food), itemActionCallback);
                    }
                });

                // A food values in a separate table...
                long pfvId = entry.getValues().getAsLong(getResources().getString(R.string.tc_petfood_foodId));
                // The mapping row holds only the food id, so name and brand come from the food
                // table. When that lookup returns null, the item is built but never added to the
                // list.
                ContentValues foodValues = FoodDao.getFoodValues(pfvId, activity, dbHelper);
                if ( foodValues != null ) {

                    // Create the layout rows, in order
                    TextView tv1 = new TextView(activity);
                    // Each item shows label/value pairs: name (bold, orange label), brand, dose,
                    // time and description.
                    TextView tv2 = new TextView(activity);
                    tv1.setTextAppearance(activity, R.style.add_user_label_style);
                    tv1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textOrangeColor));
                    tv2.setTextAppearance(activity, R.style.add_user_label_style);

                    tv2.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv1.setText(getResources().getString(R.string.text_itemName));
                    tv2.setTypeface(null, Typeface.BOLD);
                    tv2.setText(foodValues.getAsString(activity.getResources().getString(R.string.tc_food_name)));
                    TableRow tableRow = new TableRow(activity);
                    tableRow.addView(tv1);
                    tv2.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                    tableRow.addView(tv2);
                    // The row parameters give each pair the vertical margin computed above.
                    tableLayout.addView(tableRow, params);

                    TextView tv11 = new TextView(activity);
                    TextView tv22 = new TextView(activity);
                    tv11.setTextAppearance(activity, R.style.add_user_label_style);
                    tv11.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                    tv22.setTextAppearance(activity, R.style.add_user_label_style);
                    tv22.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv11.setText(getResources().getString(R.string.text_brand));
                    tv22.setText(foodValues.getAsString(getResources().getString(R.string.tc_food_brand)));
                    TableRow tableRow2 = new TableRow(activity);
                    tableRow2.addView(tv11);
                    tv22.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                    tableRow2.addView(tv22);
                    tableLayout.addView(tableRow2, params);

                    TextView tv33 = new TextView(activity);
                    TextView tv44 = new TextView(activity);
                    tv33.setTextAppearance(activity, R.style.add_user_label_style);
                    tv33.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                    tv44.setTextAppearance(activity, R.style.add_user_label_style);
                    tv44.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv33.setText(getResources().getString(R.string.text_dose));
                    // Dose, time and description come from the pet-to-food mapping row, not from
                    // the food row, so the same food can show different amounts for different
                    // pets.
                    tv44.setText(entry.getValues().getAsString(getResources().getString(R.string.tc_petfood_aquantity)));
                    TableRow tableRow3 = new TableRow(activity);
                    tableRow3.addView(tv33);
                    tv44.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                    tableRow3.addView(tv44);
                    tableLayout.addView(tableRow3, params);

                    TextView tv333 = new TextView(activity);
                    TextView tv444 = new TextView(activity);
                    tv333.setTextAppearance(activity, R.style.add_user_label_style);
                    tv333.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                    tv444.setTextAppearance(activity, R.style.add_user_label_style);
                    tv444.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv333.setText(getResources().getString(R.string.text_time));
                    tv444.setText(entry.getValues().getAsString(getResources().getString(R.string.tc_petfood_afrequency)));
                    TableRow tableRow4 = new TableRow(activity);
                    tableRow4.addView(tv333);
                    tv444.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                    tableRow4.addView(tv444);
                    tableLayout.addView(tableRow4, params);

                    TextView tv3 = new TextView(activity);
                    TextView tv4 = new TextView(activity);
                    tv3.setTextAppearance(activity, R.style.add_user_label_style);
                    tv3.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                    tv4.setTextAppearance(activity, R.style.add_user_label_style);
                    tv4.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv3.setText(getResources().getString(R.string.text_Description));
                    tv4.setText(entry.getValues().getAsString(getResources().getString(R.string.tc_petfood_note)));
                    TableRow tableRow2b = new TableRow(activity);
                    tableRow2b.addView(tv3);
                    tv4.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                    tableRow2b.addView(tv4);
                    tableLayout.addView(tableRow2b, params);


                    // Add the food item to the list
                    fLiLayout.addView(tableLayout, ll2Params);
                } // end create layout for food
            } // end for list food
        } // -------------- end -------  food list of this pet --------------------------------

        // All medication associated to this pet    =================================================================
        mLiLayout.removeAllViews();
        // Medication items are built like food items, with kind 2 and their details read from the
        // medicine table.
        ArrayList<ReservationPetRow> pmedList = PetMedicationStore.getByPetId(pp, activity, dbHelper);
        if ( pmedList != null ) {

            kk = 0;
            for (final ReservationPetRow entry : pmedList) {
                // Table equivalent to LL
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
                params.setMargins(0, margin, 0, margin);
                TableLayout tableLayout = new ContactRowLayout(activity, entry.getId());
                tableLayout.setColumnShrinkable(1, true);
                tableLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
                tableLayout.setBackgroundColor(0x1a888888);
                tableLayout.setOrientation(LinearLayout.VERTICAL);
                // The medication descriptions use their own "mli_" prefix, with the counter
                // restarted at 0.
                tableLayout.setContentDescription("mli_" + kk++ );

                tableLayout.setClickable(true);
                tableLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditDeleteDialog.showEditDeleteDialog(entry.getId(),
                                2, // medication
                                view,
                                ((EditText) activity.findViewById(R.id.pet_name)).getText().toString().trim() + " / " +
                                        getResources().getString(R.string.text_medication), itemActionCallback);
                    }
                });

                // A medication values are in a separate table

                long pmv = entry.getValues().getAsLong(getResources().getString(R.string.tc_petmedi_medId));
                // If the medicine lookup returns null, this item is not added to the list.
                ContentValues pmedValues = MedicineDb.getValuesById(pmv, activity, dbHelper);
                if ( pmedValues != null ) {

                    TextView tv1 = new TextView(activity);
                    TextView tv2 = new TextView(activity);
                    tv1.setTextAppearance(activity, R.style.add_user_label_style);
                    tv1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textOrangeColor));
                    tv2.setTextAppearance(activity, R.style.add_user_label_style);
                    tv2.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv1.setText(getResources().getString(R.string.text_itemName));
                    tv2.setTypeface(null, Typeface.BOLD);
                    tv2.setText(pmedValues.getAsString(activity.getResources().getString(R.string.tc_medi_name)));
                    TableRow tableRow2 = new TableRow(activity);
                    tableRow2.addView(tv1);
                    tv2.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                    tableRow2.addView(tv2);
                    tableLayout.addView(tableRow2, params);

                    TextView tv11 = new TextView(activity);
                    TextView tv22 = new TextView(activity);
                    tv11.setTextAppearance(activity, R.style.add_user_label_style);
                    tv11.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                    tv22.setTextAppearance(activity, R.style.add_user_label_style);
                    tv22.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv11.setText(getResources().getString(R.string.text_brand));
                    tv22.setText(pmedValues.getAsString(getResources().getString(R.string.tc_medi_brand)));
                    TableRow tableRow3 = new TableRow(activity);
                    tableRow3.addView(tv11);
                    tv22.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                    tableRow3.addView(tv22);
                    tableLayout.addView(tableRow3, params);

                    TextView tv33 = new TextView(activity);
                    TextView tv44 = new TextView(activity);
                    tv33.setTextAppearance(activity, R.style.add_user_label_style);
                    tv33.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                    tv44.setTextAppearance(activity, R.style.add_user_label_style);
                    tv44.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv33.setText(getResources().getString(R.string.text_dose));
                    tv44.setText(entry.getValues().getAsString(getResources().getString(R.string.tc_petmedi_aquantity)));
                    TableRow tableRow4 = new TableRow(activity);
                    tableRow4.addView(tv33);
                    tv44.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                    tableRow4.addView(tv44);
                    tableLayout.addView(tableRow4, params);

                    TextView tv333 = new TextView(activity);
                    TextView tv444 = new TextView(activity);
                    tv333.setTextAppearance(activity, R.style.add_user_label_style);
                    tv333.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                    tv444.setTextAppearance(activity, R.style.add_user_label_style);
                    tv444.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv333.setText(getResources().getString(R.string.text_time));
                    tv444.setText(entry.getValues().getAsString(getResources().getString(R.string.tc_petmedi_afrequency)));
                    TableRow tableRow5 = new TableRow(activity);
                    tableRow5.addView(tv333);
                    tv444.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                    tableRow5.addView(tv444);
                    tableLayout.addView(tableRow5, params);

                    TextView tv3 = new TextView(activity);
                    TextView tv4 = new TextView(activity);
                    tv3.setTextAppearance(activity, R.style.add_user_label_style);
                    tv3.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                    tv4.setTextAppearance(activity, R.style.add_user_label_style);
                    tv4.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv3.setText(getResources().getString(R.string.text_Description));
                    tv4.setText(entry.getValues().getAsString(getResources().getString(R.string.tc_petmedi_note)));
                    TableRow tableRow2b = new TableRow(activity);
                    tableRow2b.addView(tv3);
                    tv4.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                    tableRow2b.addView(tv4);
                    tableLayout.addView(tableRow2b, params);



                    // The item is added only when its medicine row was found.
                    mLiLayout.addView(tableLayout, ll2Params);
                }
            }
        }
        // Vaccination table  ==============================================================================================================
        vLiLayout.removeAllViews();
        // Vaccination items follow the same pattern, with kind 3 and an appointment date row
        // first.
        ArrayList<ReservationPetRow> pvaccList = PetVaccTable.queryByPetId(pp, activity, dbHelper);
        if ( pvaccList != null ) {

            kk = 0;
            for (final ReservationPetRow entry : pvaccList) {
                // Table equivalent to LL
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
                params.setMargins(0, margin, 0, margin);
                TableLayout tableLayout = new ContactRowLayout(activity, entry.getId());
                tableLayout.setColumnShrinkable(1, true);
                tableLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
                tableLayout.setBackgroundColor(0x1a888888);
                tableLayout.setOrientation(LinearLayout.VERTICAL);
                // The counter was reset before this loop, so vaccination descriptions start again
                // at "vli_0".
                tableLayout.setContentDescription("vli_" + kk++ );

                tableLayout.setClickable(true);
                tableLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditDeleteDialog.showEditDeleteDialog(entry.getId(),
                                3, //vaccination
                                view,
                                ((EditText) activity.findViewById(R.id.pet_name)).getText().toString().trim() + " / " +
                                        getResources().getString(R.string.text_vaccination) , itemActionCallback);
                    }
                });

                // A vacc values are in a separate table
                long pvcv = entry.getValues().getAsLong(getResources().getString(R.string.tc_petvacc_vaccId));
                // The vaccine name and brand come from the vaccination table; the dose and note
                // come from the mapping row.
                ContentValues vaccValues = VaccinationDao.getValues(pvcv, activity, dbHelper);
                if ( vaccValues != null ) {

                    // A single Calendar is reused to format this item's appointment time.
                    Calendar cal = Calendar.getInstance();

                    TextView tv2 = new TextView(activity);
                    TextView tv1 = new TextView(activity);
                    tv1.setTextAppearance(activity, R.style.add_user_label_style);
                    tv1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textOrangeColor));
                    tv2.setTextAppearance(activity, R.style.add_user_label_style);
                    tv2.setTypeface(null, Typeface.BOLD);
                    tv2.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    tv1.setText(getResources().getString(R.string.text_appoitment_date));
                    // Appointment date, the item is only shown when it has one
                    Long vdt = entry.getValues().getAsLong(activity.getResources().getString(R.string.tc_petvacc_adate));
                    // All rows of a vaccination item are built inside this check, so an entry
                    // without an appointment date is not shown at all.
                    if ( vdt != null ) {
                        cal.setTimeInMillis(vdt);
                        // The format gives the day of month without padding, the full month name
                        // and the four-digit year, in the default locale.
                        tv2.setText(String.format(Locale.getDefault(), "%te %tB %tY", cal, cal, cal));
                        TableRow tableRow = new TableRow(activity);
                        tableRow.addView(tv1);
                        tv2.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                        tableRow.addView(tv2);
                        tableLayout.addView(tableRow, params);

                        TextView tv11 = new TextView(activity);
                        TextView tv22 = new TextView(activity);
                        tv11.setTextAppearance(activity, R.style.add_user_label_style);
                        tv11.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                        tv22.setTextAppearance(activity, R.style.add_user_label_style);
                        tv22.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                        tv11.setText(getResources().getString(R.string.text_itemName));
                        tv22.setText(vaccValues.getAsString(activity.getResources().getString(R.string.tc_vacc_name)));
                        TableRow tableRow2 = new TableRow(activity);
                        tableRow2.addView(tv11);
                        tv22.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                        tableRow2.addView(tv22);
                        tableLayout.addView(tableRow2, params);

                        TextView tv3 = new TextView(activity);
                        TextView tv4 = new TextView(activity);
                        tv3.setTextAppearance(activity, R.style.add_user_label_style);
                        tv3.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                        tv4.setTextAppearance(activity, R.style.add_user_label_style);
                        tv4.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                        tv3.setText(getResources().getString(R.string.text_brand));
                        tv4.setText(vaccValues.getAsString(getResources().getString(R.string.tc_vacc_brand)));
                        TableRow tableRow3 = new TableRow(activity);
                        tableRow3.addView(tv3);
                        tv4.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                        tableRow3.addView(tv4);
                        tableLayout.addView(tableRow3, params);

                        TextView tv5 = new TextView(activity);
                        TextView tv6 = new TextView(activity);
                        tv5.setTextAppearance(activity, R.style.add_user_label_style);
                        tv5.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                        tv6.setTextAppearance(activity, R.style.add_user_label_style);
                        tv6.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                        tv5.setText(getResources().getString(R.string.text_dose));
                        tv6.setText(entry.getValues().getAsString(getResources().getString(R.string.tc_petvacc_aquantity)));
                        TableRow tableRow4 = new TableRow(activity);
                        tableRow4.addView(tv5);
                        tv6.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                        tableRow4.addView(tv6);
                        tableLayout.addView(tableRow4, params);

                        TextView tv7 = new TextView(activity);
                        TextView tv8 = new TextView(activity);
                        tv7.setTextAppearance(activity, R.style.add_user_label_style);
                        tv7.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
                        tv8.setTextAppearance(activity, R.style.add_user_label_style);
                        tv8.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                        tv7.setText(getResources().getString(R.string.text_Description));
                        tv8.setText(entry.getValues().getAsString(getResources().getString(R.string.tc_petvacc_note)));
                        TableRow tableRow5 = new TableRow(activity);
                        tableRow5.addView(tv7);
                        tv8.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
                        tableRow5.addView(tv8);
                        tableLayout.addView(tableRow5, params);

                        // The item is added only when both the vaccine row and the appointment
                        // date exist.
                        vLiLayout.addView(tableLayout, ll2Params);
                    }
                }
            }
        }

        // Fill up the photos list in a background task
        PhotoLoadTask task = new PhotoLoadTask(((EditText) findViewById(R.id.pet_name)).getText().toString().trim(), pp);
        // Thumbnails are loaded off the UI thread with the trimmed pet name and the id. A new task
        // is started on every reload.
        task.execute();

    }

    // User intercepts start here
    // Use results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent uData) {
        // Every non-OK result clears the pending photo state and returns early, so a cancelled
        // child activity does not reload the screen.
        super.onActivityResult(requestCode, resultCode, uData);

        // Result OK ?
        if (resultCode != RESULT_OK) {
            // Reset values
            photoPath = null;
            // A cancelled camera capture also drops its file path and content URI here.
            photoUri = null;
            return;
        }

        // If result is from the camera intent
        if ( requestCode == getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID) ) {
            // For a new pet, petId is still -1 here, and the photo is moved to the real id when
            // the pet is saved.
            try {
                // Import the photo
                PhotoHelper ph = new PhotoHelper(activity,dbHelper);
                // This reads the file the camera wrote at photoPath.
                ph.importPhoto(activity,petId, photoPath);
            } catch (Exception e) {
                e.printStackTrace();
                // An import failure is shown to the user as the exception text; the permission is
                // still revoked below.
                ThemeUtils.showMessage(activity, e.toString());
            } finally {
                // Revoke file access permission
                if (photoUri != null) {
                    // This revokes the URI grants made when the camera was started. It runs in
                    // finally, so it happens even when the import fails.
                    getApplicationContext().revokeUriPermission(photoUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            // Reset variables
            photoPath = null;
            // The reset means a later result cannot import the same capture file again.
            photoUri = null;
        } else if ( requestCode == 21091 ) {
            // Reload the photo thumbnails
            try {
                // Thumbnails are reloaded straight into the photo list with an empty name. An
                // exception here is dropped, and the full reload at the end still runs.
                PhotoHelper ph = new PhotoHelper(activity, dbHelper);
                ph.loadThumbnails(handler, progressDialog, (LinearLayout) findViewById(R.id.photo_list), petId, "");

            } catch (Exception e) {
            }
        }
        // Vet create
        else if ( requestCode == getResources().getInteger(R.integer.CREATE_VE_PERSON_ACTIVITY_ID) ) {
            // Selected an VE
            vetId = uData.getLongExtra("pi", -1L);
            // Create new suggestions with the new list again
            vetList = UserTable.listUsersByKind(1, activity, dbHelper);
        }

        // Vet selected from the customers list
        if ( requestCode == activity.getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID)) {
            // Check if it was a PICK intent
            if ( uData == null || uData.hasExtra("pid") == false) {
                // The customers list can return OK without a pick, and then there is nothing to
                // apply and the screen is not reloaded.
                return;
            }
            // This is a separate if, not part of the chain above, so it is checked after any
            // earlier branch.
            long pp = uData.getLongExtra("pid", -1L);
            // If cancelled, stop here
            if ( pp == -1L ) {
                // A -1 pick is treated like a cancel, and the screen is left as it is.
                return;
            }
            // Create new suggestions with the new list again
            vetId = pp;
            // The vet list is reloaded before the reload writes the vet name into the field. The
            // vet watcher resets vetId and matches the name against this list, so a vet that is
            // missing from the list would be lost.
            vetList = UserTable.listUsersByKind(1, activity, dbHelper);
        }


        // Refresh content and set the text, relation list is refresed in loadPetDetails
        loadPetDetails(petId);

    }

    // Creation
    // Input: extras in intent
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before the window feature request and the layout, because both need
        // to happen before content is set.
        super.onCreate(savedInstanceState);

        // The theme must be in place before setContentView inflates the layout, or the views would
        // use the default theme.
        ThemeUtils.applyTheme(activity);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout holds every view this class looks up by id.
        setContentView(R.layout.create_pet_layout);

        Intent intent = getIntent();
        // All three ids default to -1. A missing "pd" means a new pet, and a missing "pod" means
        // no owner header.
        petId = intent.getLongExtra("pd", -1);
        ownerId = intent.getLongExtra("pod", -1);
        sourceId = intent.getLongExtra("si", -1);

        // Both photo fields start cleared.
        photoPath = null;
        photoUri = null;

        // Initialize the db
        new DbInitializer( getApplicationContext());
        // This helper is shared by every DAO call in the class and is closed in onDestroy.
        dbHelper = new DatabaseHelper( getApplicationContext());

        // Create a ProgressDialog instance
        progressDialog = new ProgressDialog(activity);
        // Set the progressDialog message
        progressDialog.setMessage(activity.getString(R.string.text_Wait));
        // A non-cancelable dialog cannot be dismissed by the user while thumbnails load.
        progressDialog.setCancelable(false);

        // Clear text first
        ((EditText) activity.findViewById(R.id.pet_name)).setText("");

        // Species vs. Breed etc...
        AutoCompleteTextView speTxtView = findViewById(R.id.pet_species);
        AutoCompleteTextView breTxtView = findViewById(R.id.pet_breed);
        AutoCompleteTextView vetTxtView = findViewById(R.id.pet_vet);
        // Suggestions appear after two typed characters in each of the three fields.
        speTxtView.setThreshold(2);
        breTxtView.setThreshold(2);
        vetTxtView.setThreshold(2);

        // This gives each field a drop-down that can show suggestions when it gets focus.
        suggestionHelper.setDropDownOnFocus((AutoCompleteTextView) findViewById(R.id.pet_species));
        suggestionHelper.setDropDownOnFocus((AutoCompleteTextView) findViewById(R.id.pet_breed));
        suggestionHelper.setDropDownOnFocus((AutoCompleteTextView) findViewById(R.id.pet_vet));


        // Adaper list of species
        speciesList = SpeciesDao.getAllSpecies(activity, dbHelper);


        // Sex in any case
        ((Button) findViewById(R.id.pet_sex)).setHint(" ... " +
                activity.getResources().getString(R.string.sex_female).toLowerCase() + " / " +
                activity.getResources().getString(R.string.sex_male).toLowerCase());

        ((Button) findViewById(R.id.pet_sex_activity)).setHint(" ... " +
                activity.getResources().getString(R.string.sex_act_normal).toLowerCase() + " / " +
                activity.getResources().getString(R.string.sex_sterilized).toLowerCase() + " / " +
                activity.getResources().getString(R.string.sex_neutered).toLowerCase());

        // Show owner in the headline
        if ( ownerId != -1 ) {
            // The owner's name is shown until onStart and loadPetDetails replace the header.
            ContentValues users = UserDao.getUserValues(this, ownerId);
            ((TextView) findViewById(R.id.hdr_label)).setText(users.getAsString(getResources().getString(R.string.tc_user_surname)) + " " +
                    users.getAsString(getResources().getString(R.string.tc_user_name)));
        }
        // Edit Pet ?
        if ( petId == -1 ) {
            // New pet, just show the passed name if any
            if ( intent.getStringExtra("pn") != null ) {
                ((EditText) findViewById(R.id.pet_name)).setText(intent.getStringExtra("pn").trim());
            }
        }


        // Capturing a photo needs the camera permission on newer systems, a camera app, a target
        // file and write access to it. Each missing step ends the click quietly.
        findViewById(R.id.add_photo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The intent is created in either branch below before it is started.
                Intent cameraIntent = null;
                // Below API 23 (M), a plain capture intent is used without an output URI, so no
                // target file is set up and photoPath stays null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // No explicit request for permission necessary.
                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                } else {
                    // Explicit request for permission necessary.
                    Handler lHandler = new Handler();
                    // Request permission if necessary
                    boolean camPermission = PermissionHelper.requestPermissions(activity, lHandler, 3);
                    // A true result stops the click here. When the permission result arrives,
                    // onRequestPermissionsResult clicks this button again.
                    if (true == camPermission) {
                        // Exit here
                        return;
                    }

                    // Camera intent to request:
                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Check camera...
                    if (null == cameraIntent.resolveActivity(getPackageManager())) {
                        // When no installed app can handle image capture, the click does nothing.
                        return;
                    }

                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        // This also deletes earlier files in the pictures directory and sets
                        // photoPath.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile == null) {
                        // When the file could not be created, the camera is not started.
                        return;
                    }

                    // The authority is the package name plus ".provider". FileProvider requires it
                    // to match a provider declared in the app manifest.
                    photoUri = FileProvider.getUriForFile(activity,
                                    activity.getApplicationContext().getPackageName() + ".provider", photoFile);

                    // Add the uri
                    List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Every app that can handle the capture intent gets read and write access to
                    // the target URI, since it is not known in advance which one will run.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        // onActivityResult later revokes these grants.
                        activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // These flags apply the grants to the URI passed in the intent.
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // With EXTRA_OUTPUT set, the camera writes the full image to the file instead
                    // of returning a small bitmap.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                }
                // Next result will be in onActivityResult
                startActivityForResult(cameraIntent, getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID));
            }
        });


        // Species add or edit icon
        findViewById(R.id.add_edit_species_btn).setOnClickListener(new View.OnClickListener() {
            // With an empty, unresolved field, this opens a pick list. Otherwise it opens the name
            // dialog with the current id. For example, typing an unknown name gives speciesId -1
            // with non-empty text, so the dialog opens with -1 and addNewCallback inserts the name
            // as a new species.
            @Override
            public void onClick(View v) {

                // The raw text is read untrimmed, so a field holding only spaces still counts as
                // non-empty here.
                AutoCompleteTextView autoCompleteTV = findViewById(R.id.pet_species);
                String auto_text = ((TextView) autoCompleteTV).getText().toString();

                // Only when we have nothing
                if (speciesId == -1 && auto_text.isEmpty()) {
                    // Start dialog to show List to Select from
                    PetSelectDialog.showSelectDialog(activity, dbHelper, PetSelectDialog.SPECIES_TYPE, -1, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Receive the species Id
                            if ( null == msg.obj ) {
                                return false;
                            }
                            // The picked id arrives boxed in msg.obj and is unboxed to long.
                            speciesId = (long)msg.obj;
                            // Pull the text and show it here
                            ContentValues nval = SpeciesDao.getSpeciesValues(speciesId,activity, dbHelper );
                            // Setting the text runs the species watcher, which resolves speciesId
                            // again from speciesList and resets the breed.
                            if ( nval != null && nval.size() != 0 ) {
                                ((AutoCompleteTextView) activity.findViewById(R.id.pet_species)).setText(nval.getAsString(getString(R.string.tc_species_name)));
                            }
                            // The pick handler returns false whether or not a species was picked.
                            return false;
                        }
                    } );

                } else {
                    // When we have one, we start edit dialog with that species name
                    DialogHelper.showEditNameDialog(speciesId, 1, (ImageView) findViewById(R.id.add_edit_species_btn),
                            getResources().getString(R.string.text_pet_species),
                            auto_text.trim(), addNewCallback);
                }
            }
        });

        // Breed add or edit icon
        ImageView breBt = findViewById(R.id.add_edit_breed_btn);
        // The species watcher disables this button until a species resolves. Clicking it follows
        // the same pick-or-name-dialog rule as the species button, and the pick list receives
        // speciesId.
        breBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The breed field is read here and again for the name dialog, where the text is
                // trimmed.
                AutoCompleteTextView autoCompleteTV = findViewById(R.id.pet_breed);
                String auto_text = ((TextView) autoCompleteTV).getText().toString();

                // Only when we have nothing
                if (breedId == -1 && auto_text.isEmpty()) {
                    // Start dialog to show List to Select from
                    PetSelectDialog.showSelectDialog(activity, dbHelper, PetSelectDialog.BREED_TYPE, speciesId, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Receive the breed Id
                            if ( null == msg.obj ) {
                                return false;
                            }
                            // The picked breed id becomes current, and setting the text below runs
                            // the breed watcher, which resolves it again from breedList.
                            breedId = (long)msg.obj;
                            // Pull the text and show it here
                            ContentValues nval = BreedDao.getBreedValues(breedId,activity, dbHelper );
                            // An empty or missing breed row leaves the field text unchanged.
                            if ( nval != null && nval.size() != 0 ) {
                                ((AutoCompleteTextView) activity.findViewById(R.id.pet_breed)).setText(nval.getAsString(getString(R.string.tc_breed_name)));
                            }

                            return false;
                        }
                    } );
                } else {
                    // When we have one, we start edit dialog with that breed name
                    DialogHelper.showEditNameDialog(breedId, 2, (ImageView) findViewById(R.id.add_edit_breed_btn),
                            getResources().getString(R.string.text_pet_breed),
                            ((AutoCompleteTextView) findViewById(R.id.pet_breed)).getText().toString().trim(), addNewCallback);
                }
            }
        });

        // Sex button
        findViewById(R.id.pet_sex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start dialog to show List to Select
                SexSelectDialog.showSexDialog(activity, dbHelper, SexSelectDialog.MODE_UNKNOWN_SEX, "", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Receive the sexMsg
                        if ( null == msg.obj ) {
                            return false;
                        }
                        ((Button) findViewById(R.id.pet_sex)).setText((String) msg.obj);
                        // Reset the sex activity text
                        ((Button) findViewById(R.id.pet_sex_activity)).setText("...");
                        return false;
                    }
                } );
            }
        });

        // Sex activity button
        findViewById(R.id.pet_sex_activity).setOnClickListener(new View.OnClickListener() {
            // This dialog opens in active mode and is given the current sex text.
            @Override
            public void onClick(View v) {
                // Start dialog to show List to Select
                SexSelectDialog.showSexDialog(activity, dbHelper, SexSelectDialog.MODE_ACTIVE_SEX,
                        ((Button) findViewById(R.id.pet_sex)).getText().toString(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Receive the sex Msg
                        if ( null == msg.obj ) {
                            return false;
                        }
                        ((Button) findViewById(R.id.pet_sex_activity)).setText((String) msg.obj);
                        // Only the activity button's text changes; nothing is stored until Save.
                        return false;
                    }
                } );
            }
        });


        // Search the note text
        findViewById(R.id.ico_search_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch a search activity
                Intent intent = new Intent(getApplicationContext(), SearchTextAct.class);
                // The trimmed note text is passed under "tx". The activity is started without
                // waiting for a result, so it does not change this screen.
                intent.putExtra("tx", ((EditText) findViewById(R.id.pet_note)).getText().toString().trim());
                startActivity(intent);
            }
        });

        // Append "----"
        findViewById(R.id.ico_hrsep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.pet_note)).append("\n------\n");
            }
        });

        // Append date time
        findViewById(R.id.ico_dt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date and time formats follow the device's locale and 12/24-hour setting.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText) findViewById(R.id.pet_note)).append( " * " + dateFormat.format(new Date()) + " " + timeFormat.format(new Date())  + " *  ");
            }
        });

        // Set the buttons
        ImageButton cast = findViewById(R.id.cancel_btn);
        cast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK and cancel share handleOkCancel, which tells them apart by view id.
                handleOkCancel(view.getId());
            }
        });
        cast = findViewById(R.id.ok_btn);
        cast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the same handler as cancel; only the view id differs.
                handleOkCancel(view.getId());
            }
        });


        // Show / ini Delete button ?
        ImageButton delBt = findViewById(R.id.delete_btn);
        // delete only if this is known pet ID
        if ( petId != -1 ) {
            // Deleting is offered only for a stored pet. A new pet hides the button, and Cancel
            // removes its unsaved relation rows.
            delBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeleteDialog.showDeleteDialog(view, "?", deleteCallback, false);
                }
            });
        } else {
            // GONE also removes the button's space from the layout.
            delBt.setVisibility(View.GONE);
        }


        // Create the activity helper and register this activity
        helperState = new ActivityHelper();
        // The helper is initialised with this activity at the end of setup.
        helperState.init(activity);
    }


    /**
     * This Handler is created while the activity is constructed on the main thread, so work posted
     * to it from the photo task runs on the UI thread.
     */
    final Handler handler = new Handler();

    // ------------ Background task for photo load
    class PhotoLoadTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Copied at construction so the background work does not read the name field off the UI
         * thread.
         */
        String petName = "";
        /**
         * The pet id whose thumbnails are loaded.
         */
        long recordId = -1;

        /**
         * The name and id are fixed when the task is created in loadPetDetails.
         */
        public  PhotoLoadTask( String petN, long id ) {
            petName = petN;
            recordId = id;
        }

        /**
         * No setup is done before the background work starts.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground( Void...arg0) {

            // Show animation
            handler.post(new Runnable() {
                // doInBackground runs on a worker thread, so the progress view is shown through
                // the main-thread handler.
                @Override
                public void run() {
                    // The spinner is shown before the thumbnails start loading.
                    activity.findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
                }
            });

            // Load the photo thumbnails
            PhotoHelper ph = new PhotoHelper(activity,dbHelper);
            // PhotoHelper receives the same handler and dialog for its own UI updates.
            ph.loadThumbnails(handler,progressDialog, (LinearLayout)findViewById(R.id.photo_list), recordId, petName);

            // Hide animation
            handler.post(new Runnable() {
                // The hide is posted after the load returns, so it is queued behind any UI work
                // the loader has already posted.
                @Override
                public void run() {
                    // The spinner is hidden once loading finishes.
                    activity.findViewById(R.id.photo_progress).setVisibility(View.GONE);
                }
            });


            // The returned value is not read anywhere, since no onPostExecute is defined.
            return 0;
        }
    }


    // ------------------------------------------------------------

    // Kill
    @Override
    protected void onDestroy() {

        // Any visible progress dialog is hidden before the activity goes away.
        if (progressDialog != null) {
            progressDialog.hide();
        }

        if (dbHelper != null) {
            // The database is closed after all work on this screen is done.
            dbHelper.close();
        }
        // The framework's teardown runs after the dialog and database are dealt with.
        super.onDestroy();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // When PermissionHelper reports 0 and CAMERA is among the answered permissions, the photo
        // button is clicked again so the capture continues.
        if ( 0 == PermissionHelper.handlePermissionResult(this,new Handler(), requestCode, permissions, grantResults)) {
            // This checks each answered permission, in case several were requested together.
            for (int kk = 0; kk < permissions.length; kk++) {
                // Only the camera permission restarts the capture.
                if (permissions[kk].equals(Manifest.permission.CAMERA)) {
                    // Restart the photo taker
                    findViewById(R.id.add_photo_btn).callOnClick();
                }
            }
        }
    }


    // Activity 2 top
    @Override
    protected void onResume() {
        // Hides a progress dialog left showing, for example after returning from the camera.
        super.onResume();
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }


    @Override
    protected void onStart() {
        // onStart runs again after every child activity and the camera, so each watcher is removed
        // before a new one is added. Without this, the watchers would stack and run several times
        // per edit.
        super.onStart();

        // Clear list views
        clearListViews();

        // Adapter list of species
        suggestionHelper.setSuggestions(activity, (AutoCompleteTextView) findViewById(R.id.pet_species),
                new String[] {getResources().getString(R.string.tc_species_name)},
                SpeciesDao.getAllSpecies(activity, dbHelper), -1);
        // Do species search and start from callback
        AutoCompleteTextView speTxtView = findViewById(R.id.pet_species);
        // The watcher from the previous start is removed first, so only one species watcher is
        // ever attached.
        speTxtView.removeTextChangedListener(speciesWatcher);
        // Each edit resolves speciesId by exact, case-sensitive match of the trimmed text with a
        // stored name. For example "Cat " matches "Cat", but "cat" does not. The edit then updates
        // the icon and always clears the breed.
        speTxtView.addTextChangedListener(speciesWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Get the text
                String selectedStr = text.toString();
                // First test th string item
                speciesId=-1;
                // This uses the speciesList field loaded in onCreate and refreshed in
                // addNewCallback.
                for ( ReservationPetRow row : speciesList ) {
                    String data = row.getValues().getAsString(activity.getResources().getString(R.string.tc_species_name));
                    if ( selectedStr.trim().equals(data)) {
                        speciesId = row.getId();
                        break;
                    }
                }
                // Set the species button icon
                if ( speciesId == -1 && text.toString().isEmpty()) {
                    ImageView iView = findViewById(R.id.add_edit_species_btn);
                    iView.setImageResource( ThemeUtils.getThemeIcon(activity, R.attr.formBtnMenuIco) );
                } else if ( speciesId == -1 && !text.toString().isEmpty()) {
                    ImageView iView = findViewById(R.id.add_edit_species_btn);
                    iView.setImageResource( ThemeUtils.getThemeIcon(activity, R.attr.actFormBtnIcoAddNew));
                } else {
                    ImageView iView = findViewById(R.id.add_edit_species_btn);
                    iView.setImageResource( ThemeUtils.getThemeIcon(activity, R.attr.formBtnEditIco) );
                    // hide the soft keyboard only when not new entry
                    suggestionHelper.hideKeyboard(activity, (AutoCompleteTextView) findViewById(R.id.pet_species));
                }

                // Clear breed
                AutoCompleteTextView breedTxtView = findViewById(R.id.pet_breed);
                // Every species change, including one caused by setText in code, wipes the breed
                // text, adapter and id, and disables the breed button.
                breedTxtView.setAdapter(null);
                breedTxtView.setText("");
                ImageView breBt1 = findViewById(R.id.add_edit_breed_btn);
                breBt1.setEnabled(false);
                breedId = -1;

                // Read breed list for this species Id
                if ( speciesId != -1 ) {

                    // Breeds are read only for a resolved species, and the breed button is enabled
                    // again only in that case.
                    breedList = BreedDao.listBreeds(speciesId, activity, dbHelper);
                    // Create new suggestions for breed with the new list again
                    suggestionHelper.setSuggestions(activity, (AutoCompleteTextView) findViewById(R.id.pet_breed),
                            new String[] {getResources().getString(R.string.tc_breed_name)}, breedList, -1);

                    // Icon to start edit breed dialog enabled when we have a valid specie name
                    ImageView breBt2 = findViewById(R.id.add_edit_breed_btn);
                    // The breed button stays disabled while the species is unknown.
                    breBt2.setEnabled(true);
                }

            } // after
        });

        // Do breed search and start from callback
        AutoCompleteTextView breTxtView = findViewById(R.id.pet_breed);
        // The previous breed watcher is removed before the new one is attached.
        breTxtView.removeTextChangedListener(breedWatcher);
        // Resolves breedId by exact match of the trimmed text with a name in breedList, the same
        // way species are resolved.
        breTxtView.addTextChangedListener(breedWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Get the text
                String selectedStr = text.toString();
                // Test th string item
                breedId=-1;
                // breedId has already been reset, so with no list loaded, any breed text stays
                // unresolved.
                if ( breedList == null ) {
                    return;
                }
                // Trimmed text is compared exactly with each stored breed name.
                for ( ReservationPetRow row : breedList ) {
                    String data = row.getValues().getAsString(activity.getResources().getString(R.string.tc_breed_name));
                    if ( selectedStr.trim().equals(data)) {
                        breedId = row.getId();
                        break;
                    }
                }
                // Set the breed button icon
                if ( breedId == -1 && text.toString().isEmpty()) {
                    ImageView iView = findViewById(R.id.add_edit_breed_btn);
                    iView.setImageResource( ThemeUtils.getThemeIcon(activity, R.attr.formBtnMenuIco) );
                } else if ( breedId == -1 && !text.toString().isEmpty()) {
                    ImageView iView = findViewById(R.id.add_edit_breed_btn);
                    iView.setImageResource( ThemeUtils.getThemeIcon(activity, R.attr.actFormBtnIcoAddNew) );
                } else {
                    ImageView iView = findViewById(R.id.add_edit_breed_btn);
                    iView.setImageResource( ThemeUtils.getThemeIcon(activity, R.attr.formBtnEditIco) );
                    // hide the soft keyboard
                    suggestionHelper.hideKeyboard(activity, (AutoCompleteTextView) findViewById(R.id.pet_breed));
                }
            } // after
        }); // breed text hanlder



        // Vet adapter

        vetList = UserTable.listUsersByKind(1, activity, dbHelper);
        // Vet suggestions show surname and name, the same shape the vet watcher compares against.
        suggestionHelper.setSuggestions(activity, (AutoCompleteTextView) findViewById(R.id.pet_vet),
                new String[] {
                        getResources().getString(R.string.tc_user_surname),
                        getResources().getString(R.string.tc_user_name)},
                vetList, -1);

        // Do vet search and start from callback
        AutoCompleteTextView vetTxtView = findViewById(R.id.pet_vet);
        // The previous vet watcher is removed before the new one is attached.
        vetTxtView.removeTextChangedListener(vetWatcher);
        // Resolves vetId by matching the trimmed text with "surname name" built from each vet row.
        vetTxtView.addTextChangedListener(vetWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Get the text
                String vetStr = text.toString().trim();
                // Test each string item
                vetId=-1;
                // Without a list, vetId stays -1.
                if ( vetList == null ) {
                    return;
                }
                for ( ReservationPetRow row : vetList ) {
                    // A vet matches only when the field holds exactly the surname, one space and
                    // the name.
                    String data = row.getValues().getAsString(activity.getResources().getString(R.string.tc_user_surname)) + " " +
                            row.getValues().getAsString(activity.getResources().getString(R.string.tc_user_name));

                    // The field text is trimmed again before comparing, just as vetStr was.
                    if ( text.toString().trim().equals(data)) {
                        vetId = row.getId();
                        break;
                    }
                }

                // These three icon states mean pick from customers, add a new person, or edit the
                // matched vet.
                if ( vetId == -1 && vetStr.isEmpty() ) {
                    ImageView iView = findViewById(R.id.add_edit_vet_btn);
                    iView.setImageResource( ThemeUtils.getThemeIcon(activity, R.attr.ic_customers_form_btn) );
                } else if ( vetId == -1 && !vetStr.isEmpty() ) {
                    ImageView iView = findViewById(R.id.add_edit_vet_btn);
                    iView.setImageResource( ThemeUtils.getThemeIcon(activity,R.attr.ic_customer_add_form_btn) );
                } else {
                    ImageView iView = findViewById(R.id.add_edit_vet_btn);
                    iView.setImageResource( ThemeUtils.getThemeIcon(activity,R.attr.formBtnEditIco) );
                    // hide the soft keyboard
                    suggestionHelper.hideKeyboard(activity, (AutoCompleteTextView) findViewById(R.id.pet_vet));
                }

            }

        });

        // Vet button: pick a vet from the customers list, or create / edit the vet person
        findViewById(R.id.add_edit_vet_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The trimmed text decides the branch below, so a field holding only spaces opens
                // the customers pick list.
                AutoCompleteTextView autoCompleteTV = findViewById(R.id.pet_vet);
                String textStr = ((TextView) autoCompleteTV).getText().toString().trim();

                Intent intent;
                // If not selected from word list
                if ( vetId == -1 && textStr.isEmpty() ) {
                    // Pick a vet from the customers list
                    intent =  new Intent(getApplicationContext(), CustomersActivity.class);
                    // Both extras are passed to the customers screen together with the pick-mode
                    // flag.
                    intent.putExtra("m", 1);
                    // it is pick intent...
                    intent.putExtra("ppm", true);
                    // Start customers activity, wait for result
                    activity.startActivityForResult(intent, activity.getApplicationContext().getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));

                }
                else {
                    // New activity with VE and wait for result
                    intent =  new Intent(getApplicationContext(), AddEditVEpersonActivity.class);
                    // pass selected id, call by ref
                    intent.putExtra("pi", vetId);
                    // "pt" 1 matches the kind used when loading vetList.
                    intent.putExtra("pt", 1); // Vet
                    // Only an unknown vet gets the typed text passed along as its starting name.
                    if ( vetId == -1 ) {
                        // Pass the new vet name
                        intent.putExtra("sn", ((AutoCompleteTextView) findViewById(R.id.pet_vet)).getText().toString().trim() );
                    }
                    // start create VE activity, wait for result
                    activity.startActivityForResult(intent, getResources().getInteger(R.integer.CREATE_VE_PERSON_ACTIVITY_ID));
                }
            }
        }); // end vet button


        // Buttons
        setupAddButtons();

        // What text for header ?
        String hStr = getResources().getString(R.string.text_pet_owner) + " : ";
        // Textview  Header Label
        if ( ownerId != -1 ) {
            // If the owner or pet row cannot be read, onStart returns early, so neither the header
            // nor loadPetDetails runs and the lists stay empty after clearListViews.
            ContentValues users = UserTable.readUser(ownerId, activity, dbHelper);
            // A missing owner row ends onStart here.
            if ( users == null)
                return;
            // Set the headline once
            hStr = users.getAsString(getResources().getString(R.string.tc_user_surname)) +
                    " " + users.getAsString(getResources().getString(R.string.tc_user_name)) + " : ";
        }

        if ( petId != -1 ) {
            // For an existing pet the header reads "owner surname name : pet name". A new pet
            // shows the generic pet label instead.
            ContentValues pet1Values = PetDao.loadValues(petId, activity, dbHelper);
            // A missing pet row ends onStart here as well.
            if ( pet1Values == null)
                return;
            // The stored name is used, not the field, so unsaved edits to the name do not change
            // the header.
            hStr += pet1Values.getAsString(getResources().getString(R.string.tc_pet_name));
        } else {
            // New pet
            hStr += getResources().getString(R.string.text_pet);
        }
        ((TextView) findViewById(R.id.hdr_label)).setText(hStr);


        // Read the selected Pet record, set the values in all activity
        loadPetDetails( petId );

    }// end start



}
