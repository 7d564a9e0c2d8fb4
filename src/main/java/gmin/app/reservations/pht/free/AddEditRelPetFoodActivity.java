/*
 * Edits one link between a pet and a food, holding the food id plus amount, frequency and note.
 * The food is picked by name: a TextWatcher on the auto-complete field matches the typed text
 * exactly against stored food names. It keeps foodId, the brand label and the add/edit icon in
 * step, so foodId is -1 whenever the text names no known food. The side button opens either the
 * food list (for an empty name) or the food editor, and onActivityResult feeds the chosen or saved
 * food back through populateFields. Saving needs a food; "rd" from the intent is the link record
 * to update, or -1 for an insert.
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
import java.util.Iterator;

import app.common.ActivityHelper;
import app.common.AutoCompleteHelper;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.FoodDao;
import app.common.PetDao;
import app.common.PetFoodDao;
import app.common.ReservationPetRow;
import app.common.ThemeUtils;

public class AddEditRelPetFoodActivity extends Activity {
  /**
   * Id of the pet-food record being edited, taken from "rd"; -1 means a save inserts a new link.
   */
  long reservationId = -1;
  long petId = -1;

  private ActivityHelper tracker;

  private DatabaseHelper dbHelper = null;
  Activity ownerActivity = this;

  /**
   * Pet id written into the saved row and returned as "pd"; it is copied from petId only when that
   * is not -1.
   */
  long petIdCopy = -1;
  /**
   * Current food selection, set by the name watcher, by populateFields and by onActivityResult;
   * while it is -1, saving is blocked.
   */
  long foodId = -1;
  AutoCompleteHelper suggestionHelper = new AutoCompleteHelper();
  private TextWatcher nameWatcher = null;
  /**
   * Guards the one-time load in onStart, so returning from a child screen does not overwrite what
   * the user has typed with the stored record.
   */
  boolean fieldsLoaded = false;

  /**
   * Cancel and a successful save end the activity. A save with no food selected, or a failed
   * insert, returns early and keeps the form open without any message.
   */
  private void handleActionButton(ImageButton actionBtn)
  {
    Intent returnIntent = new Intent();

    if (R.id.cancel_btn == actionBtn.getId())
    {
      setResult(RESULT_CANCELED, returnIntent);
    }
    else if (R.id.ok_btn == actionBtn.getId())
    {
      if (foodId == -1)
      {
        return;
      }
      ContentValues cv = new ContentValues();
      
      cv.put(ownerActivity.getResources().getString(R.string.tc_petfood_petId), Long.valueOf(petIdCopy));
      
      cv.put(ownerActivity.getResources().getString(R.string.tc_petfood_foodId), Long.valueOf(foodId));
      EditText field = (EditText)findViewById(R.id.aqty_edit);
      cv.put(ownerActivity.getResources().getString(R.string.tc_petfood_aquantity), field.getText().toString().trim());
      field = (EditText)findViewById(R.id.afrequency_edit);
      cv.put(ownerActivity.getResources().getString(R.string.tc_petfood_afrequency), field.getText().toString().trim());
      field = (EditText)findViewById(R.id.note_edit);
      cv.put(ownerActivity.getResources().getString(R.string.tc_petfood_note), field.getText().toString().trim());

      // An existing link is updated with the form values; otherwise a new row is inserted.
      if (reservationId != -1)
      {
    	PetFoodDao.updateById(reservationId, cv, ownerActivity, dbHelper);
      }
      else
      {
        long resId = PetFoodDao.insert(cv, ownerActivity, dbHelper);
        if (resId == -1)
        {
          return;//insert failed
        }
      }
      
      // rd is still -1 after an insert, since the new row id is not kept.
      setResult(RESULT_OK, returnIntent
          .putExtra("pd", petIdCopy)
          .putExtra("rd", reservationId)
        );
    }
    else
    {
      return;
    }

    finish();
  }
  
  /**
   * Loads the link record for recordId into the quantity, frequency and note fields, then looks up
   * foodId (possibly just set from the link) to show the food name and brand. Setting the name
   * text also fires the name watcher once onStart has registered it, and the watcher recomputes
   * foodId from that name.
   */
  private void populateFields(long recordId)
  {
    ContentValues values = null;
    values = PetFoodDao.getValuesById(recordId, ownerActivity, dbHelper);
    if (values != null)
    {
      // The stored food id replaces the current selection before the food lookup below.
      foodId = values.getAsLong(getResources().getString(R.string.tc_petfood_foodId));

	  EditText field = (EditText)findViewById(R.id.aqty_edit);
	  field.setText(values.getAsString(getResources().getString(R.string.tc_petfood_aquantity)));

      field = (EditText)findViewById(R.id.afrequency_edit);
	  field.setText(values.getAsString(getResources().getString(R.string.tc_petfood_afrequency)));

      field = (EditText)findViewById(R.id.note_edit);
	  field.setText(values.getAsString(getResources().getString(R.string.tc_petfood_note)));

      // An existing link switches the side button to the edit icon.
      ImageView img = (ImageView)findViewById(R.id.add_edit_btn);
	  img.setImageResource(ThemeUtils.resolveThemeResource(ownerActivity, R.attr.formBtnEditIco));
    }

	values = null;
    values = FoodDao.getFoodValues(foodId, ownerActivity, dbHelper);
    if (values == null)
    {
      return;
    }

    AutoCompleteTextView field2 = (AutoCompleteTextView)findViewById(R.id.name_edit);
    field2.setText(values.getAsString(getResources().getString(R.string.tc_food_name)));

    TextView field3 = (TextView)findViewById(R.id.brand_name);
    field3.setText(values.getAsString(getResources().getString(R.string.tc_food_brand)));
  }
  /**
   * Handles results from both child screens inside the default branch. Request code 21057 is the
   * food list, whose pick arrives as "pid" and always replaces foodId. Any other code reads "id"
   * and only fills foodId when none is selected yet. For example, editing the selected food 7
   * returns id 7 and leaves foodId at 7, while creating a new food 12 with nothing selected sets
   * foodId to 12.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode)
    {
      default:
      {
        if (resultCode == RESULT_OK)
        {
          if (data == null)
          {
            // A successful result with no data, as the food editor sends after a delete, closes
            // this screen too with RESULT_OK.
            setResult(RESULT_OK);
            finish();
            return;
          }
          long id = -1;
      	  if (requestCode == 21057)
      	  {
      		id = data.getLongExtra("pid", -1);

              foodId = id;
      	  }
          else
      	  {
      		id = data.getLongExtra("id", -1);

            if (id == -1) return;

  		  if (foodId == -1)
  		  {
  			foodId = id;
  		  }
      	  }
          // Passes -1 rather than reservationId for the link lookup; the food name and brand are
          // then reloaded for the updated foodId.
          populateFields(-1);
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ThemeUtils.applyTheme(ownerActivity);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.rel_petfood_layout);

    Intent intent = getIntent();
    petId = intent.getLongExtra("pd", -1);
    reservationId = intent.getLongExtra("rd", -1);

    if (petId != -1)
   	{
      petIdCopy = petId;
   	}

    new DbInitializer(getApplicationContext());
    dbHelper = new DatabaseHelper(getApplicationContext());

    // The side button's action depends on the name field. An empty name opens FMVListActivity as a
    // picker; any text opens the food editor for the current foodId, with the text as the name to
    // prefill. If foodId is -1, that editor creates a new food.
    findViewById(R.id.add_edit_btn).setOnClickListener(
        new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            String strName = ((AutoCompleteTextView)findViewById(R.id.name_edit)).getText().toString();
            if (null == strName) strName = "";

            if (strName.isEmpty())
            {
              Intent petPickerIntent = new Intent(getApplicationContext(), FMVListActivity.class);
              petPickerIntent.putExtra("m", 0);
              petPickerIntent.putExtra("ppm", true);
              // 21057 is the request code onActivityResult checks in order to read the pick from
              // "pid".
              startActivityForResult(petPickerIntent, 21057);
            }
            else
            {
              Intent editInternalIntent = new Intent(getApplicationContext(), AddEditFMVActivity.class);
              editInternalIntent.putExtra("pd", petId);
              editInternalIntent.putExtra("rd", reservationId);
              editInternalIntent.putExtra("id", foodId);
                  
              editInternalIntent.putExtra("md", AddEditFMVActivity.TYPE_FOOD);
              
              editInternalIntent.putExtra("nm", strName.trim());
              startActivityForResult(
                 editInternalIntent,
                 ownerActivity.getResources().getInteger(R.integer.EDIT_FOODMEDVACC_ACTIVITY_ID) /* requestCode */
              );
            }
          }
          
        }
    );

    ImageButton actionBtn = (ImageButton)findViewById(R.id.ok_btn);
    actionBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleActionButton((ImageButton)v);
      }
    });

    actionBtn = (ImageButton)findViewById(R.id.cancel_btn);
    actionBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleActionButton((ImageButton)v);
      }
    });

    AutoCompleteTextView field2 = (AutoCompleteTextView)findViewById(R.id.name_edit);
    field2.setThreshold(2);//start suggesting after this many chars typed
    suggestionHelper.setDropDownOnFocus(field2);
    tracker = new ActivityHelper();
    tracker.init(ownerActivity);
  }

  /**
   * Takes no action for any button id and always returns false.
   */
  Handler.Callback noteToDelete = new Handler.Callback()
  {
    @Override
    public boolean handleMessage(Message msg)
    {
      switch (msg.arg1)
      {
        case R.id.ok_btn:
        {
          break;
        }
        default:
        {
          /* do nothing */
        }
      }
      return false;
    }
  };

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Closes the helper opened in onCreate.
    dbHelper.close();
  }

  /**
   * Suggestions and the text watcher are set up here, and the fields are loaded from the
   * database on the first start.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
	ArrayList<ReservationPetRow> search_list = null;

    // Suggestions are rebuilt on every start, so foods added in the child editor appear when this
    // screen returns.
    String[] query_jobs = { ownerActivity.getResources().getString(R.string.tc_food_name), };

    search_list = FoodDao.getFoodEntries(ownerActivity, dbHelper);
    suggestionHelper.setSuggestions(ownerActivity, (AutoCompleteTextView)findViewById(R.id.name_edit), query_jobs, search_list, -1L);

    // onStart runs again each time the screen becomes visible, so the previous watcher is removed
    // first; otherwise each return would stack another one.
    if (nameWatcher != null)
    {
      ((AutoCompleteTextView)findViewById(R.id.name_edit)).removeTextChangedListener(nameWatcher);
    }
    ((AutoCompleteTextView)findViewById(R.id.name_edit)).addTextChangedListener(nameWatcher =
      new TextWatcher()
      {
        @Override
        public void afterTextChanged(Editable arg0)
        {
          // The full food list is read on every text change and scanned for the first row whose
          // name equals the trimmed text exactly, case included. If the list is null, the previous
          // selection and icons are left untouched.
          ArrayList<ReservationPetRow> listOFRows = FoodDao.getFoodEntries(ownerActivity, dbHelper);
          if (null == listOFRows)
          {
            return;
          }
          ReservationPetRow row = null;
          String value = "";
          long newFoodId = -1;

          for (Iterator<ReservationPetRow> it = listOFRows.iterator(); it.hasNext();)
          {
            row = it.next();
            value = row.getValues().getAsString(ownerActivity.getResources().getString(R.string.tc_food_name));

            if (arg0.toString().trim().equals(value))
    	    {
              newFoodId = row.getId();
              break;
            }
          }

          if (newFoodId == -1)
          {
            // The check uses the untrimmed text, so a field holding only spaces counts as
            // non-empty and gets the add-new icon.
            boolean fieldIsEmpty = arg0.toString().isEmpty();

            if (fieldIsEmpty)
            {
              ImageView img = (ImageView)findViewById(R.id.add_edit_btn);
              img.setImageResource(ThemeUtils.resolveThemeResource(ownerActivity, R.attr.formBtnMenuIco));
            }
            else //use icon to add new
            {
              ImageView img = (ImageView)findViewById(R.id.add_edit_btn);
              img.setImageResource(R.drawable.ic_add_new);
            }
          }
          else //use icon to edit
          {
    	    ImageView img = (ImageView)findViewById(R.id.add_edit_btn);
    	    img.setImageResource(ThemeUtils.resolveThemeResource(ownerActivity, R.attr.formBtnEditIco));
          }

          ContentValues values1 = null;
          // Example: typing a name that matches food 7 sets foodId to 7, shows the edit icon and
          // fills in its brand. Adding one more letter breaks the match, sets foodId to -1, shows
          // "?" as the brand and blocks saving.
          if (newFoodId != -1)
          {
            suggestionHelper.hideKeyboard(ownerActivity, (AutoCompleteTextView)findViewById(R.id.name_edit));
    	    //update the other fields from db
            values1 = FoodDao.getFoodValues(newFoodId, ownerActivity, dbHelper);

            if (null == values1)
            {
        	    // If the matched food cannot be loaded, this returns before foodId is updated, so
        	    // the previous selection stays.
        	    return;
            }
    	    //fill in fields from record
            TextView field2 = (TextView)findViewById(R.id.brand_name);
            field2.setText(values1.getAsString(getResources().getString(R.string.tc_food_brand)));
          }
          else
          {
            TextView field2 = (TextView)findViewById(R.id.brand_name);
            field2.setText("?");
          }
          foodId = newFoodId;
        }
		@Override
        public void beforeTextChanged(CharSequence s, int n, int m, int b) {}
		@Override
        public void onTextChanged(CharSequence s, int n, int m, int b) {}
      }
    );

    // The stored link is loaded only on the first start, and after the watcher exists, so the name
    // set here also drives foodId and the icons.
    if (!fieldsLoaded)
    {
      populateFields(reservationId);
      fieldsLoaded = true;
    }
    String strHdr = "?";

    ((AutoCompleteTextView)findViewById(R.id.name_edit)).clearFocus();

    // Without a pet id the header shows "?"; if the pet record cannot be loaded, the method
    // returns and the header text is left as it was.
    if (petId != -1)
    {
      ContentValues petValues = PetDao.loadValues(petId, ownerActivity, dbHelper);
      if (petValues == null)
      {
        return;
      }
      strHdr = petValues.getAsString(getResources().getString(R.string.tc_pet_name));
    }

    TextView hdrLabel = (TextView)findViewById(R.id.hdr_label);
    // The header reads as the pet name, " : " and the food label.
    hdrLabel.setText(strHdr + " : " + getResources().getString(R.string.text_food));
  }
}
