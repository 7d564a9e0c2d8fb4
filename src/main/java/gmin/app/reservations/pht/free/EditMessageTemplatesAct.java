package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.common.ActivityHelper;
import app.common.DbInitializer;
import app.common.ThemeUtils;

/**
 * Edits one message template in config; the "md" extra picks it: 0 simple message, 1 extended
 * message, 2 SMS reminder, 3 auto confirmation on a created reservation, 4 on a cancelled one.
 * The placeholders the template may hold are shown as a hint.
 */
public class EditMessageTemplatesAct extends Activity {

	private static final int[] TEMPLATE_KEYS = {
			R.string.appCfg_msgSimpleTemplate,
			R.string.appCfg_msgExtTemplate,
			R.string.appCfg_msgRmdTemplate,
			R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate,
			R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate };

	private Activity activity = this;
	private int mode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.emt_edit_message_templates);

		mode = getIntent().getIntExtra("md", 0);
		if (mode < 0 || mode >= TEMPLATE_KEYS.length) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		((TextView) findViewById(R.id.emt_hdr_label)).setText(
				getResources().getStringArray(R.array.emt_template_titles)[mode]);

		// The simple message is filled with the customer only; the others also with the reservation.
		String hint = getString(R.string.smsPattern_fname) + "  " + getString(R.string.smsPattern_name) + "  "
				+ getString(R.string.smsPattern_signature);
		if (mode > 0)
			hint = getString(R.string.smsPattern_date) + "  " + getString(R.string.smsPattern_duration) + "  "
					+ getString(R.string.smsPattern_resource) + "  " + hint;
		((TextView) findViewById(R.id.emt_placeholders_tv)).setText(getString(R.string.emt_text_placeholders) + " " + hint);

		String text = DbInitializer.getConfigValue(activity, getString(TEMPLATE_KEYS[mode]));
		((EditText) findViewById(R.id.emt_template_et)).setText(text == null ? "" : text);

		findViewById(R.id.emt_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DbInitializer.setConfigValue(activity, getString(TEMPLATE_KEYS[mode]),
						((EditText) findViewById(R.id.emt_template_et)).getText().toString());
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.emt_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		new ActivityHelper().init(activity);
	}
}
