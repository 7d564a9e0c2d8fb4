/*
 * Stores, reads, filters, exports and re-imports rows of the history table named by the
 * db_tbl_history string resource, using the SQLite database supplied by a DatabaseHelper. Every
 * column name comes from a string resource, so readValues, queryByPeriod, exportAllAsStrings and
 * importRecord must use the same resource key for the same column. readValues turns one row into
 * ContentValues, which exportAllAsStrings wraps in a ReservationPetRow and writes out field by
 * field as Base64 between markers numbered 0 to 22. importRecord reads lines carrying those same
 * numbers back into ContentValues and passes them to insert. queryByPeriod builds
 * ReservationPetRow objects directly from a filtered, ordered cursor.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Only static helpers, with no instance state. The synchronized methods lock on the HistoryTable
 * class, so they exclude each other. deleteAll, exportAllAsStrings and importRecord take no lock
 * of their own, although importRecord's call to insert does take the class lock.
 */
public class HistoryTable {

    /**
     * Deletes all rows of the history table.
     *
     * @return true if at least one row was deleted
     */
    public static boolean deleteAll( Activity activity, DatabaseHelper mDbh) {
        // The table name is a string resource, so renaming the table means changing that resource,
        // and every method here follows it.
        String tblName = activity.getResources().getString(R.string.db_tbl_history);
        // The helper opens the database on demand; nothing here closes it, so the handle is left
        // to the helper.
        SQLiteDatabase db = mDbh.getWritableDatabase();
        // With a null where clause, SQLiteDatabase.delete removes every row and returns how many
        // it removed.
        int delete = db.delete(tblName, null, null);
        // The deletion count must be at least 1, so an empty table returns false.
        return (delete >= 1);
    }

    /**
     * delete data row with given id
     */
    public static synchronized boolean deleteById(long rowId, Activity activity, DatabaseHelper mDbh) {
        String tblName = activity.getResources().getString(R.string.db_tbl_history);
        // The id is bound through the ? placeholder, so it is passed as text rather than built
        // into the SQL.
        String whereClause = "" + BaseColumns._ID + " = ?";
        String whereArgs[] = { "" + rowId };
        // The row is matched on BaseColumns._ID, while readValues matches on the tc_id resource
        // name.
        SQLiteDatabase db = mDbh.getWritableDatabase();
        db.delete(tblName, whereClause, whereArgs);
        // Returns true whatever delete reports, including when no row had this id, so the result
        // can't tell a caller whether anything was removed.
        return true;
    }

    /**
     * Exports all rows, each encoded into one string.
     * @return null if there is no data
     */
    public static ArrayList<String> exportAllAsStrings(
            Activity activity, DatabaseHelper mDbh ) {
        // Filled in cursor order, one string per record; it is replaced by null when the table
        // yields no row.
        ArrayList<String> rows = new ArrayList<String>();
        String tblName = activity.getResources().getString( R.string.db_tbl_history);
        // fSeparator only joins the two header markers placed in front of the first record.
        String fSeparator = activity.getResources().getString(R.string.a40f);
        // Only the id column is selected; each row's full contents are fetched again by readValues
        // inside the loop.
        String cols[] = { activity.getResources().getString(R.string.tc_id) };
        // The readable handle is enough here because this method only queries.
        SQLiteDatabase db = mDbh.getReadableDatabase();
        // need to get all ids to walk thru them
        Cursor c = db.query(tblName, cols, null, null, null, null, null, null);
        // lt and nlt open and close each numbered field, dr and ndr open and close a record, and
        // gt ends each marker. importRecord matches lines against the same lt and gt resources.
        String lt = activity.getResources().getString(R.string.lt);
        String nlt = activity.getResources().getString(R.string.nlt);
        String gt = activity.getResources().getString(R.string.gt);
        String dr = activity.getResources().getString(R.string.dr);
        String ndr = activity.getResources().getString(R.string.ndr);
        // The header goes only into the first string in the result, because row is reset to empty
        // after each record is added.
        String row = activity.getResources().getString( R.string.ltt)
                + fSeparator + activity.getResources().getString(R.string.nltt);
        // moveToFirst is false on an empty table, which leads to the null return rather than an
        // empty list.
        if (c != null && c.moveToFirst()) {
            // idx counts records added so far and is the position each new string is inserted at.
            int idx = 0;
            do {
                // getColumnIndex returns -1 if the tc_id name is not among the selected columns,
                // and reading index -1 throws.
                Long itemIdL = c.getLong(
                        c.getColumnIndex(
                                activity.getResources().getString( R.string.tc_id)));
                // A record opens with dr, the numeric id and gt; for example, id 42 gives dr +
                // "42" + gt.
                row += dr + itemIdL + gt;

                // This is a second query per row: readValues re-reads the whole row by this id, so
                // exporting n rows runs n+1 queries.
                ContentValues cv = readValues( itemIdL,activity, mDbh);
                // The values are then read back through record.getValues() using the same
                // column-name keys that readValues filled.
                ReservationPetRow record = new ReservationPetRow(itemIdL, cv);

                // cntr is the field number. Each block writes lt+cntr+gt, the Base64 value, then
                // nlt+cntr+gt, and the post-increment in the closing marker moves to the next
                // number. Fields therefore get 0, 1, 2 … 22 in this fixed order, and importRecord
                // maps each number back to its column.
                int cntr = 0;
                // Concatenating with "" turns the Long timestamp into its decimal text before
                // encoding; for example, 1700000000000 becomes "1700000000000", which importRecord
                // parses with Long.valueOf.
                row += lt + cntr + gt
                        + BackupManager.encodeBase64(""
                        + record.getValues().getAsLong(
                        activity.getResources().getString(R.string.tc_hist_complete_ts)))
                        + nlt + cntr++ + gt;

                // Text columns go straight into encodeBase64 without the "" + prefix used for
                // numbers.
                row += lt + cntr + gt
                        + BackupManager.encodeBase64(record.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_hist_title)))
                        + nlt + cntr++ + gt;

                // Field 2 is the due timestamp, the second column that queryByPeriod filters and
                // sorts on.
                row += lt + cntr + gt
                        + BackupManager.encodeBase64(""
                        + record.getValues().getAsLong(
                        activity.getResources().getString(R.string.tc_hist_td_due_ts)))
                        + nlt + cntr++ + gt;

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(record.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_hist_rsv_grp_name)))
                        + nlt + cntr++ + gt;

                // Fields 4 and 5 are the start and end timestamps; a start of -1 is what
                // queryByPeriod treats as having no start time.
                row += lt + cntr + gt
                        + BackupManager.encodeBase64(""
                        + record.getValues().getAsLong(
                        activity.getResources().getString(R.string.tc_hist_rsv_from_ts)))
                        + nlt + cntr++ + gt;

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(""
                        + record.getValues().getAsLong(
                        activity.getResources().getString(R.string.tc_hist_rsv_to_ts)))
                        + nlt + cntr++ + gt;

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(record.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_hist_rsv_dur)))
                        + nlt +  cntr++ + gt;

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(record.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_hist_desc)))
                        + nlt + cntr++ + gt;

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(record.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_hist_progress)))
                        + nlt + cntr++ + gt;

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(record.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_hist_closing_comment)))
                        + nlt + cntr++ + gt;

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(record.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_hist_rsv_participants_text)))
                        + nlt + cntr++ + gt;

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(record.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_hist_rsv_services_text)))
                        + nlt + cntr++ + gt;

                // Payment
                row += lt + cntr + gt
                    + BackupManager.encodeBase64("" // Payment Totals
                    + record.getValues().getAsString(
                    activity.getResources().getString(R.string.tc_hist_rsv_paymentTotal)))
                    + nlt + cntr++ + gt;
                // readValues stores the payment amounts as Double, so getAsString gives Java's
                // decimal form; for example, 12.5 becomes "12.5", which importRecord parses back
                // with Double.valueOf as field 13.
                row += lt + cntr + gt
                    + BackupManager.encodeBase64("" // Payment Discount
                    + record.getValues().getAsString(
                    activity.getResources().getString(R.string.tc_hist_rsv_paymentDiscount)))
                    + nlt + cntr++ + gt;
                row += lt + cntr + gt
                    + BackupManager.encodeBase64("" // Payment Advance
                    + record.getValues().getAsString(
                    activity.getResources().getString(R.string.tc_hist_rsv_paymentAdvance)))
                    + nlt + cntr++ + gt;
                row += lt + cntr + gt
                    + BackupManager.encodeBase64("" // Payment Deposit
                    + record.getValues().getAsString(
                    activity.getResources().getString(R.string.tc_hist_rsv_paymentDeposit)))
                    + nlt + cntr++ + gt;
                // The payment unit, field 16, is stored as text, while fields 12 to 15 are
                // numbers.
                row += lt + cntr + gt
                    + BackupManager.encodeBase64("" // Payment Unit
                    + record.getValues().getAsString(
                    activity.getResources().getString(R.string.tc_hist_rsv_paymentUnit)))
                    + nlt + cntr++ + gt;
                // end of Payment

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(record.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_hist_rsv_employee_text)))
                        + nlt + cntr++ + gt;

                // Field 18 is the last text field; the remaining four are numbers.
                row += lt + cntr + gt
                        + BackupManager.encodeBase64(record.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_hist_rsv_resource_text)))
                        + nlt + cntr++ + gt;

                // Counts are read as Integer, so 2 adults becomes "2" before encoding, and
                // importRecord parses fields 19 and 20 with Integer.valueOf.
                row += lt + cntr + gt
                        + BackupManager.encodeBase64(""
                        + record.getValues().getAsInteger(
                        activity.getResources().getString(R.string.tc_hist_rsv_adults_cnt)))
                        + nlt + cntr++ + gt;

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(""
                        + record.getValues().getAsInteger(
                        activity.getResources().getString(R.string.tc_hist_rsv_children_cnt)))
                        + nlt + cntr++ + gt;

                // Latitude and longitude, fields 21 and 22, are the last fields of a record; ndr
                // then closes it.
                row += lt + cntr + gt
                        + BackupManager.encodeBase64(""
                        + record.getValues().getAsDouble(
                        activity.getResources().getString(R.string.tc_hist_rsv_loc_lat)))
                        + nlt + cntr++ + gt;

                row += lt + cntr + gt
                        + BackupManager.encodeBase64(""
                        + record.getValues().getAsDouble(
                        activity.getResources().getString(R.string.tc_hist_rsv_loc_lon)))
                        + nlt + cntr++ + gt;
                // end of row
                row += ndr;

                // Since idx starts at 0 and rises by one per record, add(idx++, row) appends in
                // cursor order.
                rows.add(idx++, row);
                // Clearing row keeps each list entry to one record and drops the header from every
                // entry after the first.
                row = "";
            } while (c.moveToNext());
        } else {
            // An empty or missing cursor gives null, not an empty list, so callers must check for
            // null before iterating.
            rows = null;
        }
        // The cursor is closed whether or not rows were found; the cursors opened by readValues
        // are closed inside that method.
        if (c != null) c.close();
        return rows;
    }

    /**
     * Reads the row whose tc_id equals rowId into ContentValues keyed by column name, or returns
     * null when no such row exists. All 23 value columns are copied, so a found row always yields
     * 23 keys; the id column itself is not included.
     */
    public static synchronized ContentValues readValues(
            long rowId, Context context, DatabaseHelper mDbh ) {
        // This becomes null when the row is missing.
        ContentValues cv = new ContentValues();

        String tblName   = context.getResources().getString(R.string.db_tbl_history);
        // All columns are selected because each one is looked up by name below.
        String wantedCols[] = { "*" };
        // The id is bound as text through the placeholder; for example, rowId 7 gives the argument
        // "7".
        String whereClause  = context.getResources().getString(R.string.tc_id)+ " = ?";
        String whereArgs[] = {"" + rowId};
        // A writable handle is opened although only a query runs here.
        SQLiteDatabase db = mDbh.getWritableDatabase();
        Cursor dbRow = db.query(tblName, wantedCols, whereClause, whereArgs,
                null, null, null, null);

        // Only the first matching row is read; any further rows with the same id would be ignored.
        if (dbRow != null && dbRow.moveToFirst()) {
            // Each getter follows the column's kind: timestamps with getLong, text with getString,
            // amounts and coordinates with getDouble, and counts with getInt. The ContentValues
            // keep those Java types for later readers.
            cv.put(context.getResources().getString(R.string.tc_hist_complete_ts),
                    dbRow.getLong(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_complete_ts))));

            cv.put(context.getResources().getString(R.string.tc_hist_title),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_title))));

            cv.put(context.getResources().getString(R.string.tc_hist_td_due_ts),
                    dbRow.getLong(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_td_due_ts))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_grp_name))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts),
                    dbRow.getLong(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_from_ts))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts),
                    dbRow.getLong(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_to_ts))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_dur),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_dur))));

            cv.put(context.getResources().getString(R.string.tc_hist_desc),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_desc))));

            cv.put(context.getResources().getString(R.string.tc_hist_progress),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_progress))));

            cv.put(context.getResources().getString(R.string.tc_hist_closing_comment),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_closing_comment))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_participants_text))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_services_text),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_services_text))));

            // Payment related start
            cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal),
                    dbRow.getDouble(dbRow.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount),
                    dbRow.getDouble(dbRow.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance),
                    dbRow.getDouble(dbRow.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit),
                    dbRow.getDouble(dbRow.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))));

            // The unit is read as text, unlike the four amounts above it.
            cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
            // Payment related end
            cv.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_employee_text))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text),
                    dbRow.getString(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_resource_text))));

            // Counts are read as int and later exported as whole-number text.
            cv.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt),
                    dbRow.getInt(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt),
                    dbRow.getInt(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_children_cnt))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat),
                    dbRow.getDouble(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_loc_lat))));

            cv.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon),
                    dbRow.getDouble(dbRow.getColumnIndex(
                    context.getResources().getString(R.string.tc_hist_rsv_loc_lon))));

        } else {
            // null tells callers the id was not found, as opposed to a row whose fields are empty.
            cv = null;
        }
        // Closing here releases the cursor on both the found and the not-found paths.
        if (dbRow != null) dbRow.close();  // Cursor
        return cv;
    }

    /**
     * @param groupIdx  period: 1 one day, 2 three days, 3 one week, 4 one month, 5 all
     * @param sortIdx   1 skips rows without a start time (-1), 2 keeps only those rows
     * @return ArrayList<ReservationPetRow>
     */
    public static synchronized ArrayList<ReservationPetRow> queryByPeriod(
            Context context, DatabaseHelper mDbh, int groupIdx, int sortIdx ) {
        // Stays empty rather than becoming null when nothing matches, unlike the result of
        // exportAllAsStrings.
        ArrayList<ReservationPetRow> recs = new ArrayList<ReservationPetRow> ();

        String tblName   = context.getResources().getString(R.string.db_tbl_history);
        String wantedCols[] =  { "*" };
        // Both comparisons take the same cutoff as their argument, so a row is returned when its
        // start time or its due time lies after the cutoff. A start of -1 never passes the first
        // test, because every cutoff here falls after the 1970 epoch.
        String whereClause  =   // -1 stands for no From Date set
                   "("
                       + context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " > ? "
                       + ") | "
                      +" ( " + context.getResources().getString(R.string.tc_hist_td_due_ts)
                       + " > ? )";

        // The cutoff starts from the current local time. Seconds, hour and minute are then set to
        // 23:59:00 today, while milliseconds keep their current value.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.HOUR_OF_DAY, 23);
        mCalendar.set(Calendar.MINUTE, 59);
        // For example, at 10:15 on the 20th, groupIdx 3 gives a cutoff of the 13th at 23:59:00, so
        // rows from the 14th onward pass. Case 4 always subtracts 31 days, whatever the month's
        // length. Any groupIdx outside 1 to 5 leaves the cutoff at 23:59 today.
        switch (groupIdx) {
            case 1:
                mCalendar.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 2:
                mCalendar.add(Calendar.DAY_OF_YEAR, -3);
                break;
            case 3:
                mCalendar.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case 4:
                mCalendar.add(Calendar.DAY_OF_YEAR, -31);
                break;
            case 5:
                // set(year, month, day) changes only the date fields, so the 23:59:00 time set
                // above is kept. This gives a cutoff early in 1970, which lets through any row
                // with a real start or due time.
                mCalendar.set(1970,1,1);
                break;
        }
        // need to calculate since when we need check
        String whereArgs[] = { "" + mCalendar.getTimeInMillis(), "" + mCalendar.getTimeInMillis()};
        // need to sort them based on the TimeStamp
        String optOrderBy = context.getResources().getString(R.string.tc_hist_rsv_from_ts)
                + " + "  // sorted by the sum of both columns
                + context.getResources().getString(R.string.tc_hist_td_due_ts) + " DESC";
        // Rows are ordered by the sum of the two timestamps, newest first. For example, a start of
        // 5000 with a due time of -1 sorts as 4999, so a row with only one real timestamp sorts by
        // that value.
        SQLiteDatabase db = mDbh.getWritableDatabase();
        Cursor dbRows = db.query(tblName, wantedCols, whereClause, whereArgs,
                null, null, optOrderBy, null);
        // An empty result skips the loop and leaves recs empty.
        if (dbRows != null && dbRows.moveToFirst()) {
            // As in the export, idx is the position each kept record is appended at.
            int idx = 0;
            // Inside this do-while, continue jumps to the moveToNext test, so skipped rows still
            // advance the cursor.
            do {
                // sortIdx 1 skips rows with no From Date (-1), sortIdx 2 skips rows that have one
                if (
                   ((sortIdx == 1
                    &&
                    (
                      dbRows.getLong(
                            dbRows.getColumnIndex(
                               context.getResources().getString(R.string.tc_hist_rsv_from_ts)
                            )
                    ) == -1
                   )
                   )
                   ||
                   (sortIdx == 2
                    &&
                    (
                      dbRows.getLong(
                            dbRows.getColumnIndex(
                               context.getResources().getString(R.string.tc_hist_rsv_from_ts)
                            )
                    ) != -1
                   )
                  )
                )) {
                    // A sortIdx other than 1 or 2 never reaches this line, so with such a value
                    // every row from the query is kept.
                    continue;
                }
                // it's showable than read everything
                Long itemIdL = new Long(dbRows.getLong(dbRows.getColumnIndex(
                               context.getResources().getString( R.string.tc_id))));
                // Fields are copied directly from this cursor rather than through readValues, so a
                // column added there must also be added here for both kinds of ReservationPetRow
                // to carry the same keys.
                ContentValues cv = new ContentValues();
                cv.put(context.getResources().getString( R.string.tc_hist_complete_ts),
                        dbRows.getLong(dbRows.getColumnIndex(
                              context.getResources().getString(R.string.tc_hist_complete_ts))));
                cv.put(context.getResources().getString( R.string.tc_hist_title),
                        dbRows.getString(dbRows.getColumnIndex(
                               context.getResources().getString(R.string.tc_hist_title))));
                cv.put(context.getResources().getString( R.string.tc_hist_td_due_ts),
                        dbRows.getLong(dbRows.getColumnIndex(
                              context.getResources().getString(R.string.tc_hist_td_due_ts))));
                cv.put(context.getResources().getString( R.string.tc_hist_rsv_grp_name),
                        dbRows.getString(dbRows.getColumnIndex(
                               context.getResources().getString(R.string.tc_hist_rsv_grp_name))));
                cv.put(context.getResources().getString( R.string.tc_hist_rsv_from_ts),
                        dbRows.getLong(dbRows.getColumnIndex(
                               context.getResources().getString(R.string.tc_hist_rsv_from_ts))));
                cv.put(context.getResources().getString( R.string.tc_hist_rsv_to_ts),
                        dbRows.getLong(dbRows.getColumnIndex(
                               context.getResources().getString(R.string.tc_hist_rsv_to_ts))));
                cv.put(context.getResources().getString(R.string.tc_hist_rsv_dur),
                        dbRows.getString(dbRows.getColumnIndex(
                               context.getResources().getString(R.string.tc_hist_rsv_dur))));
                cv.put(context.getResources().getString(R.string.tc_hist_desc),
                        dbRows.getString(dbRows.getColumnIndex(
                               context.getResources().getString(R.string.tc_hist_desc))));
                cv.put(context.getResources().getString(R.string.tc_hist_progress),
                        dbRows.getString(dbRows.getColumnIndex(
                               context.getResources().getString(R.string.tc_hist_progress))));
                cv.put(context.getResources().getString(R.string.tc_hist_closing_comment),
                        dbRows.getString(dbRows.getColumnIndex(
                               context.getResources().getString(R.string.tc_hist_closing_comment))));
                cv.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text),
                        dbRows.getString(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_participants_text))));
                cv.put(context.getResources().getString(R.string.tc_hist_rsv_services_text),
                        dbRows.getString(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_services_text))));

                // Payment related start
                cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal),
                        dbRows.getDouble(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))));

                cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount),
                        dbRows.getDouble(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))));

                cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance),
                        dbRows.getDouble(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))));

                cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit),
                        dbRows.getDouble(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))));

                cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit),
                        dbRows.getString(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
                // Payment related end

                cv.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text),
                        dbRows.getString(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_employee_text))));
                cv.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text),
                        dbRows.getString(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_resource_text))));
                cv.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt),
                        dbRows.getInt(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))));
                cv.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt),
                        dbRows.getInt(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_children_cnt))));
                cv.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat),
                        dbRows.getDouble(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_loc_lat))));
                cv.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon),
                        dbRows.getDouble(dbRows.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_loc_lon))));

                // Appends in the ORDER BY order, with the row id taken from tc_id.
                recs.add(idx++,
                        new ReservationPetRow(itemIdL.longValue(), cv));
            } while (dbRows.moveToNext());
        }
        // The cursor is closed whether or not any rows were read.
        if (dbRows != null) dbRows.close();
        return recs;
    }

    /**
     * @return row Id
     */
    public static synchronized long insert( ContentValues cv, Context context, DatabaseHelper mDbh ) {
        String tblName = context.getResources().getString(R.string.db_tbl_history);
        SQLiteDatabase db = mDbh.getWritableDatabase();
        // insertOrThrow throws SQLException on failure instead of returning -1, for example when
        // cv carries an id already in the table. On success it returns the new row id.
        long rowId = db.insertOrThrow(tblName, null, cv);
        return rowId;
    }

    /**
     * Imports one row from its encoded field lines and inserts it.
     * Nothing is inserted if any line fails to parse.
     */
    public static void importRecord(
            Activity activity, DatabaseHelper mDbh, long id, String[] rec) {
        // Collects only the fields whose lines are present; a field with no line stays out of cv,
        // so that column is not set by the insert.
        ContentValues cv = new ContentValues();
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);
        try {
            // The id passed in is stored explicitly, so the inserted row keeps the id it was
            // exported with rather than receiving a new one.
            cv.put(activity.getResources().getString(R.string.tc_id), id);

            // Each line is tested against the markers in turn and stops at the first match through
            // continue. A line that matches no marker is ignored.
            for (String line : rec) {
                // The value is the text after the first ">" in the line, decoded from Base64 and
                // then converted by field type. Fields 0, 2, 4 and 5 become Long; 19 and 20 become
                // Integer; 12 to 15, 21 and 22 become Double; the rest stay text.
                if (line.startsWith(lt +"0"+ gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_complete_ts),
                        Long.valueOf(BackupManager.decodeBase64(
                           line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                // Text fields are decoded and stored without any parsing, so they cannot raise a
                // number-format error.
                if (line.startsWith(lt +"1"+ gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_title),
                        BackupManager.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                    continue;
                }
                if (line.startsWith(lt +"2"+ gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_td_due_ts),
                        Long.valueOf(BackupManager.decodeBase64(
                           line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                if (line.startsWith(lt +"3"+ gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_grp_name),
                        BackupManager.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                    continue;
                }
                if (line.startsWith(lt +"4"+ gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_from_ts),
                        Long.valueOf(BackupManager.decodeBase64(
                           line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                if (line.startsWith(lt +"5"+ gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_to_ts),
                           Long.valueOf(BackupManager.decodeBase64(
                              line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                if (line.startsWith(lt +"6"+ gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_dur),
                        BackupManager.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                    continue;
                }
                if (line.startsWith(lt +"7"+ gt)) {
                    cv.put( activity.getResources().getString(R.string.tc_hist_desc),
                        BackupManager.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                    continue;
                }
                if (line.startsWith(lt +"8"+ gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_progress),
                        BackupManager.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                    continue;
                }
                if (line.startsWith(lt +"9"+ gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_closing_comment),
                        BackupManager.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                    continue;
                }
                // Two-digit markers are tested after the single-digit ones; the gt resource
                // follows the digits in every prefix, so the markers for 1 and 10 are written
                // differently.
                if (line.startsWith(lt +"10" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_participants_text),
                        BackupManager.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                    continue;
                }
                if (line.startsWith(lt +"11" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_services_text),
                        BackupManager.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                    continue;
                }
                // for Payment values
                if (line.startsWith(lt +"12" + gt)) {
                    // A decoded "12.5" becomes Double 12.5; text that is not a number makes
                    // Double.valueOf throw NumberFormatException, which the catch below turns into
                    // skipping the whole record.
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentTotal),
                            Double.valueOf(BackupManager.decodeBase64(
                            line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                if (line.startsWith(lt +"13" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentDiscount),
                            Double.valueOf(BackupManager.decodeBase64(
                            line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                if (line.startsWith(lt +"14" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentAdvance),
                            Double.valueOf(BackupManager.decodeBase64(
                            line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                if (line.startsWith(lt +"15" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentDeposit),
                            Double.valueOf(BackupManager.decodeBase64(
                            line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                // The unit is kept as decoded text, matching how readValues reads it with
                // getString.
                if (line.startsWith(lt +"16" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentUnit),
                            BackupManager.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                    continue;
                }
                // end of Payment

                if (line.startsWith(lt +"17" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_employee_text),
                        BackupManager.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                    continue;
                }
                if (line.startsWith(lt +"18" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_resource_text),
                           BackupManager.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                    continue;
                }
                // Integer.valueOf rejects decimal text such as "2.0", and that would discard the
                // whole record.
                if (line.startsWith(lt +"19" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_adults_cnt),
                        Integer.valueOf(BackupManager.decodeBase64(
                           line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                if (line.startsWith(lt +"20" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_children_cnt),
                        Integer.valueOf(BackupManager.decodeBase64(
                           line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                if (line.startsWith(lt +"21" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_loc_lat),
                        Double.valueOf(BackupManager.decodeBase64(
                           line.substring(line.indexOf(">")+1, line.length()))));
                    continue;
                }
                // This is the last marker, so no continue is needed.
                if (line.startsWith(lt +"22" + gt)) {
                    cv.put(activity.getResources().getString(R.string.tc_hist_rsv_loc_lon),
                        Double.valueOf(BackupManager.decodeBase64(
                           line.substring(line.indexOf(">")+1, line.length()))));
                }
            } // end of For Loop
        } catch (Exception e) {
            // Any exception thrown while decoding or converting a line discards every field
            // gathered so far, so no partial row is written.
            cv = null;
        }
        if (cv != null ) {
           // insert runs outside the try, so a SQLException from insertOrThrow, such as one for an
           // id already present, reaches the caller instead of being swallowed.
           insert( cv, activity, mDbh );
        }
    }

    /**
     * Writes the columns in cv to the row whose BaseColumns._ID equals rowId; keys absent from cv
     * leave their columns unchanged.
     */
    public static synchronized boolean update4(
            long rowId, ContentValues cv, Activity activity, DatabaseHelper mDbh ) {
        String tblName = activity.getResources().getString(R.string.db_tbl_history);
        String whereClause = "" + BaseColumns._ID + " = ?";
        // The id is bound as text, for example "7" for rowId 7.
        String whereArgs[] = { "" + rowId};
        SQLiteDatabase db = mDbh.getWritableDatabase();
        // The count of updated rows is discarded, so the method returns true even when no row had
        // this id.
        db.update(tblName, cv, whereClause, whereArgs);
        return true;
    }
}
