/*
 * Shows the text passed in the "tx" extra, highlights every case-insensitive occurrence of the
 * pattern typed into the edit field, and scrolls to the lines that contain a match.
 * highlightMatches rebuilds the colour spans, the list of match offsets and the list of matching
 * lines, resets matchIndex to -1, then calls moveToMatch so the view jumps to the first matching
 * line. The arrow icons call moveToMatch to step up or down through matchLines. The search reruns
 * after each edit of the pattern and on each onStart.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.common.ThemeUtils;

public class SearchTextAct extends Activity {

	/**
	 * Position within matchLines of the line last scrolled to; -1 means none is chosen yet, and
	 * the next move then takes index 0.
	 */
	private int matchIndex;
	private String searchText;
	Activity activity = this;

	/**
	 * Start offsets of all matches in searchText, including overlapping ones.
	 */
	ArrayList<Integer> matchOffsets = new ArrayList<Integer>();
	/**
	 * Layout line numbers that contain at least one match, each line listed once; its size is the
	 * count shown to the user.
	 */
	ArrayList<Integer> matchLines = new ArrayList<Integer>();

	private void highlightMatches() {
		Spannable work = new SpannableString(searchText);
		String texttofind = ((EditText) findViewById(R.id.pattern_etv)).getText().toString().trim();

		int[] attrsTextGreenColor = { R.attr.textGreenColor };
		int color = ThemeUtils.resolveColorAttr(activity, attrsTextGreenColor[0]);

		// A pattern under two characters after trimming (for example "a") restores the
		// unhighlighted text, clears both lists and shows a count of 0.
		if (texttofind.trim().length() < 2) {
			((TextView) findViewById(R.id.main_text_tv)).setText(this.searchText);
			matchOffsets.clear();
			matchLines.clear();
			matchIndex = -1;
			((TextView) findViewById(R.id.match_cnt_tv)).setText("0");
			return;
		}

		matchOffsets.clear();
		int matchCounter = 0;
		int ii = 0;
		while (ii < searchText.length()) {
			// The search resumes one character past the last match start, so overlapping matches
			// are kept: "aa" in "aaa" gives offsets 0 and 1.
			int indx = searchText.toLowerCase().indexOf(texttofind.toLowerCase(), ii);
			if (indx >= 0) {
				matchOffsets.add(matchCounter, new Integer(indx));
				work.setSpan(new ForegroundColorSpan(color), indx, (texttofind.length() + indx), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ii = indx + 1;
				matchCounter++;
			} else
				ii = searchText.length();
		}

		((TextView) findViewById(R.id.main_text_tv)).setText(work);
		// The layout of the text just set is used to map matches to visual lines.
		Layout tlaout = (((TextView) findViewById(R.id.main_text_tv)).getLayout());
		String displayedText = ((TextView) findViewById(R.id.main_text_tv)).getText().toString();

		matchLines.clear();
		int linecounter = 0;
		int lineOffsetStart = 0;
		int lineOffsetEnd;
		int lineMatchCounter = 0;
		// get a line by the line number
		while (linecounter < (((TextView) findViewById(R.id.main_text_tv)).getLineCount())) {
			// Each line spans from the previous line's end to getLineEnd, so consecutive
			// substrings cover the text exactly once.
			lineOffsetEnd = tlaout.getLineEnd(linecounter);
			if (displayedText.substring(lineOffsetStart, lineOffsetEnd).toLowerCase().indexOf(texttofind.toLowerCase(), 0) >= 0) {
				matchLines.add(lineMatchCounter++, linecounter);
			}
			linecounter++;
			lineOffsetStart = lineOffsetEnd;
		}

		// Reset so that the moveToMatch call below lands on the first matching line.
		matchIndex = -1;

		if (matchOffsets != null) {
			((TextView) findViewById(R.id.match_cnt_tv)).setText("" + matchLines.size());
		}

		moveToMatch(R.id.ico_arrow_down);
	}

	@SuppressWarnings("deprecation")
    private void moveToMatch(int direction) {

		if (this.matchLines == null)
			return;

		if (this.matchLines.size() == 0)
			return;

		// The first move after a new search goes to index 0 whatever the direction.
		if (this.matchIndex == -1)
			this.matchIndex = 0;
		else if (direction == R.id.ico_arrow_up) {
			// Stops at the first match; there is no wrap-around.
			if (this.matchIndex > 0)
				this.matchIndex--;
		} else if (direction == R.id.ico_arrow_down) {
			// Stops at the last match; there is no wrap-around.
			if (this.matchIndex < this.matchLines.size() - 1)
				this.matchIndex++;
		}

		if (this.matchIndex == -1)
			return;

		int lind = matchLines.get(this.matchIndex);
		// The line's top pixel within the text view is used as the scroll view's vertical
		// position.
		int offset = (((TextView) findViewById(R.id.main_text_tv)).getLayout().getLineTop(lind));

    	((ScrollView) findViewById(R.id.center_layout)).scrollTo(0, offset);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_text_act);

		matchIndex = -1;
		((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_search));

		Intent myIntent = getIntent(); // gets the previously created intent
		String sss0 = myIntent.getStringExtra("tx");
		searchText = sss0;
		((TextView) findViewById(R.id.main_text_tv)).setText(searchText);
		((TextView) findViewById(R.id.match_cnt_tv)).setText("0");

		((EditText) findViewById(R.id.pattern_etv)).addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Every change to the pattern reruns the whole search from the start of the text.
				highlightMatches();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		((ImageView) findViewById(R.id.ico_arrow_up)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveToMatch(v.getId());
			}
		});

		((ImageView) findViewById(R.id.ico_arrow_down)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveToMatch(v.getId());
			}
		});

		((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the highlights and the count each time the screen becomes visible.
		highlightMatches();
	}

}
