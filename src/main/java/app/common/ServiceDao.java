/*
 * Reads and writes the service table, whose name and columns come from string resources. It covers
 * delete, load, list, insert and update, plus a text backup round trip. listServicesAsText turns
 * each row into one record string of tagged Base64 fields, fetching the fields for each id through
 * loadServiceValues. parseAndInsertService reverses this for one record's lines and inserts the
 * row under its original id. deleteService and updateService select by the literal column "_id",
 * while the other methods take the id column name from resources.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class ServiceDao
{
    /**
     * Returns true when at least one row was removed. An empty table gives false.
     */
    public static boolean deleteAllServices(Activity activity, DatabaseHelper dbHelper)
    {
    	String imgTbl = activity.getResources().getString(R.string.db_tbl_service);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null where clause deletes every row and returns their count, so an empty table gives 0
		// and the method returns false.
		int rowsAffected = db.delete(imgTbl, null, null);
		
		return (rowsAffected >= 1?  true: false);		
    }
    /**
     * Returns true whether or not a row matched, because the count from delete is ignored.
     */
    public static boolean deleteService(long custId, Activity activity, DatabaseHelper dbHelper)
    {
    	String imgTbl = activity.getResources().getString(R.string.db_tbl_service);
		
    	String selection = "_id = ?";
    	// The id is bound as text through a placeholder rather than pasted into the SQL.
    	String[] selectionArgs = {custId + "" };
    	
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(imgTbl, selection, selectionArgs);
		
		return true;		
		
    }
    /**
     * Builds one backup record string per row, in the order the unsorted query returns them.
     * Returns null, not an empty list, when the cursor is null or the table has no rows.
     */
    public static ArrayList<String> listServicesAsText(Activity activity, DatabaseHelper dbHelper)
   {
   	 
   	ArrayList<String> list = new ArrayList<String>();
   	String table = activity.getResources().getString(R.string.db_tbl_service);
   	String br = activity.getResources().getString(R.string.a21f);
   	
   	// Only the id is projected here; each row's fields come from a second query per id through
   	// loadServiceValues.
   	String []  projection = { activity.getResources().getString(R.string.tc_id)
   			};
   	
   	String selectionColumnName = null;
   	String[] selectionArgs = null; 
   	String sortOrder = null;
   	
   	SQLiteDatabase db = dbHelper.getWritableDatabase();
   	Cursor C = db.query(table, 
   			projection, 
   			selectionColumnName, 
   			selectionArgs, 
   			null, 
   			null,
   			sortOrder,
   			null);
   	
   	
   	
   	
   	// A field tagged n is written as lt n gt, then the value, then nlt n gt; a record opens with
   	// dr id gt and closes with ndr. For id 7 a record starts dr + "7" + gt, then lt + "0" + gt +
   	// encoded name + nlt + "0" + gt, and so on up to tag 5.
   	String lt = activity.getResources().getString(R.string.lt);
     String nlt = activity.getResources().getString(R.string.nlt);
     String gt = activity.getResources().getString(R.string.gt);
   	String dr = activity.getResources().getString(R.string.dr);
     String ndr = activity.getResources().getString(R.string.ndr);
     
   	// The header is added only in front of the first record, because text is reset to an empty
   	// string after each record is stored.
   	String text = activity.getResources().getString(R.string.ltt) + br + activity.getResources().getString(R.string.nltt) ;
   	
   	
   	if((C!=null) && (C.moveToFirst()))
   	{
   		int i=0 ;
   		
   		do
   		{
   			Long id = C.getLong( C.getColumnIndex( activity.getResources().getString(R.string.tc_id) ) );//is Long
   			text +=(dr + id + gt);
       	    ContentValues speciess = loadServiceValues( id, activity, dbHelper);
       	    // The values are wrapped in a ReservationPetRow only so they can be read back through
       	    // getValues below.
       	    ReservationPetRow row = new ReservationPetRow( id, speciess);
       		
       	    text +=( lt + "0" + gt );
       	    // Tag numbers 0 to 5 map to name, note, is_default, enabled, charge_type and price.
       	    // parseAndInsertService reads the same numbers, so both must change together. A null
       	    // number is written as the four-letter text "null", a null text as an empty string.
       	    text += BackupFile.encodeBase64( row.getValues().getAsString(activity.getResources().getString(R.string.tc_srvc_name)));
       	    text +=( nlt + "0" + gt );
       	    
       	    text +=( lt + "1" + gt );
       	    text += BackupFile.encodeBase64( row.getValues().getAsString(activity.getResources().getString(R.string.tc_srvc_note)));
       	    text +=( nlt + "1" + gt );
       	    
       	    text +=( lt + "2" + gt );
       	    text += BackupFile.encodeBase64( row.getValues().getAsInteger(activity.getResources().getString(R.string.tc_srvc_is_default))  + "");
       	    text +=( nlt + "2" + gt );
       	    
       	    text +=( lt + "3" + gt );
       	    text += BackupFile.encodeBase64( row.getValues().getAsInteger(activity.getResources().getString(R.string.tc_srvc_enabled))  + "");
       	    text +=( nlt + "3" + gt );
       	    
       	    text +=( lt + "4" + gt );
       	    text += BackupFile.encodeBase64( row.getValues().getAsInteger(activity.getResources().getString(R.string.tc_srvc_charge_type))  + "");
       	    text +=( nlt + "4" + gt ); 
       	    
       	    text +=( lt + "5" + gt );
       	    // The price is written as Double text, for example 12.5 becomes "12.5", which
       	    // parseAndInsertService turns back into a Double.
       	    text += BackupFile.encodeBase64( row.getValues().getAsDouble(activity.getResources().getString(R.string.tc_srvc_price))  + "");
       	    text +=( nlt + "5" + gt ); 
       	    
       	    text += ndr;
       	    
       	    // i always equals the list size here, so add(i, text) appends.
       	    list.add( i, text );
       	    i++;
       	    text = "";
   		}while (C.moveToNext());	
   	}
   	else
   	{
   		// The caller must handle null for an empty table, unlike listServices, which returns an
   		// empty list.
   		list = null;
   	}
   	 
   	
   	if( C != null )
   	 	C.close();
   	 
   	return list;
   	
   }

    /**
     * Loads all six service fields for one id into a new ContentValues; if no row has that id it
     * returns an empty ContentValues, so every getAs lookup on it returns null.
     */
    public static ContentValues loadServiceValues(long id, Context context, DatabaseHelper dbHelper)
    {
    	ContentValues values = new ContentValues();
		
		String table = context.getResources().getString(R.string.db_tbl_service);
    	// A projection of "*" selects every column of the row.
    	String []  projection = {"*"};
    	
    	String selectionColumnName = context.getResources().getString(R.string.tc_id) + " = ?";
    	String[] selectionArgs = { id + "" }; 
    	String sortOrder = null;
    	
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	Cursor C = db.query(table, 
    			projection, 
    			selectionColumnName, 
    			selectionArgs, 
    			null, 
    			null,
    			sortOrder,
    			null);
    	
    	if((C!=null) && (C.moveToFirst()))
    	{
    		values.put(context.getResources().getString(R.string.tc_srvc_name), C.getString( C.getColumnIndex(context.getResources().getString(R.string.tc_srvc_name)) ));  
    		values.put(context.getResources().getString(R.string.tc_srvc_note), C.getString( C.getColumnIndex(context.getResources().getString(R.string.tc_srvc_note)) ));  
    		values.put(context.getResources().getString(R.string.tc_srvc_is_default), C.getInt( C.getColumnIndex(context.getResources().getString(R.string.tc_srvc_is_default)) ));  
    		values.put(context.getResources().getString(R.string.tc_srvc_enabled), C.getInt( C.getColumnIndex(context.getResources().getString(R.string.tc_srvc_enabled)) ));  
    		values.put(context.getResources().getString(R.string.tc_srvc_charge_type), C.getInt( C.getColumnIndex(context.getResources().getString(R.string.tc_srvc_charge_type)) ));  
    		values.put(context.getResources().getString(R.string.tc_srvc_price), C.getDouble( C.getColumnIndex(context.getResources().getString(R.string.tc_srvc_price)) ));  
    	}
    	
    	if( C != null )
    		C.close();
    	
    	return values;
		
    }
    
    
    /**
     * Returns one ReservationPetRow per service, sorted by name. The note column is not projected,
     * so the note is absent from these rows. An empty table gives an empty list, not null.
     */
    public static ArrayList<ReservationPetRow> listServices(Activity activity, DatabaseHelper dbHelper)
    {
    	ArrayList<ReservationPetRow> fs = new ArrayList<ReservationPetRow> ();
    	
    	String table = activity.getResources().getString(R.string.db_tbl_service);
    	
    	String []  projection = {  	activity.getResources().getString(R.string.tc_id),
    								activity.getResources().getString(R.string.tc_srvc_name),
    								activity.getResources().getString(R.string.tc_srvc_is_default),
    								activity.getResources().getString(R.string.tc_srvc_enabled),
    								activity.getResources().getString(R.string.tc_srvc_price),
    								activity.getResources().getString(R.string.tc_srvc_charge_type)
    			};
    	
    	
    	String selectionColumnName = null;
    	String[] selectionArgs = null; 
    	// COLLATE NOCASE makes names that differ only in ASCII letter case, such as "bath" and
    	// "Bath", sort as equal.
    	String sortOrder = activity.getResources().getString(R.string.tc_srvc_name) + " COLLATE NOCASE";
    	
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	Cursor C = db.query(table, 
    			projection, 
    			selectionColumnName, 
    			selectionArgs, 
    			null, 
    			null,
    			sortOrder,
    			null);
    	
    	
    	if((C!=null) && (C.moveToFirst()))
    	{
    		int i = 0;
    		do
    		{
    			Long id = new Long( C.getLong( C.getColumnIndex( activity.getResources().getString(R.string.tc_id) ) ) );//is long
    			
    			ContentValues values = new ContentValues();
    			
    			values.put(activity.getResources().getString(R.string.tc_srvc_name), C.getString( C.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_name)) ));  
    			
    			values.put(activity.getResources().getString(R.string.tc_srvc_is_default), C.getInt( C.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_is_default)) ));  
    			
    			values.put(activity.getResources().getString(R.string.tc_srvc_enabled), C.getInt( C.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_enabled)) ));  
    			
    			values.put(activity.getResources().getString(R.string.tc_srvc_price), C.getDouble( C.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_price)) ));  
    			
    			values.put(activity.getResources().getString(R.string.tc_srvc_charge_type), C.getInt( C.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_charge_type)) ));  
    			
    			ReservationPetRow r = new ReservationPetRow(id, values);
    			
    			fs.add(i,  r);
    			i++;
    		}
    		while (C.moveToNext());
    	}
    	
      	if( C != null )
    		C.close();
    	
    	return fs;
    }
    
    /**
     * insertOrThrow throws SQLException when the insert fails, for example on a constraint such as
     * a duplicate _id, instead of returning -1; on success it returns the new row id.
     */
    public static long insertService( ContentValues values,  Activity activity, DatabaseHelper dbHelper)
    {
    	String table = activity.getResources().getString(R.string.db_tbl_service);
    	
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	
    	return  db.insertOrThrow(table, null, values);
    	
    }
    /**
     * fileLines holds the lines of one record. A line starting with lt + n + gt sets column n, and
     * every other line is ignored. The id argument becomes the row's _id, so a restore keeps the
     * original ids. An id already in the table makes insertOrThrow throw, and that call is outside
     * the try block.
     */
    public static void parseAndInsertService( Activity activity, DatabaseHelper dbHelper,
		    long id, String  []fileLines, boolean append)
	{
		ContentValues contentValues = new ContentValues();
	    contentValues.clear();
	    
		String lt = activity.getResources().getString(R.string.lt);
		String gt = activity.getResources().getString(R.string.gt);
		
		// Any failure while decoding or parsing a field drops the whole record, so nothing is
		// inserted for it.
		try	
		{
			contentValues.put( activity.getResources().getString(R.string.tc_id ) , Long.valueOf(id));
			
   	    	for( String line : fileLines)
   	    	{
   	    		
   	    		if( line.startsWith( lt + "0"+ gt ))//for name  column
				{
   	    			// The value starts after the first literal '>' character, not after the gt
   	    			// resource, so the cut matches the written tag only while that tag contains no
   	    			// earlier '>'. For example, "<0>XYZ" leaves "XYZ".
   	    			line = line.substring(line.indexOf(">") + 1, line.length()); 
					
					contentValues.put( activity.getResources().getString(R.string.tc_srvc_name)  , BackupFile.decodeBase64( line ) );
				}
				else if( line.startsWith( lt + "1"+ gt ))
				{
					line = line.substring(line.indexOf(">") + 1, line.length()); 
					contentValues.put( activity.getResources().getString(R.string.tc_srvc_note)  , BackupFile.decodeBase64( line ) );
				}
				else if( line.startsWith( lt + "2"+ gt ))
				{
					line = line.substring(line.indexOf(">") + 1, line.length()); 
					// new Integer parses decimal text; a null integer was written as the text
					// "null", which throws here, so such a record is skipped entirely.
					contentValues.put( activity.getResources().getString(R.string.tc_srvc_is_default)  , new Integer(BackupFile.decodeBase64( line ) ) );
				}
				else if( line.startsWith( lt + "3"+ gt ))
				{
					line = line.substring(line.indexOf(">") + 1, line.length()); 
					contentValues.put( activity.getResources().getString(R.string.tc_srvc_enabled)  , new Integer(BackupFile.decodeBase64( line ) ) );
				}
				else if( line.startsWith( lt + "4"+ gt ))
				{
					line = line.substring(line.indexOf(">") + 1, line.length()); 
					contentValues.put( activity.getResources().getString(R.string.tc_srvc_charge_type)  , new Integer(BackupFile.decodeBase64( line ) ) );
				}
				else if( line.startsWith( lt + "5"+ gt ))
				{
					line = line.substring(line.indexOf(">") + 1, line.length()); 
					// new Double parses the text written for the price; text it cannot parse,
					// including "null", throws and drops the record.
					contentValues.put( activity.getResources().getString(R.string.tc_srvc_price)  , new Double (BackupFile.decodeBase64( line )) );
				}
   	    	}
		} 
		catch (Exception e)
		{
			// null marks a failed parse so that the insert below is skipped.
			contentValues = null;
		}
	    
	    
	    if( contentValues != null)
	    	insertService(  contentValues, activity, dbHelper );
	}
	/**
	 * Writes only the columns present in values to the row with that _id; returns true whether or
	 * not a row matched.
	 */
	public static  boolean updateService( long id , ContentValues values,  Activity activity, DatabaseHelper dbHelper)
    {
    	String table = activity.getResources().getString(R.string.db_tbl_service);
		
    	String selection = "_id = ?";
    	String[] selectionArgs = {id + "" };
    	
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update(table, values, selection, selectionArgs);
		
		return true;
    }
}
