/*
 * Static helpers over the servant table: lookups by id or by default flag, ordered listings and
 * id-keyed maps built from them, inserts, updates, deletes and a tagged text backup. exportAll
 * writes each row as base64 fields tagged 0 to 9, and updateServantFromStrings reads those tags
 * back and inserts the row, so both must agree on tags and columns. getDefaultServantId and
 * getServantValues open and close their own DatabaseHelper. Every other database method uses the
 * caller's helper and never closes it. Calling clearRdbIds and then deleteUnsynced removes every
 * row whose rdb_id was not set again in between.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ServantDao {


/**
 * Returns the _id of the first row whose default flag is 1, or -1 when no row is flagged. The
 * where clause names the column literally instead of through the string resource used elsewhere,
 * so renaming that resource does not change this query.
 */
public static long getDefaultServantId(Context context){
long result = -1;
	DatabaseHelper dbh;
		dbh = new DatabaseHelper(context);
		String tbl = context.getResources().getString(R.string.db_tbl_servant);
        context.getResources().getString(R.string.tc_servant_is_default);
        String queryWhere = "servant_is_default = ?";
        String[] queryWhereArgs = {"1"};
        String[] querySelect = {
        		"_id", 
        		context.getResources().getString(R.string.tc_servant_is_default),
        		context.getResources().getString(R.string.tc_servant_const_id),
        		};
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.query(tbl, querySelect, queryWhere, queryWhereArgs, null, null, null, null);
		// The loop body breaks at once, so it runs at most once and acts as an if. The id is read
		// with getInt and widened to long.
		while (c.moveToFirst()) {
			result = c.getInt(c.getColumnIndex("_id"));
			break;
		}
		c.close();
		dbh.close();
	return result;
}

/**
 * Opens its own helper and returns an empty ContentValues when no row has dbId. The default flag
 * is copied as a string, unlike the integer reads in getServantById.
 */
public static ContentValues getServantValues(Context context, long dbId) {
	ContentValues result;
	String tbl = context.getResources().getString(R.string.db_tbl_servant);
	String[] querySelect = { "_id",
			context.getResources().getString(R.string.tc_servant_const_id),
			context.getResources().getString(R.string.tc_servant_surname),
			context.getResources().getString(R.string.tc_servant_name),
			context.getResources().getString(R.string.tc_servant_is_default),
	};
	String queryWhere = "_id = ?";
	String[] queryWhereArgs = { dbId + "" };
	DatabaseHelper dbh = new DatabaseHelper(context);
	SQLiteDatabase db = dbh.getReadableDatabase();
	Cursor c = db.query(tbl, querySelect, queryWhere, queryWhereArgs, null,
			null, null);

	result = new ContentValues();
	// This loop also makes a single pass, so only the first matching row is copied.
	while (c.moveToFirst()) {
		result.put("_id",
				c.getInt(c.getColumnIndex("_id")));
		result.put(context.getResources().getString(R.string.tc_servant_const_id),
				c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
		result.put(context.getResources().getString(R.string.tc_servant_surname),
				c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
		result.put(context.getResources().getString(R.string.tc_servant_name),
				c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
		result.put(context.getResources().getString(R.string.tc_servant_is_default),
				c.getString(c.getColumnIndex(context.getResources()
						.getString(R.string.tc_servant_is_default))));
		break;
	}
	c.close();
	dbh.close();
	return result;
}

    /**
     * A public, static and mutable array of sixteen ints starting with -1. A caller that changes
     * an element changes it for every other reader.
     */
    public static int[] indexOrder = {-1, 6, 0, 11, 8, 4, 14, 13, 7, 3, 9, 1, 2, 5, 12, 10};

    //Reset all rdb_ids to -1
    public static void clearRdbIds(Activity activity, DatabaseHelper dbHelper){
        String tableName = activity.getResources().getString(R.string.db_tbl_servant);
        ContentValues values = new ContentValues();
        values.put(activity.getResources().getString(R.string.tc_rdb_id), new Integer(-1));

        // With a null where clause every row gets rdb_id -1. deleteUnsynced later removes the rows
        // still holding -1, so a sync must set rdb_id on each row it keeps between the two calls.
        dbHelper.getWritableDatabase().update(tableName, values, null, null);
    }

    /**
     * The result is true however many rows were deleted.
     */
    public static boolean deleteAll(Activity activity, DatabaseHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_servant);
        // A null where clause deletes every row of the servant table.
        int rowAffected = dbHelper.getWritableDatabase().delete(tableName, null, null);
        if(rowAffected >=0) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns one string per servant row, in the order the query yields rows, or null when the
     * table has no rows. The first string also carries the header, so joining the list in order
     * gives the full backup text. With two rows, the list holds the header plus record 1, then
     * record 2 alone.
     */
    public static ArrayList<String> exportAll(Activity activity, DatabaseHelper dbHelper) {
        ArrayList arrayList = new ArrayList<String>();

        String tableName = activity.getResources().getString(R.string.db_tbl_servant);
        // a2f is placed in the header between ltt and nltt.
        String a2f = activity.getResources().getString(R.string.a2f);

        String[] columns = new String[1];
        columns[0] = activity.getResources().getString(R.string.tc_id);
        // Only ids are read here. Each row's fields come from a second query through
        // getServantById, whose column keys must match the ones read below.
        Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, null, null, null, null, null, null);

        String lt = activity.getResources().getString(R.string.lt);
        String nlt = activity.getResources().getString(R.string.nlt);
        String gt = activity.getResources().getString(R.string.gt);

        String dr = activity.getResources().getString(R.string.dr);
        String ndr = activity.getResources().getString(R.string.ndr);

        // backupString starts out as the header, so the first record appended to it becomes header
        // plus record. After each record it is reset to empty.
        String backupString = activity.getResources().getString(R.string.ltt)  +
                a2f + activity.getResources().getString(R.string.nltt);

        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_id))));
                // Each record opens with dr, the row id and gt, and closes with ndr after field 9.
                backupString += dr + id + gt;

                // getServantById queries the row again by id to fetch every field, and pRow wraps
                // its result together with the id.
                ContentValues contentValues = getServantById(id, activity, dbHelper);
                ReservationPetRow pRow = new ReservationPetRow(id, contentValues);

                // Tags 0 to 9 are the format read by updateServantFromStrings. A tag number must
                // not change without changing both methods. The "" + value step turns a null
                // number into the text null before encoding; a null text is encoded as an
                // empty string.
                backupString += lt + "0"+gt+ BackupFile.encodeBase64(""+pRow.getValues().getAsInteger(
                        activity.getResources().getString(R.string.tc_servant_phonebook_id))) + nlt + "0"+gt;
                backupString += lt + "1"+gt+BackupFile.encodeBase64(pRow.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_servant_surname))) + nlt + "1"+gt;
                backupString += lt + "2"+gt+BackupFile.encodeBase64(pRow.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_servant_name))) + nlt + "2"+gt;
                backupString += lt + "3"+gt+BackupFile.encodeBase64(pRow.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_servant_tel_no))) + nlt + "3"+gt;
                backupString += lt + "4"+gt+BackupFile.encodeBase64(pRow.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_servant_email))) + nlt + "4"+gt;
                backupString += lt + "5"+gt+BackupFile.encodeBase64(pRow.getValues().getAsString(
                        activity.getResources().getString(R.string.tc_servant_note))) + nlt + "5"+gt;
                backupString += lt + "6"+gt+BackupFile.encodeBase64(""+pRow.getValues().getAsInteger(
                        activity.getResources().getString(R.string.tc_servant_is_default))) + nlt + "6"+gt;
                backupString += lt + "7"+gt+BackupFile.encodeBase64(""+pRow.getValues().getAsInteger(
                        activity.getResources().getString(R.string.tc_servant_available))) + nlt + "7"+gt;
                backupString += lt + "8"+gt+BackupFile.encodeBase64(""+pRow.getValues().getAsInteger(
                        activity.getResources().getString(R.string.tc_servant_const_id))) + nlt + "8"+gt;
                backupString += lt + "9"+gt+BackupFile.encodeBase64(""+pRow.getValues().getAsInteger(
                        activity.getResources().getString(R.string.tc_grp_list_position))) + nlt + "9"+gt;
                backupString += ndr;

                arrayList.add(i++, backupString);
                //only the first entry carries the header
                backupString = "";
            } while (cursor.moveToNext());
        }else{
            // An empty table gives null, not an empty list, so callers must check for it.
            arrayList = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return arrayList;
    }

    /**
     * Returns the first row flagged default, with its id, surname, name, default flag,
     * availability and const id. Returns an empty ContentValues when no row is flagged. The id is
     * stored under the tc_id key.
     */
    public static ContentValues getDefaultServant(Context context, DatabaseHelper dbHelper) {
        ContentValues servantValues = new ContentValues();
        String tableName = context.getResources().getString(R.string.db_tbl_servant);
        String[] columns = new String[1];
        columns[0] = "*";
        String selection = context.getResources().getString(R.string.tc_servant_is_default) + " = ?";
        String[] selectionArgs = {"1"};

        // Reads through the writable database handle of the caller's helper, which is not closed
        // here.
        Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs,
                null, null, null, null);

        if ((cursor != null) && (cursor.moveToFirst())) {
            servantValues.put(context.getResources().getString(R.string.tc_id),
                    new Long(cursor.getLong(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_id)))));
            servantValues.put(context.getResources().getString(R.string.tc_servant_surname),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_surname))));
            servantValues.put(context.getResources().getString(R.string.tc_servant_name),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_name))));
            servantValues.put(context.getResources().getString(R.string.tc_servant_is_default),
                    cursor.getInt(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_is_default))));
            servantValues.put(context.getResources().getString(R.string.tc_servant_available),
                    cursor.getInt(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_available))));
            servantValues.put(context.getResources().getString(R.string.tc_servant_const_id),
                    cursor.getInt(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_const_id))));
        }
        if (cursor != null) {
            cursor.close();
        }
        return servantValues;
    }

    /**
     * Compares constId with the fifteen SERVANT_CONST_ID integer resources in order and returns
     * the matching selector, so the first match wins. For example, a constId equal to
     * SERVANT3_CONST_ID gives service3_selector.
     */
    public static int getServantDrawable(Context context, int constId) {
        // The default is set before any comparison, so a constId that matches none still yields
        // service1_selector.
        int servantDrawableId = R.drawable.service1_selector;
        if (constId == context.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
            servantDrawableId = R.drawable.service1_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
            servantDrawableId = R.drawable.service2_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
            servantDrawableId = R.drawable.service3_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
            servantDrawableId = R.drawable.service4_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
            servantDrawableId = R.drawable.service5_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
            servantDrawableId = R.drawable.service6_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
            servantDrawableId = R.drawable.service7_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
            servantDrawableId = R.drawable.service8_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
            servantDrawableId = R.drawable.service9_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
            servantDrawableId = R.drawable.service10_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
            servantDrawableId = R.drawable.service11_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
            servantDrawableId = R.drawable.service12_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
            servantDrawableId = R.drawable.service13_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
            servantDrawableId = R.drawable.service14_selector;
        } else if (constId == context.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
            servantDrawableId = R.drawable.service15_selector;
        }
        return servantDrawableId;
    }

    /**
     * Maps each servant row id to its selector drawable. getServantSummaries returns an empty list
     * rather than null, so an empty table gives an empty map.
     */
    public static HashMap<Long, Integer> getServantDrawables(Context context, DatabaseHelper dbHelper) {
        ArrayList<ReservationPetRow> rows = getServantSummaries(context, dbHelper);
        HashMap<Long, Integer> servantDrawables = new HashMap<Long, Integer>();

        for (ReservationPetRow row : rows) {
            int constId = row.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_const_id));
            servantDrawables.put(row.getId(), new Integer(getServantDrawable(context, constId)));
        }
        return servantDrawables;
    }

    /**
     * Maps each servant row id to its const id, using the same summary query.
     */
    public static HashMap<Long, Integer> getServantConstIds(Context context, DatabaseHelper dbHelper) {
        ArrayList<ReservationPetRow> rows = getServantSummaries(context, dbHelper);
        HashMap<Long, Integer> servantConstIds = new HashMap<Long, Integer>();

        for (ReservationPetRow row : rows) {
            servantConstIds.put(row.getId(), new Integer(row.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_const_id))));
        }
        return servantConstIds;
    }

    /**
     * Maps each row id to the surname followed directly by the name, with no separator. Surname X
     * and name Y give XY, and a null part appears as the text null.
     */
    public static HashMap<Long, String> getServantNames(Context context, DatabaseHelper dbHelper) {
        ArrayList<ReservationPetRow> rows = getServantSummaries(context, dbHelper);
        HashMap<Long, String> servantNames = new HashMap<Long, String>();

        for (ReservationPetRow row : rows) {
            servantNames.put(row.getId(), row.getValues().getAsString(context.getResources().getString(R.string.tc_servant_surname))
                    + row.getValues().getAsString(context.getResources().getString(R.string.tc_servant_name)));
        }
        return servantNames;
    }

    /**
     * Returns null when no row has the id. Otherwise it returns the full editable field set, with
     * phonebook id, flags, const id and list position as integers. exportAll reads every key
     * stored here, so the two lists must stay in step.
     */
    public static ContentValues getServantById(long servantId, Context context, DatabaseHelper dbHelper) {
        String tableName = context.getResources().getString(R.string.db_tbl_servant);
        String[] columns = new String[1];
        columns[0] = "*";
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = {"" + servantId};

        Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs,
                null, null, null, null);

        ContentValues values = null;
        if ((cursor != null) && (cursor.moveToFirst())) {
            values = new ContentValues();
            // The phonebook id is read with getInt, so exportAll encodes it as the text of a
            // decimal number.
            values.put(context.getResources().getString(R.string.tc_servant_phonebook_id),
                    cursor.getInt(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_phonebook_id))));
            values.put(context.getResources().getString(R.string.tc_servant_surname),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_surname))));
            values.put(context.getResources().getString(R.string.tc_servant_name),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_name))));
            values.put(context.getResources().getString(R.string.tc_servant_tel_no),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_tel_no))));
            values.put(context.getResources().getString(R.string.tc_servant_email),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_email))));
            values.put(context.getResources().getString(R.string.tc_servant_note),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_note))));
            values.put(context.getResources().getString(R.string.tc_servant_is_default),
                    cursor.getInt(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_is_default))));
            values.put(context.getResources().getString(R.string.tc_servant_available),
                    cursor.getInt(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_available))));
            values.put(context.getResources().getString(R.string.tc_servant_const_id),
                    cursor.getInt(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_servant_const_id))));
            values.put(context.getResources().getString(R.string.tc_grp_list_position),
                    cursor.getInt(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_grp_list_position))));
        }
        // The cursor is closed on both the found and the not-found path.
        if (cursor != null) {
            cursor.close();
        }
        return values;
    }

    //gets all rows of the servant table
    public static ArrayList<ReservationPetRow> getAllServants(Activity activity, DatabaseHelper dbHelper) {
        ArrayList arrayList = new ArrayList<ReservationPetRow>();

        String tableName = activity.getResources().getString(R.string.db_tbl_servant);
        String[] columns = new String[1];
        columns[0] = "*";

        // Sort keys in order: list position, const id, surname, name. COLLATE NOCASE binds only to
        // the last term, so ties on surname compare case-sensitively.
        String orderBy = activity.getResources().getString(R.string.tc_grp_list_position) + "," +
                         activity.getResources().getString(R.string.tc_servant_const_id) + "," +
                         activity.getResources().getString(R.string.tc_servant_surname) + "," +
                         activity.getResources().getString(R.string.tc_servant_name) + " COLLATE NOCASE";

        Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, null, null, null, null, orderBy, null);

        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                // The id goes into the ReservationPetRow, not into values, so callers read it
                // through getId.
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_id))));

                // Uses the same field set and types as getServantById, so rows from either method
                // can be read with the same keys.
                ContentValues values = new ContentValues();
                values.put(activity.getResources().getString(R.string.tc_servant_phonebook_id),
                        cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_phonebook_id))));
                values.put(activity.getResources().getString(R.string.tc_servant_surname),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_surname))));
                values.put(activity.getResources().getString(R.string.tc_servant_name),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_name))));
                values.put(activity.getResources().getString(R.string.tc_servant_tel_no),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_tel_no))));
                values.put(activity.getResources().getString(R.string.tc_servant_email),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_email))));
                values.put(activity.getResources().getString(R.string.tc_servant_note),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_note))));
                values.put(activity.getResources().getString(R.string.tc_servant_is_default),
                        cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_is_default))));
                values.put(activity.getResources().getString(R.string.tc_servant_available),
                        cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_available))));
                values.put(activity.getResources().getString(R.string.tc_servant_const_id),
                        cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_const_id))));
                values.put(activity.getResources().getString(R.string.tc_grp_list_position),
                        cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_grp_list_position))));
                arrayList.add(i++, new ReservationPetRow(id, values));

            } while (cursor.moveToNext());
        }else{
            // An empty table gives null here, unlike getServantSummaries, which returns an empty
            // list.
            arrayList = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return arrayList;
    }

    //gets the summary values of all servants
    public static ArrayList<ReservationPetRow> getServantSummaries(Context context, DatabaseHelper dbHelper) {
        // Reads only six summary columns, sorted the same way as getAllServants. It returns a list
        // even when there are no rows, and the list is then empty.
        ArrayList arrayList = new ArrayList<ReservationPetRow>();

        String tableName = context.getResources().getString(R.string.db_tbl_servant);
        String[] columns = new String[6];
        columns[0] = context.getResources().getString(R.string.tc_id);
        columns[1] = context.getResources().getString(R.string.tc_servant_surname);
        columns[2] = context.getResources().getString(R.string.tc_servant_name);
        columns[3] = context.getResources().getString(R.string.tc_servant_const_id);
        columns[4] = context.getResources().getString(R.string.tc_servant_available);
        columns[5] = context.getResources().getString(R.string.tc_grp_list_position);

        String orderBy = context.getResources().getString(R.string.tc_grp_list_position) + "," +
                         context.getResources().getString(R.string.tc_servant_const_id) + "," +
                         context.getResources().getString(R.string.tc_servant_surname) + "," +
                         context.getResources().getString(R.string.tc_servant_name) + " COLLATE NOCASE";

        Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, null, null, null, null, orderBy, null);

        if ((cursor != null) && (cursor.moveToFirst())) {
            int i = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(
                        context.getResources().getString(R.string.tc_id))));

                ContentValues values = new ContentValues();
                values.put(context.getResources().getString(R.string.tc_servant_surname),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
                values.put(context.getResources().getString(R.string.tc_servant_name),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
                // Const id and availability are stored as integers. getServantDrawables and
                // getServantConstIds unbox the const id from here.
                values.put(context.getResources().getString(R.string.tc_servant_const_id),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
                values.put(context.getResources().getString(R.string.tc_servant_available),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_available))));
                values.put(context.getResources().getString(R.string.tc_grp_list_position),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_grp_list_position))));
                arrayList.add(i++, new ReservationPetRow(id, values));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return arrayList;
    }

    /**
     * insertOrThrow raises an SQLException on failure instead of returning -1, so a failed insert
     * reaches the caller. On success the new row id is returned.
     */
    public static long insertServant(ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_servant);
        long servantId = dbHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
        return servantId;
    }

    /**
     * Rebuilds one row from the pieces of an exported record and inserts it with the given id
     * stored under tc_id. Each piece is matched by its tag prefix, lt then a digit then gt. Its
     * value is the base64 text after the first '>' character. Pieces with no known tag are
     * ignored. Tags 0, 6, 7, 8 and 9 are parsed as integers, and the rest are stored as text.
     */
    public static void updateServantFromStrings(Activity activity, DatabaseHelper dbHelper,
                                       long id, String[] splitString, boolean isFilteredByName){
        ContentValues values = new ContentValues();
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);
        try{
            String key = "";
            Integer integer = 0;
            // The id is inserted explicitly, so an existing row with the same id makes
            // insertServant throw, and that call sits outside the try below.
            values.put(activity.getResources().getString(R.string.tc_id), id);
            for (String s:splitString){
                    // Each tag is a single digit followed by gt, so no tag is a prefix of another.
                    if (s.startsWith(lt + "0" + gt)) {
                        key = activity.getResources().getString(R.string.tc_servant_phonebook_id);
                        // A decoded value that is not a plain integer makes new Integer throw
                        // NumberFormatException. The catch below turns that into skipping the
                        // whole row.
                        integer = new Integer(BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
                        values.put(key, integer);
                    }
                    else if (s.startsWith(lt + "1" + gt)) {
                        key = activity.getResources().getString(R.string.tc_servant_surname);
                        String decodedValue = BackupFile.decodeBase64(s.substring(s.indexOf(">")+1, s.length()));
                        values.put(key, decodedValue);
                    }
                    else if (s.startsWith(lt + "2" + gt)) {
                        key = activity.getResources().getString(R.string.tc_servant_name);
                        String decodedValue = BackupFile.decodeBase64(s.substring(s.indexOf(">")+1, s.length()));
                        values.put(key, decodedValue);
                    }
                    else if (s.startsWith(lt + "3" + gt)) {
                        key = activity.getResources().getString(R.string.tc_servant_tel_no);
                        String decodedValue = BackupFile.decodeBase64(s.substring(s.indexOf(">")+1, s.length()));
                        values.put(key, decodedValue);
                    }
                    else if (s.startsWith(lt + "4" + gt)) {
                        key = activity.getResources().getString(R.string.tc_servant_email);
                        String decodedValue = BackupFile.decodeBase64(s.substring(s.indexOf(">")+1, s.length()));
                        values.put(key, decodedValue);
                    }
                    else if (s.startsWith(lt + "5" + gt)) {
                        key = activity.getResources().getString(R.string.tc_servant_note);
                        String decodedValue = BackupFile.decodeBase64(s.substring(s.indexOf(">")+1, s.length()));
                        values.put(key, decodedValue);
                    }
                    else if (s.startsWith(lt + "6" + gt)) {
                        key = activity.getResources().getString(R.string.tc_servant_is_default);
                        integer = new Integer(BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
                        values.put(key, integer);
                    }
                    else if (s.startsWith(lt + "7" + gt)) {
                        key = activity.getResources().getString(R.string.tc_servant_available);
                        integer = new Integer(BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
                        values.put(key, integer);
                    }
                    else if (s.startsWith(lt + "8" + gt)) {
                        key = activity.getResources().getString(R.string.tc_servant_const_id);
                        integer = new Integer(BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
                        values.put(key, integer);
                    }
                    else if (s.startsWith(lt + "9" + gt)) {
                        key = activity.getResources().getString(R.string.tc_grp_list_position);
                        integer = new Integer(BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
                        values.put(key, integer);
                    }
            }
        }catch (Exception e){
            // Any failure while decoding or parsing discards every field read so far, and nothing
            // is inserted.
            values = null;
        }
        if(values != null) {
            // This call runs outside the try, so an insert failure propagates to the caller.
            insertServant(values, activity, dbHelper);
        }
    }
    /**
     * Deletes the rows whose rdb_id equals -1, the value clearRdbIds assigns to every row.
     */
    public static void deleteUnsynced(Activity activity, DatabaseHelper dbHelper){
        String tableName = activity.getResources().getString(R.string.db_tbl_servant);
        activity.getResources().getString(R.string.tc_rdb_id);
        String equals = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = "-1";
        dbHelper.getWritableDatabase().delete(tableName, equals, whereArgs);
    }

    /**
     * Makes one row the only default. The first update clears the flag on all rows, and the second
     * sets the flag and availability to 1 on servantId. The two updates do not run in a
     * transaction, and a servantId with no row leaves no default at all. For example, with rows 3
     * and 7 and row 7 currently default, passing 3 clears row 7 and then flags row 3.
     */
    public static void setDefaultServant(Context context, DatabaseHelper dbHelper, long servantId) {
        String tableName = context.getResources().getString(R.string.db_tbl_servant);
        String selection = "_id = ?";
        String[] selectionArgs = {""+servantId};
        ContentValues cv = new ContentValues();
        cv.put(context.getResources().getString(R.string.tc_servant_is_default), 0);
        dbHelper.getWritableDatabase().update(tableName, cv, null, null);

        cv.clear();
        cv.put(context.getResources().getString(R.string.tc_servant_is_default), 1);
        cv.put(context.getResources().getString(R.string.tc_servant_available), 1);
        dbHelper.getWritableDatabase().update(tableName, cv, selection, selectionArgs);
    }

    /**
     * Writes only the columns present in values, to the row with servantId.
     */
    public static boolean updateServant(long servantId, ContentValues values, Activity activity, DatabaseHelper dbHelper){
        boolean result = false;
        String tableName = activity.getResources().getString(R.string.db_tbl_servant);
        String selection = "_id = ?";
        String[] selectionArgs = {""+servantId};

        // The count of updated rows is ignored, so the result is true even when no row has
        // servantId.
        dbHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
        result = true;
        return  result;
    }
}
