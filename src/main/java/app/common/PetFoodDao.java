/*
 * Static helpers read and write one table that links pets to foods, looking up its table and
 * column names from string resources through the given Activity and opening the database through
 * DatabaseHelper on each call. Each row holds a pet id, a food id, and quantity, unit, frequency
 * and note text. getPetFoodStrings turns every row into tagged, Base64-encoded text, and
 * insertFromStrings parses one such row back and inserts it under its original _id. Two columns
 * use -1 as a marker: resetRowIds and deleteUnsaved work on the tc_rdb_id column, and assignPetId
 * works on the pet id column.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class PetFoodDao {


	/**
	 * This is the primary key column name used by the id queries, by getPetFoodStrings and by
	 * insertFromStrings; it is static and shared by all calls.
	 */
	static String idColumn = "_id";

	/**
	 * Sets the tc_rdb_id column of every row to -1, since there is no where clause. deleteUnsaved
	 * later removes every row that still holds -1, so a row that is not re-marked between the two
	 * calls is deleted.
	 */
	public static void resetRowIds(Activity activity, DatabaseHelper databaseHelper){

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);
		ContentValues cv = new ContentValues();
		cv.put(activity.getResources().getString(R.string.tc_rdb_id), -1);

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.update(dbTable, cv, null, null);
	}

	/**
	 * Returns true only when at least one row was removed, so an already empty table gives false.
	 */
	public static boolean deleteAll(Activity activity, DatabaseHelper databaseHelper){

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);

		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		int count = db.delete(dbTable, null, null);
		if (count >= 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes every link for the pet, passing the id as a bound string argument.
	 */
	public static void deleteByPetId(long petId, Activity activity, DatabaseHelper databaseHelper){

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);

		String idStr = activity.getResources().getString(R.string.tc_petfood_petId);

		String where = idStr + " = ?";
		String[] whereArgs = { petId + "" };

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.delete(dbTable, where, whereArgs);

	}

	/**
	 * Removes every link that points at the food, whichever pet it belongs to.
	 */
	public static void deleteByFoodId(long foodId, Activity activity, DatabaseHelper databaseHelper){

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);

		String idStr = activity.getResources().getString(R.string.tc_petfood_foodId);

		String where = idStr + " = ?";
		String[] whereArgs = { foodId + "" };

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.delete(dbTable, where, whereArgs);

	}

	public static boolean deleteById(long id, Activity activity, DatabaseHelper databaseHelper){

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);

		String where = "_id = ?";
		String[] whereArgs = { id + "" };

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.delete(dbTable, where, whereArgs);
		return true;
	}

	/**
	 * Returns null, not an empty list, when the query finds no rows, so callers must check for
	 * null. Only _id is queried here, and the other fields are read through getValuesById, which
	 * costs one extra query per row.
	 */
	public static ArrayList<String> getPetFoodStrings(Activity activity, DatabaseHelper databaseHelper) {
		ArrayList<String> when_where_who_rows = new ArrayList<String>();

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);
		String dbColumn = activity.getResources().getString(R.string.a12f);
		String[] columns = {idColumn};

		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;

		int i = 0;

		SQLiteDatabase db = databaseHelper.getReadableDatabase();

		Cursor cursor = db.query(dbTable, columns, selection, selectionArgs, groupBy, having, orderBy, null);

		String tVl = activity.getResources().getString(R.string.lt);
		String tVr = activity.getResources().getString(R.string.nlt);
		String tEl = activity.getResources().getString(R.string.gt);
		String tWl = activity.getResources().getString(R.string.dr);
		String tWr = activity.getResources().getString(R.string.ndr);

		String row = "";
		String tl = activity.getResources().getString(R.string.ltt);
		String tr = activity.getResources().getString(R.string.nltt);
		// The header goes only into the first row's string, because row is reset to "" after each
		// add.
		row = tl + dbColumn + tr;

		if (cursor != null && cursor.moveToFirst()) {

			do {

				Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));
				// Each row starts with its id between tWl and tEl; for example, id 7 gives tWl +
				// "7" + tEl.
				row += "" + tWl + rowId + tEl; // id

				ContentValues cv = getValuesById(rowId, activity, databaseHelper);

				ReservationPetRow rpr = new ReservationPetRow(rowId, cv);

				// Each field is wrapped as tVl + index + tEl + Base64(value) + tVr + index + tEl.
				// The indices run from 0 to 5, in the same order that insertFromStrings checks
				// them. Pet and food ids are turned into text before they are encoded.
				row += "" + tVl + "0" + tEl + BackupFile.encodeBase64("" + rpr.getValues().getAsLong(activity.getResources().getString(R.string.tc_petfood_petId))) + tVr + "0" + tEl;
				row += "" + tVl + "1" + tEl + BackupFile.encodeBase64("" + rpr.getValues().getAsLong(activity.getResources().getString(R.string.tc_petfood_foodId))) + tVr + "1" + tEl;
				row += "" + tVl + "2" + tEl + BackupFile.encodeBase64(rpr.getValues().getAsString(activity.getResources().getString(R.string.tc_petfood_aquantity))) + tVr + "2" + tEl;
				row += "" + tVl + "3" + tEl + BackupFile.encodeBase64(rpr.getValues().getAsString(activity.getResources().getString(R.string.tc_petfood_aunit))) + tVr + "3" + tEl;
				row += "" + tVl + "4" + tEl + BackupFile.encodeBase64(rpr.getValues().getAsString(activity.getResources().getString(R.string.tc_petfood_afrequency))) + tVr + "4" + tEl;
				row += "" + tVl + "5" + tEl + BackupFile.encodeBase64(rpr.getValues().getAsString(activity.getResources().getString(R.string.tc_petfood_note))) + tVr + "5" + tEl;

				// tWr closes the row, so each list entry is one complete row.
				row += tWr;

				when_where_who_rows.add(i, row);

				row = "";
				i++;

			} while (cursor.moveToNext());
		} else {
			when_where_who_rows = null;
		}

		if (cursor != null) {
			cursor.close();
		}

		return when_where_who_rows;
	}

	/**
	 * Returns the six non-key columns of the row whose _id equals id, or null when no row matches.
	 * The _id itself is not put into the returned values.
	 */
	public static ContentValues getValuesById(long id, Activity activity, DatabaseHelper databaseHelper){

		ContentValues cv = new ContentValues();

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);
		String columns[] = { "*" };

		String selection = "_id = ?";
		String[] selectionArgs = {id + ""};

		String groupBy = null;
		String having = null;
		String orderBy = null;

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor result = db.query(dbTable, columns, selection, selectionArgs, groupBy, having, orderBy, null);

		if(result != null && result.moveToFirst()){

			cv.put(activity.getResources().getString(R.string.tc_petfood_petId), result.getLong(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_petId))));
			cv.put(activity.getResources().getString(R.string.tc_petfood_foodId), result.getLong(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_foodId))));
			cv.put(activity.getResources().getString(R.string.tc_petfood_aquantity), result.getString(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_aquantity))));
			cv.put(activity.getResources().getString(R.string.tc_petfood_aunit), result.getString(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_aunit))));
			cv.put(activity.getResources().getString(R.string.tc_petfood_afrequency), result.getString(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_afrequency))));
			cv.put(activity.getResources().getString(R.string.tc_petfood_note), result.getString(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_note))));

		} else {
			cv = null;
		}

		if(result != null)
			result.close();

		return cv;
	}

	/**
	 * Builds one ReservationPetRow per matching row, carrying its _id and the same six values that
	 * getValuesById reads. Returns null instead of an empty list when nothing matches.
	 */
	public static ArrayList<ReservationPetRow> getPetFoodsByPetId(long petId, Activity activity, DatabaseHelper databaseHelper){
		ArrayList<ReservationPetRow> petFoodRows = new ArrayList<ReservationPetRow>();

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);
		String columns[] = { "*" };

		String selection1 = activity.getResources().getString(R.string.tc_petfood_petId) + " = ?";
		String[] selectionArgs1 = {"" +petId};

		// -9999 selects the entries of all pets
		if (petId == -9999) {
			selection1 = null;
			selectionArgs1 = null;
		}

		String groupBy = null;
		String having = null;
		String orderBy = null;

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor result = db.query(dbTable, columns, selection1, selectionArgs1, groupBy, having, orderBy, null);

		int index = 0;
		if(result != null && result.moveToFirst()){
			do{
				Long id0 = new Long(result.getLong(result.getColumnIndex(idColumn)));

				ContentValues cv = new ContentValues();
				cv.put(activity.getResources().getString(R.string.tc_petfood_petId), result.getLong(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_petId))));
				cv.put(activity.getResources().getString(R.string.tc_petfood_foodId), result.getLong(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_foodId))));
				cv.put(activity.getResources().getString(R.string.tc_petfood_aquantity), result.getString(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_aquantity))));
				cv.put(activity.getResources().getString(R.string.tc_petfood_aunit), result.getString(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_aunit))));
				cv.put(activity.getResources().getString(R.string.tc_petfood_afrequency), result.getString(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_afrequency))));
				cv.put(activity.getResources().getString(R.string.tc_petfood_note), result.getString(result.getColumnIndex(activity.getResources().getString(R.string.tc_petfood_note))));

				ReservationPetRow rpr = new ReservationPetRow(id0, cv);

				// The index grows by one per row, so this call appends to the end of the list.
				petFoodRows.add(index, rpr);
				index++;
			} while(result.moveToNext());

		} else {
			petFoodRows = null;
		}

		if(result != null){
			result.close();
		}

		return petFoodRows;
	}

	/**
	 * insertOrThrow throws SQLException when the insert fails, for example on a duplicate _id.
	 * Otherwise it returns the new row id.
	 */
	public static long insert(ContentValues cv, Activity activity, DatabaseHelper databaseHelper){

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);

		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		long result = database.insertOrThrow(dbTable, null, cv);

		return result;
	}

	/**
	 * strings holds the tagged fields of one row in the format built by getPetFoodStrings, and id
	 * is reused as the _id, so a restored row keeps its original key.
	 */
	public static void insertFromStrings(Activity activity, DatabaseHelper databaseHelper, long id, String[] strings, boolean default_petId) {
		String tVl = activity.getResources().getString(R.string.lt);
		String tEl = activity.getResources().getString(R.string.gt);

		ContentValues cv = new ContentValues();
		try {
			cv.put(idColumn, id);

			for (String s : strings) {
				// The payload is everything after the first '>' in the string, which is then
				// Base64-decoded. For fields 0 and 1 it is also parsed as a Long.
				if (s.startsWith(tVl + "0" + tEl)) {
					cv.put(activity.getResources().getString(R.string.tc_petfood_petId), new Long(BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
				} else if (s.startsWith(tVl + "1" + tEl)) {
					cv.put(activity.getResources().getString(R.string.tc_petfood_foodId), new Long(BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
				} else if (s.startsWith(tVl + "2" + tEl)) {
					cv.put(activity.getResources().getString(R.string.tc_petfood_aquantity), BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
				} else if (s.startsWith(tVl + "3" + tEl)) {
					cv.put(activity.getResources().getString(R.string.tc_petfood_aunit), BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
				} else if (s.startsWith(tVl + "4" + tEl)) {
					cv.put(activity.getResources().getString(R.string.tc_petfood_afrequency), BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
				} else if (s.startsWith(tVl + "5" + tEl)) {
					cv.put(activity.getResources().getString(R.string.tc_petfood_note), BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
				}
			}
		} catch (Exception e) {
			// Any exception during parsing, such as a non-numeric id, drops the whole row. Strings
			// that match no prefix are ignored, so their fields are left unset and the insert
			// relies on the table's defaults for them.
			cv = null;
		}

		if (cv != null) {
			// Exceptions thrown by insert are not caught here and reach the caller.
			insert(cv, activity, databaseHelper);
		}
	}

	/**
	 * Removes the rows whose tc_rdb_id is still -1, meaning the rows marked by resetRowIds that
	 * were not updated afterwards.
	 */
	public static void deleteUnsaved(Activity activity, DatabaseHelper databaseHelper) {

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);

		String idStr = activity.getResources().getString(R.string.tc_rdb_id);
		String where = idStr + " = ?";
		String[] whereArgs = { "-1" };

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.delete(dbTable, where, whereArgs);
	}

	/**
	 * Writes the whole of cv to the single row with that _id and returns true whatever db.update
	 * reports.
	 */
	public static boolean updateById(long id, ContentValues cv, Activity activity, DatabaseHelper databaseHelper) {

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);

		String where = "_id = ?";
		String[] whereArgs = { id + "" };

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.update(dbTable, cv, where, whereArgs);
		return true;
	}

	public static void assignPetId(long petId, Activity activity, DatabaseHelper databaseHelper) {
		// moves the entries with pet id -1 to the given pet

		String dbTable = activity.getResources().getString(R.string.db_tbl_petfood);

		String petIdStr = activity.getResources().getString(R.string.tc_petfood_petId);

		String where = petIdStr + " = ?";
		String[] whereArgs = { "-1" };

		ContentValues cv = new ContentValues();
		cv.clear();
		// Every row still filed under pet -1 gets the real petId in one update.
		cv.put(activity.getResources().getString(R.string.tc_petfood_petId), petId);

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.update(dbTable, cv, where, whereArgs);
	}
}
