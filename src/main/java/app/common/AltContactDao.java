/*
 * Stores alternate contacts in a SQLite table and converts them to and from a tagged backup text;
 * the table name and every column name come from string resources. listAllAsStrings reads each row
 * id, loads the row through getValues and writes its seven properties as Base64 tagged with
 * indices 0 to 6. parseAndInsert reads those same tags back and inserts the row under its old id.
 * resetRdbIds and deleteUnsaved work as a pair on the rdb id column, and updateParent hands
 * contacts stored with parent -1 to a real parent. Every method opens the database through the
 * given DatabaseHelper on each call.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

/**
 * All members are static; the class keeps no state besides the id column name.
 */
public class AltContactDao {
    /**
     * Row id column used by the listing query and by queryByParent; deleteById, getValues and
     * update3 write "_id" directly in their where clauses instead.
     */
    static String idColumn = "_id";

    /**
     * The update has no where clause, so every row gets -1 in the rdb id column; deleteUnsaved
     * later deletes exactly the rows still holding -1, so only rows whose rdb id is set to another
     * value in between survive it.
     */
    public static void resetRdbIds(Activity caller, DatabaseHelper dbh) {
        String R_db_tbl_altcn = caller.getResources().getString(R.string.db_tbl_altcn);

        ContentValues updateValues = new ContentValues();
        updateValues.put(caller.getResources().getString(R.string.tc_rdb_id), -1);
        dbh.getWritableDatabase().update(R_db_tbl_altcn, updateValues, null, null);

    }

    /**
     * SQLiteDatabase.delete returns the number of rows removed, so an empty table gives 0 and the
     * method still returns true.
     */
    public static boolean deleteAll(Activity caller, DatabaseHelper dbh) {
        String tbl_altcn = caller.getResources().getString(R.string.db_tbl_altcn);
        int result = dbh.getWritableDatabase().delete(tbl_altcn, null, null);
        return (result >= 0);
    }

    /**
     * The id is bound as text: parentId 12 gives the clause "<parent column> = ?" with the single
     * argument "12".
     */
    public static void deleteByParent(long parentId, Activity caller, DatabaseHelper dbh) {
        String R_db_tbl_altcn = caller.getResources().getString(R.string.db_tbl_altcn);
        String tc_altcn_parentusr_dbId = caller.getResources().getString(R.string.tc_altcn_parentusr_dbId);
        String whereClause = tc_altcn_parentusr_dbId + " = ?";
        String[] whereArgs = {parentId + ""};

        dbh.getWritableDatabase().delete(R_db_tbl_altcn, whereClause, whereArgs);
    }

    /**
     * Returns true whether or not a row with that _id existed.
     */
    public static boolean deleteById(long id, Activity caller, DatabaseHelper dbh) {
        String tbl_altcn = caller.getResources().getString(R.string.db_tbl_altcn);
        String[] whereArgs = new String[1];
        whereArgs[0] = "" + id;
        dbh.getWritableDatabase().delete(tbl_altcn, "_id = ?", whereArgs);
        return (true);
    }

    /**
     * Builds one backup string per row, or returns null when the cursor is null or the table is
     * empty, so callers must check for null rather than for an empty list. Only _id is queried
     * here; the other columns come from a second query per row through getValues, and rows come in
     * whatever order the database returns since there is no ORDER BY.
     */
    public static ArrayList<String> listAllAsStrings(Activity caller, DatabaseHelper dbh) {
        ArrayList<String> result = new ArrayList<String>();

        String R_db_tbl_altcn = caller.getResources().getString(R.string.db_tbl_altcn);
        String a4f = caller.getResources().getString(R.string.a4f);

        String[] columns = new String[1];
        columns[0] = idColumn;
        Cursor cur = dbh.getReadableDatabase().query(R_db_tbl_altcn, columns, null, null, null, null, null, null);

        //begin serialization
        int iterator = 0;
        Long id = null;
        String g_t = caller.getResources().getString(R.string.gt);
        String d_r = caller.getResources().getString(R.string.dr);
        String nd_r = caller.getResources().getString(R.string.ndr);
        String ltt = caller.getResources().getString(R.string.ltt);
        String nltt = caller.getResources().getString(R.string.nltt);
        //header tag, only in front of the first record
        String serializedRec = ltt + a4f + nltt;
        if (null != cur && cur.moveToFirst()) {
            do {
                int idColIdx = 0;
                idColIdx = cur.getColumnIndex(idColumn);
                id = cur.getLong(idColIdx);
                // Each record opens with the row id between the d_r and g_t tags, in plain text
                // rather than Base64, ahead of its seven tagged properties.
                serializedRec += d_r + id + g_t;  //id
                // The tags 0 to 6 written below are the same ones parseAndInsert matches, so
                // indices and their columns must stay in step between the two methods.
                ContentValues values = getValues(id, caller, dbh);

                // Values are turned into strings before encoding; a null text column is written
                // as an empty string.
                ReservationPetRow altContact = new ReservationPetRow(id, values);
                //parentUser id
                serializedRec += caller.getResources().getString(R.string.lt) + "0" + caller.getResources().getString(R.string.gt)
                        + BackupFile.encodeBase64("" + altContact.getValues().getAsLong(caller.getResources().getString(R.string.tc_altcn_parentusr_dbId)))
                        + caller.getResources().getString(R.string.nlt) + "0" + caller.getResources().getString(R.string.gt);
                //referenced user id
                serializedRec += caller.getResources().getString(R.string.lt) + "1" + caller.getResources().getString(R.string.gt)
                        + BackupFile.encodeBase64("" + altContact.getValues().getAsLong(caller.getResources().getString(R.string.tc_altcn_refusr_dbId)))
                        + caller.getResources().getString(R.string.nlt) + "1" + caller.getResources().getString(R.string.gt);
                //res.Sname
                serializedRec += caller.getResources().getString(R.string.lt) + "2" + caller.getResources().getString(R.string.gt)
                        + BackupFile.encodeBase64(altContact.getValues().getAsString(caller.getResources().getString(R.string.tc_altcn_sname)))
                        + caller.getResources().getString(R.string.nlt) + "2" + caller.getResources().getString(R.string.gt);
                //res.name
                serializedRec += caller.getResources().getString(R.string.lt) + "3" + caller.getResources().getString(R.string.gt)
                        + BackupFile.encodeBase64(altContact.getValues().getAsString(caller.getResources().getString(R.string.tc_altcn_name)))
                        + caller.getResources().getString(R.string.nlt) + "3" + caller.getResources().getString(R.string.gt);
                //res.tel
                serializedRec += caller.getResources().getString(R.string.lt) + "4" + caller.getResources().getString(R.string.gt)
                        + BackupFile.encodeBase64(altContact.getValues().getAsString(caller.getResources().getString(R.string.tc_altcn_tel)))
                        + caller.getResources().getString(R.string.nlt) + "4" + caller.getResources().getString(R.string.gt);
                //res.address
                serializedRec += caller.getResources().getString(R.string.lt) + "5" + caller.getResources().getString(R.string.gt)
                        + BackupFile.encodeBase64(altContact.getValues().getAsString(caller.getResources().getString(R.string.tc_altcn_address)))
                        + caller.getResources().getString(R.string.nlt) + "5" + caller.getResources().getString(R.string.gt);
                //res.note
                serializedRec += caller.getResources().getString(R.string.lt) + "6" + caller.getResources().getString(R.string.gt)
                        + BackupFile.encodeBase64(altContact.getValues().getAsString(caller.getResources().getString(R.string.tc_altcn_note)))
                        + caller.getResources().getString(R.string.nlt) + "6" + caller.getResources().getString(R.string.gt);

                // Closes the record; with two rows of ids 3 and 7 the list holds header + d_r 3
                // g_t + seven properties + nd_r, then the same shape for 7 without the header.
                serializedRec += nd_r;

                //add to list
                result.add(iterator++, serializedRec);
                // Emptying the buffer after the first add is what keeps the header off every later
                // record.
                serializedRec = "";
            } while (cur.moveToNext());
        } else {
            result = null;
        }
        if (cur != null) {
            cur.close();
        }
        return (result);
    }

    /**
     * Loads one row by _id into a ContentValues keyed by the resource column names, the two id
     * columns as longs and the five text columns as strings; returns null when no row has that id.
     * The query selects every column, but only these seven are copied, so _id itself is not in the
     * result.
     */
    public static ContentValues getValues(long id, Context caller, DatabaseHelper dbh) {
        ContentValues values = new ContentValues();

        String R_db_tbl_altcn = caller.getResources().getString(R.string.db_tbl_altcn);

        String[] columns = new String[1];
        columns[0] = "*";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = id + "";

        Cursor cur = dbh.getReadableDatabase().query(R_db_tbl_altcn, columns, "_id = ?", selectionArgs, null, null, null, null);
        if (null != cur && cur.moveToFirst()) {
            //put properties here
            values.put(caller.getResources().getString(R.string.tc_altcn_parentusr_dbId), (cur.getLong(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_parentusr_dbId)))));
            values.put(caller.getResources().getString(R.string.tc_altcn_refusr_dbId), (cur.getLong(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_refusr_dbId)))));
            values.put(caller.getResources().getString(R.string.tc_altcn_sname), cur.getString(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_sname))));
            values.put(caller.getResources().getString(R.string.tc_altcn_name), cur.getString(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_name))));
            values.put(caller.getResources().getString(R.string.tc_altcn_tel), cur.getString(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_tel))));
            values.put(caller.getResources().getString(R.string.tc_altcn_address), cur.getString(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_address))));
            values.put(caller.getResources().getString(R.string.tc_altcn_note), cur.getString(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_note))));
        } else {
            values = null;
        }
        if (cur != null) {
            cur.close();
        }
        return (values);
    }

    /**
     * Returns contacts as ReservationPetRow objects, each built from the row _id and the same
     * seven values getValues reads; unlike listAllAsStrings, no matching rows gives an empty list,
     * never null.
     */
    public static ArrayList<ReservationPetRow> queryByParent(long parentId, Context caller, DatabaseHelper dbh) {
        ArrayList<ReservationPetRow> result = new ArrayList<ReservationPetRow>();
        ContentValues values = new ContentValues();

        String R_db_tbl_altcn = caller.getResources().getString(R.string.db_tbl_altcn);

        String[] columns = new String[1];
        columns[0] = "*";
        // COLLATE NOCASE binds only to the name term, so rows sort by surname with the column's
        // own collation and then by name ignoring case.
        String orderBy = caller.getResources().getString(R.string.tc_altcn_sname) + "," + caller.getResources().getString(R.string.tc_altcn_name) + " COLLATE NOCASE";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = "" + parentId;
        String selection = caller.getResources().getString(R.string.tc_altcn_parentusr_dbId) + " = ?";
        //-9999 lists the contacts of all parents
        if (parentId == -9999L) {
            // With both selection and its arguments null the query has no where clause at all.
            selection = null;
            selectionArgs = null;
        }
        Cursor cur = dbh.getReadableDatabase().query(R_db_tbl_altcn, columns, selection, selectionArgs, null, null, orderBy, null);
        Long id = null;

        if (null != cur && cur.moveToFirst()) {
            int iterator = 0;
            do {
                id = cur.getLong(cur.getColumnIndex(idColumn)); //individual alternate contact
                values = new ContentValues();
                //include parentUserId as detail to the alternate contact (this info is important)
                values.put(caller.getResources().getString(R.string.tc_altcn_parentusr_dbId), (cur.getLong(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_parentusr_dbId)))));
                values.put(caller.getResources().getString(R.string.tc_altcn_refusr_dbId), (cur.getLong(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_refusr_dbId)))));
                values.put(caller.getResources().getString(R.string.tc_altcn_sname), cur.getString(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_sname))));
                values.put(caller.getResources().getString(R.string.tc_altcn_name), cur.getString(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_name))));
                values.put(caller.getResources().getString(R.string.tc_altcn_tel), cur.getString(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_tel))));
                values.put(caller.getResources().getString(R.string.tc_altcn_address), cur.getString(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_address))));
                values.put(caller.getResources().getString(R.string.tc_altcn_note), cur.getString(cur.getColumnIndex(caller.getResources().getString(R.string.tc_altcn_note))));
                ReservationPetRow row = new ReservationPetRow(id, values);

                //map to ReservationPetRow
                result.add(iterator++, row);
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        return result;
    }

    //insert/add
    public static long insert(ContentValues initialValues, Activity caller, DatabaseHelper dbh) {
        String R_db_tbl_altcn = caller.getResources().getString(R.string.db_tbl_altcn);
        // insertOrThrow returns the new row id, or throws an SQLException when the table rejects
        // the row.
        return dbh.getWritableDatabase().insertOrThrow(R_db_tbl_altcn, null, initialValues);
    }

    /**
     * Rebuilds one contact from a backup record: recId becomes the row's _id, and each element of
     * recProps is matched on its leading lt + index + gt tag, 0 to 6. Elements with no matching
     * tag are ignored, and a property missing from recProps is left out of the insert. An
     * exception while decoding drops the whole record without notice, while an exception from the
     * insert itself is outside the try and reaches the caller.
     */
    public static void parseAndInsert(Activity caller, DatabaseHelper dbh, long recId, String[] recProps, boolean insertIfNotFound) {
        ContentValues values = new ContentValues();
        //reconstitute new records

        //extract values for db table.
        String lt = caller.getResources().getString(R.string.lt);
        String g_t = caller.getResources().getString(R.string.gt);
        try {
            {
                // The restored row keeps its backed-up id instead of receiving a new one.
                values.put(idColumn, recId);

                //load record ids and values
                String singlePropertySerialized = "";
                for (String recProperty : recProps) {
                    Long longObj = null;

                    if (recProperty.startsWith(lt + "0" + g_t)) { //props begin
                        // The payload is the text after the first '>' in the element, decoded from
                        // Base64; an element tagged 0 whose payload decodes to "12" gives parent
                        // id 12.
                        singlePropertySerialized = recProperty.substring(recProperty.indexOf(">") + 1, recProperty.length());
                        // new Long throws NumberFormatException on non-numeric text, which the
                        // catch below turns into a skipped record.
                        longObj = new Long(BackupFile.decodeBase64(singlePropertySerialized));
                        values.put(caller.getResources().getString(R.string.tc_altcn_parentusr_dbId), longObj);
                    } else if (recProperty.startsWith(lt + "1" + g_t)) {
                        singlePropertySerialized = recProperty.substring(recProperty.indexOf(">") + 1, recProperty.length());
                        longObj = new Long(BackupFile.decodeBase64(singlePropertySerialized));
                        values.put(caller.getResources().getString(R.string.tc_altcn_refusr_dbId), longObj);
                    } else if (recProperty.startsWith(lt + "2" + g_t)) {
                        singlePropertySerialized = recProperty.substring(recProperty.indexOf(">") + 1, recProperty.length());
                        values.put(caller.getResources().getString(R.string.tc_altcn_sname), BackupFile.decodeBase64(singlePropertySerialized));
                    } else if (recProperty.startsWith(lt + "3" + g_t)) {
                        singlePropertySerialized = recProperty.substring(recProperty.indexOf(">") + 1, recProperty.length());
                        values.put(caller.getResources().getString(R.string.tc_altcn_name), BackupFile.decodeBase64(singlePropertySerialized));
                    } else if (recProperty.startsWith(lt + "4" + g_t)) {
                        singlePropertySerialized = recProperty.substring(recProperty.indexOf(">") + 1, recProperty.length());
                        values.put(caller.getResources().getString(R.string.tc_altcn_tel), BackupFile.decodeBase64(singlePropertySerialized));
                    } else if (recProperty.startsWith(lt + "5" + g_t)) {
                        singlePropertySerialized = recProperty.substring(recProperty.indexOf(">") + 1, recProperty.length());
                        values.put(caller.getResources().getString(R.string.tc_altcn_address), BackupFile.decodeBase64(singlePropertySerialized));
                    } else if (recProperty.startsWith(lt + "6" + g_t)) {
                        singlePropertySerialized = recProperty.substring(recProperty.indexOf(">") + 1, recProperty.length());
                        values.put(caller.getResources().getString(R.string.tc_altcn_note), BackupFile.decodeBase64(singlePropertySerialized));
                    }
                }
            }
        } catch (Exception e) {
            // Null marks the record as unusable so the insert below is skipped.
            values = null;
        }
        if (null != values) {
            insert(values, caller, dbh);
        }
    }

    /**
     * Removes the rows that still carry the -1 written by resetRdbIds; the -1 is bound as a text
     * argument and compared with the column.
     */
    public static void deleteUnsaved(Activity caller, DatabaseHelper dbh) {
        String tbl_altcn = caller.getResources().getString(R.string.db_tbl_altcn);
        String fld_rdbId = caller.getResources().getString(R.string.tc_rdb_id);

        fld_rdbId = caller.getResources().getString(R.string.tc_rdb_id);
        String whereClause = fld_rdbId + " = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = "-1";

        //delete all records whose rdb id is -1
        dbh.getWritableDatabase().delete(tbl_altcn, whereClause, whereArgs);
    }

    /**
     * Overwrites only the columns present in values on the row with this _id, and returns true
     * even when no row matched.
     */
    public static boolean update3(long id, ContentValues values, Activity caller, DatabaseHelper dbh) {
        String R_db_tbl_altcn = caller.getResources().getString(R.string.db_tbl_altcn);

        String[] selectionArgs = new String[1];
        selectionArgs[0] = id + "";

        dbh.getWritableDatabase().update(R_db_tbl_altcn, values, "_id = ?", selectionArgs);
        return (true);

    }

    //assigns the given parent to the contacts whose parent id is -1
    public static void updateParent(long clinetId, Activity caller, DatabaseHelper dbh) {
        String pt_rdbId_ClientCurrent = caller.getResources().getString(R.string.tc_altcn_parentusr_dbId);

        String tbl_da = caller.getResources().getString(R.string.db_tbl_altcn);
        String fld_cl = caller.getResources().getString(R.string.tc_altcn_parentusr_dbId);
        String whereClause = fld_cl + " = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = "-1";

        ContentValues values = new ContentValues();
        values.clear();
        values.put(pt_rdbId_ClientCurrent, clinetId);

        // With clinetId 42, every contact whose parent column is -1 now has parent 42; contacts
        // already under another parent are untouched.
        dbh.getWritableDatabase().update(tbl_da, values, whereClause, whereArgs);
    }
}
