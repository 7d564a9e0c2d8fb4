/*
 * Shows history rows in a RecyclerView, filtered by a period limit, by a launch mode from the "md"
 * extra and by search text. reloadList queries HistoryTable with the limit and mode, keeps rows
 * matching the search and installs a new HistoryAdapter. onResume, the search box, the limit
 * dialog, deletions and a successful edit all trigger it. showFooter fills a bottom info bar for
 * one entry, whose edit button opens ActEditHistoryEntry. The limit chosen in a button dialog is
 * saved in shared preferences and restored in onCreate, and selected rows are deleted after
 * confirmation.
 */
package gmin.app.reservations.pht.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import app.display.ScreenUtils;

import app.common.ButtonDialog;
import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.DeleteDialog;
import app.common.HistoryTable;
import app.common.ReservationPetRow;
import app.common.ThemeUtils;
import app.common.UserTable;

import app.history.FooterPopulator;
import app.history.HistoryAdapter;
import app.history.HistoryItem;

public class ActHistoryLog extends Activity {

    private Activity activity = this;
    private DatabaseHelper dbHelper;

    private RecyclerView rowsRecyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private String searchQuery = null;
    /**
     * One of the codes 1 to 5 that limitCallback maps from the dialog buttons; 3 is used when
     * nothing is saved.
     */
    private int historyLimit = 3; // see limitCallback
    /**
     * Passed unchanged to queryByPeriod; stays 3 unless the intent carries "md".
     */
    private int launchMode = 3;

    /**
     * Runs when the delete dialog closes; only the OK button deletes, one row per id the adapter
     * reports as selected, after which the list is rebuilt.
     */
    Handler.Callback clearCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage( Message msg ) {
            if( msg.arg1 != R.id.ok_btn ) {
                return false;
            }

            // remove marked entries
            for( Long l : ((HistoryAdapter)adapter).getSelectedIds() ) {
                HistoryTable.deleteById( l, activity, dbHelper );
            }

            reloadList();

            return false;
        }
    };

    /**
     * Maps the pressed dialog button to a period code. Any other id, such as the cancel button,
     * keeps the current code, which is still saved and reloaded. Returns true.
     */
    final Handler.Callback limitCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage( Message msg ) {

            switch( msg.arg1 ) {
                case R.id.limit_today:
                    historyLimit = 1;
                    break;
                case R.id.limit_in2days:
                    historyLimit = 2;
                    break;
                case R.id.limit_in7days:
                    historyLimit = 3;
                    break;
                case R.id.limit_inMonth:
                    historyLimit = 4;
                    break;
                case R.id.limit_all:
                    historyLimit = 5;
                    break;
            }

            // persist selection
            try {
                // save selection
                SharedPreferences sharedPrefs = activity.getSharedPreferences( activity.getPackageName(), Context.MODE_PRIVATE );
                SharedPreferences.Editor ed = sharedPrefs.edit();
                // Stored under a string-resource key in the preferences file named after the
                // package; a failed write is ignored, and the in-memory choice still applies until
                // the activity is recreated.
                ed.putInt( getString( R.string.appShPref_viewHistoryLogLen ), historyLimit );
                ed.commit();
            } catch( Exception e ) {
                // ignore error
            }

            updateLimitIcon();
            reloadList();
            return true;
        }
    };

    /**
     * The footer gets 40% of the screen height, e.g. 1920 px gives 768 px, set as both minimum and
     * layout height; heights of 20 px or less are skipped.
     */
    private void resizeFooter() {
        // resize footer
        int screenHeight = ScreenUtils.getScreenHeight( activity );
        if( screenHeight > 20 ) {
            findViewById( R.id.fotter_infobar_rl ).setMinimumHeight( (int)(screenHeight * 0.4F) );
        }
        if( screenHeight > 20 ) {
            findViewById( R.id.fotter_infobar_rl ).getLayoutParams().height = (int)(screenHeight * 0.4F);
        }
    }

    /**
     * Rows get the screen width minus the dialog margin on both sides, e.g. 1080 - 2*16 = 1048 px;
     * widths of 10 px or less are skipped.
     */
    private void resizeRows() {
        int screenWidth = ScreenUtils.getScreenWidth( activity );
        if( screenWidth > 10 ) {
            findViewById( R.id.rows_recycler_view ).setMinimumWidth( screenWidth - (getResources().getDimensionPixelSize( R.dimen.dialog_layout_margin ) * 2) );
        }
    }


    /**
     * Builds the list from scratch on each call; the new adapter receives only the items, so a
     * selection held by the previous adapter object is not passed on.
     */
    private void reloadList() {

        updateLimitIcon();
        getSharedPreferences( getApplicationContext().getPackageName(), Context.MODE_PRIVATE );

        ReservationPetRow row;
        ArrayList<HistoryItem> items = new ArrayList<>();
        String tmp;
        int inc = 0;

        boolean needReservation;

        Calendar.getInstance();

        ArrayList<ReservationPetRow> entrySet = HistoryTable.queryByPeriod( activity, dbHelper, historyLimit, launchMode );

        Iterator<ReservationPetRow> it = entrySet.iterator();
        while( it.hasNext() ) {
            row = it.next();

            // With a query, a row is kept when the query is a case-sensitive substring of its
            // title, resource text, employee text, participant name, description, progress or
            // closing comment. "Sm" matches the title "Smith cut" but not "smith cut". A null or
            // empty query keeps every row.
            if( searchQuery != null && !searchQuery.isEmpty() ) {

                needReservation = row.getValues().getAsString( getString( R.string.tc_hist_title ) ) != null && row.getValues().getAsString( getString( R.string.tc_hist_title ) ).contains( searchQuery );
                if( row.getValues().getAsString( getString( R.string.tc_hist_rsv_resource_text ) ) != null && row.getValues().getAsString( getString( R.string.tc_hist_rsv_resource_text ) ).contains( searchQuery ) ) {
                    needReservation = true;
                }
                if( row.getValues().getAsString( getString( R.string.tc_hist_rsv_employee_text ) ) != null && row.getValues().getAsString( getString( R.string.tc_hist_rsv_employee_text ) ).contains( searchQuery ) ) {
                    needReservation = true;
                }

                if(    row.getValues().getAsString( getString( R.string.tc_hist_rsv_participants_text ) ) != null
                    && !row.getValues().getAsString( getString( R.string.tc_hist_rsv_participants_text ) ).isEmpty() ) {
                    tmp = "";
                    // The participants field is parsed as a numeric user id and turned into a name
                    // by UserTable.formatName with argument 2 before matching.
                    long employeeId = Long.valueOf( row.getValues().getAsString( getString( R.string.tc_hist_rsv_participants_text ) ) );
                    tmp = UserTable.formatName( activity, dbHelper, employeeId, 2 );
                    if( tmp.contains( searchQuery ) ) {
                        needReservation = true;
                    }
                }
                if( row.getValues().getAsString( getString( R.string.tc_hist_desc ) ) != null && row.getValues().getAsString( getString( R.string.tc_hist_desc ) ).contains( searchQuery ) ) {
                    needReservation = true;
                }

                if( row.getValues().getAsString( getString( R.string.tc_hist_progress ) ) != null && row.getValues().getAsString( getString( R.string.tc_hist_progress ) ).contains( searchQuery ) ) {
                    needReservation = true;
                }
                if( row.getValues().getAsString( getString( R.string.tc_hist_closing_comment ) ) != null && row.getValues().getAsString( getString( R.string.tc_hist_closing_comment ) ).contains( searchQuery ) ) {
                    needReservation = true;
                }
            } else {
                needReservation = true;
            }

            if( needReservation == true ) {

                tmp = row.getValues().getAsString( getString( R.string.tc_hist_closing_comment ) );
                // Comments over 50 characters are cut to 47 plus "...", so an 80-character comment
                // shows as exactly 50 characters; shorter ones pass unchanged.
                if( tmp != null && tmp.length() > 50 ) {
                    tmp = tmp.substring( 0, 47 ) + "...";
                }

                // inc always equals the list size, so rows are appended in query order.
                items.add( inc, new HistoryItem( row.getId(), row.getValues().getAsLong( getString( R.string.tc_hist_rsv_from_ts ) ), row.getValues().getAsLong( getString( R.string.tc_hist_complete_ts ) ), row.getValues().getAsString( getString( R.string.tc_hist_title ) ), "", tmp
                ) );
                inc++;
            }

        }

        adapter = new HistoryAdapter( this, dbHelper, items );

        rowsRecyclerView.setAdapter( adapter );

    }

    /**
     * Maps the period code to a theme attribute and shows the resolved icon on the top-right
     * button; an unknown code leaves the button untouched.
     */
    private void updateLimitIcon() {
        int icResId = -1;
        switch( historyLimit ) {
            case 1:
                icResId = R.attr.ic_listlen_0d_drawable;
                break;
            case 2:
                icResId = R.attr.ic_listlen_2d_drawable;
                break;
            case 3:
                icResId = R.attr.ic_listlen_7d_drawable;
                break;
            case 4:
                icResId = R.attr.ic_listlen_30d_drawable;
                break;
            case 5:
                icResId = R.attr.ic_listlen_all_drawable;
                break;
        }

        if( icResId == -1 ) {
            return;
        }

        findViewById( R.id.top_right_btn ).setBackgroundResource( ThemeUtils.getAttrResId( activity, R.attr.todoRowBackground ) );
        findViewById( R.id.top_right_btn ).setClickable( false );
        ((ImageView)findViewById( R.id.top_right_btn )).setImageResource( ThemeUtils.getAttrResId( activity, icResId ) );
    }

    /**
     * Does nothing when the row cannot be read. Otherwise it fills the footer with the completion
     * date and the closing comment, hidden when empty, and then shows it. Its edit button hides it
     * again before starting the editor with request code 6895.
     */
    public void showFooter( final long entryId ) {

        ContentValues values = HistoryTable.readValues( entryId, activity, dbHelper );
        if( values == null ) {
            return;
        }

        resizeFooter();

        // start with the completion time
        TextView tv;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis( values.getAsLong( getString(R.string.tc_hist_complete_ts) ) );
        tv = findViewById( R.id.fotter_ib_tv1 );
        tv.setText( DateTimeFormats.formatDate( activity, calendar ) );

        String comment = values.getAsString( getString(R.string.tc_hist_closing_comment) );
        if( comment != null && !comment.isEmpty() ) {
            tv = findViewById( R.id.fotter_closing_comment_tv );
            tv.setText( comment );
            tv.setVisibility( View.VISIBLE );
        }
        else {
            tv = findViewById( R.id.fotter_closing_comment_tv );
            tv.setText( "" );
            tv.setVisibility( View.GONE );
        }

        new FooterPopulator().populateFooter( activity, dbHelper, entryId );

        findViewById( R.id.fotter_edit_btn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                findViewById( R.id.fotter_infobar_rl ).setVisibility( View.GONE );
                Intent intent = new Intent( activity, ActEditHistoryEntry.class );
                intent.putExtra( "id", entryId );
                startActivityForResult( intent, 6895 );
            }
        } );

        findViewById( R.id.fotter_infobar_rl ).setVisibility( View.VISIBLE );

    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // Only RESULT_OK matters: ActEditHistoryEntry returns it after saving or deleting, so
        // cancelling there triggers no reload here.
        if( resultCode != Activity.RESULT_OK ) {
            return;
        }

        if( requestCode == 6895 ) {
            // reload the list
            reloadList();
        }

    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        // Both sizes depend on screen dimensions, so they are recomputed when the configuration
        // changes, e.g. after rotation.
        resizeRows();
        resizeFooter();

    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        ThemeUtils.applyTheme( activity );

        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.act_history_log );

        // The footer starts hidden and appears only through showFooter.
        findViewById( R.id.fotter_infobar_rl ).setVisibility( View.GONE );

        dbHelper = new DatabaseHelper( getApplicationContext() );
        new Handler();

        if( getIntent() != null && getIntent().hasExtra( "md" ) ) {
            launchMode = getIntent().getIntExtra( "md", 3 );
        }

        try {
            // A missing key or any failure leaves the default 3 in place.
            SharedPreferences sharedPrefs = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE );
            historyLimit = sharedPrefs.getInt( getString( R.string.appShPref_viewHistoryLogLen ), 3 );
        } catch( Exception e ) {
            // ignore error, use default: 3
        }

        updateLimitIcon();

        // No adapter is attached yet; reloadList sets it on the first onResume.
        layoutManager = new LinearLayoutManager( this );
        rowsRecyclerView = (RecyclerView)findViewById( R.id.rows_recycler_view );
        rowsRecyclerView.setLayoutManager( layoutManager );

        findViewById( R.id.menu_btn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                ButtonDialog.showButtonDialog( activity, limitCallback, R.layout.todo_limit_dlg, new int[]{R.id.limit_today, R.id.limit_in2days, R.id.limit_in7days, R.id.limit_inMonth, R.id.limit_all, R.id.dlg_cancel_btn}, activity.getString( R.string.text_Limit ), Gravity.CENTER );
            }
        } );

        ((EditText)findViewById( R.id.search_etv )).addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {
            }

            @Override
            public void onTextChanged( CharSequence charSequence, int start, int before, int count ) {
            }

            @Override
            public void afterTextChanged( Editable editable ) {
                // Text shorter than two characters becomes "", which turns filtering off: typing
                // "a" shows every row, "ab" filters. Every edit rebuilds the list.
                if( editable.toString() == null ) {
                    return;
                }
                if( editable.toString().length() >= 2 ) {
                    searchQuery = editable.toString();
                }
                else {
                    searchQuery = "";
                }
                reloadList();
            }
        } );

        findViewById( R.id.top_right_btn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The delete dialog opens only when the adapter reports a selection.
                if( ((HistoryAdapter)adapter).hasSelection() ) {
                    DeleteDialog.showDeleteDialog( view, "?", clearCallback, false );
                }
                // state-processing continues in clearCallback
            }
        } );

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Back with the footer open only closes the footer; otherwise the activity finishes with
        // RESULT_OK. The method returns false in both cases.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if( findViewById( R.id.fotter_infobar_rl ).getVisibility() == View.VISIBLE ) {
                findViewById( R.id.fotter_infobar_rl ).setVisibility( View.GONE );
                return false;
            }

            setResult( Activity.RESULT_OK );
            finish();
        }
        super.onKeyDown( keyCode, event );
        return false;
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume shows rows changed while another screen was in front.
        reloadList();

        resizeRows();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {

        super.onStop();
    }
}
