/*
 * Reads, writes, deletes, exports and imports rows of the resource table through a DatabaseHelper,
 * with every table and column name looked up from string resources. getAllResources feeds
 * getShortNames, and getResourceValues feeds exportResources, so all three read the same eight
 * columns. The text exportResources builds for each resource is the text importResource parses
 * back: field tags 0 to 7 map to the same columns in both. resetRdbIds writes -1 into tc_rdb_id on
 * every row, and removeTempRow deletes rows holding that value, so calling them in that order
 * empties the table.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourceTable {

	/**
	 * Passing null as the where clause makes the update touch every row, marking each one with -1
	 * in tc_rdb_id.
	 */
	public static void resetRdbIds(Activity act, DatabaseHelper h) {
		String TABLE_NAME = act.getResources().getString(R.string.db_tbl_resource);
		
		ContentValues values = new ContentValues();
		values.put(act.getResources().getString(R.string.tc_rdb_id), -1);
		
		h.getWritableDatabase().update(TABLE_NAME, values, null, null);
	}
	
	public static boolean deleteAll(Activity act, DatabaseHelper h) {
		String TABLE_NAME = act.getResources().getString(R.string.db_tbl_resource);
		int del = h.getWritableDatabase().delete(
				TABLE_NAME, null, null);
		// True when at least one row was removed; an empty table gives false.
		return (del >= 1);
	}
	
	/**
	 * Child rows go first: prices through ResourcePriceDao, then reservations whose
	 * tc_reservation_srvc_id matches, then the resource row itself. A failed delete is not
	 * detected, so the method always returns true.
	 */
	public static boolean deleteResource(long _id, Activity act, DatabaseHelper h) {
		String TABLE_NAME = act.getResources().getString(R.string.db_tbl_resource);
		
		String[] selectionArgs = { "" + _id };

		// delete resource prices
		ResourcePriceDao.deletePricesForResource(_id, act, h);
                
		// delete reservations for resource
		String RESERVATION_TABLE = act.getString(R.string.db_tbl_reservation);
		// Reservations link to a resource through this service-id column, so every reservation
		// booked on the resource is removed with it.
		String whereClause = act.getString(R.string.tc_reservation_srvc_id) + " = ?";
		String[] whereArgs = new String[] {""+_id};
		h.getWritableDatabase().delete(RESERVATION_TABLE, whereClause, whereArgs);

		h.getWritableDatabase().delete(TABLE_NAME,
				"_id = ?", selectionArgs);

		// After the deletes, the current time is recorded with WebCalUpdateState under page id 2.
		WebCalUpdateState wupd = new WebCalUpdateState();
		long time = System.currentTimeMillis();
		int pageId = 2;
		wupd.setLastGridUpdate(act, time, pageId);
		return true;
	}

	/**
	 * Returns one string per resource, or null when the table is empty or the query returns no
	 * cursor. The first string also carries a header made of the ltt and nltt strings joined by
	 * NL, because curRow starts with them and is reset to an empty string after each row is added.
	 */
	public static ArrayList<String> exportResources(Activity act, DatabaseHelper h) {
		ArrayList<String> arrData = new ArrayList<String>();
		
		String TABLE_NAME = act.getResources().getString(R.string.db_tbl_resource);
		String NL = act.getResources().getString(R.string.a1f);
		String[] columns = new String[] {
			act.getResources().getString(R.string.tc_id)
		};
		
		// Only the id column is fetched here; the other fields of each row are read again by
		// getResourceValues, which costs one extra query per resource.
		Cursor cursor = h.getReadableDatabase().query(TABLE_NAME, columns, null, null, null, null, null, null);
		String LT = act.getResources().getString(R.string.lt);
		String NLT = act.getResources().getString(R.string.nlt);
		String GT = act.getResources().getString(R.string.gt);
		String KEY = act.getResources().getString(R.string.dr);
		String END = act.getResources().getString(R.string.ndr);
		
		// Header for the export, written only at the start of the first row.
		String curRow = act.getResources().getString(R.string.ltt) + NL + act.getResources().getString(R.string.nltt);
		int i = 0;
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Long id = new Long(cursor.getLong(cursor.getColumnIndex(act.getResources().getString(R.string.tc_id))));
				// Each record opens with KEY, the id and GT. For id 5 that is KEY, 5, GT, followed
				// by the eight tagged fields and END.
				curRow += KEY; curRow += ""+id; curRow += GT;
				
				// The id came from this table, so the extra lookup is expected to find the row.
				ReservationPetRow oldRow = new ReservationPetRow(id, ResourceTable.getResourceValues(id, act, h));
				
				// Each field is wrapped as LT, tag, GT, then the Base64 value, then NLT, tag, GT.
				// Tag 0 is the short name; importResource reads the same tag back into the same
				// column.
				curRow += LT; curRow += ""+0; curRow += GT;
				// A null text column is written as an empty string before it is encoded.
				curRow += BackupFile.encodeBase64(oldRow.getValues().getAsString(act.getResources().getString(R.string.tc_res_shortName)));
				curRow += NLT; curRow += ""+0; curRow += GT;
				curRow += LT; curRow += ""+1; curRow += GT;
				curRow += BackupFile.encodeBase64(oldRow.getValues().getAsString(act.getResources().getString(R.string.tc_res_note)));
				curRow += NLT; curRow += ""+1; curRow += GT;
				curRow += LT; curRow += ""+2; curRow += GT;
				// Integer columns are turned into text by string concatenation before encoding, so
				// 1 is written as the Base64 of "1".
				curRow += BackupFile.encodeBase64(""+oldRow.getValues().getAsInteger(act.getResources().getString(R.string.tc_res_is_default)));
				curRow += NLT; curRow += ""+2; curRow += GT;
				curRow += LT; curRow += ""+3; curRow += GT;
				curRow += BackupFile.encodeBase64(""+oldRow.getValues().getAsInteger(act.getResources().getString(R.string.tc_res_available)));
				curRow += NLT; curRow += ""+3; curRow += GT;
				curRow += LT; curRow += ""+4; curRow += GT;
				curRow += BackupFile.encodeBase64(""+oldRow.getValues().getAsInteger(act.getResources().getString(R.string.tc_res_const_id)));
				curRow += NLT; curRow += ""+4; curRow += GT;
				curRow += LT; curRow += ""+5; curRow += GT;
				curRow += BackupFile.encodeBase64(""+oldRow.getValues().getAsInteger(act.getResources().getString(R.string.tc_res_list_position)));
				curRow += NLT; curRow += ""+5; curRow += GT;
				curRow += LT; curRow += ""+6; curRow += GT;
				curRow += BackupFile.encodeBase64(""+oldRow.getValues().getAsInteger(act.getResources().getString(R.string.tc_res_color)));
				curRow += NLT; curRow += ""+6; curRow += GT;
				curRow += LT; curRow += ""+7; curRow += GT;
				curRow += BackupFile.encodeBase64(""+oldRow.getValues().getAsInteger(act.getResources().getString(R.string.tc_res_textcolor)));
				curRow += NLT; curRow += ""+7; curRow += GT;
				
				curRow += END;
				// Records are appended in cursor order, so index i matches the row's position in
				// the export.
				arrData.add(i++, curRow);
				curRow = "";
			} while (cursor.moveToNext());
		} else {
			// An empty table yields null here, unlike getAllResources, which returns an empty
			// list. Callers must check for null.
			arrData = null;
		}
		
		if (cursor != null) cursor.close();

		return arrData;
	}
	
	/**
	 * 
	 * @param act
	 * @return A map where key is long (ID) and value is String (shortname)
	 */
	public static HashMap<Long, String> getShortNames(Activity act, DatabaseHelper h) {
		// Map (Id; shortname)
		HashMap<Long, String> shortNames = new HashMap<Long, String>();
		
		// Reuses the full, sorted resource list. Only short names that are non-null and non-empty
		// go into the map, so a resource without a name has no key.
		ArrayList<ReservationPetRow> resources = ResourceTable.getAllResources(act, h);
		for (ReservationPetRow curRes : resources) {
			String curShortName = curRes.getValues().getAsString(act.getResources().getString(R.string.tc_res_shortName));
			if (curShortName != null && !curShortName.isEmpty()) {
				shortNames.put(curRes.getId(), curShortName);
			}
		}
		
		return shortNames;
	}
	
	/**
	 * Returns the eight resource columns for one id, or null when no row matches. The id itself is
	 * not put into the returned values.
	 */
	public static ContentValues getResourceValues(long _id, Context con, DatabaseHelper h) {
		ContentValues retVals = new ContentValues();
		
		String TABLE_NAME = con.getResources().getString(R.string.db_tbl_resource);
		String[] columns = new String[] {"*"};
		String selection = con.getResources().getString(R.string.tc_id) + " = ?";
		
		String[] selArgs = new String[] {""+_id};
		Cursor cursor = h.getReadableDatabase().query(TABLE_NAME, columns, selection, selArgs, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			retVals.put(con.getResources().getString(R.string.tc_res_shortName), cursor.getString(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_shortName))));
			retVals.put(con.getResources().getString(R.string.tc_res_is_default), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_is_default))));
			retVals.put(con.getResources().getString(R.string.tc_res_available), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_available))));
			retVals.put(con.getResources().getString(R.string.tc_res_const_id), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_const_id))));
			retVals.put(con.getResources().getString(R.string.tc_res_note), cursor.getString(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_note))));
			retVals.put(con.getResources().getString(R.string.tc_res_list_position), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_list_position))));
			retVals.put(con.getResources().getString(R.string.tc_res_color), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_color))));
			retVals.put(con.getResources().getString(R.string.tc_res_textcolor), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_textcolor))));
		} else {
			retVals = null;
		}
		if (cursor != null){
			cursor.close();
		}
		return retVals;
	}
	
	/**
	 * Rows are sorted by list position and then by short name ignoring case. Each row becomes a
	 * ReservationPetRow that holds the id separately from the column values. An empty table gives
	 * an empty list, not null.
	 */
	public static ArrayList<ReservationPetRow> getAllResources(Context con, DatabaseHelper h) {
		ArrayList<ReservationPetRow> resources = new ArrayList<ReservationPetRow>();
		
		String TABLE_NAME = con.getResources().getString(R.string.db_tbl_resource);
		
		String[] columns = new String[] {"*"};
		// COLLATE NOCASE applies only to the short-name term, so rows at the same position sort
		// alphabetically regardless of letter case.
		String DEFAULT_SORT = con.getResources().getString(R.string.tc_res_list_position) + "," + con.getResources().getString(R.string.tc_res_shortName) + " COLLATE NOCASE";
		Cursor cursor = h.getReadableDatabase().query(TABLE_NAME, columns, null, null, null, null, DEFAULT_SORT, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			int i = 0;
			do {
				Long id = new Long(cursor.getLong(cursor.getColumnIndex(con.getResources().getString(R.string.tc_id))));
				
				ContentValues curRow = new ContentValues();
				
				curRow.put(con.getResources().getString(R.string.tc_res_shortName), cursor.getString(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_shortName))));
				curRow.put(con.getResources().getString(R.string.tc_res_is_default), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_is_default))));
				curRow.put(con.getResources().getString(R.string.tc_res_available), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_available))));
				curRow.put(con.getResources().getString(R.string.tc_res_const_id), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_const_id))));
				curRow.put(con.getResources().getString(R.string.tc_res_note), cursor.getString(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_note))));
				curRow.put(con.getResources().getString(R.string.tc_res_list_position), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_list_position))));
				curRow.put(con.getResources().getString(R.string.tc_res_color), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_color))));
				curRow.put(con.getResources().getString(R.string.tc_res_textcolor), cursor.getInt(cursor.getColumnIndex(con.getResources().getString(R.string.tc_res_textcolor))));
				
				ReservationPetRow resource = new ReservationPetRow(id, curRow);
				
				resources.add(i++, resource);
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		return resources;
	}
	
	/**
	 * insertOrThrow throws on constraint errors, such as a duplicate _id. Every exception is
	 * caught and turned into -1, so callers tell success from failure only by a non-negative row
	 * id.
	 */
	public static long insertResource(ContentValues values, Activity act, DatabaseHelper h) {
		long rowId;
		String TABLE_NAME = act.getResources().getString(R.string.db_tbl_resource);
		try {
			rowId = h.getWritableDatabase().insertOrThrow(TABLE_NAME, null, values);
		} catch (Exception e) {
			rowId = -1;
		}
		return rowId;
	}
	
	/**
	 * Builds a row from the tagged strings exportResources produces and inserts it with the given
	 * _id. A value whose tag matches none of 0 to 7 is skipped, and a tag missing from the input
	 * leaves its column out of the insert.
	 */
	public static void importResource(Activity a, DatabaseHelper h, long _id, String[] stringValues, boolean isNew) {
		ContentValues curResource = new ContentValues();
		
		String LT = a.getResources().getString(R.string.lt);
		String GT = a.getResources().getString(R.string.gt);
		
		try {
			// The explicit _id keeps the exported id. If that id already exists, insertResource
			// returns -1 and no row is added.
			curResource.put(a.getResources().getString(R.string.tc_id), _id);
			
			for (String curVal : stringValues) {
				// The tag test compares LT, the digit and GT with the start of the string. The
				// value is taken as everything after the first '>' character and decoded from
				// Base64.
				if (curVal.startsWith(LT + 0 + GT)) {
					curResource.put(
						a.getResources().getString(R.string.tc_res_shortName),
						BackupFile.decodeBase64(curVal
							.substring(curVal.indexOf(">") + 1, curVal.length())));
				} else if (curVal.startsWith(LT + 1 + GT)) {
					curResource.put(
						a.getResources().getString(R.string.tc_res_note),
						BackupFile.decodeBase64(curVal
							.substring(curVal.indexOf(">") + 1, curVal.length())));
				} else if (curVal.startsWith(LT + 2 + GT)) {
					// Numeric tags are parsed with new Integer. A decoded value that is not a
					// number, such as "abc", throws NumberFormatException, which the catch below
					// turns into a skipped import.
					curResource.put(
						a.getResources().getString(R.string.tc_res_is_default),
						new Integer(BackupFile.decodeBase64(curVal
							.substring(curVal.indexOf(">") + 1, curVal.length()))));
				} else if (curVal.startsWith(LT + 3 + GT)) {
					curResource.put(
						a.getResources().getString(R.string.tc_res_available),
						new Integer(BackupFile.decodeBase64(curVal
							.substring(curVal.indexOf(">") + 1, curVal.length()))));
				} else if (curVal.startsWith(LT + 4 + GT)) {
					curResource.put(
						a.getResources().getString(R.string.tc_res_const_id),
						new Integer(BackupFile.decodeBase64(curVal
							.substring(curVal.indexOf(">") + 1, curVal.length()))));
				} else if (curVal.startsWith(LT + 5 + GT)) {
					curResource.put(
						a.getResources().getString(R.string.tc_res_list_position),
						new Integer(BackupFile.decodeBase64(curVal
							.substring(curVal.indexOf(">") + 1, curVal.length()))));
				} else if (curVal.startsWith(LT + 6 + GT)) {
					curResource.put(
						a.getResources().getString(R.string.tc_res_color),
						new Integer(BackupFile.decodeBase64(curVal
							.substring(curVal.indexOf(">") + 1, curVal.length()))));
				} else if (curVal.startsWith(LT + 7 + GT)) {
					curResource.put(
						a.getResources().getString(R.string.tc_res_textcolor),
						new Integer(BackupFile.decodeBase64(curVal
							.substring(curVal.indexOf(">") + 1, curVal.length()))));
				}
			}
		} catch (Exception e) {
			// Any failure while decoding or parsing discards the whole resource, so no partly
			// filled row is inserted.
			curResource = null;
		}
		
		if (curResource != null) {
			ResourceTable.insertResource(curResource, a, h);
		}
	}
	
	/**
	 * Deletes every row whose tc_rdb_id is -1. resetRdbIds writes that same value into every row.
	 */
	public static void removeTempRow(Activity a, DatabaseHelper h) {
		String TABLE_NAME = a.getResources().getString(R.string.db_tbl_resource);
		
		String delWhere = a.getResources().getString(R.string.tc_rdb_id) + " = ?";
		String[] delArgs = new String[] { "-1" };
		
		h.getWritableDatabase().delete( TABLE_NAME, delWhere, delArgs);
	}

	/**
	 * The number of updated rows is ignored, so the method returns true even when no row has the
	 * given _id.
	 */
	public static boolean updateResource(long _id, ContentValues values, Activity act, DatabaseHelper h) {
		String TABLE_NAME = act.getResources().getString(R.string.db_tbl_resource);
		String[] w = new String[] { "" + _id };
		h.getWritableDatabase().update(TABLE_NAME, values,
				"_id = ?", w);

		return true;
	}

}
