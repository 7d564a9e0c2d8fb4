/*
 * Static read and write helpers for the food table, each resolving table and column names from
 * string resources through the given Activity and reaching the database through DatabaseHelper.
 * getFoodStrings builds backup text, one entry per row with the fields tagged by indices 0 to 4
 * and Base64 encoded, and importFood reads entries tagged the same way and inserts them under
 * their saved id. resetRdbIds writes -1 to the rdb id column of every row, the value
 * deleteUnsyncedFoods deletes by. deleteFood removes a food's pet links through PetFoodDao before
 * the food row itself.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class FoodDao {

    /**
     * With no where clause the update reaches every row, so a deleteUnsyncedFoods call made right
     * after this one removes the whole table.
     */
    public static void resetRdbIds(Activity act, DatabaseHelper dbh) {
        String tblName = act.getResources().getString(R.string.db_tbl_food);
        ContentValues cv = new ContentValues();
        cv.put(act.getResources().getString(R.string.tc_rdb_id), -1);
        dbh.getWritableDatabase().update(tblName, cv, null, null);
    }

    /**
     * Primary key column used by the id queries here; it is a non-final static, so changing it
     * changes every method that reads it.
     */
    static String idColumn = "_id";

    /**
     * Deletes every food row without touching pet links, unlike deleteFood. The result is true
     * whenever delete reports zero or more rows, so an empty table also gives true.
     */
    public static boolean deleteAllFoods(Activity act, DatabaseHelper dbh) {
        String tblName = act.getResources().getString(R.string.db_tbl_food);
        int rows = dbh.getWritableDatabase().delete(tblName, null, null);
        return rows>=0;
    }

    /**
     * Pet links for the food go first through PetFoodDao.deleteByFoodId, then the food row matched
     * by _id. Returns true whatever count delete reports, so an unknown id also gives true.
     */
    public static boolean deleteFood(long foodId, Activity act, DatabaseHelper dbh) {
        String tblName = act.getResources().getString(R.string.db_tbl_food);
        String whereClause = "_id = ?";
        String[] args = new String[]{foodId + ""};
        PetFoodDao.deleteByFoodId(foodId, act, dbh);
        int rows = dbh.getWritableDatabase().delete(tblName, whereClause, args);
        return true;
    }

    /**
     * Builds one backup string per food row, in cursor order. Only _id is queried here; each row's
     * fields come from a second query in getFoodValues. Returns null, not an empty list, when the
     * table has no rows or the cursor is null.
     */
    public static ArrayList<String> getFoodStrings(Activity act, DatabaseHelper dbh) {
        ArrayList<String> readings = new ArrayList<String>();
        String tblName = act.getResources().getString(R.string.db_tbl_food);
        String startField = act.getResources().getString(R.string.a8f);
        String[] columns = {idColumn};
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor csr = db.query(tblName, columns, null, null, null, null, null, null);
        int idx=0;
        String lt = act.getResources().getString(R.string.lt);
        String nlt = act.getResources().getString(R.string.nlt);
        String gt = act.getResources().getString(R.string.gt);
        String dr = act.getResources().getString(R.string.dr);
        String ndr = act.getResources().getString(R.string.ndr);
        // The header made of ltt, the a8f string and nltt goes only in front of the first entry,
        // because start is set to an empty string after that entry is built.
        String start = act.getResources().getString(R.string.ltt) + startField + act.getResources().getString(R.string.nltt);
        if (csr != null && csr.moveToFirst()) {
            do {
                Long dbId = new Long(csr.getLong(csr.getColumnIndex(idColumn)));
                // Example with rows 5 and 9: entry 0 is start + dr + 5 + gt, then the five fields,
                // then ndr; entry 1 is the same for 9 without start. Each field sits between
                // lt+N+gt and nlt+N+gt, N running from 0 for the name to 4 for the note, the same
                // indices importFood matches.
                String pr = start + dr + dbId + gt;
                ContentValues cv = getFoodValues(dbId, act, dbh);
                ReservationPetRow row = new ReservationPetRow(dbId, cv);
                // encodeBase64 writes a null column as an empty string.
                pr += lt + 0 + gt + BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_food_name))) + nlt + 0 + gt;
                pr += lt + 1 + gt + BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_food_brand))) + nlt + 1 + gt;
                pr += lt + 2 + gt + BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_food_sqty))) + nlt + 2 + gt;
                pr += lt + 3 + gt + BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_food_qtunit))) + nlt + 3 + gt;
                pr += lt + 4 + gt + BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_food_note))) + nlt + 4 + gt;
                pr += ndr;
                readings.add(idx++, pr);
                start = "";
            } while (csr.moveToNext());
        } else readings = null;
        if (csr!=null) csr.close();
        return readings;
    }

    /**
     * Copies the five food columns of the row with this _id into new ContentValues as strings; _id
     * itself is not included. Returns null when no row has that id.
     */
    public static ContentValues getFoodValues(long dbId, Activity act, DatabaseHelper dbh) {
        ContentValues cv = new ContentValues();
        String tblName = act.getResources().getString(R.string.db_tbl_food);
        String[] columns = {"*"};
        String selection = idColumn + " = ?";
        String[] foodArg = {dbId + ""};
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor csr = db.query(tblName, columns, selection, foodArg, null, null, null, null);
        if (csr != null && csr.moveToFirst()) {
            String name = csr.getString(csr.getColumnIndex(act.getResources().getString(R.string.tc_food_name)));
            cv.put(act.getResources().getString(R.string.tc_food_name), name);
            name = csr.getString(csr.getColumnIndex(act.getResources().getString(R.string.tc_food_brand)));
            cv.put(act.getResources().getString(R.string.tc_food_brand), name);
            name = csr.getString(csr.getColumnIndex(act.getResources().getString(R.string.tc_food_sqty)));
            cv.put(act.getResources().getString(R.string.tc_food_sqty), name);
            name = csr.getString(csr.getColumnIndex(act.getResources().getString(R.string.tc_food_qtunit)));
            cv.put(act.getResources().getString(R.string.tc_food_qtunit), name);
            name = csr.getString(csr.getColumnIndex(act.getResources().getString(R.string.tc_food_note)));
            cv.put(act.getResources().getString(R.string.tc_food_note), name);
        } else cv = null;

        if (csr!=null) csr.close();
        return cv;
    }

    /**
     * Builds a ReservationPetRow from each row's _id and its five food columns. Unlike
     * getFoodStrings, an empty table or a null cursor gives an empty list, never null.
     */
    public static ArrayList<ReservationPetRow> getFoodEntries(Activity act, DatabaseHelper dbh) {
        ArrayList<ReservationPetRow> readings = new ArrayList<ReservationPetRow>();
        String tblName = act.getResources().getString(R.string.db_tbl_food);
        String[] columns = {"*"};
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor csr = db.query(tblName, columns, null, null, null, null, null, null);
        int idx=0;
        if (csr != null && csr.moveToFirst()) {
            do {
                Long dbId = new Long(csr.getLong(csr.getColumnIndex(idColumn)));
                ContentValues cv = new ContentValues();
                String name = csr.getString(csr.getColumnIndex(act.getResources().getString(R.string.tc_food_name)));
                cv.put(act.getResources().getString(R.string.tc_food_name), name);
                name = csr.getString(csr.getColumnIndex(act.getResources().getString(R.string.tc_food_brand)));
                cv.put(act.getResources().getString(R.string.tc_food_brand), name);
                name = csr.getString(csr.getColumnIndex(act.getResources().getString(R.string.tc_food_sqty)));
                cv.put(act.getResources().getString(R.string.tc_food_sqty), name);
                name = csr.getString(csr.getColumnIndex(act.getResources().getString(R.string.tc_food_qtunit)));
                cv.put(act.getResources().getString(R.string.tc_food_qtunit), name);
                name = csr.getString(csr.getColumnIndex(act.getResources().getString(R.string.tc_food_note)));
                cv.put(act.getResources().getString(R.string.tc_food_note), name);

                ReservationPetRow row = new ReservationPetRow(dbId, cv);
                readings.add(idx++, row);
            } while (csr.moveToNext());
        }
        if (csr!=null) csr.close();
        return readings;
    }

    /**
     * Returns the new row id. insertOrThrow throws SQLException instead of returning -1 when the
     * insert fails, and that exception reaches the caller.
     */
    public static long insertFood(ContentValues food, Activity act, DatabaseHelper dbh) {
        String tblName = act.getResources().getString(R.string.db_tbl_food);
        long foodId = dbh.getWritableDatabase().insertOrThrow(tblName, null, food);
        return foodId;
    }

    /**
     * Rebuilds one food from a backup chunk and inserts it with _id set to dbId, so the saved id
     * is kept. Entries are matched by their lt+N+gt prefix, N from 0 to 4. Entries with any other
     * prefix are skipped, and a repeated tag overwrites the earlier value. The field text is
     * everything after the first '>' character, Base64 decoded. An exception while building the
     * values drops the whole food. The insert itself is outside the try, so its failure
     * propagates, for example when a row with that _id already exists.
     */
    public static void importFood(Activity act, DatabaseHelper dbh, long dbId, String[] importChunk, boolean compatible) {
        ContentValues food = new ContentValues();
        String lt = act.getResources().getString(R.string.lt);
        String gt = act.getResources().getString(R.string.gt);
        try {
            food.put(idColumn, dbId);
            for (String valueStr : importChunk) {
                String fieldName = null;
                String fieldStr = null;
                if (valueStr.startsWith(lt+"0"+gt)) {
                    fieldName = act.getResources().getString(R.string.tc_food_name);
                    fieldStr = valueStr.substring(valueStr.indexOf(">")+1, valueStr.length());
                } else if (valueStr.startsWith(lt+"1"+gt)) {
                    fieldName = act.getResources().getString(R.string.tc_food_brand);
                    fieldStr = valueStr.substring(valueStr.indexOf(">")+1, valueStr.length());
                } else if (valueStr.startsWith(lt+"2"+gt)) {
                    fieldName = act.getResources().getString(R.string.tc_food_sqty);
                    fieldStr = valueStr.substring(valueStr.indexOf(">")+1, valueStr.length());
                } else if (valueStr.startsWith(lt+"3"+gt)) {
                    fieldName = act.getResources().getString(R.string.tc_food_qtunit);
                    fieldStr = valueStr.substring(valueStr.indexOf(">")+1, valueStr.length());
                } else if (valueStr.startsWith(lt+"4"+gt)) {
                    fieldName = act.getResources().getString(R.string.tc_food_note);
                    fieldStr = valueStr.substring(valueStr.indexOf(">")+1, valueStr.length());
                } else {
                    continue;
                }

                food.put(fieldName, BackupFile.decodeBase64(fieldStr));
            }
        } catch (Exception ex) {
            food = null;
        }
        if (food != null) {
            insertFood(food, act, dbh);
        }
    }

    /**
     * Removes the rows whose rdb id column still holds -1, which is the value resetRdbIds writes.
     */
    public static void deleteUnsyncedFoods(Activity act, DatabaseHelper dbh) {
        String tblName = act.getResources().getString(R.string.db_tbl_food);
        String rdbIdFldName = act.getResources().getString(R.string.tc_rdb_id);
        String whereClause = act.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereArgs = new String[]{"-1"};
        dbh.getWritableDatabase().delete(tblName, whereClause, whereArgs);
    }

    /**
     * Only the keys present in the given values change on the row with this _id. Returns true
     * whatever the update count, even when no row matched.
     */
    public static boolean updateFood(long foodId, ContentValues food, Activity act, DatabaseHelper dbh) {
        String tblName = act.getResources().getString(R.string.db_tbl_food);
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{foodId + ""};
        int rows = dbh.getWritableDatabase().update(tblName, food, whereClause, whereArgs);
        return true;
    }
}
