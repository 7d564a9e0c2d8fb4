/*
 * Edits an existing service record, or creates a new one, covering name, note, price, enabled flag
 * and charge type. The "id" extra selects the record, and -1 means a new record, in which case the
 * delete button is hidden. onStart fills the form once from ServiceDao. The charge type is chosen
 * in a list dialog, and its callback maps button ids to numeric codes. OK validates the form, then
 * inserts or updates the record and finishes with RESULT_OK. Delete asks for confirmation before
 * removing the record. dbHelper is opened in onCreate and closed in onDestroy.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.DeleteDialog;
import app.common.ListDialogHelper;
import app.common.ServiceDao;
import app.common.ThemeUtils;

public class ServiceEditAct_ds extends Activity {

	Activity activity = this;
	private DatabaseHelper dbHelper;
	/**
	 * -1 marks a new record; otherwise this is the id of the row being edited.
	 */
	private long serviceId = -1;
	/**
	 * Stays -1 until a type is picked or loaded, and saving is refused while it is -1.
	 */
	private int chargeType = -1;
	/**
	 * Limits loadService to the first onStart, so user edits survive a stop and restart.
	 */
	private boolean loaded = false;
	private ActivityHelper helper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_edit_ds_act);
		dbHelper = new DatabaseHelper(this.getApplicationContext());
		Intent myIntent = getIntent(); // gets the previously created intent
		serviceId = myIntent.getLongExtra("id", -1);

		((Button) findViewById(R.id.charge_type_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ListDialogHelper.showListDialog(activity, activity.getString(R.string.text_ChargeTypeC), ListDialogHelper.MODE_CHARGE_TYPE, chargeTypeCallback);
			}
		});

		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleAction(v.getId());
			}
		});

		// Delete is only offered for a record that already exists.
		ImageButton delBtn = ((ImageButton) findViewById(R.id.delete_btn));
		if (serviceId != -1) {
			delBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The confirmation dialog reports the user's choice to deleteCallback.
					DeleteDialog.showDeleteDialog(v, "?", deleteCallback, false);
				}
			});
		} else {
			delBtn.setVisibility(View.GONE);
		}

		((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		helper = new ActivityHelper();
		helper.init(activity);
	}

	/**
	 * A delete_btn trigger deletes the record, and an ok_btn trigger saves it; either way the
	 * screen closes with RESULT_OK, unless validation fails.
	 */
	private void handleAction(int triggerId) {
		ContentValues a_new_event = new ContentValues();
		if (triggerId == R.id.delete_btn) {
			ServiceDao.deleteService(this.serviceId, activity, dbHelper);
		} else if (triggerId == R.id.ok_btn) {
			// Saving requires a non-empty name and a chosen charge type; otherwise the method
			// returns and the screen stays open.
			if (((EditText) findViewById(R.id.item_name)).getText().toString() != null && !((EditText) findViewById(R.id.item_name)).getText().toString().isEmpty() && chargeType != -1) {
				a_new_event.put(getResources().getString(R.string.tc_srvc_name), ((EditText) findViewById(R.id.item_name)).getText().toString().trim());
				a_new_event.put(getResources().getString(R.string.tc_srvc_note), ((EditText) findViewById(R.id.item_descr)).getText().toString().trim());
				a_new_event.put(getResources().getString(R.string.tc_srvc_charge_type), chargeType);
				// The price defaults to 0 when the field is empty or unparsable; commas become
				// dots, so "12,50" is stored as 12.5.
				double price_ = 0;
				if (((EditText) findViewById(R.id.price_et)).getText().toString() != null && !((EditText) findViewById(R.id.price_et)).getText().toString().isEmpty()) {
					try {
						price_ = Double.parseDouble(((EditText) findViewById(R.id.price_et)).getText().toString().replace(",", "."));
					} catch (Exception e) {

					}
				}
				a_new_event.put(getResources().getString(R.string.tc_srvc_price), price_);
				a_new_event.put(getResources().getString(R.string.tc_srvc_enabled), ((CheckBox) findViewById(R.id.isEnabled_cb)).isChecked() ? 1 : 0);
				// A new record is inserted; an existing one is updated by its id.
				if (serviceId == -1) {
					ServiceDao.insertService(a_new_event, activity, dbHelper);
				} else {
					ServiceDao.updateService(this.serviceId, a_new_event, activity, dbHelper);
				}
			} else {
				return;
			}

		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Closes the helper created in onCreate.
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loaded on the first start only, so edits made before leaving the screen are kept.
		if (!loaded) {
			loaded = true;
			loadService();
		}
	}

	private void loadService() {
		if (this.serviceId != -1) {
			ContentValues res = ServiceDao.loadServiceValues(this.serviceId, activity, dbHelper);
			// A missing or empty row leaves the form blank.
			if (res == null || res.size() == 0)
				return;
			((EditText) findViewById(R.id.item_name)).setText(res.getAsString(activity.getString(R.string.tc_srvc_name)));
			((EditText) findViewById(R.id.item_descr)).setText(res.getAsString(activity.getString(R.string.tc_srvc_note)));
			double price = (res.getAsDouble(activity.getString(R.string.tc_srvc_price)));
			String format = "";
			// Whole prices are shown without decimals and others with two, so 15.0 shows as "15"
			// and 12.5 as "12.50", using the default locale's format.
			if (price % 1 != 0)
				format = "%.2f";
			else
				format = "%.0f";
			((EditText) findViewById(R.id.price_et)).setText(String.format(format, price));
			// The enabled flag is stored as an integer; 0 clears the box and any other value ticks
			// it.
			if (res.getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0) {
				((CheckBox) findViewById(R.id.isEnabled_cb)).setChecked(false);
			} else {
				((CheckBox) findViewById(R.id.isEnabled_cb)).setChecked(true);
			}
			// The stored charge type is taken only if none is set yet, so a type chosen earlier is
			// not overwritten.
			if (chargeType == -1)
				chargeType = res.getAsInteger(activity.getString(R.string.tc_srvc_charge_type));
			updateChargeTypeLabel();
		}

	}

	// charge type codes: -9999 once, -9998 per hour, -9997 per day, -9996 n times
	Handler.Callback chargeTypeCallback = new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			// msg.arg1 carries the id of the pressed dialog button; an unknown id leaves
			// chargeType unchanged.
			switch (msg.arg1) {
			case R.id.btn_chargeOnce:
				chargeType = -9999;
				break;
			case R.id.btn_chargePerHour:
				chargeType = -9998;
				break;
			case R.id.btn_chargePerDay:
				chargeType = -9997;
				break;
			case R.id.btn_chargeNtimes:
				chargeType = -9996;
				break;

			default:
				return true;
			}
			updateChargeTypeLabel();
			return true;
		}
	};

	private void updateChargeTypeLabel() {
		// An unrecognised code keeps label at -1 and leaves the button text as it is.
		int label = -1;
		switch (chargeType) {
		case -9999:
			label = R.string.text_chargeOnce;
			break;
		case -9998:
			label = R.string.text_chargePerHour;
			break;
		case -9997:
			label = R.string.text_chargePerDay;
			break;
		case -9996:
			label = R.string.text_chargeNtimes;
			break;

		default:
			break;
		}
		if (label == -1)
			return;
		((Button) activity.findViewById(R.id.charge_type_btn)).setText(activity.getString(label));
	}

	Handler.Callback deleteCallback = new Handler.Callback() {

		public boolean handleMessage(Message msg) {

			// Only a confirmation with ok_btn proceeds; any other choice does nothing.
			if (msg.arg1 != R.id.ok_btn)
				return false;

			// For a new record nothing is deleted and the screen stays open.
			if (serviceId != -1) {
				ServiceDao.deleteService(serviceId, activity, dbHelper);
				setResult(RESULT_OK);
				finish();
			}
			return false;
		}
	};

}
