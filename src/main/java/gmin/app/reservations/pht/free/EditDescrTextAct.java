/*
 * Lets the user edit the title and description of one database record, given by the intent extras
 * "rid" (record id), "tn" (table name), "dcn1" and "dcn2" (column names) and "tl" (header text).
 * The fields are filled from the record on the first start, and the OK button writes the trimmed
 * texts back. Reads and writes happen only when the table name matches the pet photo table
 * resource; for any other table neither happens. Icon buttons append a separator line or a local
 * date-time stamp to the text fields.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.PetPhotoTable;
import app.common.ThemeUtils;

public class EditDescrTextAct extends Activity {

	private DatabaseHelper dbHelper;
	private ActivityHelper helper;
	Activity activity = this;
	
	private String tableName;
	private String titleColumn;
	private String descrColumn;
	/**
	 * Defaults to -1 when the intent has no "rid"; a negative id means nothing is loaded or saved.
	 */
	private long recordId;
	private boolean loaded = false;
	
	/**
	 * With a valid id, writes both trimmed field texts to the record without setting a result
	 * code; with no id, it reports RESULT_CANCELED. It finishes the activity in both cases.
	 */
	private void saveDescription(View btn) {
		
		Intent intent = new Intent();
		if (recordId > -1) {
			
			ContentValues cv = new ContentValues();
			cv.put(titleColumn, ((EditText)findViewById(R.id.title_etv)).getText().toString().trim());
			cv.put(descrColumn, ((EditText)findViewById(R.id.descr_etv)).getText().toString().trim());
			
			// Only the pet photo table is handled here; other table names leave the record
			// unchanged.
			if(tableName.equals(getResources().getString(R.string.db_tbl_petphoto))) {
				PetPhotoTable.updateById(recordId, cv, activity, dbHelper);
			}
		}
		else {
			setResult(Activity.RESULT_CANCELED, intent);
		}
			
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_desc_act);
		
		((TextView)findViewById(R.id.hdr_label)).setText(getIntent().getStringExtra("tl"));
		
		// Opened for the activity's lifetime and closed in onDestroy.
		dbHelper = new DatabaseHelper(getApplicationContext());
		
		recordId = getIntent().getLongExtra("rid", -1);			
		tableName = getIntent().getStringExtra("tn");
		titleColumn = getIntent().getStringExtra("dcn1");
		descrColumn = getIntent().getStringExtra("dcn2");
		
		((ImageView)findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((EditText)findViewById(R.id.descr_etv)).append("\n------\n");
			}
		});
		
		((ImageView)findViewById(R.id.ico_dt_title)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stamp uses the device's locale date and time formats, so its layout varies
				// between devices.
				java.text.DateFormat localDateFormat = android.text.format.DateFormat
						.getDateFormat(activity.getApplicationContext());
				java.text.DateFormat localTimeFormat = android.text.format.DateFormat
						.getTimeFormat(activity.getApplicationContext());

				((EditText)findViewById(R.id.title_etv)).append(" * " + localDateFormat.format(new Date()) 
						+ "  " + localTimeFormat.format(new Date()) + " *  ");
			}
		});
		
		((ImageView)findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				java.text.DateFormat localDateFormat = android.text.format.DateFormat
						.getDateFormat(activity.getApplicationContext());
				java.text.DateFormat localTimeFormat = android.text.format.DateFormat
						.getTimeFormat(activity.getApplicationContext());

				((EditText)findViewById(R.id.descr_etv)).append(" * " + localDateFormat.format(new Date()) 
						+ "  " + localTimeFormat.format(new Date()) + " *  ");
			}
		});
		
		((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveDescription(v);
			}
		});
		
		((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		helper = new ActivityHelper();
		helper.init(activity);
	}

	@Override
	protected void onDestroy() {

		if(dbHelper != null) {
			// dbHelper is checked for null because onCreate may not have reached its creation.
			dbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		
		// The fields are filled from the stored record on the first start only, so text typed
		// before leaving the screen is kept when it becomes visible again.
		if (recordId > -1 && !loaded) {
			loaded = true;
			
			ContentValues cv = null;
			
			// Loading uses the same table-name check as saving, so an unknown table leaves both
			// fields empty.
			if(tableName.equals(getResources().getString(R.string.db_tbl_petphoto))) {
				cv = PetPhotoTable.readValues(recordId, activity, dbHelper);
			}
			
			if(cv != null) {
				((EditText)findViewById(R.id.title_etv)).setText(cv.getAsString(titleColumn));
				((EditText)findViewById(R.id.descr_etv)).setText(cv.getAsString(descrColumn));
			}
		}
	}
}
