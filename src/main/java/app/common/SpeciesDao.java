package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

/**
 * Data access for the species table. Rows are keyed by _id and carry a species name and an rdb_id
 * sync marker.
 */
public class SpeciesDao {
	static String ID_COLUMN = "_id";
	/**
	 * Sets rdb_id to -1 on every row. That is the value deleteUnsyncedSpecies matches, so after
	 * this call it removes every species.
	 */
	public static void resetRdbIds(Activity parentActivity, DatabaseHelper dbHelper){
		// mark all species rows as not synced with the remote database
		String tblName = parentActivity.getResources().getString(R.string.db_tbl_species);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(parentActivity.getResources().getString(R.string.tc_rdb_id), -1);
		db.update(tblName, cv, null, null);
	}
	public static boolean deleteAllSpecies(Activity parentActivity, DatabaseHelper dbHelper){
		// remove all species rows
		String tblName = parentActivity.getResources().getString(R.string.db_tbl_species);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// remove existing rows
		int nRowsAffected = db.delete(tblName, null, null);
		
		// True however many rows were removed, an empty table included.
		return nRowsAffected >= 0;
	}
	/**
	 * Each element is one record: dr, id, gt, then the Base64 name framed by lt"0"gt and nlt"0"gt,
	 * then ndr. Only the first element is prefixed with the ltt/a5f/nltt start tag. Returns null,
	 * not an empty list, when there are no rows.
	 */
	public static ArrayList<String> listSpeciesLabels(Activity parentActivity, DatabaseHelper dbHelper){
		// returns one tagged record per species; the first record also carries the list start tag
		ArrayList<String> labels = new ArrayList<String>();
		// build species query
		String tblSpecies = parentActivity.getResources().getString(R.string.db_tbl_species);
		String[] columns = new String[]{
			ID_COLUMN
		};
		String selection = null;
		String[] selectionArgs = null;
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		
		Cursor cursor;
		cursor = db.query(tblSpecies, columns, selection, selectionArgs, null, null, null, null);
		
		// compose tags 
		String lt = parentActivity.getResources().getString(R.string.lt),
		nlt = parentActivity.getResources().getString(R.string.nlt),
		gt = parentActivity.getResources().getString(R.string.gt),
		dr = parentActivity.getResources().getString(R.string.dr), // begin record
		ndr = parentActivity.getResources().getString(R.string.ndr);// end record
		// The "0" key is what saveSpeciesFromLabels looks for (lt+"0"+gt) to recognise the name
		// field.
		String srvcSelectedUnused = "0";
		
		// add start backup tag
		String listData = parentActivity.getResources().getString(R.string.ltt)+
				parentActivity.getResources().getString(R.string.a5f)
				+parentActivity.getResources().getString(R.string.nltt);

		if (cursor != null && cursor.moveToFirst()) {
			int rowCount = 0;
			do{
				// append row data ...
				rowCount++;
				// add record tag
				listData +=
					dr+cursor.getLong(cursor.getColumnIndex(ID_COLUMN))+gt
					
					+lt+srvcSelectedUnused+gt
					+BackupFile.encodeBase64(new ReservationPetRow(
							cursor.getLong(cursor.getColumnIndex(ID_COLUMN)), getSpeciesValues(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)), parentActivity, dbHelper))
							.getValues().getAsString(parentActivity.getResources().getString(R.string.tc_species_name)))// species name
					+nlt+srvcSelectedUnused+gt
					
					+ndr
					; 
									
				labels.add(rowCount-1, listData);
				// Cleared so the start tag is carried only by the first record.
				listData = "";// reset value
				
			}while(cursor.moveToNext());
		}else{
			labels = null; // signal that no data were present
		}
		if(cursor != null){
			cursor.close();
		}
		return labels;
	} 
	/**
	 * Fills only the species name column. Returns null when no row has that id.
	 */
	public static ContentValues getSpeciesValues(long speciesId, Context parentActivity, DatabaseHelper dbHelper){// simplification - values of interest are species names
		ContentValues species = new ContentValues();
		// build species query
		String tblSpecies = parentActivity.getResources().getString(R.string.db_tbl_species);
		String[] columns = new String[]{
				"*"
		};
		String selection = ID_COLUMN+" = ?";
		String[] selectionArgs = new String[]{""+speciesId};
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(tblSpecies, columns, selection, selectionArgs, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()){
			// extract and store species name
			species.put(parentActivity.getResources().getString(R.string.tc_species_name)
				, cursor.getString(cursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_species_name))));
		}else{
			species = null;
		}
		if(cursor != null){
			cursor.close();
		}
		
		return species;
	}
	/**
	 * Rows come back ordered by species name. An empty table gives null.
	 */
	public static ArrayList<ReservationPetRow> getAllSpecies(Activity parentActivity, DatabaseHelper dbHelper){
		ArrayList<ReservationPetRow> species = new ArrayList<ReservationPetRow>();
		// build species query
		String tblSpecies = parentActivity.getResources().getString(R.string.db_tbl_species);
		String[] columns = new String[]{
				ID_COLUMN, parentActivity.getResources().getString(R.string.tc_species_name)
		};
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = parentActivity.getResources().getString(R.string.tc_species_name);
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(tblSpecies, columns, selection, selectionArgs, groupBy, having, orderBy, null);
		if (cursor != null && cursor.moveToFirst()){
			int counter = 0;
			do{
				// extract and store species name
				Long spcId = new Long(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
				ContentValues vals = new ContentValues();
				vals.put(parentActivity.getResources().getString(R.string.tc_species_name)
						, cursor.getString(cursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_species_name))));
				ReservationPetRow spcRow = new ReservationPetRow(spcId, vals);
				species.add(counter, spcRow);
				counter++;
			}while(cursor.moveToNext());
		}else{
			species = null;
		}
		if(cursor != null){
			cursor.close();
		}
		
		return species;
	}
	/**
	 * insertOrThrow throws on failure instead of returning -1. On success it returns the new row
	 * id.
	 */
	public static long insertSpecies(ContentValues species, Activity parentActivity, DatabaseHelper dbHelper){
		// simplification - values of interest are species names
		
		String tblSpecies = parentActivity.getResources().getString(R.string.db_tbl_species);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.insertOrThrow(tblSpecies, null, species);
	}
	/**
	 * Stores one species row with _id = srvId. The name is decoded from the text after the first
	 * '>' of a label starting with lt"0"gt, and a later matching label overrides an earlier one.
	 * Any parsing exception skips the insert. Exceptions from the insert itself are not caught
	 * here.
	 */
	public static void saveSpeciesFromLabels(Activity parentActivity, DatabaseHelper dbHelper, long srvId, String[] extractedSrvLabels, boolean moveToRdbFlag){
		// compose tags 
		String lt = parentActivity.getResources().getString(R.string.lt),
		gt = parentActivity.getResources().getString(R.string.gt);
		
		ContentValues sdb;
		sdb = new ContentValues();
		boolean parseError = true;
		
		try{
			// store local id for species //
			sdb.put(ID_COLUMN, srvId);
			// start parsing each of the labels
			for(String srvRecord : extractedSrvLabels){
				if(srvRecord.startsWith(lt+"0"+gt)){ // species name //
					sdb.put(parentActivity.getResources().getString(R.string.tc_species_name),
							BackupFile.decodeBase64(
									srvRecord.substring(
											srvRecord.indexOf(">") + 1, srvRecord.length())));
				}
			}
			// appears good, no exception thrown
			parseError = false;
		}catch(Exception e){
		}
		if(!parseError){
			// create the species in the database
			insertSpecies(sdb, parentActivity, dbHelper);
		}
	}	
	/**
	 * Removes only rows whose rdb_id is -1.
	 */
	public static void deleteUnsyncedSpecies(Activity parentActivity, DatabaseHelper dbHelper){
		// remove species rows not yet synced with the remote database
		String tblName = parentActivity.getResources().getString(R.string.db_tbl_species);
		String statusId = parentActivity.getResources().getString(R.string.tc_rdb_id);
		statusId = (statusId+" = ?");
		String[] statusIdWaiting = new String[]{"-1"};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// remove existing rows
		db.delete(tblName, statusId, statusIdWaiting);// delete row having status rdb_id -1 (not sync)
	}
	public static boolean updateSpeciesById(long srvId, ContentValues values, Activity parentActivity, DatabaseHelper dbHelper){
		String tblSpecies = parentActivity.getResources().getString(R.string.db_tbl_species);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// update the species row with the given id
		String whereClause = 
				ID_COLUMN+ " = ?";			
		String[] whereArgs = new String[]{
				""+srvId
		};
		// The affected count is not checked, so the method returns true even when no row has that
		// id.
		int affectedRows = db.update(tblSpecies, values, whereClause, whereArgs);
		return true;
	}
}
