/*
 * Static helpers for the breed table, whose table and column names all come from string resources.
 * The backup path runs through listBreeds(Activity, DatabaseHelper), which writes each row as a
 * tagged record, and importBreeds, which parses one record back and inserts it under the same _id.
 * Sync cleanup is a two-step pass: resetRdbIds marks every row with -1, and deleteUnsynced later
 * removes the rows whose rdb_id is still -1. The remaining methods read, insert and update single
 * rows or the breeds of one species.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

/**
 * Data access for the breed table. Rows are keyed by _id and carry the species id, a breed name
 * and an rdb_id sync marker.
 */
public class BreedDao {
	/**
	 * Primary-key column name used in every id-based query, insert record and lookup below.
	 */
	static String ID_COLUMN = "_id";

	/**
	 * Sets rdb_id to -1 on every row, the value deleteUnsynced matches.
	 */
	public static void resetRdbIds(Activity parentActivity, DatabaseHelper dbHelper){
		String tblName = parentActivity.getResources().getString(R.string.db_tbl_breed);
		ContentValues cv = new ContentValues();
		cv.put(parentActivity.getResources().getString(R.string.tc_rdb_id), -1);
		// A null where clause makes the update apply to every row of the table.
		dbHelper.getWritableDatabase().update(tblName, cv, null, null);
	}

	public static void deleteAll(Activity parentActivity, DatabaseHelper dbHelper){
		String tblName = parentActivity.getResources().getString(R.string.db_tbl_breed);
		dbHelper.getWritableDatabase().delete(tblName, null, null);
	}

	public static void deleteUnsynced(Activity parentActivity, DatabaseHelper dbHelper){
		String tblName = parentActivity.getResources().getString(R.string.db_tbl_breed);
		String whereClause = parentActivity.getResources().getString(R.string.tc_rdb_id)+" = ?";
		// Matches the marker resetRdbIds writes, so rows whose rdb_id was set to something else
		// since then are kept.
		dbHelper.getWritableDatabase().delete(tblName, whereClause, new String[]{"-1"});
	}

	/**
	 * One backup record per breed: dr, id, gt, then the Base64 breed name tagged 0 and the Base64
	 * species id tagged 1, then ndr. Only the first record carries the a6f start tag. Returns null
	 * when there are no rows.
	 */
	public static ArrayList<String> listBreeds(Activity parentActivity, DatabaseHelper dbHelper){
		ArrayList<String> lines = new ArrayList<String>();
		String tblBreed = parentActivity.getResources().getString(R.string.db_tbl_breed);
		String lt = parentActivity.getResources().getString(R.string.lt),
		nlt = parentActivity.getResources().getString(R.string.nlt),
		gt = parentActivity.getResources().getString(R.string.gt),
		dr = parentActivity.getResources().getString(R.string.dr),
		ndr = parentActivity.getResources().getString(R.string.ndr);
		// Opening tag for the whole breed block; it is cleared after the first record, so later
		// records start directly with dr.
		String start = parentActivity.getResources().getString(R.string.ltt)
				+parentActivity.getResources().getString(R.string.a6f)
				+parentActivity.getResources().getString(R.string.nltt);

		// Only ids are fetched here, and each row's values come from a separate getBreedValues
		// query, so there is one extra query per breed.
		Cursor cursor = dbHelper.getReadableDatabase().query(tblBreed, new String[]{ID_COLUMN}, null, null, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do{
				long breedId = cursor.getLong(cursor.getColumnIndex(ID_COLUMN));
				ContentValues cv = getBreedValues(breedId, parentActivity, dbHelper);
				// For breedId 7 as the first row, the record is start + dr + "7" + gt, then lt0gt
				// + Base64(name) + nlt0gt, then lt1gt + Base64(species id) + nlt1gt, then ndr.
				String line = start+dr+breedId+gt;
				line += lt+"0"+gt+BackupFile.encodeBase64(cv.getAsString(parentActivity.getResources().getString(R.string.tc_breed_name)))+nlt+"0"+gt;
				// The species id is Base64-encoded as its decimal text, which importBreeds turns
				// back into a number with Long.valueOf.
				line += lt+"1"+gt+BackupFile.encodeBase64(""+cv.getAsLong(parentActivity.getResources().getString(R.string.tc_species_id)))+nlt+"1"+gt;
				line += ndr;
				lines.add(line);
				start = "";
			}while(cursor.moveToNext());
		}else{
			// An empty table yields null rather than an empty list, so callers must check for
			// null.
			lines = null;
		}
		if(cursor != null){
			cursor.close();
		}
		return lines;
	}

	/**
	 * Stores one breed row with _id = breedId from a record made by listBreeds. Any parsing
	 * exception skips the insert.
	 */
	public static void importBreeds(Activity parentActivity, DatabaseHelper dbHelper, long breedId, String[] fields, boolean isUpdate){
		String lt = parentActivity.getResources().getString(R.string.lt),
		gt = parentActivity.getResources().getString(R.string.gt);
		ContentValues cv = new ContentValues();
		try{
			cv.put(ID_COLUMN, breedId);
			for(String field : fields){
				// Each field is recognised by its tag prefix, and its value is the text after the
				// first '>'. Fields with other tags are ignored.
				if(field.startsWith(lt+"0"+gt)){
					cv.put(parentActivity.getResources().getString(R.string.tc_breed_name),
							BackupFile.decodeBase64(field.substring(field.indexOf(">")+1)));
				}else if(field.startsWith(lt+"1"+gt)){
					// A species value that does not decode to a number throws here, which drops
					// the whole record.
					cv.put(parentActivity.getResources().getString(R.string.tc_species_id),
							Long.valueOf(BackupFile.decodeBase64(field.substring(field.indexOf(">")+1))));
				}
			}
		}catch(Exception e){
			// A null record means no partial row is ever inserted.
			cv = null;
		}
		if(cv != null){
			// The insert is outside the try, so an insert failure, such as an _id that already
			// exists, propagates to the caller.
			insertBreed(cv, parentActivity, dbHelper);
		}
	}

	/**
	 * Breed name and species id of one row, or null when no row has that id.
	 */
	public static ContentValues getBreedValues(long breedId, Activity parentActivity, DatabaseHelper dbHelper){
		ContentValues breed = new ContentValues();
		String tblBreed = parentActivity.getResources().getString(R.string.db_tbl_breed);
		String nameCol = parentActivity.getResources().getString(R.string.tc_breed_name);
		String speciesCol = parentActivity.getResources().getString(R.string.tc_species_id);
		// The id is bound as a query argument, and only the first matching row is read.
		Cursor cursor = dbHelper.getReadableDatabase().query(tblBreed, new String[]{"*"}, ID_COLUMN+" = ?",
				new String[]{""+breedId}, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()){
			breed.put(nameCol, cursor.getString(cursor.getColumnIndex(nameCol)));
			breed.put(speciesCol, cursor.getLong(cursor.getColumnIndex(speciesCol)));
		}else{
			breed = null;
		}
		if(cursor != null){
			cursor.close();
		}
		return breed;
	}

	/**
	 * Breeds of one species ordered by name, or null when it has none.
	 */
	public static ArrayList<ReservationPetRow> listBreeds(long speciesId, Activity parentActivity, DatabaseHelper dbHelper){
		ArrayList<ReservationPetRow> breeds = new ArrayList<ReservationPetRow>();
		String tblBreed = parentActivity.getResources().getString(R.string.db_tbl_breed);
		String nameCol = parentActivity.getResources().getString(R.string.tc_breed_name);
		String selection = parentActivity.getResources().getString(R.string.tc_species_id)+" = ?";
		// Only the _id and name columns are fetched, ordered by breed name.
		Cursor cursor = dbHelper.getReadableDatabase().query(tblBreed, new String[]{ID_COLUMN, nameCol}, selection,
				new String[]{""+speciesId}, null, null, nameCol, null);
		if (cursor != null && cursor.moveToFirst()){
			do{
				ContentValues vals = new ContentValues();
				vals.put(nameCol, cursor.getString(cursor.getColumnIndex(nameCol)));
				// Each row carries its _id plus a ContentValues holding only the name.
				breeds.add(new ReservationPetRow(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)), vals));
			}while(cursor.moveToNext());
		}else{
			breeds = null;
		}
		if(cursor != null){
			cursor.close();
		}
		return breeds;
	}

	public static long insertBreed(ContentValues breed, Activity parentActivity, DatabaseHelper dbHelper){
		String tblBreed = parentActivity.getResources().getString(R.string.db_tbl_breed);
		// Returns the new row id, and throws on a constraint failure instead of returning -1.
		return dbHelper.getWritableDatabase().insertOrThrow(tblBreed, null, breed);
	}

	public static void updateBreedById(long breedId, ContentValues values, Activity parentActivity, DatabaseHelper dbHelper){
		String tblBreed = parentActivity.getResources().getString(R.string.db_tbl_breed);
		// Only the columns present in values change; an id with no row updates nothing.
		dbHelper.getWritableDatabase().update(tblBreed, values, ID_COLUMN+" = ?", new String[]{""+breedId});
	}
}
