/*
 * Reads, writes and deletes rows of the pet table through a caller-supplied DatabaseHelper. Table
 * and column names come from string resources, and "_id" is the key. exportAll and
 * importFromStrings form a pair: export writes each pet as one string of base64 fields tagged 0 to
 * 9, and import reads such tagged fields back into ContentValues and inserts them. The delete
 * methods remove the pet's rows in the food, medication, vaccination and photo stores before
 * removing the pet rows themselves. Owner id -1 has special handling in loadByOwner and
 * reassignOwner. The rdb id column is set to -1 on every row by resetRdbIds, and deleteUnsynced
 * deletes the rows that carry it.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class PetDao
{
    /**
     * This key column is used by every lookup by id in this class.
     */
    static String idColumn = "_id";

    /**
     * Always returns true, whether one row or none matched _id.
     */
    static public boolean update ( long _id, ContentValues values, Activity act, DatabaseHelper dbHlp )
    {
        String tbl = act.getResources().getString ( R.string.db_tbl_pet );
        SQLiteDatabase db_my = dbHlp.getWritableDatabase();

        String s_where = idColumn + " = ?";
        // The id is bound as a string argument to the "?" placeholder, not concatenated into the
        // SQL.
        String[] cols = { "" + _id };
        db_my.update ( tbl, values, s_where, cols );
        return true;
    }

    /**
     * Each element of toAnalyze holds one field, tagged with its number between the lt and gt
     * resource strings; its payload is everything after the first '>' character. The _id comes
     * from gimin_db_id_v5, so the inserted row keeps the exported id. insert uses insertOrThrow
     * outside the try, so a duplicate id throws to the caller.
     */
    static public void importFromStrings ( Activity act, DatabaseHelper dbHlp, long gimin_db_id_v5, String[] toAnalyze, boolean b_detailed_v5 )
    {
        ContentValues values = new ContentValues ();
        String lt = act.getResources().getString ( R.string.lt );
        String gt = act.getResources().getString ( R.string.gt );

        try {
            values.put ( idColumn, gimin_db_id_v5 );

            for ( String toA : toAnalyze ) {
                String keyColumn = null;
                String itemToPutToDB = null;

                // Tags 0, 3 and 6 to 9 are text fields, decoded together after the chain. Tags 1,
                // 2, 4 and 5 are ids, decoded and parsed to Long right away, and then the loop
                // skips the shared code with continue.
                if ( toA.startsWith ( lt + "0" + gt ) ) {  // pos. 0 = name
                    keyColumn = act.getResources().getString ( R.string.tc_pet_name );
                    itemToPutToDB = toA.substring ( toA.indexOf ( ">" ) + 1, toA.length () );
                }
                else if ( toA.startsWith ( lt + "1" + gt ) ) {
                    keyColumn = act.getResources().getString ( R.string.tc_pet_owner_id );
                    String lngStr = BackupFile.decodeBase64 ( toA.substring ( toA.indexOf ( ">" ) + 1, toA.length() ) );
                    // A payload that does not decode to a number makes new Long throw; the catch
                    // below then drops the whole record.
                    values.put ( keyColumn, new Long ( lngStr ) );
                    continue;
                }
                else if ( toA.startsWith ( lt + "2" + gt ) ) {
                    keyColumn = act.getResources().getString ( R.string.tc_pet_vet_id );
                    String lngStr = BackupFile.decodeBase64 ( toA.substring ( toA.indexOf ( ">" ) + 1, toA.length() ) );
                    values.put ( keyColumn, new Long ( lngStr ) );
                    continue;
                }
                else if ( toA.startsWith ( lt + "3" + gt ) ) {
                    keyColumn = act.getResources().getString ( R.string.tc_pet_age );
                    itemToPutToDB = toA.substring ( toA.indexOf ( ">" ) + 1, toA.length() );
                }
                else if ( toA.startsWith ( lt + "4" + gt ) ) {
                    keyColumn = act.getResources().getString ( R.string.tc_pet_species_id );
                    String lngStr = BackupFile.decodeBase64 ( toA.substring ( toA.indexOf ( ">" ) + 1, toA.length() ) );
                    values.put ( keyColumn, new Long ( lngStr ) );
                    continue;
                }
                else if ( toA.startsWith ( lt + "5" + gt ) ) {
                    keyColumn = act.getResources().getString ( R.string.tc_pet_breed_id );
                    String lngStr = BackupFile.decodeBase64 ( toA.substring ( toA.indexOf ( ">" ) + 1, toA.length() ) );
                    values.put ( keyColumn, new Long ( lngStr ) );
                    continue;
                }
                else if ( toA.startsWith ( lt + "6" + gt ) ) {
                    keyColumn = act.getResources().getString ( R.string.tc_pet_sex );
                    itemToPutToDB = toA.substring ( toA.indexOf ( ">" ) + 1, toA.length() );
                }
                else if ( toA.startsWith ( lt + "7" + gt ) ) {
                    keyColumn = act.getResources().getString ( R.string.tc_pet_sex_activity );
                    itemToPutToDB = toA.substring ( toA.indexOf ( ">" ) + 1, toA.length() );
                }
                else if ( toA.startsWith ( lt + "8" + gt ) ) {
                    keyColumn = act.getResources().getString ( R.string.tc_pet_grooming );
                    itemToPutToDB = toA.substring ( toA.indexOf ( ">" ) + 1, toA.length() );
                } else if ( toA.startsWith ( lt + "9" + gt ) ) {
                    keyColumn = act.getResources().getString ( R.string.tc_pet_note );
                    itemToPutToDB = toA.substring ( toA.indexOf ( ">" ) + 1, toA.length() );
                } else {
                    // Elements with no known tag, such as the record header or the closing marker,
                    // are ignored.
                    continue;
                }

                // Base64 is decoded only for text fields; id fields were handled in their own
                // branches.
                itemToPutToDB = BackupFile.decodeBase64 ( itemToPutToDB );
                values.put ( keyColumn, itemToPutToDB );
            }
        } catch ( Exception e ) {
            // Any failure discards the entire record, so a pet is inserted with all its parsed
            // fields or not at all.
            values = null;
        }

        if ( values != null ) {
            insert ( values, act, dbHlp );
        }
    }

    /**
     * Returns the new row id. insertOrThrow raises an SQLException on failure instead of returning
     * -1.
     */
    static public long insert ( ContentValues values, Activity act, DatabaseHelper dbHlp )
    {
        String tbl = act.getResources().getString ( R.string.db_tbl_pet );
        SQLiteDatabase db_my = dbHlp.getWritableDatabase();
        long id = db_my.insertOrThrow ( tbl, null, values );

        return id;
    }


    /**
     * The pet ids are read first, because once the pet rows are deleted their child rows in the
     * other stores could no longer be found. All of the owner's pets are then removed in one
     * delete that reuses the same selection.
     */
    static public void deleteByOwner ( long owner_id, Activity act, DatabaseHelper dbHlp )
    {
        String tbl = act.getResources().getString ( R.string.db_tbl_pet );
        SQLiteDatabase db_my = dbHlp.getReadableDatabase();

        String[] cols = { idColumn, act.getResources().getString ( R.string.tc_pet_owner_id ) };
        String selection = act.getResources().getString ( R.string.tc_pet_owner_id ) + " = ?";
        String[] selection_args = new String[] { "" + owner_id };
        Cursor crs1 = db_my.query ( tbl, cols, selection, selection_args, null, null, null, null );

        // If the cursor is null or empty, no child rows are touched, but the final delete still
        // runs.
        if ( crs1 != null && crs1.moveToFirst() ) {
            do {
                int col_ndx = crs1.getColumnIndex ( idColumn );
                long pet_id = new Long ( crs1.getLong ( col_ndx ) );

                PetFoodDao.deleteByPetId ( pet_id, act, dbHlp );
                PetMedicationStore.deleteByPetId ( pet_id, act, dbHlp );
                PetVaccTable.deleteByPetId ( pet_id, act, dbHlp );
                PetPhotoTable.deleteByPetId ( pet_id, act, dbHlp );
            } while ( crs1.moveToNext() );
        }

        if ( crs1 != null )
            crs1.close();

        // The same helper hands back a writable handle for the delete, since the query above used
        // a readable one.
        db_my = dbHlp.getWritableDatabase();
        db_my.delete( tbl, selection, selection_args );
    }

    /**
     * Removes the pet's food, medication, vaccination and photo rows, then its reservation links,
     * then the pet row. The result is always true.
     */
    static public boolean deleteById ( long _id, Activity act, DatabaseHelper dbHlp )
    {
        String tbl = act.getResources().getString ( R.string.db_tbl_pet );
        String s_where = idColumn + " = ?";

        String[] cols = { "" + _id };
        PetFoodDao.deleteByPetId ( _id, act, dbHlp );
        PetMedicationStore.deleteByPetId ( _id, act, dbHlp );
        PetVaccTable.deleteByPetId ( _id, act, dbHlp );
        PetPhotoTable.deleteByPetId ( _id, act, dbHlp );

        ReservationPetDb.deletePets ( -1L, _id, act, dbHlp );

        SQLiteDatabase db_my = dbHlp.getWritableDatabase();
        db_my.delete( tbl, s_where, cols );
        return true;
    }

    /**
     * Returns one string per pet, in cursor order. Each string holds the start marker dr, the pet
     * id and gt, then fields 0 to 9, each wrapped as lt+n+gt … nlt+n+gt with a base64 payload, and
     * ends with ndr. Only the first string is prefixed with the ltt header. With 3 pets, the list
     * has 3 strings, and only the one at index 0 begins with the header.
     */
    static public ArrayList<String> exportAll ( Activity act, DatabaseHelper dbHlp )
    {
        ArrayList<String> al_ret = new ArrayList<> ();
        String tbl = act.getResources().getString ( R.string.db_tbl_pet );
        String divider = "" + act.getResources().getString ( R.string.a7f );

        String[] cols = { idColumn };
        SQLiteDatabase db_my = dbHlp.getReadableDatabase();

        Cursor crs1 = db_my.query ( tbl, cols, null, null, null, null, null, null );
        String lt = act.getResources().getString ( R.string.lt );
        String nlt = act.getResources().getString ( R.string.nlt );
        String gt = act.getResources().getString ( R.string.gt );
        String dr = act.getResources().getString ( R.string.dr );
        String ndr = act.getResources().getString ( R.string.ndr );
        String ltt = act.getResources().getString ( R.string.ltt ) + divider + act.getResources().getString ( R.string.nltt );
        int ndx_ndx = 0;

        if ( crs1 != null && crs1.moveToFirst() ) {
            do {
                int col_ndx = crs1.getColumnIndex ( idColumn );
                long ext_id = new Long ( crs1.getLong ( col_ndx ) );
                String strOneOwner = ltt + dr + ext_id + gt;   // dr = START, ndr = end
                // Each pet's columns come from a separate loadValues query, one per row of the id
                // cursor.
                ContentValues values = PetDao.loadValues ( ext_id, act, dbHlp );
                ReservationPetRow prw = new ReservationPetRow ( ext_id, values );

                strOneOwner += lt + "0" + gt + BackupFile.encodeBase64 ( prw.getValues().getAsString ( act.getResources().getString ( R.string.tc_pet_name ) ) ) + nlt + "0" + gt;
                // Id columns are turned into text with "" + Long before encoding, which matches
                // the Long parsing that importFromStrings applies to tags 1, 2, 4 and 5.
                strOneOwner += lt + "1" + gt + BackupFile.encodeBase64 ( "" + prw.getValues().getAsLong ( act.getResources().getString ( R.string.tc_pet_owner_id ) ) ) + nlt + "1" + gt;
                strOneOwner += lt + "2" + gt + BackupFile.encodeBase64 ( "" + prw.getValues().getAsLong ( act.getResources().getString ( R.string.tc_pet_vet_id ) ) ) + nlt + "2" + gt;

                strOneOwner += lt + "3" + gt + BackupFile.encodeBase64 ( prw.getValues().getAsString ( act.getResources().getString ( R.string.tc_pet_age ) ) ) + nlt + "3" + gt;
                strOneOwner += lt + "4" + gt + BackupFile.encodeBase64 ( "" + prw.getValues().getAsLong ( act.getResources().getString ( R.string.tc_pet_species_id ) ) ) + nlt + "4" + gt;
                strOneOwner += lt + "5" + gt + BackupFile.encodeBase64 ( "" + prw.getValues().getAsLong ( act.getResources().getString ( R.string.tc_pet_breed_id ) ) ) + nlt + "5" + gt;

                strOneOwner += lt + "6" + gt + BackupFile.encodeBase64 ( prw.getValues().getAsString ( act.getResources().getString ( R.string.tc_pet_sex ) ) ) + nlt + "6" + gt;
                strOneOwner += lt + "7" + gt + BackupFile.encodeBase64 ( prw.getValues().getAsString ( act.getResources().getString ( R.string.tc_pet_sex_activity ) ) ) + nlt + "7" + gt;
                strOneOwner += lt + "8" + gt + BackupFile.encodeBase64 ( prw.getValues().getAsString ( act.getResources().getString ( R.string.tc_pet_grooming ) ) ) + nlt + "8" + gt;
                strOneOwner += lt + "9" + gt + BackupFile.encodeBase64 ( prw.getValues().getAsString ( act.getResources().getString ( R.string.tc_pet_note ) ) ) + nlt + "9" + gt;

                strOneOwner += ndr;

                // Inserting at the running index ndx_ndx is the same as appending.
                al_ret.add ( ndx_ndx++, strOneOwner );

                ltt = "";  // 1 time
            } while ( crs1.moveToNext() );
        } else {
            // An empty table gives null, not an empty list, so callers must check for null.
            al_ret = null;
        }

        if ( crs1 != null )
            crs1.close();

        return al_ret;
    }

    /**
     * Matches pets of owner_id plus pets whose owner is -1, sorted by name. For example, owner 5
     * binds the arguments {"5", "-1"}. Returns an empty list when nothing matches.
     */
    static public ArrayList<ReservationPetRow> loadByOwner ( long owner_id, Activity act, DatabaseHelper dbHlp )
    {
        ArrayList<ReservationPetRow> al_ret = new ArrayList<> ();
        String tbl = act.getResources().getString ( R.string.db_tbl_pet );
        SQLiteDatabase db_my = dbHlp.getReadableDatabase();

        String[] cols = { "*" };
        String sortBy = act.getResources().getString ( R.string.tc_pet_name );
        String selection = act.getResources().getString ( R.string.tc_pet_owner_id ) + " = ?";
        selection += " or " + act.getResources().getString ( R.string.tc_pet_owner_id ) + " = ? ";
        String[] selection_args = new String [] { owner_id + "", "-1" };

        // -9999 drops the filter, so every pet in the table is returned.
        if ( owner_id == -9999L ) {
            selection = null;
            selection_args = null;
        }

        Cursor crs1 = db_my.query ( tbl, cols, selection, selection_args, null, null, sortBy, null );
        int ndx_ndx = 0;

        if ( crs1 != null && crs1.moveToFirst() ) {
            do {
                int col_ndx = crs1.getColumnIndex ( idColumn );
                long pet_id = new Long ( crs1.getLong ( col_ndx ) );
                ContentValues values = new ContentValues ();

                values.put ( act.getResources().getString ( R.string.tc_pet_name ), crs1.getString ( crs1.getColumnIndex ( act.getResources().getString ( R.string.tc_pet_name ) ) ) );
                values.put ( act.getResources().getString ( R.string.tc_pet_owner_id ), crs1.getLong ( crs1.getColumnIndex ( act.getResources().getString ( R.string.tc_pet_owner_id ) ) ) );
                values.put ( act.getResources().getString ( R.string.tc_pet_vet_id ), crs1.getLong ( crs1.getColumnIndex ( act.getResources().getString ( R.string.tc_pet_vet_id ) ) ) );

                values.put ( act.getResources().getString ( R.string.tc_pet_age ), crs1.getString ( crs1.getColumnIndex ( act.getResources().getString ( R.string.tc_pet_age ) ) ) );
                values.put ( act.getResources().getString ( R.string.tc_pet_species_id ), crs1.getLong ( crs1.getColumnIndex ( act.getResources().getString ( R.string.tc_pet_species_id ) ) ) );
                values.put ( act.getResources().getString ( R.string.tc_pet_breed_id ), crs1.getLong ( crs1.getColumnIndex ( act.getResources().getString ( R.string.tc_pet_breed_id ) ) ) );

                values.put ( act.getResources().getString ( R.string.tc_pet_sex ), crs1.getString ( crs1.getColumnIndex ( act.getResources().getString ( R.string.tc_pet_sex ) ) ) );
                values.put ( act.getResources().getString ( R.string.tc_pet_sex_activity ), crs1.getString ( crs1.getColumnIndex ( act.getResources().getString ( R.string.tc_pet_sex_activity ) ) ) );
                values.put ( act.getResources().getString ( R.string.tc_pet_grooming ), crs1.getString ( crs1.getColumnIndex ( act.getResources().getString ( R.string.tc_pet_grooming ) ) ) );
                values.put ( act.getResources().getString ( R.string.tc_pet_note ), crs1.getString ( crs1.getColumnIndex ( act.getResources().getString ( R.string.tc_pet_note ) ) ) );

                ReservationPetRow prw = new ReservationPetRow ( pet_id, values );
                al_ret.add ( ndx_ndx++, prw );
            }
            while ( crs1.moveToNext() );
        }

        if ( crs1 != null )
            crs1.close();

        return al_ret;
    }

    /**
     * Takes a Context rather than an Activity, so non-activity callers can use it too. Only the
     * first matching row is read, and the method returns null when no row has this id.
     */
    static public ContentValues loadValues ( long pet_id, Context ctx, DatabaseHelper dbHlp )
    {
        ContentValues values = new ContentValues ();

        String tbl = ctx.getResources().getString ( R.string.db_tbl_pet );
        SQLiteDatabase db_my = dbHlp.getReadableDatabase();

        String[] cols = { "*" };
        String selection = idColumn + " = ?";
        String[] selection_args = new String[] { pet_id + "" };
        Cursor crs1 = db_my.query ( tbl, cols, selection, selection_args, null, null, null, null );

        if ( crs1 != null && crs1.moveToFirst() ) {
            values.put ( ctx.getResources().getString ( R.string.tc_pet_name ), crs1.getString ( crs1.getColumnIndex ( ctx.getResources().getString ( R.string.tc_pet_name ) ) ) );
            values.put ( ctx.getResources().getString ( R.string.tc_pet_owner_id ), crs1.getLong ( crs1.getColumnIndex ( ctx.getResources().getString ( R.string.tc_pet_owner_id ) ) ) );
            values.put ( ctx.getResources().getString ( R.string.tc_pet_vet_id ), crs1.getLong ( crs1.getColumnIndex ( ctx.getResources().getString ( R.string.tc_pet_vet_id ) ) ) );

            values.put ( ctx.getResources().getString ( R.string.tc_pet_age ), crs1.getString ( crs1.getColumnIndex ( ctx.getResources().getString ( R.string.tc_pet_age ) ) ) );
            values.put ( ctx.getResources().getString ( R.string.tc_pet_species_id ), crs1.getLong ( crs1.getColumnIndex ( ctx.getResources().getString ( R.string.tc_pet_species_id ) ) ) );
            values.put ( ctx.getResources().getString ( R.string.tc_pet_breed_id ), crs1.getLong ( crs1.getColumnIndex ( ctx.getResources().getString ( R.string.tc_pet_breed_id ) ) ) );

            values.put ( ctx.getResources().getString ( R.string.tc_pet_sex ), crs1.getString ( crs1.getColumnIndex ( ctx.getResources().getString ( R.string.tc_pet_sex ) ) ) );
            values.put ( ctx.getResources().getString ( R.string.tc_pet_sex_activity ), crs1.getString ( crs1.getColumnIndex ( ctx.getResources().getString ( R.string.tc_pet_sex_activity ) ) ) );
            values.put ( ctx.getResources().getString ( R.string.tc_pet_grooming ), crs1.getString ( crs1.getColumnIndex ( ctx.getResources().getString ( R.string.tc_pet_grooming ) ) ) );
            values.put ( ctx.getResources().getString ( R.string.tc_pet_note ), crs1.getString ( crs1.getColumnIndex ( ctx.getResources().getString ( R.string.tc_pet_note ) ) ) );
        } else {
            values = null;
        }

        if ( crs1 != null )
            crs1.close();

        return values;
    }

    /**
     * Every pet whose owner id is -1 moves to newOwnerId. Despite its name, cols holds the WHERE
     * argument.
     */
    static public void reassignOwner ( long newOwnerId, Activity act, DatabaseHelper dbHlp )
    {
        String tbl = act.getResources().getString ( R.string.db_tbl_pet );
        SQLiteDatabase db_my = dbHlp.getWritableDatabase();

        String s_where = act.getResources().getString ( R.string.tc_pet_owner_id ) + " = ?";
        String[] cols = { "-1" };

        ContentValues values = new ContentValues ();
        values.clear ();
        values.put ( act.getResources().getString ( R.string.tc_pet_owner_id ), newOwnerId );
        db_my.update ( tbl, values, s_where, cols );
    }

    /**
     * The result is true however many rows were deleted, none included.
     */
    static public boolean deleteAll ( Activity act, DatabaseHelper dbHlp )
    {
        String tbl = act.getResources().getString ( R.string.db_tbl_pet );
        SQLiteDatabase db_my = dbHlp.getWritableDatabase();
        int deletedRows = db_my.delete ( tbl, null, null );
        return ( deletedRows >= 0 );
    }

    /**
     * Sets the rdb id of every pet to -1. Calling deleteUnsynced afterwards would therefore empty
     * the table, so the order of these calls matters.
     */
    static public void resetRdbIds ( Activity act, DatabaseHelper dbHlp )
    {
        String tbl = act.getResources().getString ( R.string.db_tbl_pet );
        ContentValues values = new ContentValues ();
        values.put ( act.getResources().getString ( R.string.tc_rdb_id ), -1 );
        SQLiteDatabase db_my = dbHlp.getWritableDatabase();
        db_my.update ( tbl, values, null, null );
    }

    /**
     * Deletes only the pet rows whose rdb id is -1; rows in the food, medication, vaccination and
     * photo stores are left as they are.
     */
    static public void deleteUnsynced ( Activity act, DatabaseHelper dbHlp )
    {
        String tbl = act.getResources().getString ( R.string.db_tbl_pet );

        String __id = act.getResources().getString ( R.string.tc_rdb_id );
        String s_where = act.getResources().getString ( R.string.tc_rdb_id ) + " = ?";   // WHERE
        String[] cols = { "-1" };

        SQLiteDatabase db_my = dbHlp.getWritableDatabase();
        db_my.delete ( tbl, s_where, cols );
    }


}
