/*
 * Exports selected rows of the configuration table as tagged, Base64-encoded text records and
 * writes such records back into that table. exportConfig walks every row, keeps those whose
 * parameter name appears in a fixed list of backed-up settings, and wraps each kept name/value
 * pair as one record string. importConfig takes the fragments of a single record, decodes the name
 * and value, and hands them to updateConfigValue, which overwrites the row with that name. All tag
 * pieces and column names come from string resources, so export and import only agree while both
 * read the same resources.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

/**
 * Helper class for app configuration parameters' backup and restoration
 */
public class ConfigBackup {
	
	/**
	 * Returns one string per exported row, in cursor order; only the first string carries the
	 * opening root tag, and the list is empty when the table has no matching rows or the query
	 * returns no cursor.
	 */
	public static ArrayList<String> exportConfig(Activity myDataRef,  
			DatabaseHelper dbRef) {
		
		ArrayList<String> exportRes = new ArrayList<>(); 
		
		String tbl = myDataRef.getResources().getString(R.string.db_tbl_config);
		String rootName = myDataRef.getResources().getString(R.string.a0f);
		String[] columns = new String[]{ "*" };
		// Reads every column of every row; the matching rows are picked out in Java below, not in
		// the query.
		Cursor c = dbRef.getWritableDatabase().query(tbl, columns, null, null, null, null, null, null);

		String lt = myDataRef.getResources().getString(R.string.lt);
		String nlt = myDataRef.getResources().getString(R.string.nlt);
		String gt = myDataRef.getResources().getString(R.string.gt);
		String dr = myDataRef.getResources().getString(R.string.dr);
		String ndr = myDataRef.getResources().getString(R.string.ndr);
		
		// open main root tag
		String contJsonTxt = myDataRef.getResources().getString(R.string.ltt)+rootName
				+myDataRef.getResources().getString(R.string.nltt); 

		// Position for the next added string; it always equals the list size, so the indexed add
		// below appends.
		int pvltr = 0;//posOfValuesToRetrieve
		String[] valuesToRetrieveA = new String[]{
				myDataRef.getResources().getString(R.string.app_cfg_param_sms_sign),
				myDataRef.getResources().getString(R.string.appCfg_msgSimpleTemplate),
				myDataRef.getResources().getString(R.string.appCfg_msgExtTemplate),
				myDataRef.getResources().getString(R.string.appCfg_msgRmdTemplate),
				myDataRef.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate),
				myDataRef.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate),
				
				myDataRef.getResources().getString(R.string.appCfg_autoSmsOnRsvCreated),
				myDataRef.getResources().getString(R.string.appCfg_autoSmsOnRsvCancelled),
				myDataRef.getResources().getString(R.string.appCfg_defaultRsvDur),
				myDataRef.getResources().getString(R.string.appCfg_defaultRsvRmd),
				myDataRef.getResources().getString(R.string.appCfg_defaultRsvSmsRmd),
				myDataRef.getResources().getString(R.string.appCfg_paymentUnits),
				
				myDataRef.getResources().getString(R.string.appCfg_webCal_coName),
				myDataRef.getResources().getString(R.string.appCfg_webCal_coDescr),
				myDataRef.getResources().getString(R.string.appCfg_webCal_coTel),
				myDataRef.getResources().getString(R.string.appCfg_webCal_coEma),
				myDataRef.getResources().getString(R.string.appCfg_webCal_coLocLat),
				myDataRef.getResources().getString(R.string.appCfg_webCal_coLocLng),
				myDataRef.getResources().getString(R.string.appCfg_webCal_subDir),
				myDataRef.getResources().getString(R.string.appCfg_webCal_pass),
				myDataRef.getResources().getString(R.string.appCfg_webCal_orderNo),

				myDataRef.getResources().getString(R.string.app_cfg_param_numDaysOnMainView),
				myDataRef.getResources().getString(R.string.app_cfg_param_reservMode),
				myDataRef.getResources().getString(R.string.app_cfg_param_keep_days),
				myDataRef.getResources().getString(R.string.app_cfg_param_use_as_label),
				myDataRef.getResources().getString(R.string.app_cfg_param_useGsm),
				
				myDataRef.getResources().getString(R.string.appCfg_alertPeriodMs),
		};
			
		if (c != null && c.moveToFirst()) {
			int recId = 0;int i;
			boolean addSchemaAndData;
			
			// 27 is exactly the number of names in valuesToRetrieveA, so every listed setting is
			// checked.
			int max=27;
			
			do {
				addSchemaAndData = false;
				// Linear scan of the allowed names; a row is kept if its parameter name equals any
				// of them.
				for ( i=0; i<max; i++ ) {
					if ( 
							(
							c.getString(c.getColumnIndex
									(myDataRef.getResources().getString(R.string.tc_cfg_param_name))))
							.equals(valuesToRetrieveA[i])  ) {
						addSchemaAndData = true;
						break;
					}
				}
				// While no row has been kept yet, contJsonTxt still holds the root opening tag, so
				// it carries forward past skipped rows and lands in front of the first kept
				// record.
				String contJsonTxtS = contJsonTxt;
				if ( addSchemaAndData ) {
					// Record layout: record-open tag with the running recId, field 0 holding the
					// encoded name, field 1 holding the encoded value, then the record-close tag.
					contJsonTxtS += dr+recId+gt;
					// A null column is encoded as an empty string.
					contJsonTxtS += lt+0+gt+BackupManager.encodeBase64(c.getString(c.getColumnIndex(
							myDataRef.getResources().getString(R.string.tc_cfg_param_name))))+nlt+0+gt; //schema
					contJsonTxtS += lt+1+gt+BackupManager.encodeBase64(c.getString(c.getColumnIndex(
							myDataRef.getResources().getString(R.string.tc_cfg_param_value))))+nlt+1+gt; //data
					contJsonTxtS += ndr;
					exportRes.add(pvltr, contJsonTxtS);
					pvltr++;
					recId++;
					// the root tag only precedes the first exported record
					contJsonTxtS = "";
				}
				contJsonTxt = contJsonTxtS;
			} while (c.moveToNext());
		}	

		// Runs whether or not the cursor had rows, so an empty result still releases the cursor.
		if (c != null) {
			c.close();
		}

		return exportRes;
	}
	
	/**
	 * Overwrites the row whose parameter name equals the name inside cv with all of cv's columns,
	 * then returns true whatever the update reports.
	 */
	public static boolean updateConfigValue(ContentValues cv, Activity myDataRef,  
			DatabaseHelper dbRef) {

		String tbl = myDataRef.getResources().getString(R.string.db_tbl_config);
		String whereClause = myDataRef.getResources().getString(R.string.tc_cfg_param_name)+" = ?";
		// String concatenation turns a missing name into the text "null", so the WHERE clause then
		// only matches a row literally named "null".
		String[] whereArgs = new String[]{ "" + ( cv.getAsString(myDataRef.getResources().getString(R.string.tc_cfg_param_name)) ) };
		dbRef.getWritableDatabase().update(tbl, cv, whereClause, whereArgs);
		return true;
	}
	
	/**
	 * Expects the fragments of one record; the name and value go into the same ContentValues, so
	 * if several name or value fragments appear, the last of each wins.
	 */
	public static void importConfig(Activity myDataRef, DatabaseHelper dbRef, 
			String[] ip) {
		ContentValues cv = new ContentValues();
		String lt = myDataRef.getResources().getString(R.string.lt);
		String gt = myDataRef.getResources().getString(R.string.gt);
		try {
			for(String ipVal:ip) {
				// Fragment order does not matter, because each field goes into its own key; the
				// payload is the text after the first '>' character, decoded from Base64.
				if ( ipVal.startsWith(lt+0+gt)) {
					cv.put(myDataRef.getResources().getString(R.string.tc_cfg_param_name)
							, BackupManager.decodeBase64(  ipVal.substring(ipVal.indexOf(">")+1, ipVal.length())   ));
				}
				else if ( ipVal.startsWith(lt+1+gt)) { 
					cv.put(myDataRef.getResources().getString(R.string.tc_cfg_param_value)
							, BackupManager.decodeBase64(  ipVal.substring(ipVal.indexOf(">")+1, ipVal.length())   ));
				}
			}
		} catch (Exception e0e) {
			// Any exception during parsing or decoding discards the whole record, so a
			// half-decoded name/value pair is never written.
			cv = null;
		}
		if ( cv != null ) {
			updateConfigValue(cv, myDataRef, dbRef);			
		}
		
	}
}
