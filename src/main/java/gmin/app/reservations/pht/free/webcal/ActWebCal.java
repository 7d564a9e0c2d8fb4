/*
 * Lets the user edit the web calendar settings. On start, each config value listed in FIELDS is
 * loaded into its edit field, the server address is read through SrvcWebCal.getServerUrl, and a
 * status line is shown. OK writes every field back, trimmed, and the address into the
 * package-named shared preferences. It then records the change time with flag 1 in
 * WebCalUpdateState and closes with RESULT_OK. Cancel closes with RESULT_CANCELED and writes
 * nothing.
 */
package gmin.app.reservations.pht.free.webcal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.common.ActivityHelper;
import app.common.DbInitializer;
import app.common.PurchaseKeys;
import app.common.ThemeUtils;
import app.common.WebCalUpdateState;
import gmin.app.reservations.pht.free.R;

/**
 * Edits the web calendar's company data (appCfg_webCal_* config values) and the calendar server
 * address. OK stores them and marks the company data changed, which sends it when the web
 * calendar purchase is active.
 */
public class ActWebCal extends Activity {

	/**
	 * The same object as this; it is handed to the config and state helpers as their Context.
	 */
	private Activity activity = this;

	/** config key -> its edit field */
	private static final int[][] FIELDS = {
			{ R.string.appCfg_webCal_coName, R.id.webcal_coName_et },
			{ R.string.appCfg_webCal_coDescr, R.id.webcal_coDescr_et },
			{ R.string.appCfg_webCal_coTel, R.id.webcal_coTel_et },
			{ R.string.appCfg_webCal_coEma, R.id.webcal_coEma_et },
			{ R.string.appCfg_webCal_coLocLat, R.id.webcal_coLocLat_et },
			{ R.string.appCfg_webCal_coLocLng, R.id.webcal_coLocLng_et },
			{ R.string.appCfg_webCal_subDir, R.id.webcal_subDir_et },
			{ R.string.appCfg_webCal_pass, R.id.webcal_pass_et },
			{ R.string.appCfg_webCal_orderNo, R.id.webcal_orderNo_et } };

	/**
	 * Each FIELDS pair stores its field's trimmed text, so an emptied field is saved as an empty
	 * string, never as null. SrvcWebCal.isWebCalConfigured treats an empty name or folder as not
	 * set up.
	 */
	private void save() {
		for (int[] f : FIELDS) {
			DbInitializer.setConfigValue(activity, getString(f[0]),
					((EditText) findViewById(f[1])).getText().toString().trim());
		}
		// The server address is stored apart from the config values, under the same preference key
		// that SrvcWebCal.getServerUrl reads.
		SharedPreferences.Editor ed = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
		ed.putString(getString(R.string.webcal_shPref_serverUrl),
				((EditText) findViewById(R.id.webcal_serverUrl_et)).getText().toString().trim());
		// commit writes at once, so a send that starts right after finish() already reads the new
		// address.
		ed.commit();

		// 1 = company data changed
		new WebCalUpdateState().setLastGridUpdate(activity, System.currentTimeMillis(), 1);

		// Only this path returns RESULT_OK, so the caller can tell that settings were saved.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * requestWindowFeature must run before setContentView. The status line reads "not purchased"
	 * without the purchase; otherwise "not up to date" while a company or grid update is pending,
	 * else "up to date".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webcal_act_web_cal);

		// A config value that was never set (null) shows as an empty field rather than the text
		// "null".
		for (int[] f : FIELDS) {
			String v = DbInitializer.getConfigValue(activity, getString(f[0]));
			((EditText) findViewById(f[1])).setText(v == null ? "" : v);
		}
		((EditText) findViewById(R.id.webcal_serverUrl_et)).setText(SrvcWebCal.getServerUrl(activity));

		((TextView) findViewById(R.id.webcal_state_tv)).setText(
				!PurchaseKeys.isWebcalActive(activity) ? getString(R.string.webcal_text_notPurchased)
						: (WebCalUpdateState.hasPendingCoUpdate(activity) || WebCalUpdateState.hasPendingGridUpdate(activity))
								? getString(R.string.text_WebCalNotUpToDate) : getString(R.string.webcal_text_upToDate));

		// Saving happens only on OK. Leaving the screen any other way keeps the stored values.
		findViewById(R.id.webcal_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});
		// Closes without touching the config or the preferences.
		findViewById(R.id.webcal_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		new ActivityHelper().init(activity);
	}
}
