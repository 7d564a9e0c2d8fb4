/*
 * Creates and seeds the app's SQLite schema, and reads and writes its name/value configuration
 * table; every database method opens its own DatabaseHelper and closes it before returning.
 * initDatabase walks the tables in a fixed order with the same probe-then-create step: a one-row
 * query that throws marks a table as missing, and only then is it created and filled with defaults
 * or sample rows, so existing tables and their data are left alone. Row ids returned by earlier
 * inserts (servants, resources, species, owners, pets and others) are held in locals and written
 * into later tables as references, which is why the table order matters. The config accessors
 * match rows on the parameter-name column, and relocateBackupPath pairs them with a recursive file
 * move to point the stored backup path at the app's first external files directory.
 */
package app.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.content.ContextCompat;

import app.config.ConfigHolder;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.rmd.ReminderService;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Instances carry a Context for initDatabase and the instance getConfigValue and setConfigValue.
 * The static members take the Context as an argument and need no instance. No database connection
 * is held between calls: each method builds a fresh DatabaseHelper, works through
 * getWritableDatabase, and closes the helper at the end.
 */
public class DbInitializer {

	/**
	 * Set once by the constructor and read by every instance method for resource strings and for
	 * building the DatabaseHelper; a null here makes those methods fail on their first resource
	 * lookup.
	 */
	private Context context = null;

	public DbInitializer(Context context){
		this.context = context;
	}
	
	/**
	 * Reads every row of the config table into one ContentValues keyed by parameter name, with
	 * each value read as a string. Any exception from the query, such as a missing table, is
	 * swallowed and the result is simply empty. In the schema built by initDatabase the name
	 * column is the primary key, so each name appears at most once; if it did repeat,
	 * ContentValues would keep the value of the last row read.
	 */
	public static ContentValues loadConfigValues(Context context){
		
		ContentValues cv = new ContentValues();
		
		// A fresh helper per call; it is closed at the end of the method, which also releases the
		// database that getWritableDatabase opened.
		SQLiteOpenHelper dbHelper = new DatabaseHelper(context);	
		
		String tblConfig     = context.getResources().getString(R.string.db_tbl_config);
		String cfg_name_fld  = "cfg_param_name";
		String cfg_value_fld = "cfg_param_value";
		
		String[] columns = new String[]{cfg_name_fld, cfg_value_fld};
		
		Cursor cursor = null; 
		// Records that query returned without throwing; the read loop below runs only when this is
		// true and the cursor has a first row, so an empty table also yields an empty result.
		boolean tblCursor = false;
		
		String selection    = null;
		String[] selArgs    = null;
		String groupby      = null;
		String having       = null;
		String orderby      = null;
		String limit        = null;
		try{
			cursor = dbHelper.getWritableDatabase().query(
								tblConfig,
								columns, 
				                selection, selArgs, 
				                groupby, having, orderby, limit);
			tblCursor = true; 
			
		}catch(Exception e){}
		
		// Column indexes are looked up by the resource column names on every row; moveToNext
		// returning false after the last row ends the loop.
		if ((tblCursor == true) && (cursor != null) && (cursor.moveToFirst())){
			do{ 
				cv.put( cursor.getString( cursor.getColumnIndex(  context.getResources().getString(R.string.tc_cfg_param_name ) ) ),
						cursor.getString( cursor.getColumnIndex(  context.getResources().getString(R.string.tc_cfg_param_value ) ) ) );
				
	    	} while (cursor.moveToNext());
	    }
		// Closing sits outside the try so the cursor is released even when the query succeeded but
		// reading failed part way.
		if (cursor != null){
			cursor.close();
		}
	
		dbHelper.close();
		
		return cv;		
	}
	
	
	/**
	 * Returns the value stored under paramName, or null when no row matches, the table is missing,
	 * or any exception is raised inside the try. The name is passed as a bound ? argument, so
	 * quotes or other SQL characters in it are matched literally rather than parsed. For example,
	 * if the row named by paramName holds "14", the result is the string "14".
	 */
	public static String getConfigValue(Context context, String paramName) {

		SQLiteOpenHelper dbHelper = new DatabaseHelper(context);

		ContentValues cv = new ContentValues();

		String[] columns = new String[] { context.getResources().getString(R.string.tc_cfg_param_name), context.getResources().getString(R.string.tc_cfg_param_value) };
		
		String tblConfig = context.getResources().getString(R.string.db_tbl_config);
		Cursor cursor = null; 
		
		// The selection uses a placeholder that selArgs fills with paramName, giving WHERE <name
		// column> = ? with exactly one bound argument.
		String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
		String[] selArgs = { paramName };
		String groupby   = null;
		String having    = null;
		String orderby   = null;
		String limit     = null;
		String paramValue = null;
		try {
			
			cursor = dbHelper.getWritableDatabase().query(tblConfig, columns, selection, selArgs, groupby, having, orderby, limit);		
			
			// Only the first row is read; moveToFirst returns false on an empty result, which
			// leaves paramValue at its null start value.
			if ( (cursor != null) && (cursor.moveToFirst())) {
				paramValue = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
				
			}
				
		} catch (Exception e) { 			
       				
		}
		// The cursor and helper are closed whether or not the query succeeded, and the possibly
		// null paramValue is returned afterwards.
		if (cursor != null){
			cursor.close();
		}
		dbHelper.close();
		return (paramValue);
	}
	
	
	/**
	 * Moves src to dst depth-first. For a directory, each child is moved to the same-named entry
	 * under dst and the emptied src directory is then deleted; for a plain file, dst's parent
	 * directories are created and the file is renamed into place. Any failed delete, mkdirs or
	 * rename throws a RuntimeException without a message, which stops the walk and leaves entries
	 * already moved at their new location. An empty source directory is deleted without a dst
	 * directory being created.
	 */
	private static void moveRecursively(File src, File dst) {
        if (src.isDirectory()) {
            // Each child's target is dst plus the child's own name, so src/a/b.txt ends up as
            // dst/a/b.txt after the recursion reaches it.
            for (File f: src.listFiles()) {
                File df = new File(dst, f.getName());
                moveRecursively(f, df);
            }
            // File.delete only removes a directory once it is empty, which is why it runs after
            // the loop has moved every child out.
            if (!src.delete())
                throw new RuntimeException();
        } else {
            // Creating the parent directories here is what builds the destination tree, one file
            // at a time, since directories themselves are never copied.
            if (!dst.getParentFile().exists()) {
                if (!dst.getParentFile().mkdirs())
                    throw new RuntimeException();
            }
            // File.renameTo reports failure by returning false rather than throwing, so the result
            // is checked and turned into an exception.
            if (!src.renameTo(dst))
                throw new RuntimeException();
        }
    }
	
	/**
	 * Overwrites the value of the config row named key; no row is inserted, so a key that has no
	 * row changes nothing. The value is written as "" + value, which turns a null argument into
	 * the four-character string null. Errors from opening the database or from the update are not
	 * caught and reach the caller.
	 */
	public static void setConfigValue(Context context, String key, String value) {
		SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
		ContentValues cv = new ContentValues();
		
		String[]   selArgs = { key };
		String tblConfig = context.getResources().getString(R.string.db_tbl_config);
		
		String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
		
		cv.clear();
		cv.put(context.getString(R.string.tc_cfg_param_value), ""+value);	
		
		// update returns the number of rows changed, which is discarded; with the name column as
		// primary key it is 0 or 1.
		dbHelper.getWritableDatabase().update(tblConfig, cv, selection, selArgs);
		
		dbHelper.close();
	} 
	
	/**
	 * Points the stored backup path at a folder under the first directory returned by
	 * ContextCompat.getExternalFilesDirs, first moving the old backup tree there when the two
	 * paths differ. A failed move is printed and ignored, so the config row is updated even if
	 * some files stayed at the old location. The old path is read through getConfigValue, which
	 * opens its own helper next to the one created here.
	 */
	public static void relocateBackupPath(Context context) {
		SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
		ContentValues cv = new ContentValues();
		
		String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
		String[] selArgs = { context.getString(R.string.app_cfg_param_bcp_path) };
		String tblConfig = context.getResources().getString(R.string.db_tbl_config);
		
		String oldBcpPath = getConfigValue(context, context.getString(R.string.app_cfg_param_bcp_path));
		// Index 0 of getExternalFilesDirs is the primary external storage location; the
		// subdirectory name comes from a string resource, giving <external files dir>/<prefix>.
		// initDatabase builds its default with the same expression.
		String newBcpPath = ContextCompat.getExternalFilesDirs(context, null)[0] 
				          + File.separator + context.getString(R.string.appSafSubDirName_prefix);
		// Equal paths mean the data is already where it belongs, so no move is attempted; that is
		// the case when the stored value is still the default written by initDatabase on the same
		// storage.
		if (!oldBcpPath.equals(newBcpPath)) {
			try {
				moveRecursively(new File(oldBcpPath), new File(newBcpPath));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cv.clear();
		// The name column is put again with the value it is already matched on, so in practice
		// only the value column changes; the row is found through the bound parameter name in
		// selArgs.
		cv.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.app_cfg_param_bcp_path));
		cv.put(context.getString(R.string.tc_cfg_param_value), newBcpPath);
		
		dbHelper.getWritableDatabase().update(tblConfig, cv, selection, selArgs);
		
		dbHelper.close();
	}
	
	
	/**
	 * Same lookup as the static getConfigValue but using the Context given to the constructor: the
	 * first row whose name column equals paramName supplies the result, and null comes back on no
	 * match, a missing table or any swallowed exception.
	 */
	public String getConfigValue(String paramName){

		SQLiteOpenHelper dbHelper = new DatabaseHelper(context);	
		
		ContentValues cv = new ContentValues();
		String tblConfig     = context.getResources().getString(R.string.db_tbl_config);
		String cfg_name_fld  = "cfg_param_name";
		String cfg_value_fld = "cfg_param_value";
		
		String[] columns = new String[]{cfg_name_fld, cfg_value_fld};
		

	    Cursor cursor = null;
		
		String selection    = context.getString(R.string.tc_cfg_param_name) + " = ?";
		String[] selArgs    = new String[]{paramName};
		String groupby      = null;
		String having       = null;
		String orderby      = null;
		String limit        = null;
		String paramValue = null;
		try{
	
			cursor = dbHelper.getWritableDatabase().query( 
							tblConfig,
							columns, 
			                selection, selArgs, 
			                groupby, having, orderby, limit);

			// moveToFirst is false for a name that has no row, leaving paramValue null.
			if ( (cursor != null) && cursor.moveToFirst() ){
				paramValue = 
					cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_cfg_param_value ) ) );
			
			}
	    
		}catch(Exception e){}
		
		// The cursor is closed outside the try so it is released even when reading the value
		// threw.
		if (cursor != null){
			cursor.close();
		}
		
		dbHelper.close();
		
		return paramValue;		
	}
	
	/**
	 * Creates each missing table and fills it with defaults or sample rows, then returns true.
	 * Every table goes through the same steps in a fixed order: close the previous cursor, probe
	 * the table, and only if the probe throws, run CREATE TABLE and insert the rows. Ids from
	 * earlier inserts feed later tables, so those references are real row ids only when both
	 * tables were created in this same call; otherwise they keep their initial 0 or -1. lang2ch
	 * must not be null, and failures from insertOrThrow are not caught.
	 */
	public boolean initDatabase(String lang2ch){
		
		Resources appRes = context.getResources();
		
		SQLiteOpenHelper dbHelper = new DatabaseHelper(context);		
		
		ContentValues cv = new ContentValues();
		
		String tblConfig    = appRes.getString(R.string.db_tbl_config);
		String id_fld       = "_id";
		// A one-column projection on _id, reused by every probe below except the config probe,
		// since all the other tables declare an _id column.
		String[] columns = new String[]{id_fld};
		
		// An empty argument array, as none of the probe queries has ? placeholders.
		String[] selArgs    = new String[0];
		
		// One cursor variable serves every probe; each probe closes the previous cursor before
		// querying, and the last one is closed just before the method returns.
		Cursor cursor = null;
		boolean tblCursor = false;
		
		try{				
			// The rows of this probe are never read: the only thing that matters is whether query
			// throws, which is taken to mean the config table does not exist yet.
			cursor = dbHelper.getWritableDatabase().query( tblConfig,
							new String[]{ context.getString(R.string.tc_cfg_param_name)}, 
			                "", 
			                selArgs,
			                "", "", "", "");
			tblCursor = true;
			
		}catch(Exception e){}
		
		// Only a missing config table leads to creation and seeding, so settings already stored
		// are never replaced by the defaults below.
		if ( tblCursor == false ){
			// The name column is the primary key, so each setting name can exist once; a second
			// insertOrThrow with an already stored name would throw.
			String qry_tbl_config = "CREATE TABLE " + tblConfig+"("				
					+    context.getResources().getString(R.string.tc_cfg_param_name ) +" TEXT PRIMARY KEY,"
					+    context.getResources().getString(R.string.tc_cfg_param_value) + " TEXT )";
			
			// tblCursor is reused here as a flag for a successful CREATE; if CREATE fails no
			// defaults are inserted and the method continues with the next table.
			tblCursor = false;
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_config); 
				tblCursor = true;
				
			}catch(Exception e){}
			
			if (tblCursor == true){
				
				// setVersion stores 1 as the database's user version and setLocale takes the
				// device's default locale; the same settings are written again after most of the
				// later table creations.
				dbHelper.getWritableDatabase().setVersion(1);
				dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
				dbHelper.getWritableDatabase().setLockingEnabled(true);
				// Each default below follows the same steps: clear cv, put the name and the value,
				// insertOrThrow. Clearing first guarantees that only the two columns of the
				// current setting are sent, and any insert failure ends initDatabase with an
				// exception.
				cv.clear();		
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
					   context.getResources().getString(R.string.app_cfg_param_reservMode));
				// The reservation mode is put as an Integer taken from an integer resource; the
				// value column is declared TEXT, so SQLite stores it as text like every other
				// setting.
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
					   context.getResources().getInteger(R.integer.R_MODE_FROM_HALF_DAY));
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
						
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
					   context.getResources().getString(R.string.app_cfg_param_numDaysOnMainView));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"14");	   
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
						
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
					   context.getResources().getString(R.string.app_cfg_param_keep_days));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"ALWAYS");	   
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
					 
				cv.clear();
				String lang = null;
				// Values shorter than two characters fall back to "en"; anything longer passes
				// through unchanged, so "de" stays "de" and a longer tag such as "pt-BR" would be
				// stored whole.
				if (lang2ch.length() < 2) {
					lang = "en";
				} else {					
					lang = lang2ch;
				}
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
					   context.getResources().getString(R.string.app_cfg_param_language));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						lang);	   
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
					  	
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
					   context.getResources().getString(R.string.app_cfg_param_sms_sign));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
					   "From/Von/Od Android App");	   
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
				
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
					   context.getResources().getString(R.string.app_cfg_param_calendar_layout_type));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
					   context.getResources().getInteger(R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY) + "");	   
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
				
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
					   context.getResources().getString(R.string.app_cfg_param_lastSyncTs));
				// The last-sync timestamp starts at "-1", stored as text.
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
					                                    "-1");	   
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.app_cfg_param_dev1));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.app_cfg_param_dev2));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
				
				//Use Gsm option
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.app_cfg_param_useGsm));
				
				// Y is stored when the device reports SMS or voice capability, N only when
				// PhoneIntents reports neither.
				if(PhoneIntents.isSmsCapable(context) ||
						PhoneIntents.isVoiceCapable(context))
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"Y");
				else
					cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
							"N");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
				
				//--- Backup path ------------------------------------
				new ConfigHolder();
				// Built with the same expression as relocateBackupPath uses, so a later
				// relocateBackupPath call on the same storage finds equal paths and moves nothing.
				String newBcpPath = ContextCompat.getExternalFilesDirs(context, null)[0] 
						          + File.separator + context.getString(R.string.appSafSubDirName_prefix);
		        
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
					   context.getResources().getString(R.string.app_cfg_param_bcp_path));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
					   newBcpPath);	   
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
						
		        // The backup directory is created right away; mkdirs' boolean result and any
		        // exception are ignored, so when creation fails the path is still stored but the
		        // directory does not exist.
		        try {
		            File fAppBack = new File(newBcpPath);
		            
		            if ( !fAppBack.isDirectory() ) {
		                    fAppBack.mkdirs();
		            }
		        } catch (Exception e1) {
		                
		        }
		        
		        cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
					   context.getResources().getString(R.string.appCfg_rmdToneName));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
					   "");	   
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
				
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_rmdToneUriStr));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"");	   
					dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
					
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_rmdVolume));
				// The reminder volume and the alert period are stored as the strings "5" and
				// "10000".
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"5");	   
					dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);	
					
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_alertPeriodMs));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"10000");	   
					dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);	
					
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.app_cfg_param_use_as_label));
				// The label option is an integer resource stored as its string form.
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						 context.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)+"");	   
					dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
				
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_msgSimpleTemplate));
				// The three message templates take their default texts from string resources in
				// the current locale.
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						context.getResources().getString(R.string.msgText_simpleMessage_default));	   
					dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
						
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_msgExtTemplate));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
							context.getResources().getString(R.string.msgText_extendedMessage_default));	   
					dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
					
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_msgRmdTemplate));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
							context.getResources().getString(R.string.msgText_reminder_default));	   
					dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
				
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_adCnt_dpAct));
				// The counter setting starts at "0".
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
							"0");	   
					dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_defaultRsvRmd));
				// Both default reminder settings for reservations start at "-1".
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"-1");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_defaultRsvSmsRmd));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"-1");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);


				// The symbol comes from the Currency of the locale in the current resource
				// configuration. It is compared against the default pay-units text with both sides
				// upper-cased, so the match ignores case.
				String appCurrencySymbol = Currency.getInstance(context.getResources()
						.getConfiguration().locale).getSymbol();

				String appCurrencyStr = appRes.getString(R.string.text_defaultPayUnits).toUpperCase();

				String appCurrenciesStr = appCurrencySymbol;
				// If the pay-units text already contains the symbol, the text alone is stored;
				// otherwise the symbol is put in front with a comma. For example, symbol "$" and
				// text "usd, eur" give "$, usd, eur", while text "$, usd" would be stored
				// unchanged.
				if (!appCurrencyStr.contains(appCurrencySymbol.toUpperCase())) {

					appCurrenciesStr =
							appCurrencySymbol + ", "
									+ appRes.getString(R.string.text_defaultPayUnits);
				} else {
					appCurrenciesStr =
							appRes.getString(R.string.text_defaultPayUnits);
				}

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_paymentUnits));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						appCurrenciesStr);
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
				// The auto-confirmation templates for created and cancelled reservations also come
				// from string resources.
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						context.getResources().getString(R.string.msgText_autoConfirm_created));
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						context.getResources().getString(R.string.msgText_autoConfirm_cancelled));
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);


				///.............Auto-Sms.............................................
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_autoSmsOnRsvCreated));
				// Automatic SMS on creation and on cancellation both start switched off as "0".
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"0");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_autoSmsOnRsvCancelled));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"0");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				// Web calendar params
				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_webCal_coName));
				// The web calendar entries start empty, except latitude and longitude, which start
				// at "0".
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_webCal_coDescr));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_webCal_coTel));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_webCal_coEma));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_webCal_coLocLat));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"0");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_webCal_coLocLng));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"0");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_webCal_subDir));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_webCal_pass));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);

				cv.clear();
				cv.put(context.getResources().getString(R.string.tc_cfg_param_name ),
						context.getResources().getString(R.string.appCfg_webCal_orderNo));
				cv.put(context.getResources().getString(R.string.tc_cfg_param_value),
						"");
				dbHelper.getWritableDatabase().insertOrThrow(tblConfig, null, cv);
		        
			}
		}
// ----------------------ended table "Config"--------------------------------------------------------------------------
		 
		long[] dbIdGroups = new long[20];
		// dbIdGroups, declared just above, keeps the ids of the 15 servant rows at indexes 0 to
		// 14; the other five slots, and every slot when the table already exists, stay 0, and 0 is
		// then what owners and reservations below receive as group id.
		tblCursor = false;
// ----------------------table "Servants"--------------------------------------------------------------------------
		String tblGroups     = appRes.getString(R.string.db_tbl_servant);
		
		try{	
			
			if (cursor != null) cursor.close();
			// The probe asks for at most one _id row via the limit "1"; only whether it throws
			// matters.
			cursor = dbHelper.getWritableDatabase().query(tblGroups,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");
			tblCursor = true;
		} catch(Exception e) {	}
		
		if ( tblCursor == false ){
			
			// _id is autoincrement; phonebook id, list position and remote id default to -1,
			// is_default to 0 and available to 1, so inserts below only set the columns that
			// differ.
			String qry_tbl_groups = "CREATE TABLE " + tblGroups+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_servant_phonebook_id    ) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_servant_name    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_servant_surname    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_servant_tel_no    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_servant_email    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_servant_note    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_servant_is_default) +" INTEGER DEFAULT 0,"
					+ appRes.getString(R.string.tc_servant_available ) +" INTEGER DEFAULT 1," 
					+ appRes.getString(R.string.tc_servant_const_id  ) +" INTEGER," 
					+ appRes.getString(R.string.tc_grp_list_position ) +" INTEGER DEFAULT -1," 
					+ appRes.getString(R.string.tc_rdb_id     ) +" INTEGER DEFAULT -1 )"; 
			
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_groups); 
				
			}catch(Exception e){}
				
			// The version, locale and locking settings are applied even when CREATE failed; in
			// that case the first insertOrThrow below throws.
			dbHelper.getWritableDatabase().setVersion(1);
			dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			dbHelper.getWritableDatabase().setLockingEnabled(true);
				
			// Each servant row gets the same resource text as name and note, a const id from an
			// integer resource, and a list position from ServantDao.indexOrder. Servant k
			// (counting from 1) reads indexOrder[k], so that array needs at least 16 entries.
			ContentValues cvCustGroup = new ContentValues();
			
			/// grp1 ------------------------------------------------------------------ 
			cvCustGroup.clear();
			cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp1_name  ));
			cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp1_name  ));			
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT1_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[1]);
			
			// insertOrThrow returns the new _id, stored at slot k - 1 for servant k, so
			// dbIdGroups[0] is servant 1.
			dbIdGroups[0] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
			
			/// grp2 (default) -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp2_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp2_name  ));				
			// Only this second servant sets is_default to 1; all others keep the column default 0.
			cvCustGroup.put( appRes.getString(R.string.tc_servant_is_default), 1);		
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT2_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[2]);
			
			dbIdGroups[1] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
			
			/// grp3 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp3_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp3_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT3_CONST_ID) );
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[3]);
			
			dbIdGroups[2] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
			
			/// grp4 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp4_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp4_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT4_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[4]);
			
			dbIdGroups[3] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
			
			/// grp5 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp5_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp5_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT5_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[5]);
			
			dbIdGroups[4] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
			
			/// grp6 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp6_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp6_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT6_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[6]);
			
			dbIdGroups[5] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);

			/// grp7 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp7_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp7_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT7_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[7]);
			
			dbIdGroups[6] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);

			/// grp8 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp8_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp8_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT8_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[8]);
			
			dbIdGroups[7] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
			
			/// grp9 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp9_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp9_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT9_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[9]);
			
			dbIdGroups[8] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
			
			/// grp10 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp10_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp10_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT10_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[10]);
			
			dbIdGroups[9] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);

			/// grp11 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp11_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp11_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT11_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[11]);
			
			dbIdGroups[10] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
			
			/// grp12 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp12_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp12_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT12_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[12]);
			
			dbIdGroups[11] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
			
			/// grp13 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp13_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp13_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT13_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[13]);
			
			dbIdGroups[12] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
			
			/// grp14 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp14_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp14_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT14_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[14]);
			
			dbIdGroups[13] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);

			/// grp15 -------------------------------------------------------------------- 
			cvCustGroup.clear();								
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_name  ), appRes.getString(R.string.test_cu_grp15_name  ));
		    cvCustGroup.put( appRes.getString(R.string.tc_servant_note  ), appRes.getString(R.string.test_cu_grp15_name  ));				
			cvCustGroup.put( appRes.getString(R.string.tc_servant_const_id), appRes.getInteger(R.integer.SERVANT15_CONST_ID) );							   
			cvCustGroup.put( appRes.getString(R.string.tc_grp_list_position), ServantDao.indexOrder[15]);
			
			dbIdGroups[14] = dbHelper.getWritableDatabase().insertOrThrow(tblGroups, null, cvCustGroup);
		
		}
		
// --------------------resources table-----------------------------------------------------------------------------------------
		
		long dbIdResources[] = new long[15];
		
		// dbIdResources, declared above, receives the nine resource ids at indexes 0 to 8; the
		// price lists and reservations below take their resource references from it, and it stays
		// all zeros when the table already exists.
		String tblResources = appRes.getString(R.string.db_tbl_resource);
		
		tblCursor = false;
		
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblResources,
							columns, 
			                "", 
			                selArgs, 
			                "", "", "", "1");

			tblCursor = true;
		
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			// list position defaults to 1, and color and text color to fixed integers; the dog
			// boxes set neither color, so they keep these column defaults.
			String qry_tbl_resources = "CREATE TABLE " + tblResources+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_res_shortName    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_res_note    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_res_is_default) +" INTEGER,"
					+ appRes.getString(R.string.tc_res_available ) +" INTEGER,"
					+ appRes.getString(R.string.tc_res_const_id  ) +" INTEGER," 
					+ appRes.getString(R.string.tc_res_list_position ) +" INTEGER DEFAULT 1," 
					+ appRes.getString(R.string.tc_res_color) + " INTEGER DEFAULT -1," 	
					+ appRes.getString(R.string.tc_res_textcolor) + " INTEGER DEFAULT -460552," 
					+ appRes.getString(R.string.tc_rdb_id      ) +" INTEGER DEFAULT -1 )"; 
			
			try {			
					dbHelper.getWritableDatabase().execSQL(qry_tbl_resources);
					
			} catch (Exception ss) {}
				
			dbHelper.getWritableDatabase().setVersion(1);
			dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			dbHelper.getWritableDatabase().setLockingEnabled(true);
			
			ContentValues cvResource = new ContentValues();				
			
			// three dog boxes, three cat boxes, three bird boxes
			for (int n_res = 0; n_res < 9; n_res++) {				
				// n_res never reaches 10 in this loop, so constId is always n_res + 100: 100 to
				// 108, for example 104 for n_res 4, the second cat box.
				int constId = n_res < 10 ? n_res + 100 : n_res + 200;
				cvResource.clear();
				
				// Dog boxes are numbered from 0 with a space before the number, giving prefix 0,
				// prefix 1 and prefix 2, while cat and bird boxes are numbered from 1 to 3 with no
				// space.
				if (n_res < 3) { /// type="dog_box"
					cvResource.put( appRes.getString(R.string.tc_res_shortName), appRes.getString(R.string.dog_box_prefix)+" "+n_res); 
					cvResource.put( appRes.getString(R.string.tc_res_note), appRes.getString(R.string.dog_box)+" #"+n_res );
					
				} else if (n_res >= 3 && n_res < 6) { /// type="cat_box"
					// n_res 3, 4 and 5 give box numbers 1, 2 and 3.
					int boxNo = n_res - 2;
					cvResource.put( appRes.getString(R.string.tc_res_shortName), appRes.getString(R.string.cat_box_prefix)+boxNo); 
					cvResource.put( appRes.getString(R.string.tc_res_note), appRes.getString(R.string.cat_box)+" #"+boxNo );
					// Cat and bird boxes replace both color defaults with fixed integer colors,
					// one value per type.
					cvResource.put( context.getString(R.string.tc_res_color), -16760197 );
					cvResource.put( context.getString(R.string.tc_res_textcolor), -1 );
					
				} else if (n_res >= 6 && n_res < 9) { /// type="bird_box"
					// n_res 6, 7 and 8 give box numbers 1, 2 and 3.
					int boxNo = n_res - 5;
					cvResource.put( appRes.getString(R.string.tc_res_shortName), appRes.getString(R.string.bird_box_prefix)+boxNo); 
					cvResource.put( appRes.getString(R.string.tc_res_note), appRes.getString(R.string.bird_box)+" #"+boxNo);
					cvResource.put( context.getString(R.string.tc_res_color), -10813412 );
					cvResource.put( context.getString(R.string.tc_res_textcolor), -1 );
				}
				// Every resource is inserted as not default and available, with its const id from
				// above.
				cvResource.put( appRes.getString(R.string.tc_res_is_default), 0); 
				cvResource.put( appRes.getString(R.string.tc_res_available), 1 ); 								
				cvResource.put( appRes.getString(R.string.tc_res_const_id), constId );
				
				// Stored at index n_res, so dbIdResources[0] is the first dog box and
				// dbIdResources[3] the first cat box.
				dbIdResources[n_res] = dbHelper.getWritableDatabase().insertOrThrow(tblResources, null, cvResource);
			}
			
		}
		
//--------------Ended resources table--------------------------------------------------------------------------------------------------
		
		String tblPricelists = appRes.getString(R.string.db_tbl_resourceprice);
		// Indexed as [resource index][price index]; only the 9 by 4 corner is filled below, and
		// every other slot stays 0.
		long[][] dbIdPricelist = new long[20][10];
		 
		 tblCursor = false;
			
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblPricelists,
							columns, 
			                "", 
			                selArgs, 
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			
			// Price is REAL with default 0.0 and the resource reference defaults to -1.
			String qry_tbl_pricelists = "CREATE TABLE " + tblPricelists+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_rp_name    ) +" TEXT    DEFAULT '',"
					+ appRes.getString(R.string.tc_rp_price    ) +" REAL \tDEFAULT  0.0,"
					+ appRes.getString(R.string.tc_rp_resource_id ) +" INTEGER DEFAULT  -1)"; 
			
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_pricelists);
				
			}catch(Exception e){}
			
			dbHelper.getWritableDatabase().setVersion(1);
			dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
							
			ContentValues cvPrice = new ContentValues();				
			
			// jobnames and job_prices are parallel arrays of string resource ids: entry j of each
			// gives the name and price text of price j.
			int nPricesForOneResource = 4;
			
			int jobnames[] = {
					R.string.test_resPrice1_name,
					R.string.test_resPrice2_name,
					R.string.test_resPrice3_name,
					R.string.test_resPrice4_name
			};
			int job_prices[] = {
					R.string.test_resPrice1_price,
					R.string.test_resPrice2_price,
					R.string.test_resPrice3_price,
					R.string.test_resPrice4_price
			};
			
			// Each of the 9 resources gets the same four named prices, 36 rows in all. The price
			// text lands in a REAL column, where SQLite stores numeric-looking text as a number.
			for (int n_res = 0; n_res < 9; n_res++) {
				
				for (int n_job = 0; n_job < nPricesForOneResource; n_job++) {			
					
					cvPrice.clear();
					cvPrice.put( appRes.getString(R.string.tc_rp_name), appRes.getString(jobnames[n_job]) );
					cvPrice.put( appRes.getString(R.string.tc_rp_price) , appRes.getString(job_prices[n_job]) );					
					// The reference is the resource's _id from dbIdResources, or 0 when the
					// resource table existed before this call.
					cvPrice.put( appRes.getString(R.string.tc_rp_resource_id), dbIdResources[n_res]);
					
					
					// dbIdPricelist[1][0] is therefore the first price of the second dog box,
					// which the second sample reservation uses.
					dbIdPricelist[n_res][n_job]=
									dbHelper.getWritableDatabase().insertOrThrow(tblPricelists, null, cvPrice);					
				}

			}
		
		}
		
// --------------------services_list table-----------------------------------------------------------------------------------------
		long[] dbIdSrvcList = new long[17];
		
		// dbIdSrvcList receives the ids of the four services at indexes 0 to 3; the services
		// strings of the sample reservations are built from these ids.
		String tblServices = appRes.getString(R.string.db_tbl_service);
		
		tblCursor = false;
		
		try{				
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblServices,
							columns, 
			                "", 
			                selArgs, 
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			
			// Defaults: is_default 0, enabled 1, charge type -1 and price 0.0.
			String qry_tbl_services = "CREATE TABLE " + tblServices+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_srvc_name    ) +" TEXT    DEFAULT '',"
					+ appRes.getString(R.string.tc_srvc_note    ) +" TEXT    DEFAULT '',"
					+ appRes.getString(R.string.tc_srvc_is_default) +" INTEGER DEFAULT  0,"
					+ appRes.getString(R.string.tc_srvc_enabled) +" INTEGER DEFAULT  1,"
					+ appRes.getString(R.string.tc_srvc_charge_type) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_srvc_price )+" REAL DEFAULT 0.0)";
			
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_services); 
				
			}catch(Exception e){}
				
			dbHelper.getWritableDatabase().setVersion(1);
			dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			ContentValues cvServiceList = new ContentValues();				
			
			// serviceprices, servicenotes and servicenames are parallel: index i of each describes
			// the i-th inserted service, taken from the test_srvc7, 8, 10 and 11 resources.
			String serviceprices[] = new String[]{
					"" +appRes.getString(R.string.test_srvc7_price),
					"" +appRes.getString(R.string.test_srvc8_price),
					"" +appRes.getString(R.string.test_srvc10_price),
					"" +appRes.getString(R.string.test_srvc11_price)
			};
						
			String servicenotes[] =  new String[] {
					"" +appRes.getString(R.string.test_srvc7_descr),
					"" +appRes.getString(R.string.test_srvc8_descr),
					"" +appRes.getString(R.string.test_srvc10_descr),
					"" +appRes.getString(R.string.test_srvc11_descr)
			};
						
			String servicenames[] = new String[] {
					"" +appRes.getString(R.string.test_srvc7_name),
					"" +appRes.getString(R.string.test_srvc8_name),
					"" +appRes.getString(R.string.test_srvc10_name),
					"" +appRes.getString(R.string.test_srvc11_name)
			};

			// Service charge types
			int serviceChargeTypes[] = new int[] {
					-9997,
					-9997,
					-9996,
					-9999
			};
			
			// Four services are inserted in array order, each with its name, note, price and one
			// fixed charge-type code from the parallel arrays.
			for(int nIndex = 0; nIndex < 4 ;nIndex++){
				
					cvServiceList.clear();
					cvServiceList.put( appRes.getString(R.string.tc_srvc_name), servicenames[nIndex] );
					cvServiceList.put( appRes.getString(R.string.tc_srvc_note), servicenotes[nIndex] );						
					// Only the first service is flagged as default.
					cvServiceList.put( appRes.getString(R.string.tc_srvc_is_default), (nIndex == 0) ? 1 : 0);
					// Double.parseDouble throws NumberFormatException when a price resource is not
					// a plain number; nothing here catches it, so initDatabase would end with that
					// exception.
					cvServiceList.put( appRes.getString(R.string.tc_srvc_price), Double.parseDouble( serviceprices[nIndex] ) );			
					cvServiceList.put( appRes.getString(R.string.tc_srvc_charge_type), serviceChargeTypes[nIndex]);

					// Ids are stored by array index, so dbIdSrvcList[3] is the fourth service.
					dbIdSrvcList[nIndex] = dbHelper.getWritableDatabase().insertOrThrow(tblServices, null, cvServiceList);
	
			}
			
		}
		
// --------------------Owners(users) table-----------------------------------------------------------------------------------------
		long dbIdCustomers = 0;
		// Owner ids start at 0 and vet ids at -1, and they keep those values when the users table
		// already exists; pets, alternative contacts and reservations below store whatever these
		// hold.
		long dbIdCustomer2 = 0;
		long dbIdCustomer3 = 0;
		long dbIdVet1 = -1;
		long dbIdVet2 = -1;
		long dbIdVet3 = -1;

		String tblUsers     = appRes.getString(R.string.db_tbl_user);
		tblCursor = false;
		
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblUsers,
							columns, 
			                "", 
			                selArgs, 
			                "", "", "", "1");

			tblCursor = true;
		
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			// Kind, group and phonebook id default to -1, so a row that doesn't set kind, as with
			// the three owners, keeps -1.
			String qry_tbl_users = "CREATE TABLE " + tblUsers+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_user_kind   ) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_user_group_dbId) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_user_phonebook_id) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_user_name ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_user_surname ) +" TEXT DEFAULT '', "
					+ appRes.getString(R.string.tc_user_tel_no   ) +" TEXT DEFAULT '', "
					+ appRes.getString(R.string.tc_user_email   ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_user_address   ) +" TEXT DEFAULT '', "
					+ appRes.getString(R.string.tc_user_note   ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_rdb_id     ) +" INTEGER DEFAULT -1 )";
			
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_users); 
				
			}catch(Exception e){}
				
			dbHelper.getWritableDatabase().setVersion(1);
			dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			dbHelper.getWritableDatabase().setLockingEnabled(true);
			ContentValues cvUser = new ContentValues();				
			// Laid out in triples: index 3k holds the name, 3k + 1 the surname and 3k + 2 the note
			// of owner k + 1.
			String customerNames[] = 
					{
					"" +appRes.getString(R.string.test_customer1_name ),
					"" +appRes.getString(R.string.test_customer1_surname ),
					"" +appRes.getString(R.string.test_customer1_note),
					"" +appRes.getString(R.string.test_customer2_name ),
					"" +appRes.getString(R.string.test_customer2_surname ),
					"" +appRes.getString(R.string.test_customer2_note),
					"" +appRes.getString(R.string.test_customer3_name ),
					"" +appRes.getString(R.string.test_customer3_surname ),
					"" +appRes.getString(R.string.test_customer3_note)
			}; 
			
			///--------Owner #1----------------------------------
			cvUser.clear();
			// Owners 1, 2 and 3 are tied to the first three servants through dbIdGroups[0], [1]
			// and [2].
			cvUser.put( appRes.getString(R.string.tc_user_group_dbId ), dbIdGroups[0] ); 
			cvUser.put( appRes.getString( R.string.tc_user_phonebook_id ), -1);
			cvUser.put( appRes.getString(R.string.tc_user_name  ),customerNames[0]);
			cvUser.put( appRes.getString(R.string.tc_user_surname  ), customerNames[1] );				
			cvUser.put( appRes.getString( R.string.tc_user_tel_no ), "+41601601601");
			cvUser.put( appRes.getString( R.string.tc_user_email ),"ema@ema1.com");
			cvUser.put( appRes.getString( R.string.tc_user_address ), appRes.getString(R.string.text_address) + "_1");
			cvUser.put( appRes.getString(R.string.tc_user_note  ),  customerNames[2]);
			
			// The returned _id is kept for the pets, contacts and reservations that belong to this
			// owner.
			dbIdCustomers = dbHelper.getWritableDatabase().insertOrThrow(tblUsers, null, cvUser);
			
			///--------Owner #2----------------------------------
			cvUser.clear();
			cvUser.put( appRes.getString(R.string.tc_user_group_dbId ), dbIdGroups[1] ); 
			cvUser.put( appRes.getString( R.string.tc_user_phonebook_id ), -1);
			cvUser.put( appRes.getString(R.string.tc_user_name  ), customerNames[3]);
			cvUser.put( appRes.getString(R.string.tc_user_surname  ), customerNames[4] );				
			cvUser.put( appRes.getString( R.string.tc_user_tel_no ),  "+42602602602");
			cvUser.put( appRes.getString( R.string.tc_user_email ),"ema@ema2.com");
			cvUser.put( appRes.getString( R.string.tc_user_address ), appRes.getString(R.string.text_address) + "_2");
			cvUser.put( appRes.getString(R.string.tc_user_note  ),  customerNames[5]);
			
			dbIdCustomer2 = dbHelper.getWritableDatabase().insertOrThrow(tblUsers, null, cvUser);
			
			///--------Owner #3----------------------------------
			cvUser.clear();
			cvUser.put( appRes.getString(R.string.tc_user_group_dbId ), dbIdGroups[2] ); 
			cvUser.put( appRes.getString( R.string.tc_user_phonebook_id ), -1);
			cvUser.put( appRes.getString(R.string.tc_user_name  ), customerNames[6]);
			cvUser.put( appRes.getString(R.string.tc_user_surname  ), customerNames[7] );				
			cvUser.put( appRes.getString( R.string.tc_user_tel_no ),"+43603603603");
			cvUser.put( appRes.getString( R.string.tc_user_email ), "ema@ema3.com");
			cvUser.put( appRes.getString( R.string.tc_user_address ), appRes.getString(R.string.text_address) + "_3");
			cvUser.put( appRes.getString(R.string.tc_user_note  ), customerNames[8]);
			
			dbIdCustomer3 = dbHelper.getWritableDatabase().insertOrThrow(tblUsers, null, cvUser);
			
			/// --------Veterinarian #1------------------------------------------------ 
			String vetnames[] = 
					{"" +appRes.getString(R.string.test_vet1_name ),
					 "" +appRes.getString(R.string.test_vet1_surname ),
					 "" +appRes.getString(R.string.test_vet1_tel),
					 "" +appRes.getString(R.string.test_vet1_ema),
					 "" +appRes.getString(R.string.test_vet1_addr),
					 "" +appRes.getString(R.string.test_vet1_note)				 
			}; 
			
			// vetnames holds name, surname, phone, email, address and note at indexes 0 to 5 and
			// is rebuilt for each vet. Vets are set apart from owners only by kind 1, and they set
			// no group, so their group column keeps -1.
			cvUser.clear();
			cvUser.put( appRes.getString(R.string.tc_user_kind       ), 1); 
			cvUser.put( appRes.getString(R.string.tc_user_name       ), vetnames[0]);
			cvUser.put( appRes.getString(R.string.tc_user_surname  ), vetnames[1]);
			cvUser.put( appRes.getString(R.string.tc_user_tel_no     ), vetnames[2]);
			cvUser.put( appRes.getString(R.string.tc_user_email ), vetnames[3]);
			cvUser.put( appRes.getString(R.string.tc_user_address    ), vetnames[4]);
			cvUser.put( appRes.getString(R.string.tc_user_note       ), vetnames[5]);
			
			// The three vet ids are later assigned one per sample pet.
			dbIdVet1 = dbHelper.getWritableDatabase().insertOrThrow(tblUsers, null, cvUser);
			
			/// --------Veterinarian #2------------------------------------------------ 
			vetnames = new String[]{"" +appRes.getString(R.string.test_vet2_name ),
									"" +appRes.getString(R.string.test_vet2_surname ),
									"" +appRes.getString(R.string.test_vet2_tel),
									"" +appRes.getString(R.string.test_vet2_ema),
									"" +appRes.getString(R.string.test_vet2_addr),
									"" +appRes.getString(R.string.test_vet2_note)					 
			}; 
			
			cvUser.clear();
			
			cvUser.put( appRes.getString(R.string.tc_user_kind       ), 1); 
			cvUser.put( appRes.getString(R.string.tc_user_name       ), vetnames[0]);
			cvUser.put( appRes.getString(R.string.tc_user_surname  ), vetnames[1]);
			cvUser.put( appRes.getString(R.string.tc_user_tel_no     ), vetnames[2]);
            cvUser.put( appRes.getString(R.string.tc_user_email ), vetnames[3]);
			cvUser.put( appRes.getString(R.string.tc_user_address    ), vetnames[4]);
			cvUser.put( appRes.getString(R.string.tc_user_note       ), vetnames[5]);
			
			dbIdVet2 = dbHelper.getWritableDatabase().insertOrThrow(tblUsers, null, cvUser);
			
			/// --------Veterinarian #3------------------------------------------------ 
			vetnames = new String[]{"" +appRes.getString(R.string.test_vet3_name ),
									"" +appRes.getString(R.string.test_vet3_surname ),
									"" +appRes.getString(R.string.test_vet3_tel),
									"" +appRes.getString(R.string.test_vet3_ema),
									"" +appRes.getString(R.string.test_vet3_addr),
									"" +appRes.getString(R.string.test_vet3_note)					 
			}; 
			
			cvUser.clear();
			
			cvUser.put( appRes.getString(R.string.tc_user_kind       ), 1); 
			cvUser.put( appRes.getString(R.string.tc_user_name       ), vetnames[0]);
			cvUser.put( appRes.getString(R.string.tc_user_surname  ), vetnames[1]);
			cvUser.put( appRes.getString(R.string.tc_user_tel_no     ), vetnames[2]);
			cvUser.put( appRes.getString(R.string.tc_user_email ), vetnames[3]);
			cvUser.put( appRes.getString(R.string.tc_user_address    ), vetnames[4]);
			cvUser.put( appRes.getString(R.string.tc_user_note       ), vetnames[5]);
			
			dbIdVet3 = dbHelper.getWritableDatabase().insertOrThrow(tblUsers, null, cvUser);
			
		}
		
/////////////////////////////// table alternative contacts ////////////////////////////////
		String tblAltcn = appRes.getString(R.string.db_tbl_altcn);
						
		tblCursor = false;
		
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblAltcn,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
		
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			// Parent and referenced-user ids default to -1, text columns to empty strings.
			String qry_tbl_altcn = "CREATE TABLE " + tblAltcn+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_altcn_parentusr_dbId  ) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_altcn_refusr_dbId  ) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_altcn_sname  ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_altcn_name  ) +" TEXT DEFAULT '',"				
					+ appRes.getString(R.string.tc_altcn_tel    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_altcn_address) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_altcn_note   ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_rdb_id      ) +" INTEGER DEFAULT -1 )";
			
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_altcn);  
				
			}catch(Exception e){}
				
			dbHelper.getWritableDatabase().setVersion(1);
			dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			ContentValues cv_a = new ContentValues();				
			// Laid out in fours: index 4i is the short name, 4i + 1 the name, 4i + 2 the address
			// and 4i + 3 the note of contact i, for five contacts.
			String altcn_names[] = 
					{"" +appRes.getString(R.string.test_altcn1_sname),
					"" +appRes.getString(R.string.test_altcn1_name),				 
					"" +appRes.getString(R.string.test_altcn1_addrr),
					"" +appRes.getString(R.string.test_altcn1_note),
					"" +appRes.getString(R.string.test_altcn2_sname),
					"" +appRes.getString(R.string.test_altcn2_name),				 
					"" +appRes.getString(R.string.test_altcn2_addrr),
					"" +appRes.getString(R.string.test_altcn2_note),
					"" +appRes.getString(R.string.test_altcn3_sname),
					"" +appRes.getString(R.string.test_altcn3_name),				 
					"" +appRes.getString(R.string.test_altcn3_addrr),
					"" +appRes.getString(R.string.test_altcn3_note),
					"" +appRes.getString(R.string.test_altcn4_sname),
					"" +appRes.getString(R.string.test_altcn4_name),				 
					"" +appRes.getString(R.string.test_altcn4_addrr),
					"" +appRes.getString(R.string.test_altcn4_note),
					"" +appRes.getString(R.string.test_altcn5_sname),
					"" +appRes.getString(R.string.test_altcn5_name),				 
					"" +appRes.getString(R.string.test_altcn5_addrr),
					"" +appRes.getString(R.string.test_altcn5_note)
					
			}; 				
			// One phone number per contact, indexed like the groups of four in altcn_names.
			String altcnTels[] = {"+61101601601", "+62101601602", "+63101601603", "+64101601604", "+65101601605"};
			
			int N_CUSTOMERS = 2;
			int N_ALTCOOS_PER_CUSTOMER = 2;
			// The first two owners get two contacts each. For the second owner's second contact,
			// n_idx = 1 + 2 * 1 = 3, so its texts come from altcn_names[12] to [15] and its phone
			// from altcnTels[3].
			for(int n_customer=0;n_customer<N_CUSTOMERS;n_customer++){
				/// -------Customer---------------------------------------------------- 
				for(int n_altcn=0; n_altcn < N_ALTCOOS_PER_CUSTOMER; n_altcn++){
					/// -------Alternative-Customer------------------------------------------
					int n_idx = n_altcn + N_ALTCOOS_PER_CUSTOMER*n_customer;
					cv_a.clear();						
					// Contacts 0 and 1 belong to the first owner, contacts 2 and 3 to the second.
					cv_a.put( appRes.getString(R.string.tc_altcn_parentusr_dbId ), 
							  n_customer == 0?dbIdCustomers:dbIdCustomer2);
					// The referenced-user column is set to -1 explicitly here; the fifth contact
					// below leaves it to the same column default.
					cv_a.put( appRes.getString(R.string.tc_altcn_refusr_dbId ), -1);
					cv_a.put( appRes.getString(R.string.tc_altcn_sname  ), altcn_names[n_idx*4 + 0]);
					cv_a.put( appRes.getString(R.string.tc_altcn_name  ),  altcn_names[n_idx*4 + 1]);					 
					cv_a.put( appRes.getString(R.string.tc_altcn_tel    ), altcnTels[n_idx]);
					cv_a.put( appRes.getString(R.string.tc_altcn_address),  altcn_names[n_idx*4 + 2]); 
					cv_a.put( appRes.getString(R.string.tc_altcn_note   ), altcn_names[n_idx*4 + 3]);
					dbHelper.getWritableDatabase().insertOrThrow(tblAltcn, null, cv_a);
				}
		    }
			
			// The fifth contact belongs to the third owner. Its texts start at offset 2 * 4 * 2 =
			// 16, that is altcn_names[16] to [19], and its phone is altcnTels[4].
			cv_a.clear();															
			cv_a.put( appRes.getString(R.string.tc_altcn_parentusr_dbId ), dbIdCustomer3);
			cv_a.put( appRes.getString(R.string.tc_altcn_sname       ), altcn_names[0+(N_ALTCOOS_PER_CUSTOMER*4*N_CUSTOMERS)]);
			cv_a.put( appRes.getString(R.string.tc_altcn_name     ),  altcn_names[1+(N_ALTCOOS_PER_CUSTOMER*4*N_CUSTOMERS)]);					 				
			cv_a.put( appRes.getString(R.string.tc_altcn_tel         ), altcnTels[4]);
		 	cv_a.put(  appRes.getString(R.string.tc_altcn_address    ), altcn_names[2+(N_ALTCOOS_PER_CUSTOMER*4*N_CUSTOMERS)]);
			cv_a.put( appRes.getString(R.string.tc_altcn_note     ),  altcn_names[3+(N_ALTCOOS_PER_CUSTOMER*4*N_CUSTOMERS)]);
			
			dbHelper.getWritableDatabase().insertOrThrow(tblAltcn, null, cv_a);	
		}
		
		
		ContentValues cvSpecies = new ContentValues();
 
// ------------------Species---------------------------------------------- 
		String tblSpecies = appRes.getString(R.string.db_tbl_species);
		// Species ids start at -1 and keep it when the table already exists; breeds and pets below
		// reference them.
		long dbDogIds = -1;
		long dbCatIds = -1;
		long dbBirdIds = -1;
		
		tblCursor = false;
		
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblSpecies,
					columns, 
					"", 
					selArgs,
					"", "", "", "1");
			tblCursor = true;
			
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			
			// A plain name table with the usual remote-id column defaulting to -1.
			String qry_tbl_species = "CREATE TABLE " + tblSpecies+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_species_name ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_rdb_id      ) +" INTEGER DEFAULT -1 )";
			
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_species); 
				
			}catch(Exception e){}
			
			
			/// -------Dog-----------------------------------------------------------------
			cvSpecies.clear();
			cvSpecies.put(appRes.getString(R.string.tc_species_name), appRes.getString(R.string.text_species_dog));
			// Each species' _id is kept for its three breeds and for the pet of that species.
			dbDogIds = dbHelper.getWritableDatabase().insertOrThrow(tblSpecies, null, cvSpecies);
			/// -------Cat-----------------------------------------------------------------
			cvSpecies.clear();
			cvSpecies.put(appRes.getString(R.string.tc_species_name), appRes.getString(R.string.text_species_cat));
			dbCatIds = dbHelper.getWritableDatabase().insertOrThrow(tblSpecies, null, cvSpecies);
			/// -------Bird----------------------------------------------------------------
			cvSpecies.clear();
			cvSpecies.put(appRes.getString(R.string.tc_species_name), appRes.getString(R.string.text_species_bird));
			dbBirdIds = dbHelper.getWritableDatabase().insertOrThrow(tblSpecies, null, cvSpecies);
					 
		}
		
		// The breed ids kept for the pets start at -1 and stay so when the breed table already
		// exists.
		long dbDogBreedIds = -1;
		long dbCatBreedIds = -1;
		long dbBirdBreedIds = -1;
				
		ContentValues cvBreed = new ContentValues();
		
///////////////////////////// Breeds table ////////////////////////////////////////////////////////
		String tblBreed = appRes.getString(R.string.db_tbl_breed);
		
		tblCursor = false;
		
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblBreed,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
		
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			String qry_tbl_breed = "CREATE TABLE " + tblBreed+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_species_id) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_breed_name  ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_rdb_id      ) +" INTEGER DEFAULT -1 )";
			
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_breed);  
				
			}catch(Exception e){}
					 										
			// Three breeds per species in order dog, cat, bird, so the species of entry n follows
			// from n / 3.
			String breeds_arr[] = 
					{"" +appRes.getString(R.string.text_dog_breed_1 ),
					 "" +appRes.getString(R.string.text_dog_breed_2 ),
					 "" +appRes.getString(R.string.text_dog_breed_3 ),
					 "" +appRes.getString(R.string.text_cat_breed_1 ),
					 "" +appRes.getString(R.string.text_cat_breed_2 ),
					 "" +appRes.getString(R.string.text_cat_breed_3 ),
					 "" +appRes.getString(R.string.text_bird_breed_1 ),
					 "" +appRes.getString(R.string.text_bird_breed_2 ),
					 "" +appRes.getString(R.string.text_bird_breed_3 )
					 			 
			}; 
			// three breeds per species; the first breed of each species is kept
			for(int n_breed = 0; n_breed < 9; n_breed++){
									
				cvBreed.clear();
				// n_breed 0 to 2 map to the dog id, 3 to 5 to the cat id and 6 to 8 to the bird
				// id.
				if ( n_breed < 3 ) {
					/// -------Dog------------------------------------------------------------- 
					cvBreed.put( appRes.getString(R.string.tc_species_id), dbDogIds );
				
				}else if ( n_breed < 6 ) {
					/// -------Cat------------------------------------------------------------- 
					cvBreed.put( appRes.getString(R.string.tc_species_id), dbCatIds );
				}else {
					/// -------Bird------------------------------------------------------------ 
					cvBreed.put( appRes.getString(R.string.tc_species_id), dbBirdIds );
				}
				
				cvBreed.put( appRes.getString(R.string.tc_breed_name  ), breeds_arr[n_breed]);					
					
				long dbBreedId = dbHelper.getWritableDatabase().insertOrThrow(tblBreed, null, cvBreed);
				// The kept ids become the breed references of the dog, cat and bird pets below.
				if (n_breed == 0) {
					dbDogBreedIds = dbBreedId;
				} else if (n_breed == 3) {
					dbCatBreedIds = dbBreedId;
				} else if (n_breed == 6) {
					dbBirdBreedIds = dbBreedId;
				}
			}
		}
		
		
//////////////////////////// Food table //////////////////////////////////////////////
		
		long dbDogFoodIds = -1;
		long dbCatFoodIds = -1;
		long dbBirdFoodIds = -1;
		
		// Food ids start at -1; only the first item of each species' group is kept, for the
		// pet-food links.
		String tblFood = appRes.getString(R.string.db_tbl_food);
		final short FOOD_GROUPS_CNT = 3;
		// Three species groups of three items each give nine rows, with the group chosen from the
		// index range.
		final short FOOD_ITEMS_CNT = 9;
		
		tblCursor = false;
		
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblFood,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			
			String qry_tbl_food = "CREATE TABLE " + tblFood+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_food_name    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_food_brand    ) +" TEXT DEFAULT '',"				
					+ appRes.getString(R.string.tc_food_sqty    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_food_qtunit    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_food_note    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_rdb_id       ) +" INTEGER DEFAULT -1 )";
				
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_food); 
				tblCursor = true;
				
			}catch(Exception e){}
		
			ContentValues cvFood = new ContentValues();				
			// n_food 0 to 2 are dog food, 3 to 5 cat food and 6 to 8 bird food. Within each group
			// n_food % 3 + 1 numbers the items 1 to 3, so n_food 4 becomes cat food 2.
			for(int n_food = 0; n_food < FOOD_ITEMS_CNT; n_food++){
				if(n_food < FOOD_GROUPS_CNT ) {										
					/// -------Dog Food------------------------------------------------- 
					cvFood.clear();				
					cvFood.put( appRes.getString(R.string.tc_food_name  ), appRes.getString(R.string.text_dogFood)+" "+(n_food%FOOD_GROUPS_CNT+1));
					cvFood.put( appRes.getString(R.string.tc_food_brand  ), appRes.getString(R.string.text_dogFoodBrand)+" "+ (n_food%FOOD_GROUPS_CNT+1));
					// The concatenation runs left to right from a number, so this gives "3 x 5kg "
					// followed by the bag unit text.
					cvFood.put( appRes.getString(R.string.tc_food_sqty  ),FOOD_GROUPS_CNT+" x " + 5  +"kg " +appRes.getString(R.string.text_unit_bag)); 
					cvFood.put( appRes.getString( R.string.tc_food_qtunit ),"5kg " + appRes.getString(R.string.text_unit_bag));							  
					cvFood.put( appRes.getString(R.string.tc_food_note     ), appRes.getString(R.string.text_noteOfFood)+(n_food%FOOD_GROUPS_CNT+1));
										
					// n_food % 3 == 0 marks the first item of a group, the only one whose id is
					// kept.
					if((n_food%FOOD_GROUPS_CNT)==0) {
						dbDogFoodIds = dbHelper.getWritableDatabase().insertOrThrow(tblFood, null, cvFood);
					} else {
						dbHelper.getWritableDatabase().insertOrThrow(tblFood, null, cvFood);
					}
				}
				
				else if(n_food >= FOOD_GROUPS_CNT && n_food < 2*FOOD_GROUPS_CNT){
					/// -------Cat Food------------------------------------------------------------- 
					cvFood.clear();				
					cvFood.put( appRes.getString(R.string.tc_food_name  ), appRes.getString(R.string.text_catFood)+" "+ (n_food%FOOD_GROUPS_CNT+1));
					cvFood.put( appRes.getString(R.string.tc_food_brand  ), appRes.getString(R.string.text_catFoodBrand)+" "+ (n_food%FOOD_GROUPS_CNT+1));
					// FOOD_GROUPS_CNT * 4 is evaluated before the concatenation, giving "12 x 1kg
					// " followed by the bag unit text.
					cvFood.put( appRes.getString(R.string.tc_food_sqty  ), FOOD_GROUPS_CNT*4+" x " + 1 +"kg " +appRes.getString(R.string.text_unit_bag)); 
					cvFood.put( appRes.getString( R.string.tc_food_qtunit ), 1 +"kg " + appRes.getString(R.string.text_unit_bag));							  
					cvFood.put( appRes.getString(R.string.tc_food_note     ), appRes.getString(R.string.text_noteOfFood)+(n_food%FOOD_GROUPS_CNT+1));
					
					if((n_food%FOOD_GROUPS_CNT)==0) {
						dbCatFoodIds = dbHelper.getWritableDatabase().insertOrThrow(tblFood, null, cvFood);
					} else {
						dbHelper.getWritableDatabase().insertOrThrow(tblFood, null, cvFood);					
					}
				
				}else if(n_food >= 2*FOOD_GROUPS_CNT && n_food < 3*FOOD_GROUPS_CNT){
					/// -------Bird Food------------------------------------------------------------- 
					cvFood.clear();				
					cvFood.put( appRes.getString(R.string.tc_food_name  ), appRes.getString(R.string.text_birdFood)+" "+(n_food%FOOD_GROUPS_CNT+1));
					cvFood.put( appRes.getString(R.string.tc_food_brand  ), appRes.getString(R.string.text_birdFoodBrand)+" "+ (n_food%FOOD_GROUPS_CNT+1));
					// Bird food uses fixed quantity strings of two 2.5 kg bags.
					cvFood.put( appRes.getString(R.string.tc_food_sqty  ), "2 x 2.5kg " +appRes.getString(R.string.text_unit_bag)); 
					cvFood.put( appRes.getString( R.string.tc_food_qtunit ), "2.5kg " + appRes.getString(R.string.text_unit_bag));							  
					cvFood.put( appRes.getString(R.string.tc_food_note     ), appRes.getString(R.string.text_noteOfFood)+(n_food%FOOD_GROUPS_CNT+1));
					
					if((n_food%FOOD_GROUPS_CNT)==0) {
						dbBirdFoodIds = dbHelper.getWritableDatabase().insertOrThrow(tblFood, null, cvFood);
					} else {
						dbHelper.getWritableDatabase().insertOrThrow(tblFood, null, cvFood);
					}
				}
			
			}
		 	 
		}
		
		
		// Ten slots, of which the five medicines fill indexes 0 to 4; the pet-medicine links use
		// indexes 0, 1 and 3.
		long dbMediIds[] = new long[10];
		String tblMedi = appRes.getString(R.string.db_tbl_medi);
		final short MEDI_ITEMS_CNT = 5;
		
		tblCursor = false;
		
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblMedi,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			
			String qry_tbl_medi = "CREATE TABLE " + tblMedi+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_medi_name    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_medi_brand    ) +" TEXT DEFAULT '',"				
					+ appRes.getString(R.string.tc_medi_sqty    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_medi_qtunit    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_medi_note    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_rdb_id       ) +" INTEGER DEFAULT -1 )";
				
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_medi); 
				tblCursor = true;
				
			}catch(Exception e){}
						
			ContentValues cvMedi = new ContentValues();				
			// Medicine names, brands and notes are numbered 1 to 5 with no space before the
			// number, and every item gets the same quantity strings.
			for(int n_medi = 0; n_medi < MEDI_ITEMS_CNT; n_medi++){
									
						/// -------Medi ------------------------------------------------- 
						cvMedi.clear();
						cvMedi.put( appRes.getString(R.string.tc_medi_name  ), appRes.getString(R.string.text_mediName)+ ""+(n_medi+1));
						cvMedi.put( appRes.getString(R.string.tc_medi_brand  ), appRes.getString(R.string.text_mediBrand)+ ""+ (n_medi+1));
						cvMedi.put( appRes.getString(R.string.tc_medi_sqty  ), "121 x 25 "+appRes.getString( R.string.text_unit_mediPill) ); 
						cvMedi.put( appRes.getString( R.string.tc_medi_qtunit ), "5 x 25 "+appRes.getString( R.string.text_unit_mediPill));							  
						cvMedi.put( appRes.getString(R.string.tc_medi_note     ), appRes.getString(R.string.text_noteOfMedi)+ ""+(n_medi+1));
						
						// Stored at index n_medi, so dbMediIds[3] is medicine 4.
						dbMediIds[n_medi] = dbHelper.getWritableDatabase().insertOrThrow(tblMedi, null, cvMedi);
						
			}
		 	 
		}

///////////////////////////Vaccines Table ///////////////////////////////////
		
		long dbVaccIds[] = new long[15];
		// Vaccine ids land at indexes 0 to 4; the pet-vaccination links below use indexes 0 to 3.
		String tblVacc = appRes.getString(R.string.db_tbl_vacc);
		final short VACC_ITEMS_CNT = 5;
		
		tblCursor = false;
		
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblVacc,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			
			String qry_tbl_vacc = "CREATE TABLE " + tblVacc+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"				
					+ appRes.getString(R.string.tc_vacc_name) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_vacc_brand ) +" TEXT DEFAULT '',"				
					+ appRes.getString(R.string.tc_vacc_sqty ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_vacc_qtunit) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_vacc_note ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_rdb_id    ) +" INTEGER DEFAULT -1 )";
				
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_vacc); 
				tblCursor = true;
				
			}catch(Exception e){}
			
			ContentValues cvVacc = new ContentValues();				
															
			for(int n_vacc = 0; n_vacc < VACC_ITEMS_CNT; n_vacc++){
									
				/// -------Vaccine ------------------------------------------------- 
				cvVacc.clear();
				cvVacc.put( appRes.getString(R.string.tc_vacc_name   ), appRes.getString(R.string.text_vaccName)+""+(n_vacc+1));
				cvVacc.put( appRes.getString(R.string.tc_vacc_brand  ), appRes.getString(R.string.text_vaccBrand)+""+(n_vacc+1));
				cvVacc.put( appRes.getString(R.string.tc_vacc_sqty   ), "83 x 5 " + appRes.getString(R.string.text_unit_vaccDose)); 
				// (VACC_ITEMS_CNT * 3) / 5 is (5 * 3) / 5 = 3, so the unit text reads "3 x 5 "
				// followed by the dose unit.
				cvVacc.put( appRes.getString(R.string.tc_vacc_qtunit ), ((VACC_ITEMS_CNT*3)/5+ " x " + 5  +" " + appRes.getString(R.string.text_unit_vaccDose)));							  
				cvVacc.put( appRes.getString(R.string.tc_vacc_note   ), appRes.getString(R.string.text_noteOfVacc)+""+(n_vacc+1));
				
				dbVaccIds[n_vacc] = dbHelper.getWritableDatabase().insertOrThrow(tblVacc, null, cvVacc);
			}
					 	 
		}
///////////////////////Pets table////////////////////////////////////////////////////////
		String tblPets = appRes.getString(R.string.db_tbl_pet);
		// Pet ids start at -1 and keep it when the pets table already exists; all pet links below
		// read them by index: 0 dog, 1 cat, 2 bird.
		long dbIdPets[] = new long[]{-1, -1, -1};
		tblCursor = false;
		
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblPets,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");
			tblCursor = true;
			
		}catch(Exception e){}
		
		if ((tblCursor == false)){
			
			// Age, sex, sexual activity and grooming are TEXT; owner, vet, species and breed
			// references default to -1.
			String qry_tbl_pets = "CREATE TABLE " + tblPets+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"	
					+ appRes.getString(R.string.tc_pet_name   ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_pet_owner_id) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_pet_vet_id ) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_pet_age    ) +" TEXT DEFAULT '',"					
					+ appRes.getString(R.string.tc_pet_species_id ) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_pet_breed_id   ) +" INTEGER DEFAULT -1,"
					+ appRes.getString(R.string.tc_pet_sex    ) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_pet_sex_activity) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_pet_grooming    ) +" TEXT DEFAULT '',"				
					+ appRes.getString(R.string.tc_pet_note) +" TEXT DEFAULT '',"
					+ appRes.getString(R.string.tc_rdb_id) +" INTEGER DEFAULT -1 )";
		
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_pets);			
				
			}catch(Exception e){}
		
			ContentValues cvPets = new ContentValues();				
													
			// ---------- Dog1 ----------------------------------------------------------  
			cvPets.clear();
			cvPets.put(appRes.getString(R.string.tc_pet_name    ), appRes.getString( R.string.text_pet_name_dogy));
			// The dog belongs to the first owner and is treated by the first vet.
			cvPets.put(appRes.getString(R.string.tc_pet_owner_id), dbIdCustomers);
			cvPets.put(appRes.getString(R.string.tc_pet_vet_id  ), dbIdVet1);
			cvPets.put(appRes.getString(R.string.tc_pet_age     ), "3");
			cvPets.put(appRes.getString(R.string.tc_pet_species_id), dbDogIds);
			cvPets.put(appRes.getString(R.string.tc_pet_breed_id  ), dbDogBreedIds );
			cvPets.put(appRes.getString(R.string.tc_pet_sex      ), appRes.getString(R.string.sex_male));
		    cvPets.put(appRes.getString(R.string.tc_pet_sex_activity), appRes.getString(R.string.sex_neutered));
		    cvPets.put(appRes.getString(R.string.tc_pet_grooming    ), "");
			cvPets.put( appRes.getString(R.string.tc_pet_note       ), "");
			
			dbIdPets[0] = dbHelper.getWritableDatabase().insertOrThrow(tblPets, null, cvPets);
			
			// -----------Cat   ----------------------------------------------------------
			cvPets.clear();
			cvPets.put( appRes.getString(R.string.tc_pet_name     ), appRes.getString(R.string.text_pet_name_catty) );
			// The cat also belongs to the first owner but has the second vet.
			cvPets.put( appRes.getString(R.string.tc_pet_owner_id ), dbIdCustomers);
			cvPets.put( appRes.getString(R.string.tc_pet_vet_id   ), dbIdVet2);
			cvPets.put( appRes.getString(R.string.tc_pet_age     ), "11");
			cvPets.put( appRes.getString(R.string.tc_pet_species_id ), dbCatIds);
			cvPets.put( appRes.getString(R.string.tc_pet_breed_id   ), dbCatBreedIds);
			cvPets.put( appRes.getString(R.string.tc_pet_sex      ), appRes.getString(R.string.sex_female));
			cvPets.put( appRes.getString(R.string.tc_pet_sex_activity ), appRes.getString(R.string.sex_sterilized));
			cvPets.put( appRes.getString(R.string.tc_pet_grooming    ), "");
			cvPets.put( appRes.getString(R.string.tc_pet_note), "");
			
			dbIdPets[1] = dbHelper.getWritableDatabase().insertOrThrow(tblPets, null, cvPets);
			
			// -----------Bird   ----------------------------------------------------------
			cvPets.clear();
			cvPets.put(appRes.getString(R.string.tc_pet_name), appRes.getString( R.string.text_pet_name_birdy) );
			// The bird belongs to the second owner and has the third vet; the third owner gets no
			// pet.
			cvPets.put(appRes.getString(R.string.tc_pet_owner_id), dbIdCustomer2);
			cvPets.put(appRes.getString(R.string.tc_pet_vet_id), dbIdVet3);
			cvPets.put(appRes.getString(R.string.tc_pet_age), "7");
			cvPets.put(appRes.getString(R.string.tc_pet_species_id), dbBirdIds);
			cvPets.put(appRes.getString(R.string.tc_pet_breed_id), dbBirdBreedIds);
			cvPets.put(appRes.getString(R.string.tc_pet_sex), appRes.getString(R.string.sex_female));
			cvPets.put(appRes.getString(R.string.tc_pet_sex_activity), appRes.getString(R.string.sex_act_normal));
			cvPets.put(appRes.getString(R.string.tc_pet_grooming), "");
			cvPets.put(appRes.getString(R.string.tc_pet_note), "");
					 
			dbIdPets[2] = dbHelper.getWritableDatabase().insertOrThrow(tblPets, null, cvPets);
			
		}	
		
///-----------------------Table PetPhoto----------------------------------------------		
		String tblPetPhoto = appRes.getString(R.string.db_tbl_petphoto);
		 
		tblCursor = false;
				
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblPetPhoto,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
				
		if ((tblCursor == false)){
					
			// Only the table is created; no photo rows are seeded.
			String qry_tbl_petphoto = "CREATE TABLE " + tblPetPhoto+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"	
									+ appRes.getString(R.string.tc_petphoto_petId  ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_petphoto_fname   ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_petphoto_title	   ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_petphoto_descr   ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_rdb_id    ) +" INTEGER DEFAULT -1 )";
				
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_petphoto);			
				
			}catch(Exception e){}			
			 	 				
		}	
		
///-----------------------Join Table PetFoods----------------------------------------------		
		String tblPetFood = appRes.getString(R.string.db_tbl_petfood);
		 
		tblCursor = false;
				
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblPetFood,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
				
		if ((tblCursor == false)){
						
			// A link table between pets and foods with free-text quantity, unit, frequency and
			// note.
			String qry_tbl_petfoods = "CREATE TABLE " + tblPetFood+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"	
									+ appRes.getString(R.string.tc_petfood_petId) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_petfood_foodId) +" INTEGER DEFAULT -1,"	
									+ appRes.getString(R.string.tc_petfood_aquantity) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_petfood_aunit) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_petfood_afrequency) +" TEXT DEFAULT '',"					
									+ appRes.getString(R.string.tc_petfood_note) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_rdb_id) +" INTEGER DEFAULT -1 )";
				
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_petfoods);	
				
			}catch(Exception e){}
		
			ContentValues cv_petfood = new ContentValues();				
																				
			// ---------- Dog1&foodItem#1 ----------------------------------------------------------  
			cv_petfood.clear();
			// Each pet is linked to the first food item of its own species via the ids kept by the
			// food loop.
			cv_petfood.put(appRes.getString(R.string.tc_petfood_petId), dbIdPets[0]);
			cv_petfood.put(appRes.getString(R.string.tc_petfood_foodId), dbDogFoodIds );
			cv_petfood.put( appRes.getString(R.string.tc_petfood_aquantity), "3 x 100g");
			cv_petfood.put( appRes.getString(R.string.tc_petfood_aunit), "100g"+" "+ appRes.getString( R.string.text_unit_bag));
			 
			// Feeding times are stored as a free-text comma-separated list.
			cv_petfood.put( appRes.getString(R.string.tc_petfood_afrequency), "9:00 AM, 4:00 PM");				
			cv_petfood.put( appRes.getString( R.string.tc_petfood_note ), "");
			dbHelper.getWritableDatabase().insertOrThrow(tblPetFood, null, cv_petfood);
			
			// ---------- Cat&foodItem#1 ----------------------------------------------------------  
			cv_petfood.clear();
			cv_petfood.put(appRes.getString(R.string.tc_petfood_petId), dbIdPets[1]); 
			cv_petfood.put(appRes.getString(R.string.tc_petfood_foodId), dbCatFoodIds);
			cv_petfood.put(appRes.getString(R.string.tc_petfood_aquantity), "1 x 200g");
			cv_petfood.put(appRes.getString(R.string.tc_petfood_aunit), "100g"+" "+ appRes.getString( R.string.text_unit_bag) );
			cv_petfood.put(appRes.getString(R.string.tc_petfood_afrequency), "10:00 AM, 6:00 PM");				
			cv_petfood.put(appRes.getString( R.string.tc_petfood_note ), "");
			dbHelper.getWritableDatabase().insertOrThrow(tblPetFood, null, cv_petfood);
			
			// ---------- Bird&foodItem#1 ----------------------------------------------------------  
			cv_petfood.clear();
			cv_petfood.put(appRes.getString(R.string.tc_petfood_petId), dbIdPets[2]);
			cv_petfood.put(appRes.getString(R.string.tc_petfood_foodId), dbBirdFoodIds );
			cv_petfood.put(appRes.getString(R.string.tc_petfood_aquantity), "50g");
			cv_petfood.put(appRes.getString(R.string.tc_petfood_aunit), "50g"+" "+ appRes.getString( R.string.text_unit_bag) );
			cv_petfood.put(appRes.getString(R.string.tc_petfood_afrequency), "7:00 AM, 11:00 AM, 5:00 PM");				
			cv_petfood.put(appRes.getString( R.string.tc_petfood_note ), "");
			dbHelper.getWritableDatabase().insertOrThrow(tblPetFood, null, cv_petfood);
			
		}
		
///-----------------------Join Table PetMedi----------------------------------------------		
		String tblPetMedi = appRes.getString(R.string.db_tbl_petmedi);
		 
		tblCursor = false;
				
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblPetMedi,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
				
		if ((tblCursor == false)){
						
			// Same layout as the pet-food link table, pointing at medicines instead.
			String qry_tbl_petmedi = "CREATE TABLE " + tblPetMedi+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"	
									+ appRes.getString(R.string.tc_petmedi_petId) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_petmedi_medId) +" INTEGER DEFAULT -1,"	
									+ appRes.getString(R.string.tc_petmedi_aquantity) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_petmedi_aunit) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_petmedi_afrequency) +" TEXT DEFAULT '',"					
									+ appRes.getString(R.string.tc_petmedi_note) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_rdb_id) +" INTEGER DEFAULT -1 )";
				
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_petmedi);	
				
			}catch(Exception e){}
		
			ContentValues cv_petmedi = new ContentValues();				
																				
			// ---------- Dog1&medi#1 ----------------------------------------------------------  
			cv_petmedi.clear();
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_petId), dbIdPets[0]);
			// The dog gets medicines 1 and 2, the cat medicine 4 through dbMediIds[3].
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_medId), dbMediIds[0]);
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_aquantity), "2 x " + appRes.getString(R.string.text_unit_mediPill));
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_aunit), "5 mg " + appRes.getString(R.string.text_unit_mediPill));
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_afrequency), "9:00 AM");				
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_note), "");
			dbHelper.getWritableDatabase().insertOrThrow(tblPetMedi, null, cv_petmedi);
			
			// ---------- Dog1&medi#2 ----------------------------------------------------------  
			cv_petmedi.clear();
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_petId), dbIdPets[0]);
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_medId), dbMediIds[1]);
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_aquantity), "1 x " + appRes.getString(R.string.text_unit_mediPill));
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_aunit), "7 mg " + appRes.getString(R.string.text_unit_mediPill));
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_afrequency), "9:00 AM");				
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_note), "");
			dbHelper.getWritableDatabase().insertOrThrow(tblPetMedi, null, cv_petmedi);
			
			// ---------- Cat&medi#4 ----------------------------------------------------------  
			cv_petmedi.clear();
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_petId), dbIdPets[1]);
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_medId), dbMediIds[3]);
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_aquantity), "2 x " + appRes.getString(R.string.text_unit_mediPill));
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_aunit), "3 mg " + appRes.getString(R.string.text_unit_mediPill));
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_afrequency), "9:00 AM, 5:00 PM");				
			cv_petmedi.put(appRes.getString(R.string.tc_petmedi_note), "");
			dbHelper.getWritableDatabase().insertOrThrow(tblPetMedi, null, cv_petmedi);
			
		}
		
////-----------------------Join Table PetVacc------------------------------------		
		String tblPetVacc = appRes.getString(R.string.db_tbl_petvacc);
		 
		tblCursor = false;
				
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblPetVacc,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
				
		if ((tblCursor == false)){
						
			// adate is an INTEGER holding epoch milliseconds, defaulting to -1.
			String qry_tbl_petvacc = "CREATE TABLE " + tblPetVacc+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"	
									+ appRes.getString(R.string.tc_petvacc_petId	 ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_petvacc_vaccId	 ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_petvacc_aquantity) +" TEXT DEFAULT '',"				  															
									+ appRes.getString(R.string.tc_petvacc_adate) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_petvacc_note  ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_rdb_id        ) +" INTEGER DEFAULT -1 )";
				
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_petvacc);			
				
			}catch(Exception e){}
		
			ContentValues cv_petvacc = new ContentValues();				
			
			// Each add below moves the same Calendar further back, so the offsets add up: the five
			// vaccinations fall 21, 33, 54, 68 and 72 days before now, each at the current time of
			// day.
			Calendar petvacc_cal = Calendar.getInstance();
					 
			// ---------- Dog1&vacc#1 ----------------------------------------------------------  
			petvacc_cal.add(Calendar.DATE, -21);
			
			cv_petvacc.clear();
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_petId   ), dbIdPets[0]);
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_vaccId ), dbVaccIds[0] );
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_aquantity), "5 mg");	
			// getTimeInMillis gives the shifted moment as epoch milliseconds for the INTEGER date
			// column.
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_adate ), petvacc_cal.getTimeInMillis());
			
			dbHelper.getWritableDatabase().insertOrThrow(tblPetVacc, null, cv_petvacc);
			
			// ---------- Dog1&vacc#2 ----------------------------------------------------------  
			petvacc_cal.add(Calendar.DATE, -12);

			cv_petvacc.clear();
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_petId   ), dbIdPets[0]);
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_vaccId ), dbVaccIds[1] );
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_aquantity), "3 mg");				
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_adate ), petvacc_cal.getTimeInMillis());
			
			dbHelper.getWritableDatabase().insertOrThrow(tblPetVacc, null, cv_petvacc);
			
			// ---------- Dog1&vacc#3 ----------------------------------------------------------  
			petvacc_cal.add(Calendar.DATE, -21);
			
			cv_petvacc.clear();
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_petId   ), dbIdPets[0]);
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_vaccId ), dbVaccIds[2] );
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_aquantity), "2 mg");				
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_adate ), petvacc_cal.getTimeInMillis());
			
			dbHelper.getWritableDatabase().insertOrThrow(tblPetVacc, null, cv_petvacc);        
			
			// ---------- Cat&vacc#2 ----------------------------------------------------------  
			petvacc_cal.add(Calendar.DATE, -14);
					
			cv_petvacc.clear();
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_petId), dbIdPets[1]);
			// The cat's first record points at the same vaccine as the dog's second, dbVaccIds[1].
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_vaccId), dbVaccIds[1] );
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_aquantity), "5 mg");				
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_adate ), petvacc_cal.getTimeInMillis());
			
			dbHelper.getWritableDatabase().insertOrThrow(tblPetVacc, null, cv_petvacc);
			 
			// ---------- Cat&vacc#4 ----------------------------------------------------------  
			petvacc_cal.add(Calendar.DATE, -4);
					
			cv_petvacc.clear();
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_petId), dbIdPets[1]);
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_vaccId), dbVaccIds[3] );
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_aquantity), "3 mg");				
			cv_petvacc.put(appRes.getString(R.string.tc_petvacc_adate ), petvacc_cal.getTimeInMillis());
			
			dbHelper.getWritableDatabase().insertOrThrow(tblPetVacc, null, cv_petvacc);
			
		} 
///-----------------------Insert Reservations DB---------------------------------------------
		long dbIdRsv1 = -1;
		// dbIdRsv1, declared above, keeps the first reservation's id for the reservation-pet link;
		// it stays -1 when this table already exists.
		String tblReservations = appRes.getString(R.string.db_tbl_reservation);
		 
		tblCursor = false;
				
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblReservations,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
				
		if ((tblCursor == false)){
						
			// The date is split into year, month and day integers. The state default comes from
			// the APPOINTMENT_STATE_OK integer resource, and the price-editable default from
			// CurrencyUnitsDialog.ACTION_SELECTED, both fixed into the schema text when it is
			// built.
			String qry_tbl_reservations = "CREATE TABLE " + tblReservations+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"	
									+ appRes.getString(R.string.tc_reservation_title	 ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_reservation_year	 ) +" INTEGER,"
									+ appRes.getString(R.string.tc_reservation_month  ) +" INTEGER,"				  															
									+ appRes.getString(R.string.tc_reservation_day	 ) +" INTEGER,"
									+ appRes.getString(R.string.tc_reservation_duration) +" INTEGER,"
									+ appRes.getString(R.string.tc_reservation_user_id ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_reservation_pet_id  ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_reservation_srvc_id ) +" INTEGER DEFAULT -1,"
									
									+ appRes.getString(R.string.tc_reservation_state   ) +" INTEGER DEFAULT " + appRes.getInteger(R.integer.APPOINTMENT_STATE_OK) + ","
									+ appRes.getString(R.string.tc_reservation_note    ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_rdb_id              ) +" INTEGER DEFAULT -1,"
									
									// ---- Reminders -----------------
									+ appRes.getString(R.string.tc_reminder_period_type) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_reminder_mode       ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_sms_reminder_mode   ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_rsv_group_dbId	     ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_rsv_progress_note    ) +" TEXT DEFAULT '',"
									// ---- Payments and aggregated services -----------------						 
									+ appRes.getString(R.string.tc_rsv_paymentUnit    ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_rsv_paymentTotal   )  +" REAL DEFAULT 0.0,"
									+ appRes.getString(R.string.tc_rsv_paymentDiscount)  +" REAL DEFAULT 0.0,"
									+ appRes.getString(R.string.tc_rsv_paymentAdvance )  +" REAL DEFAULT 0.0,"
									+ appRes.getString(R.string.tc_rsv_paymentDeposit ) +" REAL DEFAULT 0.0,"
									+ appRes.getString(R.string.tc_rsv_srvcs          ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_rsv_res_price_id   ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_rsv_price_editable  ) +" INTEGER DEFAULT "+ CurrencyUnitsDialog.ACTION_SELECTED + ")";	
									
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_reservations);	
				
			}catch(Exception e){}
			
			ContentValues cv_rsv = new ContentValues();
			
			// rsv_cal stays at today for the first and third reservations; rsv_cal1 is derived
			// from it for the second.
			Calendar rsv_cal = Calendar.getInstance();
			Calendar rsv_cal1 = Calendar.getInstance();
			dbHelper.getWritableDatabase().setVersion(1);
			dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			dbHelper.getWritableDatabase().setLockingEnabled(true);
			
			long[] appointmentOwnersIds = new long[30];
			
			for (int i = 0; i < 24; i += 6) {
				appointmentOwnersIds[i] = dbIdCustomers;
				appointmentOwnersIds[i + 1] = dbIdCustomer2;
				appointmentOwnersIds[i + 2] = dbIdCustomer3;
				appointmentOwnersIds[i + 3] = 0;
				appointmentOwnersIds[i + 4] = 0;
				appointmentOwnersIds[i + 5] = 0;
			}
			
			// ---------- Appointment(1) Dog1 ----------------------------------------------------------  
			rsv_cal1.set(Calendar.YEAR,  rsv_cal.get(Calendar.YEAR ) );
			// rsv_cal1 copies today's year, month and date and is then moved one day ahead;
			// Calendar.add rolls month and year over, so the last day of a month becomes the 1st
			// of the next.
			rsv_cal1.set(Calendar.MONTH, rsv_cal.get(Calendar.MONTH) );
			rsv_cal1.set(Calendar.DATE,  rsv_cal.get(Calendar.DATE ) ); 
			
			// first configured payment unit
			String rCurrencySymbol = " " + getConfigValue(context, context.getString(R.string.appCfg_paymentUnits))
					.trim().split("[,\\ ]")[0];
			// services are stored as "serviceId:quantity" pairs separated by commas
			String rsSrvcs = dbIdSrvcList[0] + ":0";
			
			// rCurrencySymbol above splits the stored payment units on commas and spaces and keeps
			// the first piece with a leading space, so "$, usd" gives " $". It reads the config
			// table through getConfigValue, which opens its own helper next to this one.
			cv_rsv.clear();
			
			// Calendar.MONTH is zero-based, so January is stored as 0 and December as 11.
			cv_rsv.put( appRes.getString(R.string.tc_reservation_year	 ), rsv_cal.get(Calendar.YEAR ));				                   
			cv_rsv.put( appRes.getString(R.string.tc_reservation_month    ), rsv_cal.get(Calendar.MONTH));
			cv_rsv.put( appRes.getString(R.string.tc_reservation_day	 ), rsv_cal.get(Calendar.DATE ));
			// Duration is a bare integer; this reservation has 3, the second 4 and the third 5.
			cv_rsv.put( appRes.getString(R.string.tc_reservation_duration), 3);  
			cv_rsv.put( appRes.getString(R.string.tc_reservation_user_id ), dbIdCustomers);
			cv_rsv.put( appRes.getString(R.string.tc_reservation_pet_id  ), dbIdPets[0]);
			// The price reference is the first price of the first dog box, and the srvc_id column
			// receives that box's resource id.
			cv_rsv.put( appRes.getString(R.string.tc_rsv_res_price_id  ), dbIdPricelist[0][0]);
			cv_rsv.put( appRes.getString(R.string.tc_reservation_srvc_id  ), dbIdResources[0]);
			cv_rsv.put( appRes.getString(R.string.tc_rsv_group_dbId     ), dbIdGroups[0]);
			
			cv_rsv.put( appRes.getString(R.string.tc_reservation_state    ), appRes.getInteger(R.integer.APPOINTMENT_STATE_OK));
			cv_rsv.put( appRes.getString(R.string.tc_reservation_note     ), appRes.getString(R.string.test_appointment1_note));
			
			cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentUnit), rCurrencySymbol);
			// The payment amounts are put as strings into REAL columns, where SQLite stores them
			// as numbers.
			cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentTotal), "165");
			cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentAdvance), "100");
			cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentDeposit), "50");
			
			cv_rsv.put( appRes.getString(R.string.tc_rsv_srvcs), rsSrvcs);
			// The id is kept for the reservation-pet link created further down.
			dbIdRsv1 = dbHelper.getWritableDatabase().insertOrThrow(tblReservations, null, cv_rsv);
			
			//--------------------------------------------------------------------------------------
			
			rsv_cal1.add(Calendar.DATE, 1);
			
			// ---------- Appointment(2) Cat#1 ----------------------------------------------------------  
			rsSrvcs = dbIdSrvcList[0] + ":0," + dbIdSrvcList[3] + ":0";
			
			cv_rsv.clear();
				
				// The second reservation is dated one day after today through rsv_cal1.
				cv_rsv.put( appRes.getString(R.string.tc_reservation_year	 ), rsv_cal1.get(Calendar.YEAR ));				                   
				cv_rsv.put( appRes.getString(R.string.tc_reservation_month    ), rsv_cal1.get(Calendar.MONTH));
				cv_rsv.put( appRes.getString(R.string.tc_reservation_day	 ), rsv_cal1.get(Calendar.DATE ));
				cv_rsv.put( appRes.getString(R.string.tc_reservation_duration), 4);  
				cv_rsv.put( appRes.getString(R.string.tc_reservation_user_id ), dbIdCustomers);
				cv_rsv.put( appRes.getString(R.string.tc_reservation_pet_id  ), dbIdPets[1]);
				cv_rsv.put( appRes.getString(R.string.tc_rsv_res_price_id  ), dbIdPricelist[1][0]);
				cv_rsv.put( appRes.getString(R.string.tc_reservation_srvc_id  ), dbIdResources[1]);
				cv_rsv.put( appRes.getString(R.string.tc_rsv_group_dbId     ), dbIdGroups[1]);
				
				cv_rsv.put( appRes.getString(R.string.tc_reservation_state    ), appRes.getInteger(R.integer.APPOINTMENT_STATE_OK));
				cv_rsv.put( appRes.getString(R.string.tc_reservation_note     ), appRes.getString(R.string.test_appointment2_note));
				
				// This reservation stores the literal "USD" as its payment unit instead of the
				// configured symbol.
				cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentUnit), "USD");
				cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentTotal), "240");
				cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentAdvance), "100");
				cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentDeposit), "80");
				
				cv_rsv.put( appRes.getString(R.string.tc_rsv_srvcs), rsSrvcs);
				dbHelper.getWritableDatabase().insertOrThrow(tblReservations, null, cv_rsv);
				
				//--------------------------------------------------------------------------------------
				
				// ---------- Appointment(3) Bird ----------------------------------------------------------  
			rsSrvcs = "," + dbIdSrvcList[1] + ":0," + dbIdSrvcList[2] + ":3";
			
			cv_rsv.clear();
				
				// The third reservation goes back to today's date through rsv_cal.
				cv_rsv.put( appRes.getString(R.string.tc_reservation_year	 ), rsv_cal.get(Calendar.YEAR ));				                   
				cv_rsv.put( appRes.getString(R.string.tc_reservation_month    ), rsv_cal.get(Calendar.MONTH));
				cv_rsv.put( appRes.getString(R.string.tc_reservation_day	 ), rsv_cal.get(Calendar.DATE ));
				cv_rsv.put( appRes.getString(R.string.tc_reservation_duration), 5);  
				cv_rsv.put( appRes.getString(R.string.tc_reservation_user_id ), dbIdCustomer2);
				cv_rsv.put( appRes.getString(R.string.tc_reservation_pet_id  ), dbIdPets[2]);
				// dbIdPricelist[3][1] is the second price of resource index 3, the first cat box,
				// which is also the resource given here.
				cv_rsv.put( appRes.getString(R.string.tc_rsv_res_price_id  ), dbIdPricelist[3][1]);
				cv_rsv.put( appRes.getString(R.string.tc_reservation_srvc_id  ), dbIdResources[3]);
				cv_rsv.put( appRes.getString(R.string.tc_rsv_group_dbId     ), dbIdGroups[2]);
				
				cv_rsv.put( appRes.getString(R.string.tc_reservation_state    ), appRes.getInteger(R.integer.APPOINTMENT_STATE_OK));
				cv_rsv.put( appRes.getString(R.string.tc_reservation_note     ), appRes.getString(R.string.test_appointment3_note));
				
				cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentUnit), rCurrencySymbol);
				cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentTotal), "250");
				cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentAdvance), "0");
				cv_rsv.put( appRes.getString(R.string.tc_rsv_paymentDeposit), "0");
				
				cv_rsv.put( appRes.getString(R.string.tc_rsv_srvcs), rsSrvcs);
				dbHelper.getWritableDatabase().insertOrThrow(tblReservations, null, cv_rsv);
						
			rsv_cal1.add(Calendar.DATE, 1);
			rsv_cal.add(Calendar.DATE, 7);
			
			// Called once, only in the call that created the reservations table, after the three
			// sample reservations exist.
			ReminderService.dispatchAction(context, "ST", "0");
		 
		}		
		
		//==============================================================================================
		String tblRsvPet = appRes.getString(R.string.db_tbl_rsvpet);
		 
		tblCursor = false;
								
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblRsvPet,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
						
		if ((tblCursor == false)){
								
			// A link table pairing reservation ids with pet ids, both defaulting to -1.
			String qry_tbl_rsvPet = "CREATE TABLE " + tblRsvPet+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"	
					+ appRes.getString(R.string.tc_rrp_rsv_id	 ) +" INTEGER DEFAULT -1, "					
					+ appRes.getString(R.string.tc_rrp_pet_id	 ) +" INTEGER DEFAULT -1 )";
					
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_rsvPet);	
						
			}catch(Exception e){
				// A failed CREATE is printed, and the insert below then throws from insertOrThrow.
				e.printStackTrace();
			}
					
			ContentValues cv_rsvPet = new ContentValues();					
									
			// ---------- Appointment(1) with the cat ----------------------------------------------------------  
			cv_rsvPet.clear();
		 
			// The first reservation already names the dog as its pet; this link adds the cat
			// through dbIdPets[1].
			cv_rsvPet.put( appRes.getString(R.string.tc_rrp_rsv_id ), dbIdRsv1);
			cv_rsvPet.put( appRes.getString(R.string.tc_rrp_pet_id ), dbIdPets[1]);
			
			dbHelper.getWritableDatabase().insertOrThrow(tblRsvPet, null, cv_rsvPet); 
					
		}
		
		//==============================================================================================
//-----------------------Insert ToDo_Task---------------------------------------------
		String tblTodoTasks = appRes.getString(R.string.db_tbl_todotask);
		 
		tblCursor = false;
				
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblTodoTasks,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
				
		if ((tblCursor == false)){
						
			// The timestamp columns are declared DATE with default -1; the rows below store epoch
			// milliseconds in them.
			String qry_tbl_todotasks = "CREATE TABLE " + tblTodoTasks+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"	
									+ appRes.getString(R.string.tc_todotask_due_ts	 ) +" DATE DEFAULT -1,"
									+ appRes.getString(R.string.tc_todotask_rsv_id	 ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_todotask_subitem_id	 ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_todotask_subitem_type	 ) +" INTEGER DEFAULT -1,"
									+ appRes.getString(R.string.tc_todotask_done        ) +" INTEGER DEFAULT 0,"
									+ appRes.getString(R.string.tc_todotask_done_ts	    ) +" DATE DEFAULT -1,"
									+ appRes.getString(R.string.tc_todotask_title	 ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_todotask_desc	     ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_todotask_progress	 ) +" TEXT DEFAULT '',"
									
									+ appRes.getString(R.string.tc_create_ts	 ) +" DATE DEFAULT -1,"
									+ appRes.getString(R.string.tc_rdb_id      ) +" INTEGER DEFAULT -1 )";
				
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_todotasks);	
				
			}catch(Exception e){}
			
			
			ContentValues cv_t = new ContentValues();	
			// The due times start today at 07:00:00; the millisecond field is not set and keeps
			// the value from getInstance.
			Calendar cal = Calendar.getInstance();			
			cal.set(Calendar.SECOND,      0);			
			cal.set(Calendar.HOUR_OF_DAY, 7);
			cal.set(Calendar.MINUTE, 0);
			
			// ---------- Tasks 1-5, every 15 minutes ---------------------------------------------------------- 
			for (int n = 0; n < 5 ; n++) {
				cv_t.clear();
				
				cv_t.put( appRes.getString(R.string.tc_todotask_due_ts	 ), cal.getTimeInMillis());
				// Only the fourth task, due at 07:45, is inserted as done.
				cv_t.put( appRes.getString(R.string.tc_todotask_done	 ), n==3? 1: 0);
				cv_t.put( appRes.getString(R.string.tc_todotask_title	 ), appRes.getString(R.string.text_Task)+"-"+(n+1));
				
				dbHelper.getWritableDatabase().insertOrThrow(tblTodoTasks, null, cv_t);	
				
				// The same Calendar advances after each insert, giving 07:00, 07:15, 07:30, 07:45
				// and 08:00.
				cal.add(Calendar.MINUTE, 15);
			} 
		
		}
//-------------Table History---------------------------------------------------------------- 		
		String tblHistory       = appRes.getString(R.string.db_tbl_history);
		
		 
		tblCursor = false;
				
		try{			
			if (cursor != null) cursor.close();
			cursor = dbHelper.getWritableDatabase().query(tblHistory,
							columns, 
			                "", 
			                selArgs,
			                "", "", "", "1");

			tblCursor = true;
			
		}catch(Exception e){}
				
		if ((tblCursor == false)){
						
			// Only the history table is created here; it gets no seed rows.
			String qry_tbl_create_history = "CREATE TABLE " + tblHistory+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"	
									+ appRes.getString(R.string.tc_hist_complete_ts   ) +" DATE DEFAULT -1,"
									+ appRes.getString(R.string.tc_hist_title         ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_hist_td_due_ts   ) +" DATE DEFAULT -1,"
									+ appRes.getString(R.string.tc_hist_rsv_grp_name   ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_hist_rsv_from_ts ) +" DATE DEFAULT -1,"
									+ appRes.getString(R.string.tc_hist_rsv_to_ts   ) +" DATE DEFAULT -1,"
									+ appRes.getString(R.string.tc_hist_rsv_dur       ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_hist_desc    ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_hist_progress   ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_hist_closing_comment   ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_hist_rsv_participants_text   ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_hist_rsv_services_text   ) +" TEXT DEFAULT '',"
									
									+ appRes.getString(R.string.tc_hist_rsv_paymentTotal    )  +"  REAL DEFAULT 0.0,"
									+ appRes.getString(R.string.tc_hist_rsv_paymentDiscount    )  +"  REAL DEFAULT 0.0,"
									+ appRes.getString(R.string.tc_hist_rsv_paymentAdvance    )  +"  REAL DEFAULT 0.0,"
									+ appRes.getString(R.string.tc_hist_rsv_paymentDeposit    )  +"  REAL DEFAULT 0.0,"
									+ appRes.getString(R.string.tc_hist_rsv_paymentUnit     ) +" TEXT DEFAULT '',"
								    + appRes.getString(R.string.tc_hist_rsv_employee_text   ) +" TEXT DEFAULT '',"
									+ appRes.getString(R.string.tc_hist_rsv_resource_text   ) +" TEXT DEFAULT '',"
								    + appRes.getString(R.string.tc_hist_rsv_adults_cnt  ) +" INTEGER DEFAULT 0,"
									+ appRes.getString(R.string.tc_hist_rsv_children_cnt) +" INTEGER DEFAULT 0,"
								    + appRes.getString(R.string.tc_hist_rsv_loc_lat   ) +" REAL DEFAULT -1.0,"
									+ appRes.getString(R.string.tc_hist_rsv_loc_lon   ) +" REAL DEFAULT -1.0 )";
										
				
			try{		
				dbHelper.getWritableDatabase().execSQL(qry_tbl_create_history);	
				
			} catch (Exception e) {
				e.toString();
			}
			
			ContentValues cv_hist = new ContentValues();	
			
			Calendar cal = Calendar.getInstance();
		}		
//------------- ended History---------------------------------------------------------------- 
		
		if (cursor != null){
			// Closes the cursor of the last probe; every earlier one was closed before the next
			// probe ran.
			cursor.close();
		}
		
		// Closing the helper releases the database connection that all the getWritableDatabase
		// calls above shared.
		dbHelper.close();
		
		// Reached once every table has been checked; the method has no path that returns false.
		return true;
	}
	
	/**
	 * Instance form of the static setConfigValue, using the constructor's Context: it updates the
	 * value of the row named key and never inserts, so an unknown key changes nothing, and a null
	 * value is stored as the text null.
	 */
	public void setConfigValue(String key, String value) {
		SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
		ContentValues cv = new ContentValues();
		
		String[]   selArgs = { key };
		String tblConfig = this.context.getResources().getString(R.string.db_tbl_config);
		
		String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
		
		cv.clear();
		cv.put(context.getString(R.string.tc_cfg_param_value), ""+value);	
		
		// No try surrounds the update, so database errors reach the caller and the helper is then
		// not closed.
		dbHelper.getWritableDatabase().update(tblConfig, cv, selection, selArgs);
		
		dbHelper.close();
	} 
	
}
