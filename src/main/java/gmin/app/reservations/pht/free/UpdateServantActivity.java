/*
 * Edits the name and note of one servant row, chosen by the long extra servant_id, in the table
 * named by the db_tbl_servant string. onCreate wires the buttons and stores the table name.
 * onStart reads the row into the form each time the screen starts. OK writes the trimmed text back
 * and returns the id as servant_db_id. The sort button opens a separate list-position screen, and
 * the new position shows when this screen starts again.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.ThemeUtils;

/** Update Servant */
public class UpdateServantActivity extends Activity
{
	/**
	 * Stays -1 when the extra is absent. Then the lookup matches no row, the form stays empty, OK
	 * changes no row and the sort button does nothing.
	 */
	long servantId = -1;	// servant db id

	private ActivityHelper tableHelper;
	
	private EditText nameEdit = null;
	private EditText noteEdit = null;
	private boolean textLoaded = false;
	
	private Dialog dialog = null;
	
	/**
	 * Static and set in onCreate, which runs before loadServant in onStart and before any click,
	 * so every query and update sees it.
	 */
	static String servantTable;

	/** Read from db the servant... */
	private void loadServant(long sId)
	{

		// A new helper on each call; it is closed at the end, after the cursor.
		SQLiteOpenHelper sqloh = new DatabaseHelper(this.getApplicationContext());

		String[] projection =
		{
			BaseColumns._ID,
			getApplicationContext().getResources().getString(R.string.tc_servant_name),
			getApplicationContext().getResources().getString(R.string.tc_servant_surname),
			getApplicationContext().getResources().getString(R.string.tc_servant_note),
			getApplicationContext().getResources().getString(R.string.tc_grp_list_position),
			getApplicationContext().getResources().getString(R.string.tc_servant_const_id)
		};

		// Parameterised match on the row id, passed as text.
		String selection = BaseColumns._ID + " = ?";
		String[] selectionArgs =
		{
			sId + ""
		};

		Cursor cursor = sqloh.getReadableDatabase().query(servantTable, projection, selection, selectionArgs, null, null, null, null);

		// Only the first matching row is used; with none the edits keep their current text. Name
		// and note are read on the first load only, so text typed since then is kept. The
		// list position is stored from 0 and shown from 1, so 0 shows "1".
		if (cursor != null && cursor.moveToFirst())
		{
			if (!textLoaded)
			{
				nameEdit.setText((cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_name)))));
				noteEdit.setText((cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_note)))));
				textLoaded = true;
			}
			((Button)findViewById(R.id.dialog_position_btn)).setText("" + (cursor.getInt(cursor.getColumnIndex(getApplicationContext()
							.getResources().getString(R.string.tc_grp_list_position))) + 1));
		}

		if (cursor != null)
			cursor.close();

		sqloh.close();


	}

	// responses to buttons
	public boolean handleClick(View view)
	{
		// One result intent serves both OK and Cancel, and each carries the id as servant_db_id.
		Intent ii = new Intent();

		// Name and note are trimmed, so leading and trailing spaces are never saved, and no other
		// column is written. If servantId matches no row, nothing changes, but the screen still
		// returns RESULT_OK.
		if (view.getId() == R.id.ok_btn)
		{
			SQLiteOpenHelper sqloh = new DatabaseHelper(this.getApplicationContext());

			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(getApplicationContext().getResources().getString(R.string.tc_servant_name),
					nameEdit.getText().toString().trim());
			contentValues.put(getApplicationContext().getResources().getString(R.string.tc_servant_note),
					noteEdit.getText().toString().trim());

			String[] whereArgs = new String[]
			{
				servantId + ""
			};

			sqloh.getWritableDatabase().update(servantTable, contentValues, BaseColumns._ID + " = ?", whereArgs);
			sqloh.close();

			ii.putExtra("servant_db_id", servantId);
			setResult(RESULT_OK, ii);
			finish();

		}

		if (view.getId() == R.id.cancel_btn)
		{
			ii.putExtra("servant_db_id", servantId);
			setResult(RESULT_CANCELED, ii);
			finish();
		}

		if (view.getId() == R.id.delete_btn)
		{

		}

		return true;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ThemeUtils.applyActivityTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_cu_group);
		
		if (getIntent() != null && getIntent().hasExtra("servant_id"))
		{
			servantId = getIntent().getLongExtra("servant_id", -1);
		}
		
		nameEdit = ((EditText)findViewById(R.id.cu_group_name));
		noteEdit = ((EditText)findViewById(R.id.note));

		// The delete button is removed from the OK button's parent, so the layout must keep both
		// in the same LinearLayout for the button to disappear.
		ImageButton ib = ((ImageButton)findViewById(R.id.ok_btn));
		LinearLayout ll = (LinearLayout)ib.getParent();
		ll.removeView(findViewById(R.id.delete_btn));
		
		servantTable = getApplicationContext().getResources().getString(R.string.db_tbl_servant);
		
		((ImageView) findViewById(R.id.sort_groups_btn)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (servantId == -1)
				{
					return;
				}
					
				Intent intent = new Intent(getApplicationContext(), SetGrpListPositionAct.class);
				intent.putExtra("id", servantId);

				// The result of this screen is not read here; the new position shows through the
				// reload in onStart when this screen comes back.
				startActivityForResult(intent, 12523);

			}
		});

		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleClick(v);

			}
		});
		
		((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleClick(v);

			}
		});
		
		tableHelper = new ActivityHelper();
		tableHelper.init(this);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Intent intent = new Intent();		
		intent.putExtra("servant_db_id", servantId);
		setResult(RESULT_CANCELED, intent );
		
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Runs on every start, so the list position set in its own screen shows when this one
		// returns.
		loadServant(servantId);

	}


}
