/*
 * Looks up one user by _id and copies its group id, phonebook id and text fields into
 * ContentValues, opening its own DatabaseHelper for the call and closing it before returning.
 */
package app.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.pht.free.R;

public class UserDao {

	/**
	 * Returns null when no user has that id. _id is queried but not copied into the result.
	 */
	public static ContentValues getUserValues(Context ctx, long userId) {
		ContentValues cv = new ContentValues();
		SQLiteOpenHelper dbh = new DatabaseHelper(ctx);
		String tblName = ctx.getResources().getString(R.string.db_tbl_user);
		String[] columns = {"_id",
				ctx.getResources().getString(R.string.tc_user_group_dbId),
				ctx.getResources().getString(R.string.tc_user_phonebook_id),
				ctx.getResources().getString(R.string.tc_user_name),
				ctx.getResources().getString(R.string.tc_user_surname),
				ctx.getResources().getString(R.string.tc_user_tel_no),
				ctx.getResources().getString(R.string.tc_user_email),
				ctx.getResources().getString(R.string.tc_user_address),
				ctx.getResources().getString(R.string.tc_user_note)};
		String selection = "_id = ?";
		String[] userArg = {userId + ""};
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor csr = db.query(tblName, columns, selection, userArg, null, null, null, null);
		if (csr != null && csr.moveToFirst()) {
			// The two id columns are read with getInt, so they are stored as Integer values, not
			// Long.
			cv.put(ctx.getResources().getString(R.string.tc_user_group_dbId), csr.getInt(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_user_group_dbId))));
			cv.put(ctx.getResources().getString(R.string.tc_user_phonebook_id), csr.getInt(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_user_phonebook_id))));
			cv.put(ctx.getResources().getString(R.string.tc_user_name), csr.getString(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_user_name))));
			cv.put(ctx.getResources().getString(R.string.tc_user_surname), csr.getString(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_user_surname))));
			cv.put(ctx.getResources().getString(R.string.tc_user_tel_no), csr.getString(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_user_tel_no))));
			cv.put(ctx.getResources().getString(R.string.tc_user_email), csr.getString(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_user_email))));
			cv.put(ctx.getResources().getString(R.string.tc_user_address), csr.getString(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_user_address))));
			cv.put(ctx.getResources().getString(R.string.tc_user_note), csr.getString(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_user_note))));
		} else cv = null;
		// The cursor is closed before the helper that produced it, and the helper is closed
		// whether or not a row was found.
		if (csr!=null) csr.close();
		dbh.close();
		return cv;
	}

}
