/*
 * Edits one history row chosen by the "id" extra: its closing comment and its completion time.
 * onStart fills the form through loadEntry. Tapping the header opens DatePickerAct, and
 * onActivityResult turns the picked day into a new completion time. OK writes both values back
 * through HistoryTable.update4, and the delete button opens a confirmation dialog whose
 * confirmCallback removes the row. Save and delete end with RESULT_OK, cancel or a missing id with
 * RESULT_CANCELED.
 */
package gmin.app.reservations.pht.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.pht.free.DatePickerAct;
import gmin.app.reservations.pht.free.R;

import java.util.Calendar;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.DeleteDialog;
import app.common.HistoryTable;
import app.common.ThemeUtils;

import app.history.FooterPopulator;

public class ActEditHistoryEntry extends Activity {

    /**
     * Runs when the delete dialog closes; only the OK button id in arg1 deletes the row and
     * finishes, any other button leaves the editor open.
     */
    Handler.Callback confirmCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage( Message msg ) {
            if( msg.arg1 != R.id.ok_btn ) {
                return false;
            }

            HistoryTable.deleteById( entryId, activity, dbHelper );

            ActEditHistoryEntry.this.setResult( Activity.RESULT_OK );
            ActEditHistoryEntry.this.finish();
            return false; // msg not handled here, other listeners could handle
        }
    };


    private ActivityHelper themeHelper;
    private Activity activity = this;
    DatabaseHelper dbHelper = null;


    /**
     * Stays -1 only when the launching intent has no "id", in which case onCreate finishes at
     * once.
     */
    long entryId = -1;
    /**
     * -1 means no completion time yet. Once set, by the first load or by the date picker,
     * loadEntry keeps it instead of rereading the stored value, so a picked date survives later
     * onStart reloads until saved or discarded.
     */
    long completeTime = -1;
    boolean commentLoaded = false;


    /**
     * Acts only when an EditText holds focus; otherwise the keyboard is left as it is.
     */
    private void hideKeyboard() {
        if( activity.getCurrentFocus() != null ) {
            if( activity.getCurrentFocus() instanceof EditText ) {
                InputMethodManager imm = (InputMethodManager)activity.getApplicationContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }


    /**
     * The comment is always written, replacing the stored one; the completion time is written only
     * when it was loaded or picked. Both go to the same row in one update before the activity
     * finishes with RESULT_OK.
     */
    private void saveEntry( final int view_id ) {

        ContentValues values = new ContentValues();
        String tmp;

        EditText etv = findViewById( R.id.comment_et );
        tmp = etv.getText().toString();
        if( tmp == null ) {
            tmp = "";
        }
        values.put( activity.getString(R.string.tc_hist_closing_comment), tmp );

        if( completeTime != -1 ) {
            values.put( activity.getString(R.string.tc_hist_complete_ts), completeTime );
        }

        HistoryTable.update4( entryId, values, activity, dbHelper );

        hideKeyboard();

        setResult( Activity.RESULT_OK );
        finish();

    }

    private void loadEntry() {

        ContentValues values = HistoryTable.readValues( this.entryId, activity, dbHelper );
        // When the row cannot be read, the form keeps its layout defaults and the header stays
        // without a date.
        if( values == null ) {
            return;
        }

        // start with the title time
        TextView tv;
        Calendar calendar = Calendar.getInstance();

        if( completeTime == -1 ) {
            completeTime = values.getAsLong(getString(R.string.tc_hist_complete_ts));
        }

        calendar.setTimeInMillis( completeTime );
        tv = findViewById( R.id.hdr_label );
        tv.setText( DateTimeFormats.formatDate( activity, calendar ) );

        // The comment is read from the row only once, so text typed since then is kept.
        if( !commentLoaded ) {
            EditText et = findViewById( R.id.comment_et );
            et.setText( values.getAsString( activity.getString(R.string.tc_hist_closing_comment) ) );
            commentLoaded = true;
        }

        new FooterPopulator().populateFooter( activity, dbHelper, entryId );

        hideKeyboard();

    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // 13926 is the request code used by the header click in onCreate. All six extras must be
        // present, though only y, m and d are read; m is a zero-based Calendar month, as it was
        // sent.
        if( requestCode == 13926 ) {
            if( data != null && data.hasExtra( "y" ) && data.hasExtra( "fy" ) && data.hasExtra( "m" ) && data.hasExtra( "fm" ) && data.hasExtra( "d" ) && data.hasExtra( "fd" ) ) {
                // The calendar starts at the current moment and only the date, hour 12 and minute
                // 1 are overwritten, so seconds and milliseconds keep their current values.
                Calendar calendar = Calendar.getInstance();
                calendar.set( Calendar.YEAR, data.getIntExtra( "y", -1 ) );
                calendar.set( Calendar.MONTH, data.getIntExtra( "m", -1 ) );
                calendar.set( Calendar.DAY_OF_MONTH, data.getIntExtra( "d", -1 ) );

                // set time to midday
                calendar.set( Calendar.HOUR_OF_DAY, 12 );
                calendar.set( Calendar.MINUTE, 1 );

                // The new time lives only in this field until OK saves it; cancel discards it.
                completeTime = calendar.getTimeInMillis();

                // display changed time in title
                TextView tv = findViewById( R.id.hdr_label );
                tv.setText( DateTimeFormats.formatDate( activity, calendar ) );
            }
        }

    }


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        ThemeUtils.applyTheme( activity );

        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.act_edit_history_entry );

        // Without an id nothing is loaded or wired; onDestroy checks dbHelper for null because
        // this path never creates it.
        entryId = getIntent().getLongExtra( "id", -1 );
        if( entryId == -1 ) {
            setResult( Activity.RESULT_CANCELED );
            finish();
            return;
        }

        // Opened once per activity and closed in onDestroy.
        dbHelper = new DatabaseHelper( getApplicationContext() );

        new Handler();

        findViewById( R.id.cancel_btn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                Intent resultData = new Intent();
                setResult( Activity.RESULT_CANCELED, resultData );
                finish();
            }
        } );

        findViewById( R.id.top_right_btn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                DeleteDialog.showDeleteDialog( view, "?", confirmCallback, false );
                // state-processing continues in confirmCallback
            }
        } );

        findViewById( R.id.ok_btn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                saveEntry( view.getId() );
            }
        } );

        findViewById( R.id.hdr_label ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Header taps are ignored until a completion time is known. The picker receives
                // the current day of completeTime and the header's view id as "svi", and answers
                // through onActivityResult.
                if( completeTime == -1 ) {
                    return;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis( completeTime );
                Intent it = new Intent( getApplicationContext(), DatePickerAct.class );
                it.putExtra( "svi", R.id.hdr_label );
                it.putExtra( "y", calendar.get( Calendar.YEAR ) );
                it.putExtra( "m", calendar.get( Calendar.MONTH ) );
                it.putExtra( "d", calendar.get( Calendar.DAY_OF_MONTH ) );
                startActivityForResult( it, 13926 );
            }
        } );

        themeHelper = new ActivityHelper();
        themeHelper.init( activity );

    }


    @Override
    protected void onDestroy() {
        if( dbHelper != null ) {
            dbHelper.close();
        }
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
        // The form is refilled from the database each time the activity becomes visible, except the comment after its first load.
        loadEntry();
    }


}
