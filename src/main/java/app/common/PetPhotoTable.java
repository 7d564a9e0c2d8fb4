/*
 * Reads and writes rows of the pet photo table through SQLiteDatabase, taking every table and
 * column name from string resources of the given Activity. Reads return ContentValues or lists of
 * ReservationPetRow, and these are null rather than empty when nothing matches. serializeAll and
 * parseAndInsert form a backup round trip, where numbered tags 0 to 3 carry the Base64-encoded pet
 * id, file name, title and description. resetRdbIds gives every row an rdb id of -1, and
 * deleteUnsynced removes the rows that still have it. reassignPetId moves rows whose pet id is -1
 * onto a real pet.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class PetPhotoTable{
    /**
     * Primary key column used by every lookup here; parseAndInsert writes the backed-up id into
     * it, so a restore keeps the original ids.
     */
    static String idColumn = BaseColumns._ID;

    /**
     * Writes -1 into the rdb id column of every row, since the update has no where clause;
     * deleteUnsynced later removes any row that still holds -1.
     */
    public static void resetRdbIds(Activity act, DatabaseHelper dbh){
        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);
        ContentValues values = new ContentValues();
        values.put(act.getResources().getString(R.string.tc_rdb_id), -1);
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.update(tblName, values, null, null);
    }

    /**
     * Empties the table. SQLiteDatabase.delete returns a row count, which is zero or more, so the
     * result is true whenever the call returns without throwing.
     */
    public static boolean deleteAll(Activity act, DatabaseHelper dbh){
        boolean delete = false;
        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);
        SQLiteDatabase db = dbh.getWritableDatabase();
        int nrows = db.delete(tblName, null, null);
        if (nrows >= 0){
            delete = true;
        }
        return delete;
    }

    /**
     * Removes the photos of one pet. The photo files are handled first, while the rows with this
     * pet id are still in the table.
     */
    public static void deleteByPetId(long petId, Activity act, DatabaseHelper dbh){
        PhotoHelper.deleteAllPhotoFiles(petId, act, dbh);
        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);
        String strColIdName = act.getResources().getString(R.string.tc_petphoto_petId) + " = ?";
        String[] strColIdParams = {"" + petId};
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(tblName, strColIdName, strColIdParams);
    }

    /**
     * Removes one photo by primary key after its file step; the result is true even when no row
     * had that id.
     */
    public static boolean deleteById(long petPhotoId, Activity act, DatabaseHelper dbh){
        boolean delete = false;
        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);
        String[] strColIdParams = {"" + petPhotoId};
        PhotoHelper.deletePhotoFile(petPhotoId, act, dbh);
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(tblName, "_id = ?", strColIdParams);
        delete = true;
        return delete;
    }

    /**
     * Builds one backup string per row: a record tag carrying the _id, then fields 0 to 3, each
     * Base64-encoded between its opening and closing tags. The result is null, not an empty list,
     * when the table has no rows. A null pet id is written as the text "null", because "" + null
     * comes before the encoding. A null file name, title or description is left out.
     */
    public static ArrayList<String> serializeAll(Activity act, DatabaseHelper dbh){
        ArrayList<String> vals = new ArrayList<String>();
        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);
        String rtagPetVacc = act.getResources().getString(R.string.a11f);
        String[] cols = {idColumn};
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor mCursor = db.query(tblName, cols, null, null, null, null, null, null);
        String ltInc = act.getResources().getString(R.string.lt);
        String ltxcCls = act.getResources().getString(R.string.nlt);
        String gtxcCls = act.getResources().getString(R.string.gt);
        String drInc = act.getResources().getString(R.string.dr);
        String drxcCls = act.getResources().getString(R.string.ndr);
        String tagsStartPartInc = act.getResources().getString(R.string.ltt);
        String tagsStartPartExc = act.getResources().getString(R.string.nltt);
        String inc = "";
        // The table's opening tag is put in front of the first record only.
        inc += tagsStartPartInc + rtagPetVacc + tagsStartPartExc;
        int ri = 0;
        if (mCursor != null && mCursor.moveToFirst()){
            do {
                // Only ids are queried here; readValues then runs a second query for each row to
                // fetch its fields.
                Long id = new Long(mCursor.getLong(mCursor.getColumnIndex(idColumn)));
                inc += drInc + id + gtxcCls;

                ContentValues values = readValues(id, act, dbh);

                ReservationPetRow row = new ReservationPetRow(new Long(id), values);
                inc += ltInc + "0" + gtxcCls + BackupFile.encodeBase64("" + row.getValues().getAsLong(act.getResources().getString(R.string.tc_petphoto_petId))) + ltxcCls + "0" + gtxcCls;
                String fname = row.getValues().getAsString(act.getResources().getString(R.string.tc_petphoto_fname));
                String title = row.getValues().getAsString(act.getResources().getString(R.string.tc_petphoto_title));
                String descr = row.getValues().getAsString(act.getResources().getString(R.string.tc_petphoto_descr));
                // Fields 1 to 3 are optional, so a photo with only a file name produces a record
                // with tags 0 and 1 only.
                if (fname != null)
                    inc += ltInc + "1" + gtxcCls + BackupFile.encodeBase64(fname) + ltxcCls + "1" + gtxcCls;
                if (title != null)
                    inc += ltInc + "2" + gtxcCls + BackupFile.encodeBase64(title) + ltxcCls + "2" + gtxcCls;
                if (descr != null)
                    inc += ltInc + "3" + gtxcCls + BackupFile.encodeBase64(descr) + ltxcCls + "3" + gtxcCls;
                inc += drxcCls;
                // Records are stored in cursor order; ri equals the list size, so each add
                // appends.
                vals.add(ri++, inc);
                // the table header only precedes the first record
                inc = "";
            } while (mCursor.moveToNext());
        } else { vals = null; }
        if (mCursor != null){ mCursor.close(); }
        return vals;
    }

    /**
     * Fetches one row by primary key into ContentValues keyed by the resource column names,
     * without the _id itself. Returns null when no row has that id, and this is the only way the
     * result is null.
     */
    public static ContentValues readValues(long petPhotoId, Activity act, DatabaseHelper dbh){
        ContentValues vals = new ContentValues();
        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);
        String[] cols = {"*"};
        String colIdName = "_id = ?";
        String[] colIdParams = {"" + petPhotoId};

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor mCursor = db.query(tblName, cols, colIdName, colIdParams, null, null, null, null);
        if (mCursor != null && mCursor.moveToFirst()){
            vals.put(act.getResources()
                            .getString(R.string.tc_petphoto_petId),
                    mCursor.getLong(mCursor.getColumnIndex(act.getResources().getString(R.string.tc_petphoto_petId))));
            vals.put(act.getResources().getString(R.string.tc_petphoto_fname),
                    mCursor.getString(mCursor.getColumnIndex(act.getResources().getString(R.string.tc_petphoto_fname))));
            vals.put(act.getResources().getString(R.string.tc_petphoto_title),
                    mCursor.getString(mCursor.getColumnIndex(act.getResources().getString(R.string.tc_petphoto_title))));
            vals.put(act.getResources().getString(R.string.tc_petphoto_descr),
                    mCursor.getString(mCursor.getColumnIndex(act.getResources().getString(R.string.tc_petphoto_descr))));
        } else { vals = null; }
        if (mCursor != null){ mCursor.close(); }

        return vals;
    }

    /**
     * Returns the photos of one pet, or of every pet when petId is -9999, as rows that pair each
     * _id with its four field values in cursor order. Returns null rather than an empty list when
     * nothing matches.
     */
    public static ArrayList<ReservationPetRow> queryByPetId(long petId, Activity act, DatabaseHelper dbh){
        ArrayList<ReservationPetRow> vals = new ArrayList<ReservationPetRow>();

        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);

        String[] cols = {"*"};
        String strColIdName = act.getResources().getString(R.string.tc_petphoto_petId) + " = ?";
        String[] strColIdParams = {"" + petId};
        // -9999 selects the rows of all pets
        if (petId == -9999L){
            strColIdName = null;
            strColIdParams = null;
        }

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor mCursor = db.query(tblName, cols, strColIdName, strColIdParams, null, null, null, null);
        int row = 0;
        if (mCursor != null && mCursor.moveToFirst()){
            do {
                Long id = new Long(mCursor.getLong(mCursor.getColumnIndex(idColumn)));

                ContentValues values = new ContentValues();
                values.put(act.getResources()
                                .getString(R.string.tc_petphoto_petId),
                        mCursor.getLong(mCursor.getColumnIndex(act.getResources().getString(R.string.tc_petphoto_petId))));
                values.put(act.getResources().getString(R.string.tc_petphoto_fname),
                        mCursor.getString(mCursor.getColumnIndex(act.getResources().getString(R.string.tc_petphoto_fname))));
                values.put(act.getResources().getString(R.string.tc_petphoto_title),
                        mCursor.getString(mCursor.getColumnIndex(act.getResources().getString(R.string.tc_petphoto_title))));
                values.put(act.getResources().getString(R.string.tc_petphoto_descr),
                        mCursor.getString(mCursor.getColumnIndex(act.getResources().getString(R.string.tc_petphoto_descr))));

                ReservationPetRow ppRow = new ReservationPetRow(new Long(id), values);

                vals.add(row ++, ppRow);
            } while (mCursor.moveToNext());
        } else { vals = null; }
        if (mCursor != null){ mCursor.close(); }
        return vals;
    }

    /**
     * Returns the new row id; insertOrThrow reports a failure as an SQLException instead of
     * returning -1.
     */
    public static long insert(ContentValues vals, Activity act, DatabaseHelper dbh){
        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);
        SQLiteDatabase db = dbh.getWritableDatabase();
        return db.insertOrThrow(tblName, null, vals);
    }

    /**
     * Rebuilds one row from the lines of one backed-up record and inserts it with the given id as
     * its _id. Each line is matched by its opening tag, 0 to 3, and everything after its first '>'
     * is Base64-decoded, so lines are expected without their closing tags. Lines with any other
     * start are skipped, and a column with no line is left out of the insert.
     */
    public static void parseAndInsert(Activity act, DatabaseHelper dbh, long id, String success[], boolean nullInsertParams){
        ContentValues values = new ContentValues();
        String ltInc = act.getResources().getString(R.string.lt);
        String gtxcCls = act.getResources().getString(R.string.gt);
        try {
            values.put(idColumn, id);
            for (int row = 0; row < success.length; row++){
                if (success[row].startsWith(ltInc + "0" + gtxcCls)){
                    // Field 0 must decode to a number. Anything else throws, and the catch below
                    // drops the whole record.
                    values.put(act.getResources().getString(R.string.tc_petphoto_petId)
                            , new Long(BackupFile.decodeBase64(success[row].substring(success[row].indexOf(">") + 1, success[row].length()))));
                } else if (success[row].startsWith(ltInc + "1" + gtxcCls)){
                    values.put(act.getResources().getString(R.string.tc_petphoto_fname)
                            , BackupFile.decodeBase64(success[row].substring(success[row].indexOf(">") + 1, success[row].length())));
                } else if (success[row].startsWith(ltInc + "2" + gtxcCls)){
                    values.put(act.getResources().getString(R.string.tc_petphoto_title)
                                    , BackupFile.decodeBase64(success[row].substring(success[row].indexOf(">") + 1, success[row].length())));
                } else if (success[row].startsWith(ltInc + "3" + gtxcCls)){
                    values.put(act.getResources().getString(R.string.tc_petphoto_descr)
                                    , BackupFile.decodeBase64(success[row].substring(success[row].indexOf(">") + 1, success[row].length())));
                }
            } //each line in this photo group
        } catch(Exception e){
            // Any parse or decode error discards the record. An error from the insert itself is
            // not caught, because the insert comes after the try.
            values = null;
        }
        if (values != null)
            insert(values, act, dbh);
    }

    /**
     * Deletes every row whose rdb id is still -1, either from resetRdbIds or because nothing
     * changed it afterwards.
     */
    public static void deleteUnsynced(Activity act, DatabaseHelper dbh){
        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);
        String rdbIdCol = act.getResources().getString(R.string.tc_rdb_id);
        String strColIdName = act.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] strColIdParams = {"-1"};
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(tblName, strColIdName, strColIdParams);
    }

    /**
     * Overwrites the given columns of the row with this _id; the result is true whether or not a
     * row matched.
     */
    public static boolean updateById(long id, ContentValues values, Activity act, DatabaseHelper dbh){
        boolean delete = false;
        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);
        String[] strColIdParams = {"" + id};
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.update(tblName, values, "_id = ?", strColIdParams);
        delete = true;
        return delete;
    }

    /**
     * Moves every row whose pet id is -1 onto newPetId. With newPetId 42, a row stored with pet id
     * -1 ends with 42, and rows of other pets are untouched.
     */
    public static void reassignPetId(long newPetId, Activity act, DatabaseHelper dbh){
        String tblName = act.getResources().getString(R.string.db_tbl_petphoto);
        String strColIdName = act.getResources().getString(R.string.tc_petphoto_petId) + " = ?";
        String[] strColIdParams = {"-1"};

        ContentValues values = new ContentValues();
        values.clear();
        values.put(act.getResources().getString(R.string.tc_petphoto_petId), newPetId);

        SQLiteDatabase db = dbh.getWritableDatabase();
        db.update(tblName, values, strColIdName, strColIdParams);
    }
}
