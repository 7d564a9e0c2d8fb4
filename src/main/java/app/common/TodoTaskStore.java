/*
 * Reads and writes rows of the to-do task table through DatabaseHelper, with every table and
 * column name looked up from string resources. Besides single-row insert, update, lookup and
 * delete, it supports a backup round trip. listAsEncodedStrings turns each row into a tagged
 * string with Base64 field values, and restoreFromEncoded parses those tagged items back into a
 * row and inserts it under its original id. A sync id column links several methods: resetRdbIds
 * sets it to -1 on every row, and deleteUnsynced and the second clause of deleteExpired remove
 * rows holding -1, so calling resetRdbIds first makes those deletes reach those rows.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;
import java.util.Calendar;

public class TodoTaskStore {
    /**
     * Marks every row as unsynced by writing -1 to the sync id column; the null where clause
     * applies the update to the whole table.
     */
    public static void resetRdbIds(final Activity activity, final DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        ContentValues row = new ContentValues();
        row.put(activity.getResources().getString(R.string.tc_rdb_id),-1);
        dbHelper.getWritableDatabase().update(table,row,null,null);
    }

    /**
     * Deletes every row. delete returns a row count, which is never negative, so the result is
     * true whenever the call returns normally.
     */
    public static boolean deleteAll(final Activity activity, final DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        int n = dbHelper.getWritableDatabase().delete(table, null, null);
        return n >= 0;
    }

    /**
     * Filters on the literal _id column and returns true whether or not a row matched.
     */
    public static boolean deleteById(final long rowId, final Activity activity, final DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String[] whereArgs = new String[1];
        whereArgs[0] = rowId+"";
        dbHelper.getWritableDatabase().delete(table, "_id = ?", whereArgs);
        return true;
    }

    /**
     * Deletes two kinds of rows: tasks with no reservation (rsv id -1) that are done and were due
     * before the cutoff, and tasks tied to a reservation whose sync id is still -1.
     */
    public static boolean deleteExpired(final Activity activity, final DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        // The cutoff is today at 00:00:05 local time, two years back; the milliseconds field keeps
        // its current value because it is not reset. A done, unlinked task due three years ago is
        // deleted, while one due last month stays.
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.HOUR_OF_DAY,0);
        minDate.set(Calendar.MINUTE,0);
        minDate.set(Calendar.SECOND,5);
        minDate.add(Calendar.YEAR,-2);
        String whereClause = "( " + activity.getResources().getString(R.string.tc_todotask_rsv_id) + " == ? AND "
                + activity.getResources().getString(R.string.tc_todotask_due_ts) + " < ? AND "
                + activity.getResources().getString(R.string.tc_todotask_done) + " = ? ) OR ( "
                + activity.getResources().getString(R.string.tc_todotask_rsv_id) + " <> ? AND "
                + activity.getResources().getString(R.string.tc_rdb_id) + " = ? )";
        // The argument order must follow the placeholders in the clause: rsv id, cutoff millis,
        // done flag, rsv id, sync id.
        String[] whereArgs = new String[5];
        whereArgs[0] = "-1";
        whereArgs[1] = minDate.getTimeInMillis()+"";
        whereArgs[2] = "1";
        whereArgs[3] = "-1";
        whereArgs[4] = "-1";
        int n = dbHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
        return n >= 0;
    }

    /**
     * Returns null rather than an empty list when the table has no rows or the cursor is null.
     */
    public static ArrayList<String> listAsEncodedStrings(final Activity activity, final DatabaseHelper dbHelper) {
        ArrayList<String> list = new ArrayList<String>();

        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String splitter = activity.getResources().getString(R.string.a17f);
        String [] tableColumns = new String[1];
        String orderBy = null;

        tableColumns[0] = activity.getResources().getString(R.string.tc_id);
        // Only ids are read here; each row's full values come from a separate getRecordById query
        // per id.
        Cursor c = dbHelper.getReadableDatabase().query(table, tableColumns, null, null, null, null, orderBy, null);

        Long rowId;

        String lt = activity.getResources().getString(R.string.lt);
        String nlt = activity.getResources().getString(R.string.nlt);
        String gt = activity.getResources().getString(R.string.gt);
        String dr = activity.getResources().getString(R.string.dr);
        String ndr = activity.getResources().getString(R.string.ndr);
        String delimFirstStart = activity.getResources().getString(R.string.ltt);
        String delimLastEnd = activity.getResources().getString(R.string.nltt);
        // only the first record carries this header
        String header = delimFirstStart + splitter + delimLastEnd;

        int recordIndex = 0;
        if(c!=null && c.moveToFirst()) {
            do {
                ContentValues row = null;
                rowId = c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_id)));
                // Each record opens with dr, the row id and gt. The first record is also prefixed
                // with the header, which is then cleared so later records start directly with dr.
                String encodedRow = header + dr + rowId + gt;
                header = "";

                row = getRecordById(rowId, activity, dbHelper);
                if(row.getAsLong(activity.getResources().getString(R.string.tc_todotask_due_ts))==-1l) row.getAsLong(activity.getResources().getString(R.string.tc_todotask_subitem_id)).longValue();

                // Fields are written as tagged items in a fixed order: lt plus index plus gt, the
                // Base64 value, then nlt plus index plus gt. The order is 0 due ts, 1 rsv id, 2
                // subitem id, 3 subitem type, 4 done, 5 done ts, 6 title, 7 desc, 8 progress, 9
                // create ts. restoreFromEncoded relies on these same indices. Numeric values are
                // turned into text by string concatenation before encoding.
                ReservationPetRow obj = new ReservationPetRow(rowId, row);
                encodedRow += lt + "0" + gt
                    + BackupFile.encodeBase64("" + obj.getValues().getAsLong(activity.getResources().getString(R.string.tc_todotask_due_ts))) + nlt + "0" + gt;
                encodedRow += lt + "1" + gt
                    + BackupFile.encodeBase64("" + obj.getValues().getAsLong(activity.getResources().getString(R.string.tc_todotask_rsv_id))) + nlt + "1" + gt;
                encodedRow += lt + "2" + gt
                    + BackupFile.encodeBase64("" + obj.getValues().getAsLong(activity.getResources().getString(R.string.tc_todotask_subitem_id))) + nlt + "2" + gt;
                encodedRow += lt + "3" + gt
                    + BackupFile.encodeBase64("" + obj.getValues().getAsInteger(activity.getResources().getString(R.string.tc_todotask_subitem_type))) + nlt + "3" + gt;
                encodedRow += lt + "4" + gt
                    + BackupFile.encodeBase64("" + obj.getValues().getAsInteger(activity.getResources().getString(R.string.tc_todotask_done))) + nlt + "4" + gt;
                encodedRow += lt + "5" + gt
                    + BackupFile.encodeBase64("" + obj.getValues().getAsLong(activity.getResources().getString(R.string.tc_todotask_done_ts))) + nlt + "5" + gt;
                // A null text column is encoded as an empty string.
                encodedRow += lt + "6" + gt
                    + BackupFile.encodeBase64(obj.getValues().getAsString(activity.getResources().getString(R.string.tc_todotask_title))) + nlt + "6" + gt;
                encodedRow += lt + "7" + gt
                    + BackupFile.encodeBase64(obj.getValues().getAsString(activity.getResources().getString(R.string.tc_todotask_desc))) + nlt + "7" + gt;
                encodedRow += lt + "8" + gt
                    + BackupFile.encodeBase64(obj.getValues().getAsString(activity.getResources().getString(R.string.tc_todotask_progress))) + nlt + "8" + gt;
                encodedRow += lt + "9" + gt
                    + BackupFile.encodeBase64("" + obj.getValues().getAsLong(activity.getResources().getString(R.string.tc_create_ts))) + nlt + "9" + gt;

                // ndr closes the record after field 9.
                encodedRow += ndr;

                // recordIndex always equals the current list size, so this appends records in
                // cursor order.
                list.add(recordIndex, encodedRow);
                recordIndex++;
            } while(c.moveToNext());
        } else {
            list = null;
        }
        if(c!=null) c.close();
        return list;
    }

    /**
     * Reads one row by id into ContentValues keyed by the resource column names; the id and sync
     * id columns are not copied. Returns null when no row has that id.
     */
    public static ContentValues getRecordById(final long rowId, final Context context, final DatabaseHelper dbHelper) {
        ContentValues row = new ContentValues();
        String table = context.getResources().getString(R.string.db_tbl_todotask);
        String[] tableColumns = new String[1];
        String whereClause = null;
        String[] whereArgs = null;
        String orderBy = null;

        tableColumns[0]= "*";
        whereClause = context.getResources().getString(R.string.tc_id) + " = ?";
        whereArgs = new String[1];
        whereArgs[0] = rowId + "";

        Cursor c = dbHelper.getReadableDatabase().query(table, tableColumns, whereClause, whereArgs, null, null, orderBy, null);

        if(c!=null && c.moveToFirst()) {
            row.put(context.getResources().getString(R.string.tc_todotask_due_ts), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_todotask_due_ts))));
            row.put(context.getResources().getString(R.string.tc_todotask_rsv_id), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_todotask_rsv_id))));
            row.put(context.getResources().getString(R.string.tc_todotask_subitem_id), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_todotask_subitem_id))));
            row.put(context.getResources().getString(R.string.tc_todotask_subitem_type), c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_todotask_subitem_type))));
            row.put(context.getResources().getString(R.string.tc_todotask_done), c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_todotask_done))));
            row.put(context.getResources().getString(R.string.tc_todotask_done_ts), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_todotask_done_ts))));
            row.put(context.getResources().getString(R.string.tc_todotask_title), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_todotask_title))));
            row.put(context.getResources().getString(R.string.tc_todotask_desc), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_todotask_desc))));
            row.put(context.getResources().getString(R.string.tc_todotask_progress), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_todotask_progress))));
            row.put(context.getResources().getString(R.string.tc_create_ts), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_create_ts))));
        } else {
            row = null;
        }

        if(c!=null) c.close();

        return row;
    }

    /**
     * Loads every row ordered by due timestamp ascending, each wrapped with its id in a
     * ReservationPetRow. Unlike listAsEncodedStrings, it returns an empty list rather than null
     * when there are no rows.
     */
    public static ArrayList<ReservationPetRow> loadAllRecords(final Activity activity, final DatabaseHelper dbHelper) {
        ArrayList<ReservationPetRow> list = new ArrayList<ReservationPetRow>();

        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String[] tableColumns = new String[1];
        String whereClause = null;
        String[] whereArgs = null;
        // Backticks quote the column name so it is treated as an identifier in the ORDER BY
        // clause.
        String orderBy = "`" + activity.getResources().getString(R.string.tc_todotask_due_ts) + "` ASC";

        tableColumns[0]= "*";

        Cursor c = dbHelper.getWritableDatabase().query(table, tableColumns, whereClause, whereArgs, null, null, orderBy, null);

        ReservationPetRow row;
        ContentValues record;

        if(c!=null && c.moveToFirst()) {
            Long rid;
            int i = 0;
            do {
                rid = c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_id)));

                // Uses the same column set as getRecordById; the sync id is not loaded.
                record = new ContentValues();
                record.put(activity.getResources().getString(R.string.tc_todotask_due_ts), c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_due_ts))));
                record.put(activity.getResources().getString(R.string.tc_todotask_rsv_id), c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_rsv_id))));
                record.put(activity.getResources().getString(R.string.tc_todotask_subitem_id), c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_subitem_id))));
                record.put(activity.getResources().getString(R.string.tc_todotask_subitem_type), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_subitem_type))));
                record.put(activity.getResources().getString(R.string.tc_todotask_done), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_done))));
                record.put(activity.getResources().getString(R.string.tc_todotask_done_ts), c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_done_ts))));
                record.put(activity.getResources().getString(R.string.tc_todotask_title), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_title))));
                record.put(activity.getResources().getString(R.string.tc_todotask_desc), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_desc))));
                record.put(activity.getResources().getString(R.string.tc_todotask_progress), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_progress))));

                record.put(activity.getResources().getString(R.string.tc_create_ts), c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_create_ts))));
                row = new ReservationPetRow(rid, record);

                list.add(i, row);
                i++;
            } while(c.moveToNext());
        }

        if(c!=null) c.close();

        return list;
    }

    /**
     * Returns the new row id. insertOrThrow throws SQLException instead of returning -1 when the
     * insert fails, for example on an id that already exists.
     */
    public static long insertRecord(ContentValues row, final Activity activity, final DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        return dbHelper.getWritableDatabase().insertOrThrow(table, null, row);
    }

    /**
     * Rebuilds one row from the tagged items of a record and inserts it with the given id, so the
     * restored row keeps its backed-up id. Items are matched by their lt, index, gt prefix, using
     * the indices written by listAsEncodedStrings. Items with no known prefix are ignored, and
     * fields that never appear are left out of the insert.
     */
    public static void restoreFromEncoded(final Activity activity, final DatabaseHelper dbHelper, final long id, final String[] row, final boolean r) {
        ContentValues resultRow = new ContentValues();
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);
        try {
            resultRow.put(activity.getResources().getString(R.string.tc_id), id);
            // The payload is the text from just after the first '>' to the end of the item,
            // Base64-decoded. Numeric fields are then parsed, so a payload that is not a number
            // throws.
            for(String itm : row) {
                if(itm.startsWith(lt + "0" + gt)) resultRow.put(activity.getResources().getString(R.string.tc_todotask_due_ts), new Long(BackupFile.decodeBase64(itm.substring(itm.indexOf(">") + 1, itm.length()))));
                else if(itm.startsWith(lt + "1" + gt)) resultRow.put(activity.getResources().getString(R.string.tc_todotask_rsv_id), new Long(BackupFile.decodeBase64(itm.substring(itm.indexOf(">")+1, itm.length()))));
                else if(itm.startsWith(lt + "2" + gt)) resultRow.put(activity.getResources().getString(R.string.tc_todotask_subitem_id), new Long(BackupFile.decodeBase64(itm.substring(itm.indexOf(">")+1, itm.length()))));
                else if(itm.startsWith(lt + "3" + gt)) resultRow.put(activity.getResources().getString(R.string.tc_todotask_subitem_type), new Integer(BackupFile.decodeBase64(itm.substring(itm.indexOf(">")+1, itm.length()))));
                else if(itm.startsWith(lt + "4" + gt)) resultRow.put(activity.getResources().getString(R.string.tc_todotask_done), new Integer(BackupFile.decodeBase64(itm.substring(itm.indexOf(">")+1, itm.length()))));
                else if(itm.startsWith(lt + "5" + gt)) resultRow.put(activity.getResources().getString(R.string.tc_todotask_done_ts), new Long(BackupFile.decodeBase64(itm.substring(itm.indexOf(">")+1, itm.length()))));
                else if(itm.startsWith(lt + "6" + gt)) resultRow.put(activity.getResources().getString(R.string.tc_todotask_title), BackupFile.decodeBase64(itm.substring(itm.indexOf(">")+1, itm.length())));
                else if(itm.startsWith(lt + "7" + gt)) resultRow.put(activity.getResources().getString(R.string.tc_todotask_desc), BackupFile.decodeBase64(itm.substring(itm.indexOf(">")+1, itm.length())));
                else if(itm.startsWith(lt + "8" + gt)) resultRow.put(activity.getResources().getString(R.string.tc_todotask_progress), BackupFile.decodeBase64(itm.substring(itm.indexOf(">")+1, itm.length())));
                else if(itm.startsWith(lt + "9" + gt)) resultRow.put(activity.getResources().getString(R.string.tc_create_ts), new Long(BackupFile.decodeBase64(itm.substring(itm.indexOf(">")+1, itm.length()))));
            }
        } catch (Exception e1) {
            // Any decode or parse failure discards the whole row rather than inserting a partial
            // one.
            resultRow = null;
        }
        // The insert sits outside the try, so an insert failure such as an existing id propagates
        // to the caller.
        if(resultRow != null) {
            insertRecord(resultRow, activity, dbHelper);
        }
    }

    /**
     * Returns {id, due ts} of the first row matching the reservation and subitem, or {-1, -1} when
     * none matches. With itemId -1 the due timestamp is ignored; otherwise it must match too. For
     * example, rsvId 7, itemId 3, dueTs 1000 filters on all three columns. rsvId 7 with itemId -1
     * returns the first row for reservation 7 with subitem -1, whatever its due time.
     */
    public static long[] findIdsByReservation(final long rsvId, final long itemId, final long dueTs, final Activity activity, final DatabaseHelper dbHelper) {
        long[] rtval = {-1l,-1l};
        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String [] tableColumns = new String[1];
        String whereClause = null;
        String[] whereArgs = null;
        String orderBy = null;

        tableColumns[0] = "*";

        whereClause = activity.getResources().getString(R.string.tc_todotask_rsv_id) + " = ? AND "
                + activity.getResources().getString(R.string.tc_todotask_subitem_id) + " = ?";
        whereArgs = new String[2];
        whereArgs[0] = rsvId + "";
        whereArgs[1] = itemId + "";

        if(itemId!=-1) {
            whereClause += " AND " + activity.getResources().getString(R.string.tc_todotask_due_ts) + " = ?";
            // The argument array is rebuilt because a third placeholder was appended to the
            // clause.
            whereArgs = new String[3];
            whereArgs[0] = rsvId + "";
            whereArgs[1] = itemId + "";
            whereArgs[2] = dueTs + "";
        }

        Cursor c = dbHelper.getReadableDatabase().query(table, tableColumns, whereClause, whereArgs, null, null, orderBy, null);

        if(c!=null && c.moveToFirst()) {
            rtval[0] = c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_id)));
            rtval[1] = c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_due_ts)));
        }
        if(c!=null) c.close();
        return rtval;
    }

    /**
     * Removes every row whose sync id is -1; right after resetRdbIds, this empties the table.
     */
    public static void deleteUnsynced(final Activity activity, final DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String whereClause = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = "-1";

        dbHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    /**
     * Writes only the columns present in row to the row with that _id, and returns true whether or
     * not a row matched.
     */
    public static boolean updateById(final long rowId, final ContentValues row, final Activity activity, final DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String[] whereArgs = new String[1];
        whereArgs[0] = rowId+"";
        dbHelper.getWritableDatabase().update(table, row, "_id = ?", whereArgs);
        return true;
    }

}
