/*
 * Edits one food, medication or vaccination record in a single form, with the kind chosen by the
 * "md" intent extra (1, 2 or 3, matching the TYPE_ constants). onCreate reads the ids, opens the
 * database helper and picks the four column names for that kind. populateFields and
 * handleActionButton then read and write the same four fields under those names, so the column
 * setup must run before either of them. An "id" extra other than -1 means edit: the stored values
 * are loaded and a delete button is shown. Otherwise a new record is inserted, with the name
 * prefilled from the "nm" extra, and a save returns "pd", "rd" and the record id to the caller.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.DeleteDialog;
import app.common.FoodDao;
import app.common.MedicineDb;
import app.common.ThemeUtils;
import app.common.VaccinationDao;

public class AddEditFMVActivity extends Activity {
	/**
	 * Values the caller passes in the "md" extra; each one selects a header text, a set of column
	 * names and the matching DAO for load, save and delete.
	 */
	public static int TYPE_FOOD = 1;
	public static int TYPE_MEDICATION = 2;
	public static int TYPE_VACCINATION = 3;
	
  long petId = -1;
  long reservationId = -1;
  /**
   * -1 means a new record is being created; any other value is the record to edit, and it also
   * turns on the delete button.
   */
  long recordId = -1;
  int fmvType = -1;

  private ActivityHelper tracker;

  private DatabaseHelper dbHelper = null;
  Activity ownerActivity = this;

  /**
   * Column keys for the current kind, filled from string resources in onCreate; they stay null
   * when "md" is not one of the three types.
   */
  String nameColumn = null;
  String brandColumn = null;
  String unitPackColumn = null;
  String reservesColumn = null;

  /**
   * Runs the action for the clicked button id. Cancel and save end the activity through the shared
   * finish at the bottom, delete returns early and lets the dialog callback finish, and an unknown
   * id returns without finishing.
   */
  private void handleActionButton(int eventId)
  {
    Intent returnIntent = new Intent();

    if (R.id.cancel_btn == eventId)
    {
      setResult(RESULT_CANCELED, returnIntent);
    }
    else if (R.id.delete_btn == eventId)
    {
      String title = "";
      DeleteDialog.showDeleteDialog(findViewById(R.id.delete_btn), title,
                    new Handler.Callback() {
		          @Override
		          public boolean handleMessage(Message msg)
		          {
		            // arg1 carries the id of the dialog button pressed; only R.id.ok_btn deletes,
		            // and any other choice leaves both the record and the activity open.
		            switch (msg.arg1)
		            {
		              case R.id.ok_btn:
		              {
			            if(fmvType==TYPE_FOOD)
			            {
			              FoodDao.deleteFood(recordId, ownerActivity, dbHelper);
			            }
			            else if(fmvType==TYPE_MEDICATION)
			            {
			              MedicineDb.deleteById(recordId, ownerActivity, dbHelper);
			            }
			            else if(fmvType==TYPE_VACCINATION)
			            {
			              VaccinationDao.deleteById(recordId, ownerActivity, dbHelper);
			            }
			            
			            // Delete reports RESULT_OK with no extras, unlike save, so the result
			            // carries no record id.
			            setResult(RESULT_OK);
			            finish();
			          }
			          default:
			          {
			            /* do nothing */
			          }
		            }
		            // Returning false marks the message as not handled by this callback.
		            return false;
		        }
		      },
		      false);
      // the dialog callback decides whether to finish
      return;
    }
    else if (R.id.ok_btn == eventId)
    {
      // Each field is trimmed and stored as text under the column chosen for the current kind, so
      // one form serves all three tables.
      ContentValues cv = new ContentValues();
      EditText field = (EditText)findViewById(R.id.name_edit);
      cv.put(nameColumn, field.getText().toString().trim());
      
      field = (EditText)findViewById(R.id.brand_name);
      cv.put(brandColumn, field.getText().toString().trim());
      
      field = (EditText)findViewById(R.id.unit_pack_edit);
      cv.put(unitPackColumn, field.getText().toString().trim());
      
      field = (EditText)findViewById(R.id.reserves_edit);
      cv.put(reservesColumn, field.getText().toString().trim());

      // Stays -1 on the update path; only the insert branch assigns it.
      long resId = -1;
      // An existing record is updated in place and its own id is returned; a new one is inserted
      // and the id produced by the insert is returned instead.
      if (recordId != -1)
      {
            if(fmvType==TYPE_FOOD)
            {
              FoodDao.updateFood(recordId, cv, ownerActivity, dbHelper);
            }
            else if(fmvType==TYPE_MEDICATION)
            {
              MedicineDb.updateById(recordId, cv, ownerActivity, dbHelper);
            }
            else if(fmvType==TYPE_VACCINATION)
            {
              VaccinationDao.update2(recordId, cv, ownerActivity, dbHelper);
            }

        // pd and rd are echoed back unchanged from the starting intent.
        setResult(RESULT_OK, returnIntent.putExtra("pd", petId)
          .putExtra("rd", reservationId)
          .putExtra("id", recordId)
        );
      }
      else
      {
            if(fmvType==TYPE_FOOD)
            {
              resId = FoodDao.insertFood(cv, ownerActivity, dbHelper);
            }
            else if(fmvType==TYPE_MEDICATION)
            {
              resId = MedicineDb.insert(cv, ownerActivity, dbHelper);
            }
            else if(fmvType==TYPE_VACCINATION)
            {
              resId = VaccinationDao.insert(cv, ownerActivity, dbHelper);
            }

        setResult(RESULT_OK, returnIntent.putExtra("pd", petId)
          .putExtra("rd", reservationId)
          .putExtra("id", resId)
        );
      }
    }
    else
    {
      return;
    }
    
    finish();
  }
  
  /**
   * Loads the record for the current kind and copies its four columns into the form; if the DAO
   * returns null the fields are left as they are.
   */
  private void populateFields(long recordId)
  {
    ContentValues values = null;
    
    if(fmvType==TYPE_FOOD)
    {
      values = FoodDao.getFoodValues(recordId, ownerActivity, dbHelper);
    }
    else if(fmvType==TYPE_MEDICATION)
    {
      values = MedicineDb.getValuesById(recordId, ownerActivity, dbHelper);
    }
    else if(fmvType==TYPE_VACCINATION)
    {
      values = VaccinationDao.getValues(recordId, ownerActivity, dbHelper);
    }
    
    if (values == null)
    {
      return;
    }
    
    EditText field = (EditText)findViewById(R.id.name_edit);
    field.setText(values.getAsString(nameColumn));

    field = (EditText)findViewById(R.id.brand_name);
    field.setText(values.getAsString(brandColumn));
    
    field = (EditText)findViewById(R.id.unit_pack_edit);
    field.setText(values.getAsString(unitPackColumn));
    
    field = (EditText)findViewById(R.id.reserves_edit);
    field.setText(values.getAsString(reservesColumn));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    ThemeUtils.applyTheme(ownerActivity);

    // requestWindowFeature must be called before setContentView, as Android requires.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.edit_fmv_layout);

    Intent intent = getIntent();
    // Missing extras default to -1, which the rest of the class treats as "none".
    petId = intent.getLongExtra("pd", -1);
    reservationId = intent.getLongExtra("rd", -1);
    recordId = intent.getLongExtra("id", -1);
    fmvType = intent.getIntExtra("md", -1);

    new DbInitializer(getApplicationContext());
    // The helper lives for the activity's lifetime and is closed in onDestroy.
    dbHelper = new DatabaseHelper(getApplicationContext());
    
    if(fmvType==TYPE_FOOD)
    {
      TextView hdrLabel = (TextView)findViewById(R.id.hdr_label);
      hdrLabel.setText(getResources().getString(R.string.text_food));
      
      nameColumn = getResources().getString(R.string.tc_food_name);
      brandColumn = getResources().getString(R.string.tc_food_brand);
      unitPackColumn = getResources().getString(R.string.tc_food_qtunit);
      reservesColumn = getResources().getString(R.string.tc_food_sqty);
    }
    else if(fmvType==TYPE_MEDICATION)
    {
      TextView hdrLabel = (TextView)findViewById(R.id.hdr_label);
      hdrLabel.setText(getResources().getString(R.string.text_medication));
      
      nameColumn = getResources().getString(R.string.tc_medi_name);
      brandColumn = getResources().getString(R.string.tc_medi_brand);
      unitPackColumn = getResources().getString(R.string.tc_medi_qtunit);
      reservesColumn = getResources().getString(R.string.tc_medi_sqty);
    }
    else if(fmvType==TYPE_VACCINATION)
    {
      TextView hdrLabel = (TextView)findViewById(R.id.hdr_label);
      hdrLabel.setText(getResources().getString(R.string.text_vaccination));
      
      nameColumn = getResources().getString(R.string.tc_vacc_name);
      brandColumn = getResources().getString(R.string.tc_vacc_brand);
      unitPackColumn = getResources().getString(R.string.tc_vacc_qtunit);
      reservesColumn = getResources().getString(R.string.tc_vacc_sqty);
    }
    
    ImageButton actionBtn = (ImageButton)findViewById(R.id.ok_btn);
    actionBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleActionButton(v.getId());
      }
    });

    actionBtn = (ImageButton)findViewById(R.id.cancel_btn);
    actionBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleActionButton(v.getId());
      }
    });

    // The delete button is shown and wired only when an existing record is being edited.
    if (recordId != -1)
    {
      findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);

      findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          handleActionButton(v.getId());
        }
      });
    }
    
    // This runs after the column names are set, since populateFields looks the values up by them.
    if (recordId != -1)
    {
      populateFields(recordId);
    }
    else
    {
      EditText field = (EditText)findViewById(R.id.name_edit);
      // New records start with the name typed on the calling screen, if any was passed.
      field.setText(intent.getStringExtra("nm"));
    }
    tracker = new ActivityHelper();
    tracker.init(ownerActivity);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Releases the helper opened in onCreate.
    dbHelper.close();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }
}
