/*
 * Reads and changes reservation rows in the app's SQLite database. Each method opens its own
 * DatabaseHelper from the stored context and closes it before returning; the helper passed to the
 * constructor is not kept. Both writes, delete and state change, send the ReminderService action
 * "RM" before and "ST" after the database call, then stamp the web-calendar grid update time.
 * getReservationsInRange builds a date-overlap query and returns the matching rows keyed by id,
 * leaving out rows whose state is the in-cache value.
 */
package app.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.rmd.ReminderService;

import java.util.HashMap;

public class ReservationCache {


    /**
     * Source of resources, database access and reminder dispatch for every method. It is set once
     * by the constructor.
     */
    Context         context = null;

    public ReservationCache( Context context, DatabaseHelper dbh ){
        this.context = context;
    }

    /**
     * Deletes one reservation by _id. The "RM" action goes out before the row disappears and "ST"
     * after it, and the grid stamp with code 2 follows the delete. An id with no row deletes
     * nothing but still runs both actions and the stamp.
     */
    public void  deleteReservation( long idRsv ) {

        DatabaseHelper                   dbh                    = new DatabaseHelper( this.context );
        String[]                         whereArgs              = { "" + idRsv };
        String                           rsvTblName             = this.context.getResources().getString(R.string.db_tbl_reservation );
        SQLiteDatabase                   writeableDb           = null;

        ReminderService.dispatchAction( this.context, "RM", "" );

        writeableDb = dbh.getWritableDatabase();
        writeableDb.delete(rsvTblName, "_id = ?", whereArgs );

        ReminderService.dispatchAction( this.context, "ST", "" );

        WebCalUpdateState  wcus = new WebCalUpdateState();
        wcus.setLastGridUpdate( this.context, System.currentTimeMillis(), 2 );

        dbh.close();
    }


    /**
     * Month arguments are 0-based, like the stored month column, which the SQL also shifts by one.
     * Returns an empty map, never null, when nothing matches or the cursor is null.
     */
    public HashMap<Long, ContentValues> getReservationsInRange(int _startYear,
                                                               int _startMonth,
                                                               int _startDay,

                                                               int _endYear,
                                                               int _endMonth,
                                                               int _endDay       ) {

        DatabaseHelper                       dbh                    = new DatabaseHelper( this.context );
        Cursor                               cursor                 = null;
        Resources                            resources              = this.context.getResources();
        HashMap<Long, ContentValues>         ret                    = new HashMap<Long, ContentValues>();
        String                               rsvTblName             = this.context.getResources().getString(R.string.db_tbl_reservation );
        String[]                             al                    = { BaseColumns._ID,
                                                                              resources.getString(R.string.tc_reservation_year),
                                                                              resources.getString(R.string.tc_reservation_month),
                                                                              resources.getString(R.string.tc_reservation_day),
                                                                              resources.getString(R.string.tc_reservation_duration),
                                                                              resources.getString(R.string.tc_reservation_user_id),
                                                                              resources.getString(R.string.tc_reservation_pet_id),
                                                                              resources.getString(R.string.tc_reservation_srvc_id),
                                                                              resources.getString(R.string.tc_reservation_state),
                                                                              resources.getString(R.string.tc_reservation_note),
                                                                              resources.getString(R.string.tc_reservation_title),
                                                                              resources.getString(R.string.tc_reminder_period_type),
                                                                              resources.getString(R.string.tc_rsv_group_dbId),
                                                                              resources.getString( R.string.tc_rsv_srvcs )
                                                                        };
        Integer                              startYear        = _startYear;
        // Converts the 0-based month to a calendar month for the yyyy-mm-dd strings: _startMonth 8
        // becomes 9.
        Integer                              startMonth      = _startMonth + 1;
        Integer                              startDay          = _startDay;

        Integer                              endYear          = _endYear;
        Integer                              endMonth        = _endMonth + 1;
        Integer                              endDay            = _endDay;

        String                               startDateStr     = "";
        String                               endDateStr       = "";

        SQLiteDatabase                       readableDb      = null;
        ContentValues                        cv               = null;

        String                               criteria         = "";
        // Rows whose state equals this value are dropped from the result in the loop below.
        Integer                              valueState        = resources.getInteger( R.integer.APPOINTMENT_STATE_IN_CACHE );

        // Pads month and day to two digits so that strftime accepts the string and it compares
        // correctly as text: month 9 gives "09", day 7 gives "07", and day 12 stays "12".
        startDateStr  = startYear + "-";
        if( startMonth < 10 ) { startDateStr += "0";   }
        startDateStr += startMonth + "-";
        if( startDay   < 10 ) { startDateStr += "0";   }
        startDateStr += startDay;


        endDateStr  = endYear + "-";
        if( endMonth < 10 ) { endDateStr += "0";   }
        endDateStr += endMonth + "-";
        if( endDay   < 10 ) { endDateStr += "0";   }
        endDateStr += endDay;
        
        // Builds the stored start date in SQL. It adds one to the month, and substr('0' || x, -2)
        // keeps the last two characters, so stored month 8 becomes '09' and stored 11 becomes
        // '012', then '12'. This first test keeps reservations that start inside the range.
        criteria = " ( strftime('%Y-%m-%d', "   + resources.getString(R.string.tc_reservation_year) + "||'-'||substr('0' || (" + resources.getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||substr('0' || (" + resources.getString(R.string.tc_reservation_day) + "), -2) )";
        criteria += " BETWEEN ";
        criteria += "   strftime('%Y-%m-%d','" + startDateStr + "')   ";
        criteria += " AND ";
        criteria += "   strftime('%Y-%m-%d','" + endDateStr + "')";
        criteria += " ) ";

        criteria += "OR";

        // The second test checks the start date plus duration days: a duration of 3 adds the
        // modifier '+3 day'. A third test covers reservations spanning the whole range. A row matches if any test holds.
        criteria += " ( strftime('%Y-%m-%d', " +  resources.getString(R.string.tc_reservation_year) + "||'-'||substr('0' || (" + resources.getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||substr('0' || (" + resources.getString(R.string.tc_reservation_day) + "), -2),  '+'||" + resources.getString(R.string.tc_reservation_duration) + "||' day' )";
        criteria += " BETWEEN ";
        criteria += "   strftime('%Y-%m-%d','" + startDateStr + "')   ";
        criteria += " AND ";
        criteria += "   strftime('%Y-%m-%d','" + endDateStr + "')";
        criteria += ")";

        criteria += "OR";

        // The first ? binds startDateStr and the second binds endDateStr, matching the order of
        // the selection arguments. The stored start must be no later than the range start, and
        // start plus duration no earlier than the range end.
        criteria += " ( strftime('%Y-%m-%d', " +  resources.getString(R.string.tc_reservation_year) + "||'-'||substr('0' || (" + resources.getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||substr('0' || (" + resources.getString(R.string.tc_reservation_day) + "), -2) )";
        criteria += " <= strftime('%Y-%m-%d', ?)";
        criteria += " AND strftime('%Y-%m-%d', " +  resources.getString(R.string.tc_reservation_year) + "||'-'||substr('0' || (" + resources.getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||substr('0' || (" + resources.getString(R.string.tc_reservation_day) + "), -2),  '+'||" + resources.getString(R.string.tc_reservation_duration) + "||' day' )";
        criteria += " >= strftime('%Y-%m-%d', ?)";
        criteria += ")";

        readableDb =  dbh.getReadableDatabase();
        // The first two tests are built by string concatenation from ints only; the third takes
        // the two dates as selection arguments.
        cursor     =  readableDb.query(rsvTblName, al, criteria, new String[] { startDateStr, endDateStr }, null, null, null, null);

        if ( cursor != null ) {
            if(  cursor.moveToFirst() ) {
                do {
                    // Ignore in-cache values
                    if(  cursor.getInt(cursor.getColumnIndex( resources.getString(R.string.tc_reservation_state))) == valueState ) continue;

                    cv = new ContentValues();

                    // Each entry copies every selected column except state, which serves only the
                    // filter above.
                    cv.put(BaseColumns._ID, cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                    cv.put(resources.getString(R.string.tc_reservation_year), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_year))));
                    cv.put(resources.getString(R.string.tc_reservation_month), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_month))));
                    cv.put(resources.getString(R.string.tc_reservation_day), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_day))));
                    cv.put(resources.getString(R.string.tc_reservation_duration), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_duration))));
                    cv.put(resources.getString(R.string.tc_reservation_user_id), cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_user_id))));
                    cv.put(resources.getString(R.string.tc_reservation_pet_id), cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_pet_id))));
                    cv.put(resources.getString(R.string.tc_reservation_srvc_id), cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_srvc_id))));

                    cv.put(resources.getString(R.string.tc_reservation_title), cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_title))));
                    cv.put(resources.getString(R.string.tc_reservation_note), cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_note))));

                    cv.put(resources.getString(R.string.tc_reminder_period_type), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_reminder_period_type))));

                    cv.put(resources.getString(R.string.tc_rsv_group_dbId), cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_group_dbId))));
                    cv.put(resources.getString(R.string.tc_rsv_srvcs), cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_srvcs))));

                    // Keyed by the row's _ID read as a long, so each reservation appears once in
                    // the map.
                    ret.put( cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)), cv );

                } while (cursor.moveToNext());
            }
        }

        // Cursor and helper are both closed here; the returned ContentValues were copied out of
        // the cursor and stay usable afterwards.
        if ( cursor != null ) cursor.close();
        dbh.close();
        return ret;
    }

    
    
    /**
     * Sets the state column of one reservation, with the same "RM"/"ST" bracket and grid stamp as
     * deleteReservation. newState must be non-null because it is unboxed for the comparison below.
     * Returns true whenever no exception is thrown, whatever the number of rows updated.
     */
    public boolean updateState( long idRsv, Integer newState  ) {
        boolean                           ret             = false;
        DatabaseHelper                    dbh             = new DatabaseHelper( this.context );
        String                            rsvTblName      = this.context.getResources().getString(R.string.db_tbl_reservation );

        String[]                    whereArgs   = { "" + idRsv };
        SQLiteDatabase              writeableDb = null;
        ContentValues               cv          = new ContentValues();

        cv.put( this.context.getResources().getString(R.string.tc_reservation_state), newState );

        // Moving a reservation to the in-cache state also sets its price id column to -1 in the
        // same update. Other states leave that column unchanged.
        if( newState.intValue() == this.context.getResources().getInteger( R.integer.APPOINTMENT_STATE_IN_CACHE ) )
             cv.put( this.context.getResources().getString( R.string.tc_rsv_res_price_id ), -1L );

        ReminderService.dispatchAction( this.context, "RM", "" );

        writeableDb = dbh.getWritableDatabase();
        writeableDb.update( rsvTblName, cv, "_id = ?", whereArgs );

        ReminderService.dispatchAction( this.context, "ST", "" );

        WebCalUpdateState  wcus = new WebCalUpdateState();
        wcus.setLastGridUpdate( this.context, System.currentTimeMillis(), 2 );

        dbh.close();
        ret = true;
        return ret;
    }


}
