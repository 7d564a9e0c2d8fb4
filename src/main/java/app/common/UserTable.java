/*
 * Reads, writes and backs up rows of the user table through a DatabaseHelper, taking every table
 * and column name from string resources. The single-row readers readUser and readUserSummary
 * return ContentValues that feed getContactFlags, formatName and exportAllUsers, while
 * listUsersByKind and listPhonebookIds scan many rows. exportAllUsers turns each row into tagged
 * Base64 fields. applyImportedStrings parses those fields back, links the row to a phone contact
 * through linkPhonebookEntry and inserts it with insertUser. Most readers return null when no row
 * matches; listPhonebookIds then returns an empty array, formatName an empty string and
 * getContactFlags 0.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class UserTable {

	/**
	 * Builds a bit set from the stored contact details: 1 for a non-empty phone number, 2 for a
	 * non-empty email. A user with both gives 3 and one with only an email gives 2. A negative id
	 * or a missing row returns 0 before any field is read.
	 */
	public static int getContactFlags(long userDbId, Context context, DatabaseHelper databaseHelper) {
		int flags = 0;
		
		if (userDbId < 0) return 0;
		
		ContentValues userData = readUser(userDbId, context, databaseHelper);
		if (userData == null || userData.size() == 0) return 0;
		
		if(!userData
				.getAsString(context.getResources().getString(R.string.tc_user_tel_no)).isEmpty()) {
			// has phone
			flags |= 1;
		}
		if(!userData
				.getAsString(context.getResources().getString(R.string.tc_user_email)).isEmpty()) {
			// has email
			flags |= 2;
		}
		
		return flags;
	}
	
	
	/**
	 * The query fetches only ids, and each row's full data comes from a separate readUser call, so
	 * n users cost n + 1 queries. Each output string is dr + id + gt, then nine tagged fields,
	 * then ndr. With no rows the result is null rather than an empty list.
	 */
	public static ArrayList<String> exportAllUsers(Activity act, DatabaseHelper databaseHelper) {
		ArrayList<String> rows = new ArrayList<String>();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String table = act.getResources().getString(R.string.db_tbl_user);
		String whereClause = act.getResources().getString(R.string.a3f);
		String[] columns = { act.getResources().getString(R.string.tc_id) };
		Cursor c = db.query(table, columns, null, null, null, null, null, null);
		String lt = act.getResources().getString(R.string.lt);
		String nlt = act.getResources().getString(R.string.nlt);
		String gt = act.getResources().getString(R.string.gt);
		String dr = act.getResources().getString(R.string.dr);
		String ndr = act.getResources().getString(R.string.ndr);
		// the header only precedes the first row
		String rowStart = act.getResources().getString(R.string.ltt) + whereClause
				+ act.getResources().getString(R.string.nltt);
		if (c != null && c.moveToFirst()) {
			int i = 0;
			do {
				Long dbId = new Long(c.getLong(c.getColumnIndex(act.getResources().getString(
						R.string.tc_id))));
				rowStart += dr + dbId + gt;
				// readUser returns numeric columns as strings, and getAsInteger and getAsLong
				// below parse them back, so the exported text is the decimal form of the stored
				// number.
				ReservationPetRow row = new ReservationPetRow(dbId, readUser(dbId, act, databaseHelper));
				// Tags 0 to 8 hold kind, group id, phonebook id, surname, name, phone, email,
				// address and note. applyImportedStrings reads the same numbers, so change both
				// together. A number goes through "" + value before Base64, so a null one is
				// written as the text "null"; a null text is encoded as an empty string.
				rowStart += lt + "0" + gt
						+ BackupFile.encodeBase64(""
								+ row.getValues().getAsInteger(act.getResources().getString(R.string.tc_user_kind))
								)
						+ nlt + "0" + gt;
				rowStart += lt + "1" + gt
						+ BackupFile.encodeBase64(""
								+ row.getValues().getAsLong(
										act.getResources().getString(R.string.tc_user_group_dbId)))
						+ nlt + "1" + gt;
				rowStart += lt + "2" + gt
						+ BackupFile.encodeBase64(""
								+ row.getValues().getAsInteger(act.getResources().getString(R.string.tc_user_phonebook_id)))
						+ nlt + "2" + gt;
				rowStart += lt + "3" + gt
						+ BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_user_surname)))
						+ nlt + "3" + gt;
				rowStart += lt + "4" + gt
						+ BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_user_name)))
						+ nlt + "4" + gt;
				rowStart += lt + "5" + gt
						+ BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_user_tel_no)))
						+ nlt + "5" + gt;
				rowStart += lt + "6" + gt
						+ BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_user_email)))
						+ nlt + "6" + gt;
				rowStart += lt + "7" + gt
						+ BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_user_address)))
						+ nlt + "7" + gt;					
				rowStart += lt + "8" + gt
						+ BackupFile.encodeBase64(row.getValues().getAsString(act.getResources().getString(R.string.tc_user_note)))
						+ nlt + "8" + gt;
				rowStart += ndr;
				// add(i++, ...) with i starting at 0 appends, which keeps rows in cursor order.
				// Clearing rowStart afterwards makes the next row start from an empty string.
				rows.add(i++, rowStart);
				rowStart = "";
			} while (c.moveToNext());
		} else {
			rows = null;
		}
		if (c != null)
			c.close();
		return rows;
	}

	
	/**
	 * Collects the phonebook ids greater than zero, one per matching user in cursor order. With no
	 * match, the initial zero-length array is returned, never null.
	 */
	public static int[] listPhonebookIds(Activity act, DatabaseHelper databaseHelper) {
		int[] list = new int[0];
		ArrayList<ReservationPetRow> rows = new ArrayList<ReservationPetRow>();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String table = act.getResources().getString(R.string.db_tbl_user);
		String[] columns = { act.getResources().getString(R.string.tc_id),
				act.getResources().getString(R.string.tc_user_phonebook_id) };
		String whereClause = act.getResources().getString(
				R.string.tc_user_phonebook_id)
				+ " > ?";
		String[] whereArgs = { "0" };
		Cursor c = db.query(table, columns, whereClause, whereArgs,
				null, null, null, null);
		if (c != null && c.moveToFirst()) {
			int i = 0;
			// getCount sizes the array once, so every matching row has a slot.
			int cntResults = c.getCount();
			list = new int[cntResults];
			do {
				Long dbId = new Long(c.getLong(c.getColumnIndex(act
						.getResources().getString(R.string.tc_id))));
				list[i] = c.getInt(c.getColumnIndex(act.getResources().getString(
						R.string.tc_user_phonebook_id)));
				i++;
				if(i > cntResults)
				break;
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return list;
	}

	
	/**
	 * Returns the new row id. insertOrThrow raises SQLException instead of returning -1, so a
	 * failed insert reaches the caller as an exception, including applyImportedStrings, which
	 * calls this outside its try block.
	 */
	public static long insertUser(ContentValues values, Activity act, DatabaseHelper databaseHelper) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String table = act.getResources().getString(R.string.db_tbl_user);
		return db.insertOrThrow(table, null, values);
	}
	

	public static boolean deleteAllUsers(Activity act, DatabaseHelper databaseHelper) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String tableName = act.getResources().getString(R.string.db_tbl_user);
		// Deletes every row and returns true however many rows were removed.
		int affected = db.delete(tableName, null, null);
		return (affected >= 0);
	}

	/**
	 * type picks the format: 0 gives the surname only, 1 the name only, and 2 the surname and name
	 * joined by a space when the surname is non-empty. Any other value joins surname and name with
	 * no space. For surname "Doe" and name "Ann": 0 gives "Doe", 1 gives "Ann", 2 gives "Doe Ann"
	 * and 3 gives "DoeAnn". An unknown id gives "".
	 */
	public static String formatName(Context context, DatabaseHelper databaseHelper, long userDBID, int type) {
		String name = "";
		ContentValues userDataSummary = readUserSummary(
				userDBID, context, databaseHelper);
		if (userDataSummary != null) {
			if(type != 1)
			name = userDataSummary.getAsString(context.getResources()
					.getString(R.string.tc_user_surname));
			if (type == 0) {
				return name;
			}
			if(type == 2 && !name.isEmpty())
				name += " ";
			name += userDataSummary.getAsString(context.getResources()
					.getString(R.string.tc_user_name));
		}
		return name;
	}

	
	/**
	 * Each row is copied into ContentValues through getString, so every column, numeric ones
	 * included, is held as a string. No match gives null, not an empty list.
	 */
	public static ArrayList<ReservationPetRow> listUsersByKind(int kind, Activity act, DatabaseHelper databaseHelper) {
		ArrayList<ReservationPetRow> rows = new ArrayList<ReservationPetRow>();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String table = act.getResources().getString(R.string.db_tbl_user);
		String[] columns = { "*" };
		String whereClause = act.getResources().getString(
				R.string.tc_user_kind)
				+ " = ?";
		String[] whereArgs = { "" + kind };
		// COLLATE NOCASE binds only to the name term. Surnames therefore sort with the column's
		// default collation, and names within one surname sort without regard to case.
		String orderBy = act.getResources().getString(
				R.string.tc_user_surname)
				+ ","
				+ act.getResources().getString(R.string.tc_user_name)
				+ " COLLATE NOCASE";
		// -9999 lists users of every kind
		if (kind == -9999) {
			whereClause = null;
			whereArgs = null;
		}
		Cursor c = db.query(table, columns, whereClause, whereArgs,
				null, null, orderBy, null);
		if (c != null && c.moveToFirst()) {
			int i = 0;
			do {
				Long dbId = new Long(c.getLong(c.getColumnIndex(act
						.getResources().getString(R.string.tc_id))));
				ContentValues row = new ContentValues();
				row.put(act.getResources().getString(R.string.tc_user_surname),c.getString(c.getColumnIndex(act
								.getResources().getString(
										R.string.tc_user_surname))));
				row.put(act.getResources().getString(R.string.tc_user_name),c.getString(c.getColumnIndex(act
								.getResources().getString(
										R.string.tc_user_name))));
				row.put(act.getResources().getString(R.string.tc_user_tel_no),c.getString(c.getColumnIndex(act
								.getResources().getString(
										R.string.tc_user_tel_no))));
				row.put(act.getResources().getString(R.string.tc_user_email),c.getString(c.getColumnIndex(act
								.getResources().getString(
										R.string.tc_user_email))));
				row.put(act.getResources().getString(R.string.tc_user_address),c.getString(c.getColumnIndex(act
								.getResources().getString(
										R.string.tc_user_address))));
				row.put(act.getResources().getString(R.string.tc_user_note),c.getString(c.getColumnIndex(act
								.getResources().getString(
										R.string.tc_user_note))));
				row.put(act.getResources().getString(
						R.string.tc_user_phonebook_id),c.getString(c.getColumnIndex(act
								.getResources().getString(
										R.string.tc_user_phonebook_id))));
				row.put(act.getResources().getString(
						R.string.tc_user_group_dbId),c.getString(c.getColumnIndex(act
								.getResources().getString(
										R.string.tc_user_group_dbId))));
				row.put(act.getResources().getString(R.string.tc_user_kind),c.getString(c.getColumnIndex(act
								.getResources().getString(
										R.string.tc_user_kind))));
				ReservationPetRow reservationPetRow = new ReservationPetRow(
						dbId, row);
				rows.add(i++, reservationPetRow);
			} while (c.moveToNext());
		} else {
			rows = null;
		}
		if (c != null)
			c.close();
		return rows;
	}

	
	/**
	 * Reads only surname, name and group id, each stored as a string. The result is null when the
	 * id matches no row.
	 */
	public static ContentValues readUserSummary(long dbId, Context context, DatabaseHelper databaseHelper) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String table = context.getResources().getString(R.string.db_tbl_user);
		String[] columns = { context.getResources().getString(R.string.tc_id),
				context.getResources().getString(R.string.tc_user_group_dbId),
				context.getResources().getString(R.string.tc_user_surname),
				context.getResources().getString(R.string.tc_user_name) };
		String whereClause = context.getResources().getString(R.string.tc_id)+ " = ?";
		String[] whereArgs = { "" + dbId };
		Cursor c = db.query(table, columns, whereClause,
				whereArgs, null, null, null, null);
		if (c != null && c.moveToFirst()) {
			values.put(context.getResources().getString(R.string.tc_user_surname),c.getString(c.getColumnIndex(context.getResources().getString(
								R.string.tc_user_surname))));
			values.put(context.getResources().getString(R.string.tc_user_name),c.getString(c.getColumnIndex(context.getResources().getString(
								R.string.tc_user_name))));
			values.put(context.getResources().getString(
					R.string.tc_user_group_dbId),c.getString(c.getColumnIndex(context.getResources().getString(
							R.string.tc_user_group_dbId))));
		} else {
			values = null;
		}
		if (c != null)
			c.close();
		return values;
	}

	
	/**
	 * Acts only when the stored phonebook id is above zero, then searches contacts by surname,
	 * name and phone. If the found id equals the stored one, nothing changes. A different found id
	 * replaces the stored one. A result of -1 creates a contact from the row's fields and stores
	 * that contact's id. userData is changed in place for the caller's later insert.
	 */
	private static void linkPhonebookEntry(Activity act, ContentValues userData) {
		boolean linkRequired = false;

		if (userData
				.getAsInteger(act.getResources().getString(R.string.tc_user_phonebook_id)) > 0)
			linkRequired = true;

		if (linkRequired) {
			int oldLinkedId = userData.getAsInteger(act.getResources().getString(
					R.string.tc_user_phonebook_id));
			int id = ContactsHelper.findContactIdByNameAndPhone(userData
					.getAsString(act.getResources().getString(R.string.tc_user_surname)),
					userData.getAsString(act.getResources().getString(R.string.tc_user_name)),
					userData.getAsString(act.getResources().getString(R.string.tc_user_tel_no)), act);

			if (oldLinkedId == id) // the entry in contacts is OK, leave it
									// in
									// db
			{
			} else if (id != -1) {
				// create a new link in place of the old one
				userData.remove(act.getResources().getString(R.string.tc_user_phonebook_id));
				userData.put(act.getResources().getString(R.string.tc_user_phonebook_id),
						new Integer(id));
			} else // the entry in contacts no longer exists, add to contacts
			{
				// update links to the new link id
				int newLinkedId = ContactsHelper.insertContact(act, userData
						.getAsString(act.getResources().getString(R.string.tc_user_surname)),
						userData.getAsString(act.getResources().getString(R.string.tc_user_name)),
						userData.getAsString(act.getResources().getString(R.string.tc_user_tel_no)),
						userData.getAsString(act.getResources().getString(R.string.tc_user_email)),
						userData.getAsString(act.getResources().getString(R.string.tc_user_address)));
				userData.put(act.getResources().getString(R.string.tc_user_phonebook_id),
						new Integer(newLinkedId));
			}
		}
	}

	
	/**
	 * results holds one row's tagged fields as written by exportAllUsers. Each item is matched by
	 * its lt + digit + gt prefix, and items with other tags are skipped. The Base64 payload is
	 * everything after the first '>' in the item. Any exception while decoding or converting drops
	 * the whole row, for example new Integer on the text "null" written for a null number.
	 * Otherwise the row is linked to contacts and inserted under newUserid.
	 */
	public static void applyImportedStrings(Activity act,
			DatabaseHelper databaseHelper, long newUserid, String[] results, boolean oldBackupWithDeprecatedLinks) {
		ContentValues userData = new ContentValues();
		String lt = act.getResources().getString(R.string.lt);
		String gt = act.getResources().getString(R.string.gt);
		try {

			// Setting the id explicitly stores the row under newUserid instead of an id SQLite
			// would assign.
			userData.put(act.getResources().getString(R.string.tc_id), newUserid);

			for (String item : results) {
				if (item.startsWith(lt + "0" + gt)) {
					userData.put(act.getResources().getString(
							R.string.tc_user_kind),
							new Integer(
									BackupFile.decodeBase64(
											item.substring(item.indexOf(">") + 1, item.length()))));
				} else if (item.startsWith(lt + "1" + gt)) {
					userData.put(act.getResources().getString(
							R.string.tc_user_group_dbId), new Long(
							BackupFile.decodeBase64(
							item.substring(item.indexOf(">") + 1, item.length()))
							));
				} else if (item.startsWith(lt + "2" + gt)) {
					userData.put(
							act.getResources().getString(
									R.string.tc_user_phonebook_id),
							new Integer(
									BackupFile.decodeBase64(
											item.substring(item.indexOf(">") + 1, item.length()))));
				} else if (item.startsWith(lt + "3" + gt)) {
					userData.put(act.getResources().getString(
							R.string.tc_user_surname),
							BackupFile.decodeBase64(
									item.substring(item.indexOf(">") + 1, item.length())
									));
				} else if (item.startsWith(lt + "4" + gt)) {
					userData.put(act.getResources().getString(
							R.string.tc_user_name),
							BackupFile.decodeBase64(
									item.substring(item.indexOf(">") + 1, item.length())
									));
				} else if (item.startsWith(lt + "5" + gt)) {
					userData.put(act.getResources().getString(
							R.string.tc_user_tel_no),
							BackupFile.decodeBase64(
									item.substring(item.indexOf(">") + 1, item.length())));
				} else if (item.startsWith(lt + "6" + gt)) {
					userData.put(act.getResources().getString(
							R.string.tc_user_email),
							BackupFile.decodeBase64(
									item.substring(item.indexOf(">") + 1, item.length())));
				} else if (item.startsWith(lt + "7" + gt)) {
					userData.put(act.getResources().getString(
							R.string.tc_user_address),
							BackupFile.decodeBase64(
									item.substring(item.indexOf(">") + 1, item.length())));
				} else if (item.startsWith(lt + "8" + gt)) {
					userData.put(act.getResources().getString(
							R.string.tc_user_note),
							BackupFile.decodeBase64(
									item.substring(item.indexOf(">") + 1, item.length())));
				}
			}
		} catch (Exception e) {
			// A null here is what skips the contact linking and the insert below.
			userData = null;
		}
		if (userData != null) {
			linkPhonebookEntry(act, userData);

			insertUser(userData, act, databaseHelper);
		}
	}

	
	/**
	 * Writes -1 into the tc_rdb_id column of every user row, since the null where clause matches
	 * all rows.
	 */
	public static void resetPhonebookIds(Activity act, DatabaseHelper databaseHelper) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String table = act.getResources().getString(R.string.db_tbl_user);
		ContentValues newValues = new ContentValues();
		newValues.put(
				act.getResources().getString(R.string.tc_rdb_id),
				Integer.valueOf(-1));
		db.update(table, newValues, null, null);
	}

	
	public static void doNothing(Activity act, DatabaseHelper databaseHelper) {
	}

	
	/**
	 * Removes the rows whose tc_rdb_id equals -1, the same value resetPhonebookIds writes.
	 */
	public static void deleteTemporaryUser(Activity activity, DatabaseHelper databaseHelper) {
		String TABLE_NAME = activity.getResources().getString(R.string.db_tbl_user);
		String whereClause = activity.getResources().getString(R.string.tc_rdb_id);

		whereClause = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
		String[] whereArgs = { "-1" };

		databaseHelper.getWritableDatabase().delete(TABLE_NAME,
				whereClause, whereArgs);
	}

	/**
	 * Reads nine columns of one user, all through getString, so numeric fields come back as
	 * strings. Callers such as exportAllUsers and getContactFlags rely on the ContentValues
	 * getters to convert them. Returns null when no row has this id.
	 */
	public static ContentValues readUser(long dbId, Context context, DatabaseHelper databaseHelper) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String table = context.getResources().getString(R.string.db_tbl_user);
		String[] columns = { "*" };
		String whereClause = context.getResources().getString(R.string.tc_id)
				+ " = ?";
		String[] whereArgs = { "" + dbId };
		Cursor c = db.query(table, columns, whereClause, whereArgs, null,
				null, null, null);
		if (c != null && c.moveToFirst()) {

			values.put(context.getResources().getString(
					R.string.tc_user_surname), c.getString(c
					.getColumnIndex(context.getResources().getString(
							R.string.tc_user_surname))));
			values.put(context.getResources().getString(
					R.string.tc_user_name), c.getString(c
					.getColumnIndex(context.getResources().getString(
							R.string.tc_user_name))));
			values.put(context.getResources().getString(
					R.string.tc_user_tel_no), c.getString(c
					.getColumnIndex(context.getResources().getString(
							R.string.tc_user_tel_no))));
			values.put(context.getResources().getString(
					R.string.tc_user_email), c.getString(c
					.getColumnIndex(context.getResources().getString(
							R.string.tc_user_email))));
			values.put(context.getResources().getString(
					R.string.tc_user_address), c.getString(c
					.getColumnIndex(context.getResources().getString(
							R.string.tc_user_address))));
			values.put(context.getResources().getString(
					R.string.tc_user_note), c.getString(c
					.getColumnIndex(context.getResources().getString(
							R.string.tc_user_note))));
			values.put(context.getResources().getString(
					R.string.tc_user_phonebook_id), c.getString(c
					.getColumnIndex(context.getResources().getString(
							R.string.tc_user_phonebook_id))));
			values.put(context.getResources().getString(
					R.string.tc_user_group_dbId), c.getString(c
					.getColumnIndex(context.getResources().getString(
							R.string.tc_user_group_dbId))));
			values.put(context.getResources().getString(
					R.string.tc_user_kind), c.getString(c
					.getColumnIndex(context.getResources().getString(
							R.string.tc_user_kind))));

		} else {
			values = null;
		}
		if (c != null)
			c.close();
		return values;
	}

	public static boolean updateUser(long dbId, ContentValues userData,
			Activity act, DatabaseHelper databaseHelper) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String table = act.getResources().getString(R.string.db_tbl_user);
		// Matches on the literal column _id. Returns true whether or not any row was updated.
		String whereClause = "_id = ?";
		String[] whereArgs = { "" + dbId };
		db.update(table, userData, whereClause, whereArgs);
		return true;
	}

	public static boolean deleteUser(long dbId, Activity act, DatabaseHelper databaseHelper) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
		String TABLE_NAME = act.getResources().getString(R.string.db_tbl_user);
		// Returns true whether or not a row with this id existed.
		String whereClause = "_id = ?";
		String[] whereArgs = { "" + dbId };

		db.delete(TABLE_NAME, whereClause, whereArgs);

		return true;
	}

}
