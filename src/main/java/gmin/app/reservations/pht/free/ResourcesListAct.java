/*
 * Shows every stored resource as a table row holding an availability checkbox, a colored button
 * with the short name and a note label, and lets the user toggle, edit or add resources.
 * populateRows rebuilds the whole table from the database; it runs from onStart, after a
 * configuration change and after the editor returns RESULT_OK. Toggling a checkbox writes the
 * available flag straight back and records a grid update time, while tapping a row or the add
 * button opens ResourceEditAct. The DatabaseHelper created in onCreate is shared by every handler
 * and closed in onDestroy and by the add and OK buttons.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.display.ScreenUtils;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.ReservationPetRow;
import app.common.ResourceDao;
import app.common.ResourceTable;
import app.common.ThemeUtils;
import app.common.WebCalUpdateState;

import views.ResourceButton;

//~--- JDK imports ------------------------------------------------------------

import java.util.List;

/**
 * This activity lists the resources
 */
public class ResourcesListAct extends Activity {
    /** The activity */
    Activity activity = this;

    /** The database helper */
    DatabaseHelper database;

    /** The helper */
    private ActivityHelper helper;

    /** The rows table layout */
    TableLayout rowsTable;

    //~--- methods --------------------------------------------------------------

    /** Populate the rows */
    private void populateRows() {
        Context context = getApplicationContext();
        Resources resources = context.getResources();
        // Pixel sizes resolved from dimension resources; multiplying by 1.0 and casting back to
        // int leaves each value as returned.
        int EDITTEXT_HEIGHT_DIP = (int) (resources.getDimensionPixelSize(R.dimen.edit_text_height) * 1.0);
        int EDITTEXTMARGIN_DHIP = (int) (resources.getDimensionPixelSize(R.dimen.appointment_btn_margin) * 1.0);
        final String RES_STR = "res_";
        int SS_EIGHT_DIP = resources.getDimensionPixelSize(R.dimen.formTextInput_paddingV);
        int TWO_D = resources.getDimensionPixelSize(R.dimen.dialog_btn_padding);
        View addNew = findViewById(R.id.add_new_btn);

        // Passes sid -1 instead of a row id, with the same request code that row clicks use, so
        // onActivityResult refreshes the table after either kind of edit.
        addNew.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                database.close();

                Intent i = new Intent(ResourcesListAct.this, ResourceEditAct.class);

                i.putExtra("sid", -1L);
                startActivityForResult(i, getResources().getInteger(R.integer.RESOURCE_EDIT_ACT_ID));
            }
        });

        View okBtn = findViewById(R.id.ok_btn);

        // Ends the screen with RESULT_OK and an empty intent after closing the shared helper.
        okBtn.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                database.close();

                Intent i = new Intent();

                setResult(RESULT_OK, i);
                finish();
            }
        });

        // remove all rows
        rowsTable.removeAllViews();

        TableLayout.LayoutParams tableLayout = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        tableLayout.setMargins(0, 0, 0, 0);

        // Shared by the button and the label; the checkbox uses rowLayout2, which has a fixed
        // height and a smaller left margin.
        TableRow.LayoutParams rowLayout1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);

        rowLayout1.setMargins(TWO_D * 2, EDITTEXTMARGIN_DHIP, 0, EDITTEXTMARGIN_DHIP);
        rowLayout1.gravity = Gravity.CENTER_VERTICAL;

        TableRow.LayoutParams rowLayout2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                EDITTEXT_HEIGHT_DIP);

        rowLayout2.setMargins(SS_EIGHT_DIP, EDITTEXTMARGIN_DHIP, 0, EDITTEXTMARGIN_DHIP);
        rowLayout2.gravity = Gravity.CENTER_VERTICAL;

        ResourceDao serviceDao = new ResourceDao(context, database);
        // Looks up the platform's btn_check drawable by name; getIdentifier returns 0 when no such
        // resource exists.
        int checkId = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
        // Per-row view id counters: the third row gets checkbox 1002, note 3002 and button 4002,
        // and ids stay distinct only while there are fewer than 1000 rows.
        int availableId = 1000;
        int shortNameId = 4000;
        int noteId = 3000;
        // Screen width minus the dialog margin on both sides, e.g. 1080 px with a 16 px margin
        // gives 1048; used below as the row minimum width.
        int contentWidth = ScreenUtils.getScreenWidth(activity) - 2 * getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
        List<ReservationPetRow> serviceList = ResourceTable.getAllResources(activity, database);

        int counter = 0;

        for (final ReservationPetRow serviceRec : serviceList) {
            TableRow row = new TableRow(getApplicationContext());

            row.setPadding(0, 0, 0, 0);

            // The column must hold a value, since unboxing a null Integer into int throws.
            int available = serviceRec.getValues().getAsInteger(resources.getString(R.string.tc_res_available));
            String shortName = serviceRec.getValues().getAsString(resources.getString(R.string.tc_res_shortName));
            String note = serviceRec.getValues().getAsString(resources.getString(R.string.tc_res_note));

            final ResourceButton button = new ResourceButton(context, serviceRec.getId());
            final TextView label = new TextView(context);

            final CheckBox check = new CheckBox(context);

            check.setButtonDrawable(checkId);
            check.setId(availableId++);
            check.setGravity(Gravity.CENTER);

            // Any positive value counts as available; zero or a negative value leaves the box
            // unchecked and the row dimmed.
            if (available > 0) {
                check.setChecked(true);
                applyAvailability(true, button, label);
            } else {
                check.setChecked(false);
                applyAvailability(false, button, label);
            }

            final long serviceId = serviceRec.getId();

            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContentValues values = new ContentValues();
                    // The flag is stored as 1 or 0 whatever positive value the row held before.
                    int ava = isChecked? 1:0;
                    
                    // The look changes before the database write, so the row reflects the new
                    // state at once.
                    applyAvailability(isChecked, button, label);
                    
                    values.put(getApplicationContext().getResources().getString(R.string.tc_res_available), ava);
                    
                    ResourceTable.updateResource(serviceId, values, activity, database);
                    // After each toggle the grid update time is set to now with state 2.
                    int updState = 2;
                    WebCalUpdateState webCal = new WebCalUpdateState();
                    long networkTime = System.currentTimeMillis(); 
                    
                    webCal.setLastGridUpdate(activity, networkTime, updState);
                }

            });
            ThemeUtils.applyButtonTextStyle(context, button, R.style.dataForm_labelStyle);

            // A stored color of -1 selects the selector drawable with white text; any other value
            // is used directly as the background color, with the stored text color.
            if (-1 == serviceRec.getValues().getAsInteger(getString(R.string.tc_res_color))) {
                button.setBackgroundResource(R.drawable.resource_slctr_ds);
                button.setTextColor(Color.WHITE);
            } else {
                button.setBackgroundColor(serviceRec.getValues().getAsInteger(getString(R.string.tc_res_color)));
                button.setTextColor(serviceRec.getValues().getAsInteger(getString(R.string.tc_res_textcolor)));
            }

            button.setText(shortName);
            button.setMaxLines(1);
            button.setPadding(
                getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            button.setId(shortNameId++);
            button.setGravity(android.view.Gravity.CENTER);
            // Incremented before use, so descriptions run res_1, res_2 and so on in list order.
            counter++;
            button.setContentDescription(RES_STR + counter);
            ThemeUtils.applyTextStyle(context, label, R.style.dataForm_labelStyle);
            label.setText(note);
            label.setGravity(android.view.Gravity.CENTER_VERTICAL);
            label.setId(noteId++);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(
                getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            // Applied again after the theme styles above, so the alpha and label color set by
            // availability win over anything the styles reset.
            applyAvailability(available>0, button, label);    
            // Column order is checkbox, button, label.
            row.addView(check,rowLayout2);
            row.addView(button, rowLayout1);
            row.addView(label, rowLayout1);
            
            // The minimum width is set only when the computed width exceeds 100 px.
            if (contentWidth > 100) {
                row.setMinimumWidth(contentWidth);
            }

            rowsTable.addView(row, tableLayout);
            row.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.todoRowBackground));
            // Button and label are made non-clickable so taps on them fall through to the row
            // listener; the checkbox stays clickable and handles its own toggle.
            row.setClickable(true);
            button.setClickable(false);
            label.setClickable(false);
            
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(ResourcesListAct.this, ResourceEditAct.class);

                    // Passes this resource's id so the editor opens it rather than a new one.
                    i.putExtra("sid", serviceRec.getId());
                    startActivityForResult(i, getResources().getInteger(R.integer.RESOURCE_EDIT_ACT_ID));
                }
            });
            
        }

        rowsTable.refreshDrawableState();
    }
    
    /**
     * Available items get full alpha and the white-text theme color; unavailable ones get button
     * alpha 0.6, label alpha 0.7 and the gray-text theme color, resolved from the current activity
     * theme.
     */
    private void applyAvailability(boolean prmAvailable, ResourceButton prmResourceButton, TextView prmLabel) {
        float l_Alpha;
        float l_LabelAlpha;
        int l_LabelColorAttrs;

        if (prmAvailable){
            l_Alpha = 1.0f;
            l_LabelAlpha = 1.0f;
            l_LabelColorAttrs = R.attr.textWhiteColor;
        }else{
            l_Alpha = 0.6f;
            l_LabelAlpha = 0.7f;
            l_LabelColorAttrs = R.attr.textGrayColor;
        }
        prmResourceButton.setAlpha(l_Alpha);
        prmLabel.setAlpha(l_LabelAlpha);
        prmLabel.setTextColor(ThemeUtils.getAttrColor(activity, l_LabelColorAttrs));

    }

    //~--- methods --------------------------------------------------------------

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK triggers a rebuild; any other result leaves the current rows unchanged.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        populateRows();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding recomputes contentWidth and the other sizes for the new screen configuration.
        populateRows();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and the no-title request are applied before setContentView, as Android
        // requires window features to be requested before content is set.
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.resources_list_act);
        // rowsTable and database must be set here because onStart, which runs next, calls
        // populateRows, and that method uses both.
        rowsTable = (TableLayout) findViewById(R.id.srvcRows_layout);    
        database = new DatabaseHelper(getApplicationContext());
        helper = new ActivityHelper();
        helper.init(activity);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared helper when the activity is torn down.
        database.close();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        // Back reports RESULT_OK to the caller, the same result the OK button gives.
        case KeyEvent.KEYCODE_BACK:
            setResult(RESULT_OK);
            finish();

            return true;

        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt each time the activity becomes visible, so changes from other screens show up.
        populateRows();
    }
}
