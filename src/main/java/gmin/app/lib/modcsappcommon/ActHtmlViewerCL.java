package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import app.common.ThemeUtils;
import gmin.app.reservations.pht.free.R;

/**
 * Report viewer: shows the file named by the "fp" extra, HTML in a WebView, other text in a
 * TextView. One instance at a time is tracked so the report task can close it (closeViewer) and
 * wait until it is gone (isViewerOpen) before writing the report again.
 */
public class ActHtmlViewerCL extends Activity {

	private static ActHtmlViewerCL openViewer;

	public static boolean isViewerOpen() {
		return openViewer != null;
	}

	/** May be called from any thread. */
	public static void closeViewer() {
		final ActHtmlViewerCL v = openViewer;
		if (v == null)
			return;
		v.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.finish();
			}
		});
	}

	/** The file's text, or null when it cannot be read. */
	public static String readFile(String path) {
		try {
			FileInputStream in = new FileInputStream(new File(path));
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
			in.close();
			return buf.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** Shows the file in the WebView (html) or the TextView (anything else); false if unreadable. */
	public static boolean showFile(Activity activity, String path, WebView web, TextView text) {
		String content = path == null ? null : readFile(path);
		if (content == null)
			return false;
		if (path.toLowerCase().endsWith("html") || path.toLowerCase().endsWith("htm")) {
			text.setVisibility(View.GONE);
			web.setVisibility(View.VISIBLE);
			web.loadDataWithBaseURL("file://" + new File(path).getParent() + "/", content, "text/html", "UTF-8", null);
		} else {
			web.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
			text.setText(content);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hvcl_act_html_viewer_cl);
		openViewer = this;

		String path = getIntent().getStringExtra("fp");
		if (path != null)
			((TextView) findViewById(R.id.hvcl_hdr_label)).setText(new File(path).getName());
		if (!showFile(this, path, (WebView) findViewById(R.id.hvcl_web_wv), (TextView) findViewById(R.id.hvcl_text_tv)))
			((TextView) findViewById(R.id.hvcl_text_tv)).setText(getString(R.string.hv_text_cannotRead));
	}

	@Override
	protected void onDestroy() {
		if (openViewer == this)
			openViewer = null;
		super.onDestroy();
	}
}
