/*
 * Activity dialog that edits the closing comment of one history entry. It reads the entry id
 * ("id") and theme mode ("md") from the launching intent and finishes as cancelled when no id is
 * given. On its first start it reads the entry through HistoryTable and fills the header with the
 * completion date, the title and the current comment. OK writes the edited text back with
 * HistoryTable.update4 and returns RESULT_OK, while Cancel returns RESULT_CANCELED. The
 * DatabaseHelper opened in onCreate is shared by both calls and closed in onDestroy.
 */
package gmin.app.reservations.pht.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

import java.util.Calendar;

import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.HistoryTable;
import app.common.ThemeUtils;

public class DlgAddHistClosingComment extends Activity {
    /**
     * Kept so the helper methods and listeners use the same Activity reference for resources,
     * focus and database calls.
     */
    private Activity activity = this;

    DatabaseHelper dbHelper = null;
    
    long entryId = -1;
    /**
     * A value of 0 picks the dark theme; any other value, including the default 1, picks the light
     * theme.
     */
    int editMode = 1;
    private boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default -1 marks a missing id, which the check below turns into a cancelled result.
        entryId = getIntent().getLongExtra("id", -1);
        editMode = getIntent().getIntExtra("md", 1);

        // The theme and window feature are applied before setContentView, since Android reads them
        // when the layout is inflated.
        if (0 == editMode)
            ThemeUtils.setDarkTheme(this);
        else
            ThemeUtils.setLightTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_history_entry_dlg);

        if (entryId == -1) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // Created only after the id check, so an early finish leaves dbHelper null, which
        // onDestroy tests for.
        dbHelper = new DatabaseHelper(getApplicationContext());

        @SuppressWarnings("unused")
        Handler handleUI = new Handler();

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }
        });

        // The shared layout's description line is hidden, leaving only the title and comment
        // field.
        findViewById(R.id.entry_desc_tv).setVisibility(View.GONE);

        ((EditText) findViewById(R.id.comment_et)).setMinLines(4);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment(v.getId());
            }
        });
    }

    @Override
    protected void onDestroy() {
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
        // Runs on the first start only, so unsaved text is kept on a return to the foreground.
        if (!loaded) {
            loaded = true;
            loadEntry();
        }
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when the focused view is an EditText, using that view's
        // window token.
        if (activity.getCurrentFocus() != null && (activity.getCurrentFocus() instanceof EditText)) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0); // hide keyboard
        }
    }

    private void saveComment(int viewId) {

        ContentValues e = new ContentValues();
        String comment = ((EditText) findViewById(R.id.comment_et)).getText().toString();
        if (null == comment)
            comment = "";
        // The text is stored under the column named by the string resource, and an empty field
        // saves an empty string.
        e.put(activity.getString(R.string.tc_hist_closing_comment), comment);
        HistoryTable.update4(entryId, e, activity, dbHelper);

        // The keyboard is hidden before finish so it does not stay open over the calling screen.
        hideKeyboard();

        setResult(Activity.RESULT_OK);
        finish();
    }

    private void loadEntry() {

        ContentValues e = HistoryTable.readValues(entryId, activity, dbHelper);
        // If no row is read, the fields keep their layout defaults.
        if (null == e)
            return;

        Calendar cal = Calendar.getInstance();
        // The completion timestamp in milliseconds is formatted as a date for the header.
        cal.setTimeInMillis(e.getAsLong(getString(R.string.tc_hist_complete_ts)).longValue());
        ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDate(activity, cal));

        String title = "";
        // The title is shown only when it is present and non-empty; otherwise its view is hidden.
        if ((e.getAsString(activity.getString(R.string.tc_hist_title)) != null)
                && !e.getAsString(activity.getString(R.string.tc_hist_title)).isEmpty())
            title = e.getAsString(activity.getString(R.string.tc_hist_title));
        if (!title.isEmpty())
            ((TextView) findViewById(R.id.entry_title_tv)).setText(title);
        else {
            // handle no such field
            ((TextView) findViewById(R.id.entry_title_tv)).setVisibility(View.GONE);
        }

        ((EditText) findViewById(R.id.comment_et)).setText(e.getAsString(activity
                .getString(R.string.tc_hist_closing_comment)));

        // Called after filling the comment so the keyboard does not open on its own.
        hideKeyboard();
    }
}
