/*
 * Stores and reads vaccine records in one SQLite table, each with five text fields: name, brand,
 * sqty, qtunit and note. Besides plain insert, update, lookup and delete, it turns every row into
 * a tagged text line with Base64 field values. restoreFromStrings rebuilds a row from such tagged
 * values, so the two must agree on tags 0 to 4. The rdb id column serves as a marker: clearAll
 * sets it to -1 on every row, and deleteUnsent removes rows still holding -1. The DatabaseHelper
 * comes from the caller and is never closed here.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class VaccinationDao {

    /**
     * Primary key column used in the by-id queries here; update2 writes the same name literally.
     */
    static String idColumn = "_id";

    /**
     * With a null where clause every row gets -1 in the rdb id column, the value deleteUnsent
     * matches.
     */
    public static void clearAll( Activity app, DatabaseHelper dbh ) {
        String              tableName  = app.getResources().getString( R.string.db_tbl_vacc );
        ContentValues values = new ContentValues();
        values.put( app.getResources().getString( R.string.tc_rdb_id ), -1 );

        SQLiteDatabase      writeableDb = dbh.getWritableDatabase();
        writeableDb.update( tableName, values, null, null );
    }

    /**
     * Removes every row. delete does not return a negative count, so the result is true unless the
     * call throws.
     */
    public static boolean deleteAll( Activity app, DatabaseHelper  dbh ) {
        boolean             ret        = false;
        String              tableName  = app.getResources().getString( R.string.db_tbl_vacc );

        SQLiteDatabase      writeableDb = dbh.getWritableDatabase();
        int    i =  writeableDb.delete( tableName, null, null );

        if( i >= 0 )
            ret = true;
        return ret;
    }

    /**
     * Calls PetVaccTable.deleteByVaccId with the same id before the vaccine row itself is deleted.
     * Always returns true, even when no row had this id.
     */
    public static boolean deleteById( long id, Activity a, DatabaseHelper dbh ){
        boolean             ret         = false;
        String              tableName   = a.getResources().getString(R.string.db_tbl_vacc );
        String[]            whereArgs  = { "" + id };

        PetVaccTable.deleteByVaccId( id, a, dbh );

        SQLiteDatabase       writeableDb = dbh.getWritableDatabase();
        writeableDb.delete( tableName, idColumn + " = ?", whereArgs  );

        ret = true;

        return ret;
    }

    /**
     * Returns one line per row, or null rather than an empty list when the table is empty. Each
     * line is _dr, the id and _gt, then the five fields each wrapped as _lt n _gt value _nlt n
     * _gt, and finally _ndr. Only the first line is prefixed with orderStr.
     */
    public static ArrayList<String> listAsStrings(Activity a,
                                                  DatabaseHelper dbh                        ) {
        ArrayList<String> ret = new ArrayList<String>();

        String             _al0[]           = null;

        Cursor             cursor           = null;
        String             tableName        = a.getResources().getString(R.string.db_tbl_vacc );
        String             orderByColumn    = a.getResources().getString( R.string.a10f );
        String             _al[]            = { idColumn };
        String             _lt              = a.getResources().getString(R.string.lt);
        String             _ltt             = a.getResources().getString(R.string.ltt);
        String             _dr              = a.getResources().getString(R.string.dr);
        String             _ndr             = a.getResources().getString(R.string.ndr);
        String             _nltt            = a.getResources().getString(R.string.nltt);
        String             _nlt             = a.getResources().getString(R.string.nlt);
        String             _gt              = a.getResources().getString(R.string.gt);
        String             orderStr         = _ltt + orderByColumn + _nltt;
        ReservationPetRow  petRow           = null;
        ContentValues      currListValues   = null;
        Long               currId           = null;
        SQLiteDatabase     readableDb       = dbh.getReadableDatabase();

        // Only ids are read here, and each row's fields come from a separate getValues query, so a
        // table of n rows costs n + 1 queries.
        cursor = readableDb.query(tableName, _al, null, _al0, null, null, null, null );
        if ( cursor != null && cursor.moveToFirst() ) {
                int     ii = 0;
                String  oneLine  = "";
                do {

                    currId         = new Long( cursor.getLong( cursor.getColumnIndex( idColumn ) ) );
                    oneLine  = orderStr + _dr + currId + _gt;

                    currListValues = VaccinationDao.getValues( currId, a, dbh );
                    // Wraps the id and values so the fields are read through getValues(). The tag
                    // numbers below fix the field order: 0 name, 1 brand, 2 sqty, 3 qtunit, 4
                    // note, which restoreFromStrings maps back the same way.
                    petRow   = new ReservationPetRow( currId, currListValues );

                    // encodeBase64 writes a null column as an empty string.
                    oneLine +=  _lt + "0" + _gt + BackupFile.encodeBase64(petRow.getValues().getAsString( a.getResources().getString(R.string.tc_vacc_name ))) + _nlt + "0" + _gt;
                    oneLine +=  _lt + "1" + _gt + BackupFile.encodeBase64(petRow.getValues().getAsString( a.getResources().getString(R.string.tc_vacc_brand ))) + _nlt + "1" + _gt;
                    oneLine +=  _lt + "2" + _gt + BackupFile.encodeBase64(petRow.getValues().getAsString( a.getResources().getString(R.string.tc_vacc_sqty ))) + _nlt + "2" + _gt;
                    oneLine +=  _lt + "3" + _gt + BackupFile.encodeBase64(petRow.getValues().getAsString( a.getResources().getString(R.string.tc_vacc_qtunit ))) + _nlt + "3" + _gt;
                    oneLine +=  _lt + "4" + _gt + BackupFile.encodeBase64(petRow.getValues().getAsString( a.getResources().getString(R.string.tc_vacc_note ))) + _nlt + "4" + _gt;

                    oneLine += _ndr;

                    ret.add( ii, oneLine );
                    ii += 1;

                    // Clearing orderStr after the first row keeps the header on the first entry
                    // only.
                    orderStr = "";

                } while (cursor.moveToNext());
        } else {
            ret = null;
        }

        if ( cursor != null ) cursor.close();

        return ret;
    }

    /**
     * Reads one row by _id and copies its five text fields, without _id. Returns null when no row
     * has that id.
     */
    public static ContentValues getValues( long id,
                                           Activity a,
                                           DatabaseHelper dbh     ) {
        ContentValues   cv = new ContentValues();
        Cursor             cursor     = null;
        String             tableName  = a.getResources().getString(R.string.db_tbl_vacc );
        String             _al[]      = { "*" };
        String             _al0[]     = { "" + id };
        SQLiteDatabase     readableDb  = dbh.getReadableDatabase();

        cursor     = readableDb.query(tableName, _al, idColumn + " = ?", _al0, null, null, null, null);
        if ( cursor != null && cursor.moveToFirst() ) {

                cv.put(a.getResources().getString(R.string.tc_vacc_name), cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_vacc_name))));
                cv.put(a.getResources().getString(R.string.tc_vacc_brand), cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_vacc_brand))));
                cv.put(a.getResources().getString(R.string.tc_vacc_sqty), cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_vacc_sqty))));
                cv.put(a.getResources().getString(R.string.tc_vacc_qtunit), cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_vacc_qtunit))));
                cv.put(a.getResources().getString(R.string.tc_vacc_note), cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_vacc_note))));

        } else {
            cv = null;
        }

        if ( cursor != null ) cursor.close();

        return cv;
    }

    /**
     * Unlike listAsStrings, this returns an empty list, never null, when the table is empty or the
     * cursor is null. Each entry pairs a row's id with its five fields.
     */
    public static ArrayList<ReservationPetRow> listAll(Activity a,
                                                       DatabaseHelper dbh    ) {
        int                             i     = 0;
        ArrayList<ReservationPetRow>    ret = new ArrayList<ReservationPetRow>();

        Cursor               cursor       = null;
        String               tableName    = a.getResources().getString(R.string.db_tbl_vacc );
        String               _al[]        = { "*" };
        Long                 currId      = null;
        ContentValues        currListValues  = null;
        SQLiteDatabase       readableDb   = dbh.getReadableDatabase();

        cursor = readableDb.query(tableName, _al, null, null, null, null, null, null);
        if ( cursor != null ) {
            if(  cursor.moveToFirst() ) {
                do {
                    currId         = new Long( cursor.getLong( cursor.getColumnIndex( idColumn ) ) );
                    currListValues = new ContentValues();
                    currListValues.put(a.getResources().getString(R.string.tc_vacc_name), cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_vacc_name))));
                    currListValues.put(a.getResources().getString(R.string.tc_vacc_brand), cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_vacc_brand))));
                    currListValues.put(a.getResources().getString(R.string.tc_vacc_sqty), cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_vacc_sqty))));
                    currListValues.put(a.getResources().getString(R.string.tc_vacc_qtunit), cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_vacc_qtunit))));
                    currListValues.put(a.getResources().getString(R.string.tc_vacc_note), cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_vacc_note))));

                    ret.add( i, new ReservationPetRow( currId, currListValues ) );
                    i += 1;
                } while (cursor.moveToNext());
            }
        }

        if ( cursor != null ) cursor.close();

        return ret;
    }

    /**
     * Returns the new row id from insertOrThrow. SQL errors such as a constraint failure reach the
     * caller as exceptions.
     */
    public static long insert( ContentValues cv,
                              Activity app,
                              DatabaseHelper dbh ){

        SQLiteDatabase   writeableDb = null;
        long             ret         = -1;
        String           tableName   = app.getResources().getString(R.string.db_tbl_vacc );

        writeableDb = dbh.getWritableDatabase();
        ret = writeableDb.insertOrThrow( tableName, null, cv );
        return ret;
    }

    /**
     * Rebuilds one row from tagged strings and inserts it under the given id. Entries whose tag is
     * not 0 to 4 are skipped, and a tag given twice keeps the later value. Any exception while
     * parsing or decoding drops the whole record, so nothing is inserted; errors from insert
     * itself are not caught here.
     */
    public static void restoreFromStrings( Activity a,
                                           DatabaseHelper dbh,
                                           long id,
                                           String strVals_a[],
                                           boolean preserveId      ) {

        String               sl       = null;
        ContentValues        cv       = new ContentValues();

        String    _lt          = a.getResources().getString(R.string.lt);
        String    _gt          = a.getResources().getString(R.string.gt);

        try {

            // The id always goes into _id, so the restored row keeps the id it was saved with.
            cv.put( idColumn, id );

            for( String strVal : strVals_a ) {

                if ( strVal.startsWith( _lt + "0" + _gt ) ) {
                    sl = a.getResources().getString(R.string.tc_vacc_name );
                    // Drops everything up to and including the first '>' character, leaving the
                    // encoded value for decodeBase64.
                    strVal = strVal.substring( strVal.indexOf(">") + 1, strVal.length() );
                } else if( strVal.startsWith( _lt + "1" + _gt ) ) {
                    sl = a.getResources().getString(R.string.tc_vacc_brand );
                    strVal = strVal.substring( strVal.indexOf(">") + 1, strVal.length() );
                } else if( strVal.startsWith( _lt + "2" + _gt ) ) {
                    sl = a.getResources().getString(R.string.tc_vacc_sqty );
                    strVal = strVal.substring( strVal.indexOf(">") + 1, strVal.length() );
                } else if( strVal.startsWith( _lt + "3" + _gt ) ) {
                    sl = a.getResources().getString(R.string.tc_vacc_qtunit );
                    strVal = strVal.substring( strVal.indexOf(">") + 1, strVal.length() );
                } else if( strVal.startsWith( _lt + "4" + _gt ) ) {
                    sl = a.getResources().getString(R.string.tc_vacc_note );
                    strVal = strVal.substring( strVal.indexOf(">") + 1, strVal.length() );
                } else {
                    continue;
                }
                cv.put( sl, BackupFile.decodeBase64( strVal ) );

            }
        } catch( Exception e ){
            cv = null;
        }

        if( cv != null )
            insert(cv, a, dbh);
    }

    /**
     * Deletes the rows whose rdb id is -1, the marker that clearAll sets on every row.
     */
    public static void deleteUnsent(Activity a, DatabaseHelper dbh) {
        SQLiteDatabase writeableDb = null;

        String  tblName = a.getResources().getString(R.string.db_tbl_vacc );
        String  rdb_id_clmn    = a.getResources().getString(R.string.tc_rdb_id );

        String  _whereClause =  a.getResources().getString(R.string.tc_rdb_id ) + " = ?";
        String[] _whereParam = { "-1" };

        writeableDb = dbh.getWritableDatabase();
        writeableDb.delete( tblName, _whereClause, _whereParam );
    }

    /**
     * Updates the given columns of one row by _id, and columns not in cv keep their values. Always
     * returns true, whether or not a row matched.
     */
    public static boolean update2( long id,
                            ContentValues cv,
                            Activity app,
                            DatabaseHelper dbh    ) {
        boolean             ret         = false;

        String             tableName  = app.getResources().getString(R.string.db_tbl_vacc );
        String             _al0[]     = { "" + id };
        SQLiteDatabase    writeableDb = null;

        writeableDb = dbh.getWritableDatabase();
        writeableDb.update( tableName, cv, "_id" + " = ?", _al0 );

        ret = true;
        return ret;
    }

}
