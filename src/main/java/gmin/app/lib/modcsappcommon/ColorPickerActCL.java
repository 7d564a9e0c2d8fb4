/*
 * Builds a grid of square colour buttons and returns the tapped colour as the activity result. It
 * picks only between the dark and the light base theme, chosen from the caller's theme index.
 */
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridLayout;

import app.common.ThemeUtils;
import gmin.app.reservations.pht.free.R;

/**
 * Colour picker: a grid of colour swatches; a tap returns that colour in the int extra "cb".
 * The "thx" extra is the caller's theme index (0-3 dark, 4 and up light).
 */
public class ColorPickerActCL extends Activity {

	/**
	 * ARGB values, all fully opaque; they are added to the grid in this order.
	 */
	private static final int[] COLORS = {
			0xFFFFFFFF, 0xFFC0C0C0, 0xFF808080, 0xFF404040, 0xFF000000,
			0xFFFFCDD2, 0xFFF44336, 0xFFB71C1C, 0xFFFFE0B2, 0xFFFF9800,
			0xFFE65100, 0xFFFFF9C4, 0xFFFFEB3B, 0xFFF57F17, 0xFFC8E6C9,
			0xFF4CAF50, 0xFF1B5E20, 0xFFB2EBF2, 0xFF00BCD4, 0xFF006064,
			0xFFBBDEFB, 0xFF2196F3, 0xFF0D47A1, 0xFFE1BEE7, 0xFF9C27B0,
			0xFF4A148C, 0xFFF8BBD0, 0xFFE91E63, 0xFFD7CCC8, 0xFF795548 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing "thx" extra counts as 0 and so selects the dark theme. Indexes 4 and up select
		// the light theme, which is the last entry of ThemeUtils' themes.
		if (getIntent().getIntExtra("thx", 0) < 4)
			ThemeUtils.setDarkTheme(this);
		else
			ThemeUtils.setLightTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cp_color_picker_cl);

		GridLayout grid = (GridLayout) findViewById(R.id.cp_grid_gl);
		// Converts 48 dp to pixels; for example, a density of 2.0 gives 96 px per side.
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		for (final int color : COLORS) {
			Button b = new Button(this);
			b.setBackgroundColor(color);
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			lp.width = size;
			lp.height = size;
			// These margins are raw pixels, not dp, so the gaps look smaller on denser screens.
			lp.setMargins(4, 4, 4, 4);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					// Each click listener captures its own colour through the final loop variable.
					data.putExtra("cb", color);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			grid.addView(b, lp);
		}
	}
}
