package app.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

public class ServantDao {


/**
 * Returns the _id of the first servant whose default flag is 1, or -1 when none is flagged. Opens
 * and closes its own helper.
 */
public static long getDefaultServantId(Context context){
long result = -1;
	DatabaseHelper dbh;
		dbh = new DatabaseHelper(context);
		String tbl = context.getResources().getString(R.string.db_tbl_servant);
        context.getResources().getString(R.string.tc_servant_is_default);
        String queryWhere = "servant_is_default = ?";
        String[] queryWhereArgs = {"1"};
        String[] querySelect = {
        		"_id", 
        		context.getResources().getString(R.string.tc_servant_is_default),
        		context.getResources().getString(R.string.tc_servant_const_id),
        		};
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.query(tbl, querySelect, queryWhere, queryWhereArgs, null, null, null, null);
		// Runs at most once; the break makes this loop act as an if on the first row.
		while (c.moveToFirst()) {
			result = c.getInt(c.getColumnIndex("_id"));
			break;
		}
		c.close();
		dbh.close();
	return result;
}

/**
 * Returns an empty ContentValues when no servant has this id. Otherwise it holds _id plus const
 * id, surname, name and the default flag, with the flag read as a string.
 */
public static ContentValues getServantValues(Context context, long dbId) {
	ContentValues result;
	String tbl = context.getResources().getString(R.string.db_tbl_servant);
	String[] querySelect = { "_id",
			context.getResources().getString(R.string.tc_servant_const_id),
			context.getResources().getString(R.string.tc_servant_surname),
			context.getResources().getString(R.string.tc_servant_name),
			context.getResources().getString(R.string.tc_servant_is_default),
	};
	String queryWhere = "_id = ?";
	String[] queryWhereArgs = { dbId + "" };
	DatabaseHelper dbh = new DatabaseHelper(context);
	SQLiteDatabase db = dbh.getReadableDatabase();
	Cursor c = db.query(tbl, querySelect, queryWhere, queryWhereArgs, null,
			null, null);

	result = new ContentValues();
	while (c.moveToFirst()) {
		result.put("_id",
				c.getInt(c.getColumnIndex("_id")));
		result.put(context.getResources().getString(R.string.tc_servant_const_id),
				c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
		result.put(context.getResources().getString(R.string.tc_servant_surname),
				c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
		result.put(context.getResources().getString(R.string.tc_servant_name),
				c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
		result.put(context.getResources().getString(R.string.tc_servant_is_default),
				c.getString(c.getColumnIndex(context.getResources()
						.getString(R.string.tc_servant_is_default))));
		break;
	}
	c.close();
	dbh.close();
	return result;
}

}
