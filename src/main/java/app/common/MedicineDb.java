/*
 * Static helpers over the medicine table, whose table and column names come from string resources:
 * reads, inserts, updates and deletes, plus export to and import from tagged text. toStringList
 * writes each row as a block in which five numbered fields hold Base64-encoded values, and
 * insertFromStrings parses those same numbered prefixes back and inserts the row under its old id.
 * resetRdbIds and deleteUnlinked work as a pair: the first marks every row with -1 in the
 * tc_rdb_id column, and the second deletes the rows that still hold -1. Run in that order, they
 * remove each row whose column was not given another value in between. deleteById also removes
 * dependent rows through PetMedicationStore.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class MedicineDb {

    /**
     * Name of the row id column used in projections and by insertFromStrings; the where clauses
     * spell the same name as a literal.
     */
    static String idColumn = "_id";

    /**
     * The null where clause makes the update touch every row of the table, so nothing keeps its
     * previous tc_rdb_id.
     */
    public static void resetRdbIds(Activity activity, DatabaseHelper myDbHelper){
        String table = activity.getResources().getString(R.string.db_tbl_medi);
        ContentValues newValues = new ContentValues();
        newValues.put(activity.getResources().getString(R.string.tc_rdb_id), -1);
        SQLiteDatabase db = myDbHelper.getWritableDatabase();
        db.update(table, newValues, null, null);
    }

    /**
     * The result is true however many rows were deleted, an empty table included.
     */
    public static boolean deleteAll(Activity activity, DatabaseHelper myDbHelper){
        String table = activity.getResources().getString(R.string.db_tbl_medi);
        SQLiteDatabase db = myDbHelper.getWritableDatabase();
        int desl = db.delete(table, null, null);
        return desl>=0;
    }

    /**
     * Linked rows are removed through PetMedicationStore.deleteByMedId before the medicine row
     * itself. The result is true whether or not any row matched, so an unknown id also returns
     * true.
     */
    public static boolean deleteById(long sel_id, Activity activity, DatabaseHelper myDbHelper){


        String table = activity.getResources().getString(R.string.db_tbl_medi);
        String whereClause = "_id = ?";
        String[] whereArgs = new String[] {
                "" + sel_id
        };
        SQLiteDatabase db;

        PetMedicationStore.deleteByMedId(sel_id, activity, myDbHelper);

        db = myDbHelper.getWritableDatabase();
        db.delete(table , whereClause, whereArgs);
        return true;
    }

    /**
     * Returns one string per row, or null rather than an empty list when the query yields no row.
     * Example for row id 7: dr + "7" + gt, then for each field n from 0 to 4, lt + n + gt +
     * encoded value + nlt + n + gt, then ndr; the first entry also starts with ltt + separator +
     * nltt.
     */
    public static ArrayList<String> toStringList(Activity activity, DatabaseHelper myDbHelper){

        ArrayList<String> mobileArray = new ArrayList<>();


        String table = activity.getResources().getString(R.string.db_tbl_medi);

        String selSeparator = activity.getResources().getString(R.string.a9f);
        String[] projection = {

                MedicineDb.idColumn

        };


        SQLiteDatabase db;
        Cursor cc;

        db = myDbHelper.getReadableDatabase();

        // Only ids are read here; each row's columns come from a second query per row through
        // getValuesById.
        cc = db.query(table, projection, null, null, null, null, null, null);



        String lt = activity.getResources().getString(R.string.lt);
        String nlt = activity.getResources().getString(R.string.nlt);
        String gt = activity.getResources().getString(R.string.gt);
        String dr = activity.getResources().getString(R.string.dr);
        String ndr = activity.getResources().getString(R.string.ndr);
        String ltt = activity.getResources().getString(R.string.ltt);
        String nltt = activity.getResources().getString(R.string.nltt);

        String holder = ltt + selSeparator + nltt;

        if((cc!=null) && cc.moveToFirst()){


            int i = 0;
            do {


                Long rowId = new Long( cc.getLong(cc.getColumnIndex(MedicineDb.idColumn)) );
                holder = holder + dr + rowId + gt;
                ContentValues values = getValuesById(rowId, activity, myDbHelper);
                ReservationPetRow ReservationPetRow = new ReservationPetRow(rowId, values);

                String name = activity.getResources().getString(R.string.tc_medi_name);
                String brand = activity.getResources().getString(R.string.tc_medi_brand);
                String sqty = activity.getResources().getString(R.string.tc_medi_sqty);
                String qtunit = activity.getResources().getString(R.string.tc_medi_qtunit);
                String note = activity.getResources().getString(R.string.tc_medi_note);

                // A null column value is encoded as an empty string, and it is restored as that.
                String set_name = (String) (ReservationPetRow.getValues().getAsString(name));
                String set_brand = (String) (ReservationPetRow.getValues().getAsString(brand));
                String set_sqty = (String) (ReservationPetRow.getValues().getAsString(sqty));
                String set_qtunit = (String) (ReservationPetRow.getValues().getAsString(qtunit));
                String set_note = (String) (ReservationPetRow.getValues().getAsString(note));

                // Field numbers map 0 name, 1 brand, 2 sqty, 3 qtunit, 4 note; insertFromStrings
                // relies on the same mapping to put each value back in its column.
                holder = holder + lt + "0" + gt + BackupFile.encodeBase64(set_name) + nlt + "0" + gt;
                holder = holder + lt + "1" + gt + BackupFile.encodeBase64(set_brand) + nlt + "1" + gt;
                holder = holder + lt + "2" + gt + BackupFile.encodeBase64(set_sqty) + nlt + "2" + gt;
                holder = holder + lt + "3" + gt + BackupFile.encodeBase64(set_qtunit) + nlt + "3" + gt;
                holder = holder + lt + "4" + gt + BackupFile.encodeBase64(set_note) + nlt + "4" + gt;

                holder = holder + ndr;

                mobileArray.add(i, holder);
                i++;

                // only the first entry carries the header
                holder = "";

            } while( cc.moveToNext() );

        }
        else
        {
            mobileArray = null;

        }

        if(cc!=null)
            cc.close();

        return mobileArray;
    }

    /**
     * Fills only the five medicine columns, not _id or tc_rdb_id. Each value is read with
     * getString, so a numeric column comes back as its text form. Returns null when no row has the
     * id.
     */
    public static ContentValues getValuesById(long sel_id, Activity activity, DatabaseHelper myDbHelper){

        String table = activity.getResources().getString(R.string.db_tbl_medi);
        String selection = "_id = ?";
        String[] selectionArgs = {
                "" + sel_id
        };

        String[] projection = {
                "*",

        };


        ContentValues values = new ContentValues();
        Cursor cc = null;

        SQLiteDatabase db;

        db = myDbHelper.getReadableDatabase();

        cc = db.query(table, projection, selection, selectionArgs, null, null, null, null);


        if((cc!=null) && cc.moveToFirst()){

            String name = activity.getResources().getString(R.string.tc_medi_name);
            String brand = activity.getResources().getString(R.string.tc_medi_brand);
            String sqty = activity.getResources().getString(R.string.tc_medi_sqty);
            String qtunit = activity.getResources().getString(R.string.tc_medi_qtunit);
            String note = activity.getResources().getString(R.string.tc_medi_note);

            values.put(activity.getResources().getString(R.string.tc_medi_name), cc.getString(cc.getColumnIndex(name)));
            values.put(activity.getResources().getString(R.string.tc_medi_brand), cc.getString(cc.getColumnIndex(brand)));
            values.put(activity.getResources().getString(R.string.tc_medi_sqty), cc.getString(cc.getColumnIndex(sqty)));
            values.put(activity.getResources().getString(R.string.tc_medi_qtunit), cc.getString(cc.getColumnIndex(qtunit)));
            values.put(activity.getResources().getString(R.string.tc_medi_note), cc.getString(cc.getColumnIndex(note)));

        }
        else
        {
            values = null;

        }

        if(cc!=null)
            cc.close();

        return values;
    }

    /**
     * Reads the same five columns as getValuesById in a single query, without a second query per
     * row. Unlike toStringList, it returns an empty list, not null, when the table has no rows.
     */
    public static ArrayList<ReservationPetRow>  loadAll(Activity activity, DatabaseHelper myDbHelper){


        ArrayList<ReservationPetRow> mobileArray = new ArrayList<ReservationPetRow>();

        String table = activity.getResources().getString(R.string.db_tbl_medi);
        String[] projection = {
                "*",

        };


        SQLiteDatabase db;
        Cursor cc;

        db = myDbHelper.getReadableDatabase();

        cc = db.query(table, projection, null, null, null, null, null, null);




        if((cc!=null) && cc.moveToFirst()){


            int i = 0;
            do {


                Long rowId = new Long( cc.getLong(cc.getColumnIndex(MedicineDb.idColumn)) );
                ContentValues values = new ContentValues();

                String name = activity.getResources().getString(R.string.tc_medi_name);
                String brand = activity.getResources().getString(R.string.tc_medi_brand);
                String sqty = activity.getResources().getString(R.string.tc_medi_sqty);
                String qtunit = activity.getResources().getString(R.string.tc_medi_qtunit);
                String note = activity.getResources().getString(R.string.tc_medi_note);

                values.put(activity.getResources().getString(R.string.tc_medi_name), cc.getString(cc.getColumnIndex(name)));
                values.put(activity.getResources().getString(R.string.tc_medi_brand), cc.getString(cc.getColumnIndex(brand)));
                values.put(activity.getResources().getString(R.string.tc_medi_sqty), cc.getString(cc.getColumnIndex(sqty)));
                values.put(activity.getResources().getString(R.string.tc_medi_qtunit), cc.getString(cc.getColumnIndex(qtunit)));
                values.put(activity.getResources().getString(R.string.tc_medi_note), cc.getString(cc.getColumnIndex(note)));

                ReservationPetRow ReservationPetRow = new ReservationPetRow(rowId, values);

                mobileArray.add(i, ReservationPetRow);
                i++;

            } while( cc.moveToNext() );


        }


        if(cc!=null)
            cc.close();

        return mobileArray;
    }

    /**
     * insertOrThrow throws an SQLException when the insert fails instead of returning -1, so the
     * result is always the new row id.
     */
    public static long insert(ContentValues v, Activity activity, DatabaseHelper myDbHelper)
    {
        String table = activity.getResources().getString(R.string.db_tbl_medi);

        SQLiteDatabase db = myDbHelper.getWritableDatabase();
        long rsl = db.insertOrThrow(table, null, v);

        return rsl;
    }

    /**
     * Each entry of row holds one field. Entries whose start matches none of the five numbered
     * prefixes are ignored, and a missing field leaves its column out of the insert. Any exception
     * during parsing, such as a null entry, drops the whole row. The insert itself sits outside
     * the try, so its failures reach the caller.
     */
    public static void insertFromStrings(Activity activity, DatabaseHelper myDbHelper, long rowId, String[] row, boolean isFromFile){

        ContentValues values = new ContentValues();

        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);

        try {

            // The given id is written as _id instead of letting the database assign one, so the
            // restored row keeps its exported id.
            values.put(MedicineDb.idColumn, rowId);

            for(int w = 0; w<row.length; w++) {

                String fld = row[w];

                if (fld.startsWith(lt + "0" + gt)) {

                    // The value starts after the first '>' in the entry; the length of the matched
                    // prefix is not used to find it.
                    fld = fld.substring( fld.indexOf(">") + 1, fld.length() );
                    values.put(activity.getResources().getString(R.string.tc_medi_name), BackupFile.decodeBase64(fld));

                }
                else if (fld.startsWith(lt + "1" + gt)) {

                    fld = fld.substring( fld.indexOf(">") + 1, fld.length() );
                    values.put(activity.getResources().getString(R.string.tc_medi_brand), BackupFile.decodeBase64(fld));

                }
                else if (fld.startsWith(lt + "2" + gt)) {

                    fld = fld.substring( fld.indexOf(">") + 1, fld.length() );
                    values.put(activity.getResources().getString(R.string.tc_medi_sqty), BackupFile.decodeBase64(fld));

                }
                else if (fld.startsWith(lt + "3" + gt)) {

                    fld = fld.substring( fld.indexOf(">") + 1, fld.length() );
                    values.put(activity.getResources().getString(R.string.tc_medi_qtunit), BackupFile.decodeBase64(fld));

                }
                else if (fld.startsWith(lt + "4" + gt)) {

                    fld = fld.substring( fld.indexOf(">") + 1, fld.length() );
                    values.put(activity.getResources().getString(R.string.tc_medi_note), BackupFile.decodeBase64(fld));

                }

            }
        }
        catch(Exception e){
            values = null;
        }

        if(values!=null)
            insert(values, activity, myDbHelper);
    }

    public static void deleteUnlinked(Activity activity, DatabaseHelper myDbHelper) {
        String table = activity.getResources().getString(R.string.db_tbl_medi);

        String id = activity.getResources().getString(R.string.tc_rdb_id);

        // Binds -1 as the argument, the value resetRdbIds writes, so only rows still marked since
        // the last reset are deleted.
        String whereClause = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereArgs = {"-1"};
        SQLiteDatabase db;


        db = myDbHelper.getWritableDatabase();
        db.delete(table, whereClause, whereArgs);
    }

    /**
     * Only the columns present in values change. The result is true regardless of how many rows
     * matched, including an id that matches none.
     */
    public static boolean updateById(long sel_id, ContentValues values, Activity activity, DatabaseHelper myDbHelper){

        String table = activity.getResources().getString(R.string.db_tbl_medi);
        String whereClause = "_id = ?";
        String[] whereArgs = {
                "" + sel_id
        };

        SQLiteDatabase db;

        db = myDbHelper.getWritableDatabase();



        db.update(table, values, whereClause, whereArgs);


        return true;
    }


}
