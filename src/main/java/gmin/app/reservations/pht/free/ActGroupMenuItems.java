/*
 * Lists each group as a check box and writes every toggle straight to the database through
 * ServantDao. The OK button and the back key only close the screen with RESULT_OK.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.ReservationPetRow;
import app.common.ServantDao;
import app.common.ThemeUtils;

/**
 * Enables or disables groups: one check box per group sets its available flag
 * (tc_servant_available), which the reservation editor checks before saving.
 */
public class ActGroupMenuItems extends Activity {

	private Activity activity = this;
	private DatabaseHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gmi_group_menu_items);

		// Opened here and closed in onDestroy; the check box listeners use it for their updates
		// until then.
		dbHelper = new DatabaseHelper(getApplicationContext());

		LinearLayout rows = (LinearLayout) findViewById(R.id.gmi_rows_ll);
		for (final ReservationPetRow grp : ServantDao.getServantSummaries(activity, dbHelper)) {
			ContentValues v = grp.getValues();
			CheckBox cb = new CheckBox(activity);
			// Surname and name are joined with no separator between them.
			cb.setText(v.getAsString(getString(R.string.tc_servant_surname)) + v.getAsString(getString(R.string.tc_servant_name)));
			cb.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			// Any nonzero stored value shows the box as checked.
			cb.setChecked(v.getAsInteger(getString(R.string.tc_servant_available)) != 0);
			// The listener is attached after setChecked, so setting the initial state does not
			// trigger a database write.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton b, boolean isChecked) {
					ContentValues cv = new ContentValues();
					cv.put(getString(R.string.tc_servant_available), isChecked ? 1 : 0);
					// Only the available column is written for this group's id.
					ServantDao.updateServant(grp.getId(), cv, activity, dbHelper);
				}
			});
			rows.addView(cb);
		}

		findViewById(R.id.gmi_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK);
				finish();
			}
		});

		new ActivityHelper().init(activity);
	}

	@Override
	public void onBackPressed() {
		// Changes are already saved as they are made, so the back key also reports RESULT_OK.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// dbHelper can be null if onCreate did not reach its creation.
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}
}
