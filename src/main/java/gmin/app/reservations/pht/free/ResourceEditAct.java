/*
 * Edits one resource record (short name, note, list position, background and text color) together
 * with its table of price rows, or creates the record when the launching intent carries no id.
 * onCreate wires the buttons and shared row layout, and onStart fills the form and builds the
 * price table from the price DAO on the first start only. Dialog callbacks change the color, copy
 * a note or copy another resource's prices, and some price changes reach the database at once. The
 * OK button writes the record first and then walks the price table, inserting or updating each
 * complete row under the saved id.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.ColorPickerActCL;
import gmin.app.reservations.pht.free.rmd.ReminderService;

import java.util.ArrayList;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.DeleteDialog;
import app.common.DbInitializer;
import app.common.ListDialogHelper;
import app.common.ReservationPetRow;
import app.common.ResourcePriceDao;
import app.common.ResourceSelectionDialog;
import app.common.ResourceTable;
import app.common.ThemeUtils;
import app.common.WebCalUpdateState;

public class ResourceEditAct extends Activity{
    /**
     * Alias for this screen, so the anonymous listeners and inner view classes can pass it as a
     * Context without qualifying the outer class.
     */
    Activity activity = this;
    TextView headerLabel;
    EditText shortNameEdit;
    EditText noteEdit;
    DatabaseHelper database;
    /**
     * Holds -1 while the record is new. After an insert on save it holds the new row id, so the
     * price rows that follow are stored under that id.
     */
    long resourceId;
    private ActivityHelper helper;
    /**
     * Suffix label shown beside each price: a space plus the first token of the configured payment
     * units.
     */
    private String units="";
    /**
     * Database id of the loaded price row whose trash icon was last tapped. deletePriceCallback
     * reads it once the user confirms.
     */
    private long selectedPriceId = -1L;
    /**
     * Built once in onCreate and shared by every price row that addPriceRow and loadPriceRows add,
     * so they must not be used before onCreate sets them.
     */
    TableRow.LayoutParams cellParams = null;
    TableRow.LayoutParams buttonParams = null;
    /**
     * A color of -1 means the default selector drawable is shown instead of a solid color. For
     * textColor, -1 is the ARGB int for opaque white.
     */
    private int color = -1;
    private int textColor = -1;
    /**
     * These stay null for a new record, which makes the save step always record a grid update.
     */
    private String originalName=null;
    private Integer originalColor=null;
    /**
     * Guards onStart so the form is filled only once per instance. Returning from the color picker
     * or another screen then keeps what the user typed.
     */
    private boolean loaded = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==7092){
            if (data!=null) if (data.hasExtra("cb")){
                color = data.getIntExtra("cb",-1);
                findViewById(R.id.bgcolor_btn).setBackgroundColor(color);
            }
      }
     }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.resource_edit_act);

        // The "sid" extra is the resource row id, and -1 when absent, which puts the screen in
        // create mode.
        resourceId = getIntent().getLongExtra("sid", -1L);
        headerLabel = (TextView) findViewById(R.id.hdr_label);
        shortNameEdit = (EditText) findViewById(R.id.srvc_shortName_editText);
        noteEdit = (EditText) findViewById(R.id.srvc_description_editText);

        findViewById(R.id.bgcolor_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialogHelper.showListDialog(activity, "?", ListDialogHelper.MODE_RESOURCE_COLOR, colorMenuCallback);
            }
        });
        findViewById(R.id.add_price_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {ListDialogHelper.showListDialog(activity, "?", ListDialogHelper.MODE_CP_RESOURCE, addMenuCallback);
            }
        });
        findViewById(R.id.cp_descr_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {ResourceSelectionDialog.showResourceDialog(activity,database, descriptionCallback);
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourceEditAct.this.onButtonClick(v);
            }
        });
        // A new record has nothing to delete, so the button is hidden. For an existing record the
        // delete waits for confirmation in deleteCallback.
        if (resourceId == -1L)
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
        else findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteDialog.showDeleteDialog(v, "", deleteCallback, false);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourceEditAct.this.onButtonClick(v);
            }
        });
        database = new DatabaseHelper(getApplicationContext());
        // Price rows left under id -1 by an earlier unsaved copy are removed. A screen rebuilt
        // after a rotation keeps the rows copied into it.
        if (resourceId == -1L && savedInstanceState == null) ResourcePriceDao.deletePricesForResource(resourceId, activity, database);

        // The short name is capped at 25 characters as it is typed.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(25);
        shortNameEdit.setFilters(filterArray);
        units = new DbInitializer(getApplicationContext()).getConfigValue(activity.getString(R.string.appCfg_paymentUnits));
        // Splits on a comma or a space and keeps the first token, so a setting of "EUR, USD" gives
        // " EUR". An empty setting gives the single empty token and a label of one space.
        units = " " + units.trim().split("[,\\ ]")[0];
        cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Each cell gets half the dialog button padding on every side, while buttons get the full
        // padding horizontally and the label padding vertically.
        cellParams.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2);
        cellParams.gravity = Gravity.CENTER_VERTICAL;
        buttonParams= new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.MATCH_PARENT);
        buttonParams.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV));
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        helper = new ActivityHelper();
        helper.init(activity);

    }

    @Override
    protected void onDestroy() {
        // Closing the helper here also covers leaving the screen by back navigation, which
        // bypasses onButtonClick.
        super.onDestroy();
        database.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (loaded) return;
        loaded = true;
        Resources res = getApplicationContext().getResources();
        // Runs on the first start only, so later restarts keep unsaved edits. A new resource
        // starts at list position 1 with default colors.
        if (resourceId== -1L) {

            headerLabel.setText(res.getString(R.string.text_new_service_data_text));
            ((EditText)findViewById(R.id.listposition_value_et)).setText("1");
            color = -1;
            textColor = -1;
            findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);

        }
        else{
                // Reads the stored columns of this record. The column names come from string
                // resources shared with ResourceTable.
                ContentValues cv = ResourceTable.getResourceValues(resourceId, activity, database);

            String shortName = cv.getAsString(res.getString(R.string.tc_res_shortName));
            if (originalName==null) originalName=shortName;
            String note = cv.getAsString(res.getString(R.string.tc_res_note));
            shortNameEdit.setText(shortName);
            noteEdit.setText(note);
            ((EditText)findViewById(R.id.listposition_value_et)).setText(""+cv.getAsInteger(res.getString(R.string.tc_res_list_position)));
            // This load runs only on the first start, so a color picked later is not overwritten.
            color = cv.getAsInteger(getString(R.string.tc_res_color));
            textColor = cv.getAsInteger(getString(R.string.tc_res_textcolor));
            // The original name and color are captured only on the first start. They are the
            // baseline for the change check made on save.
            if (originalColor==null) originalColor = new Integer(color);
            // A record with no background color also drops its stored text color back to -1, so
            // the label always matches the default drawable.
            if (color == -1) {
                    findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                textColor = -1;
            }
             else {
                 findViewById(R.id.bgcolor_btn).setBackgroundColor(color);
             }

         }
        ((TextView)findViewById(R.id.bgcolor_btn)).setTextColor(textColor);
        loadPriceRows();
    }

    /**
     * Receives the id of a resource picked in the selection dialog as a Long in msg.obj. It copies
     * only that resource's note into the note field, and a null or -1 id is ignored.
     */
    Handler.Callback descriptionCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long id = -1L;
            if (msg.obj == null) return false;
            id = (Long)msg.obj;
            if (id == -1L)return false;
            ContentValues cv = ResourceTable.getResourceValues(id, activity, database);
            EditText et1 = (EditText)findViewById(R.id.srvc_description_editText);

            et1.setText(""+cv.getAsString(ResourceEditAct.this.getString(R.string.tc_res_note)));

            return true;
        }
    };
    /**
     * Replaces this resource's prices in the database with copies of the picked resource's prices,
     * reusing existing row ids. Rows for an unsaved record are written under id -1 and are moved
     * to the real id on save, because the save step writes the resource id into every row it
     * updates.
     */
    Handler.Callback copyPricesCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long id = -1L;
            if (msg.obj == null) return false;
            id = (Long)msg.obj;
            if (id == -1L)return false;
            ArrayList<ReservationPetRow> oldRecords = null;
            oldRecords = ResourcePriceDao.getPriceRecords(resourceId, activity , database);
            if (oldRecords==null) oldRecords = new ArrayList<ReservationPetRow>();
            ArrayList<ReservationPetRow> newRecords = ResourcePriceDao.getPriceRecords(id, activity , database);
            // Copying from a resource with no prices clears both the stored rows and the table.
            // loadPriceRows would leave the table untouched when it finds no rows.
            if (newRecords==null || newRecords.size()==0){
                ResourcePriceDao.deletePricesForResource(resourceId , activity, database);
                TableLayout tl = (TableLayout)activity.findViewById(R.id.pricelistrows_ll);
                tl.removeAllViews();
            }else {
                // Old rows are overwritten pairwise, and the loop breaks after the last new row.
                // With 3 old and 2 new rows, old[0] and old[1] are updated, the loop breaks with
                // i=1, and the branch below deletes old[2]. With 2 old and 3 new, both old rows
                // are updated, j ends at 2, and new[2] is inserted.
                int i, j=0;
                for (i = 0; i < oldRecords.size(); i++) {
                    ContentValues cv = newRecords.get(j).getValues();
                    cv.put(getString(R.string.tc_rp_resource_id), resourceId);
                    long rowId = oldRecords.get(j).getId();
                    ResourcePriceDao.updatePrice(rowId, cv, activity, database);
                    if (j == newRecords.size() - 1) break;
                    j++;
                }
                if (oldRecords.size() < newRecords.size()) {
                    for (; j < newRecords.size(); j++) {
                        ContentValues cv = newRecords.get(j).getValues();
                        cv.put(getString(R.string.tc_rp_resource_id), resourceId);
                        ResourcePriceDao.insertPrice(cv, activity, database);
                    }
                } else if (oldRecords.size() > newRecords.size()) {
                    // i still points at the last updated old row, so it is advanced before
                    // deleting the rows left over.
                    for (i++; i < oldRecords.size(); i++) {
                        long rowId = oldRecords.get(i).getId();
                        ResourcePriceDao.deletePriceById(rowId, activity, database);
                    }
                }
             }
            // Rebuilds the table from the database so every row carries its stored row id.
            loadPriceRows();
            return true;
        }
    };
    /**
     * msg.arg1 carries the view id of the chosen menu item: a blank row, or a copy from another
     * resource.
     */
    Handler.Callback addMenuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int id = msg.arg1;
            if (id == R.id.btn_add_new) addPriceRow();
            else
            if (id == R.id.btn_copy_from) {
                ResourceSelectionDialog.showResourceDialog(activity,database, copyPricesCallback);
            }
            return true;
        }
    };
    /**
     * Handles the color menu. The picker is started with the theme index in "thx" and reports back
     * through onActivityResult. A copy reads both colors from a picked resource, default resets
     * both to -1, and the text color item toggles between opaque white (-1) and opaque black
     * (-16777216). Any other id returns before the label is touched.
     */
    Handler.Callback colorMenuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int id = msg.arg1;
            if (id == R.id.btn_color_pick) {

                Intent intent = new Intent(activity, ColorPickerActCL.class);
                intent.putExtra("thx", ThemeUtils.getThemeIndex(activity));
                startActivityForResult(intent, 7092);


            } else
                if (id == R.id.btn_color_copy) {

                ResourceSelectionDialog.showResourceDialog(activity,database, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        long id = -1L;
                        if (msg.obj == null) return false;
                        id = (Long)msg.obj;
                        if (id == -1L)return false;
                        // Every path of this nested handler returns false.
                        if (database==null) return false;
                        ContentValues cv = ResourceTable.getResourceValues(id, activity, database);

                        if (cv==null || cv.size()==0) return false;
                        color = cv.getAsInteger(getString(R.string.tc_res_color));
                        textColor = cv.getAsInteger(getString(R.string.tc_res_textcolor));
                        if (color == -1) {
                            findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                            textColor=-1;
                        }
                        else {
                            findViewById(R.id.bgcolor_btn).setBackgroundColor(color);
                        }
                        ((TextView)findViewById(R.id.bgcolor_btn)).setTextColor(textColor);
                        return false;
                    }
                });
                } else {
                    if (id == R.id.btn_color_default) {
                        color = -1;
                        textColor = -1;
                        findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                    } else {
                        if (id == R.id.btn_textcolor) {
                            if (textColor == -1) textColor = -16777216;
                            else textColor = -1;
                        }
                        else return true;
                    }
                    ((TextView) findViewById(R.id.bgcolor_btn)).setTextColor(textColor);
                }
            return true;
        }
    };
    /**
     * Runs only when the confirm button was pressed. It deletes the record, sends the "RM" and
     * then the "ST" action to ReminderService, and finishes with RESULT_OK. A new record returns
     * false and the screen stays open.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn){
                if (resourceId != -1L)
                    ResourceTable.deleteResource(resourceId, activity, database);
                else return false;
                ReminderService.dispatchAction(activity,"RM","");
                ReminderService.dispatchAction(activity,"ST","");
                setResult(Activity.RESULT_OK);
                ResourceEditAct.this.finish();
            }
            return false;
        }
    };
    /**
     * Deletes the confirmed price row from the database at once, not on save. It then finds the
     * table row whose RowEditText carries the same id and removes only the first match.
     */
    Handler.Callback deletePriceCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn){

               if (selectedPriceId!= -1L)
                   ResourcePriceDao.deletePriceById(selectedPriceId, activity , database);

                for (int i=0; i<((TableLayout)activity.findViewById(R.id.pricelistrows_ll)).getChildCount(); i++) {
                    if (((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i) instanceof TableRow) {
                        TableRow tr = (TableRow) ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i);
                        for (int j = 0; j < tr.getChildCount(); j++) {
                            if  (tr.getChildAt(j) instanceof  RowEditText){
                                if (selectedPriceId == ((RowEditText)tr.getChildAt(j)).getRowId()){
                                    ((TableLayout)activity.findViewById(R.id.pricelistrows_ll)).removeViewAt(i);
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
    };
    /**
     * Appends a blank, unsaved row. Both edit fields carry row id -1, so the save step inserts the
     * row instead of updating one.
     */
    private void addPriceRow(){


        EditText priceName = new RowEditText(activity, -1L, 1);
        priceName.setSingleLine();
        priceName.setMinEms(7);
        priceName.setGravity(Gravity.CENTER);

        EditText priceVal = new RowEditText(activity, -1L, 2  );
        priceVal.setSingleLine();
        priceVal.setMinEms(3);
        priceVal.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL) ;
        priceVal.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        TextView tv = new TextView(activity);
        ThemeUtils.applyTextStyle(activity, tv, R.style.textInput_style);
        tv.setText(units);
        tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
        tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                1,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                1);
        tv.setGravity(Gravity.CENTER);
        Button chargePerDayEdit= new RowChargeButton(activity, -1L, false);
        chargePerDayEdit.setText(activity.getString(R.string.text_chargePerDay));
        chargePerDayEdit.setPadding(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0);
        chargePerDayEdit.setEnabled(false);

        int ind = ThemeUtils.getThemeIndex(activity);
        ImageView trashImage = new ImageView(activity);
        // Themes with an index below 5 get the white trash icon, and the rest get the black one.
        trashImage.setImageResource((ind<5)?R.drawable.ic_trash_white:R.drawable.ic_trash_black);
        trashImage.setBackgroundResource(ThemeUtils.getThemeDrawable(activity, R.attr.formButtonBackground));
        trashImage.setClickable(true);
        // An unsaved row has no database record, so its trash icon removes the row from the table
        // at once, with no confirmation.
        trashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TableLayout)activity.findViewById(R.id.pricelistrows_ll)).removeView((View) v.getParent());
            }
        });
        trashImage.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2);

        TableRow tr = new TableRow(activity);

        tr.addView(priceName, cellParams);
        tr.addView(priceVal, cellParams);
        tr.addView(tv, cellParams);
        tr.addView(chargePerDayEdit, buttonParams);
        tr.addView(trashImage, buttonParams);



        ((TableLayout)activity.findViewById(R.id.pricelistrows_ll)).addView(tr);
    }
    /**
     * Handles OK and cancel, plus the delete id. On OK the record is written before the price
     * rows, because rows need a valid resource id.
     */
    private void onButtonClick(View v){
        if (v.getId() == R.id.ok_btn){
            ContentValues cv = new ContentValues();
            cv.put(getApplicationContext().getResources().getString(R.string.tc_res_shortName), shortNameEdit.getText().toString().trim());
            cv.put(getApplicationContext().getResources().getString(R.string.tc_res_note), noteEdit.getText().toString().trim());
            cv.put(getApplicationContext().getResources().getString(R.string.tc_res_color), color);
            cv.put(getApplicationContext().getResources().getString(R.string.tc_res_textcolor), textColor);
            // A blank or non-numeric list position leaves the column out of the values. An update
            // then keeps the stored position.
            if (((EditText)findViewById(R.id.listposition_value_et)).getText().toString() != null &&
                    ! ((EditText)findViewById(R.id.listposition_value_et)).getText().toString().isEmpty()){
                      try {
                          int position = Integer.parseInt(((EditText) findViewById(R.id.listposition_value_et)).getText().toString());
                          cv.put(getApplicationContext().getResources().getString(R.string.tc_res_list_position),position);
                      }catch (Exception ex){

                      };
            }
            if (resourceId != -1L){
                ResourceTable.updateResource(resourceId, cv, activity, database);
            }
            else {
                // Only a newly inserted record is marked available. An update leaves that column
                // as it was.
                cv.put(getApplicationContext().getResources().getString(R.string.tc_res_available), 1);
                resourceId = ResourceTable.insertResource(cv, activity, database);

            }



            // Stops if the insert did not produce an id, so no price rows are written under -1.
            if (resourceId == -1L) return;
            String sName = null;
            double price = 0.0d;
            boolean bPriceRowCompleted = true;
            long id = -1;
            for (int i=0; i<((TableLayout)activity.findViewById(R.id.pricelistrows_ll)).getChildCount(); i++) {
                if (((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i) instanceof TableRow) {
                    TableRow tr = (TableRow) ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i);
                    // -9999 marks a row where no RowEditText has been seen yet, so rows without
                    // edit fields are skipped.
                    id = -9999;
                    bPriceRowCompleted = true;
                    for (int j = 0; j < tr.getChildCount(); j++) {
                        if (tr.getChildAt(j) instanceof RowEditText) {
                            id = ((RowEditText)tr.getChildAt(j)).getRowId();
                            // Any empty field or an unparseable price marks the row as incomplete,
                            // and it is skipped without an error.
                            if  (((RowEditText) tr.getChildAt(j)).getText().toString()==null
                                    || ((RowEditText) tr.getChildAt(j)).getText().toString().isEmpty() ){
                                bPriceRowCompleted = false;
                                break;
                            }
                            if  (((RowEditText) tr.getChildAt(j)).getKind()==1)
                                sName = ((RowEditText) tr.getChildAt(j)).getText().toString();
                            else
                                    try{
                                        // A comma is treated as the decimal separator, so "12,5"
                                        // is saved as 12.5. This also accepts values that
                                        // loadPriceRows formatted in a locale using commas.
                                        price = Double.parseDouble(((RowEditText) tr.getChildAt(j)).getText().toString().replace(",","."));
                                    }catch(Exception ex){
                                        bPriceRowCompleted = false;
                                        break;
                                    }
                        }
                        if  (tr.getChildAt(j) instanceof  RowChargeButton){
                            ((RowChargeButton)tr.getChildAt(j)).isLocked();
                        }
                        if (!bPriceRowCompleted) break;
                    }
                    if (bPriceRowCompleted && id != -9999){
                        ContentValues cv2 = new ContentValues();
                        cv2.put(activity.getString(R.string.tc_rp_resource_id), resourceId);
                        cv2.put(activity.getString(R.string.tc_rp_name), sName);
                        cv2.put(activity.getString(R.string.tc_rp_price), price);
                        // The id comes from the row's edit fields: -1 for rows from addPriceRow,
                        // otherwise the stored price row id.
                        if (id==-1L) ResourcePriceDao.insertPrice(cv2,activity, database );
                        else  ResourcePriceDao.updatePrice(id, cv2,activity, database);
                    }
                }
            }//outer cycle through rows
            // update the grid only if the name or the color changed
            if (originalName == null || originalColor==null
                    || !originalName.equals(cv.getAsString(activity.getString(R.string.tc_res_shortName)))
                    || !originalColor.equals(cv.getAsInteger(getString(R.string.tc_res_color))))
                 new WebCalUpdateState().setLastGridUpdate(activity, System.currentTimeMillis(), 2);

            database.close();
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }
        // Deletes without confirmation and finishes with RESULT_OK. A new record returns and the
        // screen stays open.
        if (v.getId() == R.id.delete_btn){

                if (resourceId == -1L) return;
                ResourceTable.deleteResource(resourceId, activity, database);
                database.close();
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
        }
        // Cancel writes nothing here. Prices already removed through deletePriceCallback or
        // replaced by copyPricesCallback stay as they are in the database.
        if (v.getId() == R.id.cancel_btn){
            database.close();
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }

    }
    /**
     * Rebuilds the whole table from the stored prices of resourceId, and each row's widgets carry
     * the database row id. With no stored rows it returns early and leaves the table as it is.
     */
    private void loadPriceRows() {
        ArrayList<ReservationPetRow> oldRecords = null;
        oldRecords = ResourcePriceDao.getPriceRecords( resourceId, activity, database);
        if (oldRecords==null || oldRecords.size()==0) return;
        ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).removeAllViews();
        for (int i=0; i<oldRecords.size();i++) {
            EditText priceName = new RowEditText(activity, oldRecords.get(i).getId() , 1);
            priceName.setSingleLine();
            priceName.setMinEms(7);
            priceName.setGravity(Gravity.CENTER);
            priceName.setText(oldRecords.get(i).getValues().getAsString(activity.getString(R.string.tc_rp_name)));

            EditText priceVal = new RowEditText(activity, oldRecords.get(i).getId(), 2);
            priceVal.setSingleLine();
            priceVal.setMinEms(3);
            priceVal.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL) ;
            priceVal.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            double priceValue =  oldRecords.get(i).getValues().getAsDouble(activity.getString(R.string.tc_rp_price));
            // A whole price prints with no decimals and any fraction with two, so 12.0 shows "12"
            // and 12.5 shows "12.50". The default locale may supply a comma as separator.
            priceVal.setText(String.format(((priceValue % 1d)>0d)?"%.2f":"%.0f", priceValue));
            TextView tv = new TextView(activity);
            ThemeUtils.applyTextStyle(activity,tv, R.style.textInput_style);
            tv.setText(units);
            tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
            tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                                        1,
                                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                                        1);
            tv.setGravity(Gravity.CENTER);
            Button chargePerDayEdit= new RowChargeButton(activity, oldRecords.get(i).getId(), false);
            chargePerDayEdit.setText(activity.getString(R.string.text_chargePerDay));
            chargePerDayEdit.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    0,
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    0);
            // Stored rows use a RowTrashImage carrying the row id, so deleting them goes through
            // the confirmation dialog and the database.
            RowTrashImage trashImage = new RowTrashImage( activity, oldRecords.get(i).getId());
            trashImage.setClickable(true);
            trashImage.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            trashImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPriceId = trashImage.getRowId();
                    DeleteDialog.showDeleteDialog(v, "?", deletePriceCallback, false);
                }
            });

            TableRow tr = new TableRow(activity);
            tr.addView(priceName, cellParams);
            tr.addView(priceVal, cellParams);
            tr.addView(tv, cellParams);
            tr.addView(chargePerDayEdit, buttonParams);
            tr.addView(trashImage, buttonParams);

            ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).addView(tr, cellParams);
        }
    }

         // kind 1 holds the price name, any other kind the price value
         class RowEditText extends EditText{
             /**
              * Database id of the price row, or -1 for a row that has not been saved yet.
              */
             private long rowId;
             private int kind;
             public RowEditText(Context context, long rid, int kind) {
                 super(context);
                 this.rowId = rid;
                 this.kind = kind;
                 // Before API level 23 the style must be applied through the Context overload.
                 // From then on the single-argument form is used.
                 if (Build.VERSION.SDK_INT <Build.VERSION_CODES.M )
                     setTextAppearance(activity, R.style.textInput_style);
                 else setTextAppearance(R.style.textInput_style);

                 setTextColor(ThemeUtils.getThemeColor(context, R.attr.textWhiteColor));
                 setBackgroundResource(ThemeUtils.getThemeDrawable(context, R.attr.textInputBackground));
             }
             public long getRowId(){return rowId;}
             public long getKind(){return kind;}
         }
    /**
     * Non-clickable per-row charge label. The rowId argument is not stored, and only the locked
     * flag is kept.
     */
    class RowChargeButton extends Button{
        private boolean locked;
        public RowChargeButton (Context context, long rowId, boolean locked) {
            super(context);
            this.locked = locked;
            setClickable(false);
            ThemeUtils.applyLabelStyle(activity, this, R.style.dataForm_labelStyle);
            setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            setBackgroundColor(0x112233);
        }
        public boolean isLocked(){return locked;}
    }
    /**
     * Trash icon that remembers the price row id it deletes, and is themed like the icon built in
     * addPriceRow.
     */
    class RowTrashImage extends ImageView{
        private long rowId;
        public RowTrashImage (Context context, long rowId) {
            super(context);
            this.rowId = rowId;
            int img = ThemeUtils.getThemeIndex(activity);
            setImageResource((img<5)?R.drawable.ic_trash_white:R.drawable.ic_trash_black);
            setBackgroundResource(ThemeUtils.getThemeDrawable(context, R.attr.formButtonBackground));
        }
        public long getRowId(){return rowId;}
    }
}
