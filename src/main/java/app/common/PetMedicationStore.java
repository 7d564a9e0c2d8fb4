/*
 * Reads and writes the pet–medication link table through DatabaseHelper; the table and column
 * names come from string resources. Each row holds a pet id, a medication id, quantity, unit,
 * frequency and note. exportAllAsStrings and importFromStrings form a backup round trip: export
 * writes each row's fields base64-encoded between numbered tags 0 to 5, and import parses those
 * tags back into a row with a caller-chosen _id. resetRdbIds marks every row with -1 in the rdb
 * column, and deleteUnassigned removes the rows still holding -1, so a row that no caller re-marks
 * in between is dropped.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class PetMedicationStore {


    /**
     * Key column read by export, getByPetId and import; deleteById, getValuesById and updateById
     * use the literal "_id" instead.
     */
    static String idColumn = "_id";


    /**
     * The null where clause makes the update hit every row.
     */
    public static void resetRdbIds(Activity a, DatabaseHelper dh)
    {
        String table = a.getResources().getString(R.string.db_tbl_petmedi);
        ContentValues updatevals = new ContentValues();
        updatevals.put(a.getResources().getString(R.string.tc_rdb_id), -1);

        SQLiteDatabase db;
        db = dh.getWritableDatabase();

        db.update(
                table,
                updatevals,
                null,
                null
        );
    }


    /**
     * An empty table gives false, since only a count of at least one means success.
     */
    public static boolean deleteAll(Activity a, DatabaseHelper dh)
    {
        String table = a.getResources().getString(R.string.db_tbl_petmedi);

        SQLiteDatabase db;
        db = dh.getWritableDatabase();

        int deletedRows = db.delete(
                table,
                null,
                null
        );

        if (deletedRows >= 1)
            return true;
        else
            return false;
    }


    /**
     * Removes every link row of the pet; the id is bound as a string argument rather than
     * concatenated into the SQL.
     */
    public static void deleteByPetId(long pid, Activity a, DatabaseHelper dh)
    {
        String table = a.getResources().getString(R.string.db_tbl_petmedi);

        String whereclause = a.getResources().getString(R.string.tc_petmedi_petId) + " = ?";
        String[] whereargs = new String[1];
        whereargs[0] = "" + pid;

        SQLiteDatabase db;
        db = dh.getWritableDatabase();

        db.delete(
                table,
                whereclause,
                whereargs
        );
    }


    /**
     * Same as deleteByPetId, but keyed on the medication column, so a medication's links across
     * all pets go.
     */
    public static void deleteByMedId(long mid, Activity a, DatabaseHelper dh)
    {
        String table = a.getResources().getString(R.string.db_tbl_petmedi);

        String whereclause = a.getResources().getString(R.string.tc_petmedi_medId) + " = ?";
        String[] whereargs = new String[1];
        whereargs[0] = "" + mid;

        SQLiteDatabase db;
        db = dh.getWritableDatabase();

        db.delete(
                table,
                whereclause,
                whereargs
        );
    }


    /**
     * Returns true whether or not a row with that id existed.
     */
    public static boolean deleteById(long id, Activity a, DatabaseHelper dh)
    {
        String table = a.getResources().getString(R.string.db_tbl_petmedi);

        String whereclause = "_id = ?";
        String[] whereargs = new String[1];
        whereargs[0] = "" + id;

        SQLiteDatabase db;
        db = dh.getWritableDatabase();

        db.delete(
                table,
                whereclause,
                whereargs
        );

        return true;
    }


    /**
     * Returns null when the query yields no rows, otherwise one string per row in query order.
     * Each string is the header (first row only), dr, the id and gt, then six tagged fields, then
     * ndr. Each row's values are fetched again through getValuesById by its id.
     */
    public static ArrayList<String> exportAllAsStrings(Activity a, DatabaseHelper dh)
    {
        ArrayList<String> vals = null;

        String table = a.getResources().getString(R.string.db_tbl_petmedi);
        // Used only inside the header.
        String lineseparator = a.getResources().getString(R.string.a13f);

        String[] projection = {
                idColumn
        };

        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        SQLiteDatabase db;
        db = dh.getReadableDatabase();

        Cursor cursor = db.query(
                table,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null,
                sortOrder
        );

        String lt = a.getResources().getString(R.string.lt);
        String nlt = a.getResources().getString(R.string.nlt);
        String gt = a.getResources().getString(R.string.gt);
        String dr = a.getResources().getString(R.string.dr);
        String ndr = a.getResources().getString(R.string.ndr);
        // The header is only written in front of the first row
        String header = a.getResources().getString(R.string.ltt) + lineseparator + a.getResources().getString(R.string.nltt);
        String startrow;
        int arridx = 0;
        int count = 0;
        if (cursor != null && cursor.moveToFirst())
        {
            vals = new ArrayList<>();
            do
            {
                Long idroot = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));
                startrow = header + "";
                startrow += dr + idroot + gt;

                // A second query per row; the export cursor itself only carries the id column.
                ContentValues cv = getValuesById(idroot, a, dh);
                ReservationPetRow pr = new ReservationPetRow(idroot, cv);
                // Field indexes 0 to 5 are the tags importFromStrings matches on, so their order
                // and numbering must stay in step with it. A null number is concatenated as the
                // text "null" before encoding, and a null text is encoded as an empty string.
                startrow += lt + 0 + gt + BackupFile.encodeBase64(pr.getValues().getAsLong(a.getResources().getString(R.string.tc_petmedi_petId))+"") + nlt + 0 + gt;
                startrow += lt + 1 + gt + BackupFile.encodeBase64(pr.getValues().getAsLong(a.getResources().getString(R.string.tc_petmedi_medId))+"") + nlt + 1 + gt;
                startrow += lt + 2 + gt + BackupFile.encodeBase64(pr.getValues().getAsString(a.getResources().getString(R.string.tc_petmedi_aquantity))) + nlt + 2 + gt;
                startrow += lt + 3 + gt + BackupFile.encodeBase64(pr.getValues().getAsString(a.getResources().getString(R.string.tc_petmedi_aunit))) + nlt + 3 + gt;
                startrow += lt + 4 + gt + BackupFile.encodeBase64(pr.getValues().getAsString(a.getResources().getString(R.string.tc_petmedi_afrequency))) + nlt + 4 + gt;
                startrow += lt + 5 + gt + BackupFile.encodeBase64(pr.getValues().getAsString(a.getResources().getString(R.string.tc_petmedi_note))) + nlt + 5 + gt;
                startrow += ndr;

                vals.add(arridx++, startrow);
                count++;
                if (count > 0)
                    header = "";
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return vals;
    }


    /**
     * Returns null when no row has the id. Numeric columns are read with getLong, and text columns
     * with getString. The values are keyed by the resource column names, which exportAllAsStrings
     * and ReservationPetRow rely on.
     */
    public static ContentValues getValuesById(long id, Activity a, DatabaseHelper dh)
    {
        ContentValues v = new ContentValues();
        String table = a.getResources().getString(R.string.db_tbl_petmedi);

        String[] projection = {
                "*"
        };

        String selection = "_id = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = id + "";

        SQLiteDatabase db;
        db = dh.getReadableDatabase();

        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, null, null);



        if (cursor != null && cursor.moveToFirst())
        {
            int cc1 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_petId));
            int cc2 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_medId));
            int cc3 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_aquantity));
            int cc4 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_aunit));
            int cc5 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_afrequency));
            int cc6 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_note));
            v.put(a.getResources().getString(R.string.tc_petmedi_petId), cursor.getLong(cc1));
            v.put(a.getResources().getString(R.string.tc_petmedi_medId), cursor.getLong(cc2));
            v.put(a.getResources().getString(R.string.tc_petmedi_aquantity), cursor.getString(cc3));
            v.put(a.getResources().getString(R.string.tc_petmedi_aunit), cursor.getString(cc4));
            v.put(a.getResources().getString(R.string.tc_petmedi_afrequency), cursor.getString(cc5));
            v.put(a.getResources().getString(R.string.tc_petmedi_note), cursor.getString(cc6));
        }
        else
            v = null;
        if (cursor != null)
            cursor.close();

        return v;
    }


    /**
     * Returns null, not an empty list, when nothing matches, so callers must check for null before
     * iterating.
     */
    public static ArrayList<ReservationPetRow> getByPetId(long petidsel, Activity a, DatabaseHelper dh)
    {
        ArrayList<ReservationPetRow> prs = new ArrayList<>();

        String table = a.getResources().getString(R.string.db_tbl_petmedi);

        String[] projection = {
                "*"
        };

        String selection = a.getResources().getString(R.string.tc_petmedi_petId) + " = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = petidsel + "";

        // -9999 selects the rows of all pets
        if (petidsel == -9999L)
        {
            selection = null;
            selectionArgs = null;
        }

        SQLiteDatabase db;
        db = dh.getReadableDatabase();
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, null, null);


        // Set to -1 so the column lookups run once, on the first row, and are reused for the rest.
        int cc1 = -1;
        int cc2 = -1;
        int cc3 = -1;
        int cc4 = -1;
        int cc5 = -1;
        int cc6 = -1;

        int arridx = 0;
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                Long idroot = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));

                ContentValues cv = new ContentValues();
                if (cc1 == -1)
                {
                    cc1 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_petId));
                    cc2 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_medId));
                    cc3 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_aquantity));
                    cc4 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_aunit));
                    cc5 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_afrequency));
                    cc6 = cursor.getColumnIndex(a.getResources().getString(R.string.tc_petmedi_note));
                }
                cv.put(a.getResources().getString(R.string.tc_petmedi_petId), cursor.getLong(cc1));
                cv.put(a.getResources().getString(R.string.tc_petmedi_medId), cursor.getLong(cc2));
                cv.put(a.getResources().getString(R.string.tc_petmedi_aquantity), cursor.getString(cc3));
                cv.put(a.getResources().getString(R.string.tc_petmedi_aunit), cursor.getString(cc4));
                cv.put(a.getResources().getString(R.string.tc_petmedi_afrequency), cursor.getString(cc5));
                cv.put(a.getResources().getString(R.string.tc_petmedi_note), cursor.getString(cc6));

                ReservationPetRow pr = new ReservationPetRow(idroot, cv);
                prs.add(arridx++, pr);
            } while (cursor.moveToNext());
        }
        else
        {
            prs = null;
        }
        if (cursor != null)
            cursor.close();

        return prs;
    }


    /**
     * Returns the new row id. insertOrThrow raises an SQLException on a constraint failure instead
     * of returning -1.
     */
    public static long insert(ContentValues v, Activity a, DatabaseHelper dh)
    {
        String table = a.getResources().getString(R.string.db_tbl_petmedi);

        SQLiteDatabase db;
        db = dh.getWritableDatabase();
        return db.insertOrThrow(table, null, v);
    }


    /**
     * splits are the fragments of one exported row. A fragment is used only if it starts with one
     * of the six tags, and its payload is everything after its first '>' character. For example, a
     * fragment starting with lt, 1 and gt whose payload decodes to "42" sets the medication id to
     * 42. Untagged fragments are ignored.
     */
    public static void importFromStrings(Activity a, DatabaseHelper dh, long nextf, String[] splits, boolean isupdate)
    {
        ContentValues v = new ContentValues();
        String lt = a.getResources().getString(R.string.lt);
        String gt = a.getResources().getString(R.string.gt);

        try {

            // The imported row takes the caller-supplied key; an id already in the table makes
            // insertOrThrow throw, and that throw is not caught here.
            v.put(idColumn, nextf);

            for (String s : splits)
            {
                if (s.startsWith(lt + 0 + gt))
                {
                    // A payload that does not decode to a whole number throws here, and the catch
                    // below then drops the whole row.
                    Long l = new Long(BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
                    v.put(a.getResources().getString(R.string.tc_petmedi_petId), l);
                }
                else if (s.startsWith(lt + 1 + gt))
                {
                    Long l = new Long(BackupFile.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
                    v.put(a.getResources().getString(R.string.tc_petmedi_medId), l);
                }
                else if (s.startsWith(lt + 2 + gt))
                {
                    String l = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(a.getResources().getString(R.string.tc_petmedi_aquantity), BackupFile.decodeBase64(l));
                }
                else if (s.startsWith(lt + 3 + gt))
                {
                    String l = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(a.getResources().getString(R.string.tc_petmedi_aunit), BackupFile.decodeBase64(l));
                }
                else if (s.startsWith(lt + 4 + gt))
                {
                    String l = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(a.getResources().getString(R.string.tc_petmedi_afrequency), BackupFile.decodeBase64(l));
                }
                else if (s.startsWith(lt + 5 + gt))
                {
                    String l = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(a.getResources().getString(R.string.tc_petmedi_note), BackupFile.decodeBase64(l));
                }
            }
        } catch (Exception e)
        {
            v = null;
        }
        // v is null only after a caught parse failure, so a bad row is skipped silently while the
        // others still import.
        if (v != null)
            PetMedicationStore.insert(v, a, dh);
    }


    /**
     * Removes the rows whose rdb column is still -1, as set for every row by resetRdbIds.
     */
    public static void deleteUnassigned(Activity a, DatabaseHelper dh)
    {
        String table = a.getResources().getString(R.string.db_tbl_petmedi);

        String selectColName = a.getResources().getString(R.string.tc_rdb_id);

        String whereclause = a.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereargs = new String[1];
        whereargs[0] = "-1";

        SQLiteDatabase db;
        db = dh.getWritableDatabase();

        db.delete(
                table,
                whereclause,
                whereargs
        );
    }


    /**
     * Writes only the columns present in v, leaving the others as they were. Returns true even
     * when no row matched.
     */
    public static boolean updateById(long id, ContentValues v, Activity a, DatabaseHelper dh)
    {
        String table = a.getResources().getString(R.string.db_tbl_petmedi);

        String whereclause = "_id = ?";
        String[] whereargs = new String[1];
        whereargs[0] = "" + id;

        SQLiteDatabase db;
        db = dh.getWritableDatabase();

        db.update(
                table,
                v,
                whereclause,
                whereargs
        );

        return true;
    }


    /**
     * Rows whose pet id is -1 are given petIdFrom. For example, with petIdFrom 7, every link
     * stored under pet -1 moves to pet 7.
     */
    public static void reassignOrphans(long petIdFrom, Activity a, DatabaseHelper dh)
    {
        String table = a.getResources().getString(R.string.db_tbl_petmedi);

        String selectColName = a.getResources().getString(R.string.tc_petmedi_petId);
        String whereclause = selectColName + " = ?";

        String[] whereargs = new String[1];
        whereargs[0] = "-1";

        ContentValues updVals = new ContentValues();
        updVals.clear();
        updVals.put(selectColName, petIdFrom);

        SQLiteDatabase db;
        db = dh.getWritableDatabase();

        db.update(
                table,
                updVals,
                whereclause,
                whereargs
        );
    }
}
