/*
 * Reads rows of the resource table into ContentValues, either one resource by id or all resources
 * in list order. Each call opens its own DatabaseHelper from the stored context and closes it
 * before returning, so no connection outlives a call.
 */
package app.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

public class ResourceDao {

    /**
     * Used to resolve table and column names from string resources and to create the per-call
     * DatabaseHelper. The helper passed to the constructor is not kept.
     */
    Context mCtx;

    public ResourceDao(Context c, DatabaseHelper dbh) {
        mCtx = c;
    }

    /**
     * Returns an empty ContentValues when no row has the id. Only the short name, note and const
     * id are copied, all as strings, and _id is not included even though it is queried.
     */
    public ContentValues getResource(long resourceId) {
        DatabaseHelper dbh = new DatabaseHelper(mCtx);
        ContentValues cv = new ContentValues();
        Resources res=mCtx.getResources();
        String tbl = mCtx.getResources().getString(R.string.db_tbl_resource);
        String[] querySelect = {
                "_id",
                res.getString(R.string.tc_res_shortName),
                res.getString(R.string.tc_res_note),
                res.getString(R.string.tc_res_is_default),
                res.getString(R.string.tc_res_available),
                res.getString(R.string.tc_res_const_id)
        };
        String queryWhere = "_id = ?";
        String[] queryWhereArgs = {
                resourceId + ""
        };
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.query(tbl, querySelect, queryWhere, queryWhereArgs, null, null, null, null);

        if (c!=null && c.moveToFirst()) {
            cv.put(res.getString(R.string.tc_res_shortName), c.getString(c.getColumnIndex(res.getString(R.string.tc_res_shortName))));
            cv.put(res.getString(R.string.tc_res_note), c.getString(c.getColumnIndex(res.getString(R.string.tc_res_note))));
            cv.put(res.getString(R.string.tc_res_const_id), c.getString(c.getColumnIndex(res.getString(R.string.tc_res_const_id))));
        }
        if(c!=null)
            c.close();
        dbh.close();
        return cv;
    }

    /**
     * Returns one ContentValues per row, keyed by column name, with _id as a long and the other
     * fields as strings. Returns null when the table is empty.
     */
    public ContentValues[] getAllResources(){
        ContentValues[] result = null;
        Cursor cursor = null;
        DatabaseHelper dbh = null;
        try {
            dbh = new DatabaseHelper(mCtx);
Resources res=mCtx.getResources();
            String tbl = mCtx.getResources().getString(R.string.db_tbl_resource);
            String[] querySelect = {
                    "_id",
                    res.getString(R.string.tc_res_shortName),
                    res.getString(R.string.tc_res_note),
                    res.getString(R.string.tc_res_is_default),
                    res.getString(R.string.tc_res_available),
                    res.getString(R.string.tc_res_const_id)};
            // COLLATE NOCASE binds only to the short name term. Rows sort by list position first,
            // and ties break on short name ignoring case.
            String queryOrderby =res.getString(R.string.tc_res_list_position)+","+res.getString(R.string.tc_res_shortName)+" COLLATE NOCASE";

            SQLiteDatabase db = dbh.getReadableDatabase();
            cursor = db.query(tbl, querySelect, null, null, null, null, queryOrderby, null);

            if (cursor!=null && cursor.moveToFirst()) {
                result=new ContentValues[cursor.getCount()] ;
                do {
                    ContentValues cv = new ContentValues();
                    cv.clear();
                    cv.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
                    cv.put(res.getString(R.string.tc_res_shortName), cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_res_shortName))));
                    cv.put(res.getString(R.string.tc_res_note), cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_res_note))));
                    cv.put(res.getString(R.string.tc_res_available), cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_res_available))));
                    cv.put(res.getString(R.string.tc_res_const_id), cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_res_const_id))));
                    // The cursor position runs from 0 to count minus 1, so each row fills the slot
                    // that matches its place in the sorted order.
                    result[cursor.getPosition()]=cv;
                }while (cursor.moveToNext()) ;
            }
        }catch (Exception e) {
            // On a failure the method still returns what it built. That is null if it failed
            // before the array existed, otherwise an array whose slots after the failing row stay
            // null.
            if(cursor!=null) cursor.close();
            if(dbh!=null) dbh.close();
            return result;
        }
        try {
            if(cursor!=null) cursor.close();
            dbh.close();
        }catch (Exception ex){}
        return result;
    }

}
