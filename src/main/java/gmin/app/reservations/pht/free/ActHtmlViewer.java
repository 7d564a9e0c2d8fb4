package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import app.common.ThemeUtils;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;

/**
 * Shows a report or text file from the file menu: the "fp" extra is its path; HTML goes to a
 * WebView, other text to a TextView.
 */
public class ActHtmlViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hv_act_html_viewer);
		showFile();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// REORDER_TO_FRONT brings this instance back with the newly chosen file
		setIntent(intent);
		showFile();
	}

	private void showFile() {
		String path = getIntent().getStringExtra("fp");
		if (path != null)
			((TextView) findViewById(R.id.hv_hdr_label)).setText(new File(path).getName());
		if (!ActHtmlViewerCL.showFile(this, path, (WebView) findViewById(R.id.hv_web_wv), (TextView) findViewById(R.id.hv_text_tv)))
			((TextView) findViewById(R.id.hv_text_tv)).setText(getString(R.string.hv_text_cannotRead));
	}
}
