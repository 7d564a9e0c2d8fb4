/*
 * Reads and writes rows of the reservation–pet link table, each pairing a reservation id with a
 * pet id. It also converts rows to and from the tagged-string form used by BackupFile.
 * listPetStrings walks every row id, loads its two ids through loadPetValues, Base64-encodes them
 * and wraps them in resource-defined markers. savePetsFromStrings parses such field strings back
 * and inserts the row under its original id through insertPet. Table and column names all come
 * from string resources, so the Context passed must resolve them.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

/**
 * Android's standard "_id" key, used as the primary-key column in every query here.
 */
public class ReservationPetDb {static String ID_COLUMN = BaseColumns._ID;

public static boolean deleteAll(Activity activity, DatabaseHelper dbHelper){
String RESERVATION_PET_TABLE_NAME = activity.getResources().getString(R.string.db_tbl_rsvpet);
// True however many rows were removed.
boolean result = (dbHelper.getWritableDatabase().delete(RESERVATION_PET_TABLE_NAME, null, null) >= 0) ? true : false;

return result;
}

public static void deletePets(long reservId, long petId, final Context ctx, DatabaseHelper dbHelper) {
String RESERVATION_PET_TABLE_NAME = ctx.getString(R.string.db_tbl_rsvpet);

// A negative id means "no filter on this column"; when both are negative nothing is deleted, not
// the whole table.
if (reservId < 0 && petId < 0) return;

String whereClause = null;
String[] whereArgs = null;

// reservId wins: when both ids are zero or more, only the reservation filter applies, e.g. (5, 9)
// deletes every row of reservation 5.
if (reservId >= 0) {
whereClause = ctx.getString(R.string.tc_rrp_rsv_id) + " = ?";
whereArgs = new String[]{reservId + ""};
}
else if (petId >= 0) {
whereClause = ctx.getString(R.string.tc_rrp_pet_id) + " = ?";
whereArgs = new String[]{petId + ""};
}

dbHelper.getWritableDatabase().delete(RESERVATION_PET_TABLE_NAME, whereClause, whereArgs);
}

public static ArrayList<String> listPetStrings(final Activity activity, DatabaseHelper dbHelper) {
ArrayList<String> result = new ArrayList<String>();

final String RESERVATION_PET_TABLE_NAME = activity.getResources().getString(R.string.db_tbl_rsvpet);

final String sep = activity.getResources().getString(R.string.a23f);

Cursor cursor = null;
Long id = null;
String[] columns = new String[]{ID_COLUMN};

// Only _id is fetched here; the two link columns are queried again for each row through
// loadPetValues.
cursor = dbHelper.getReadableDatabase().query(RESERVATION_PET_TABLE_NAME, columns, null, null, null, null, null, null);

String LT = activity.getResources().getString(R.string.lt);
String NLT = activity.getResources().getString(R.string.nlt);
String GT = activity.getResources().getString(R.string.gt);
String DR = activity.getResources().getString(R.string.dr);
String NDR = activity.getResources().getString(R.string.ndr);

// The header markers go only into the first row's string; for later rows the i != 0 check resets
// strCell to empty.
String strCell = activity.getResources().getString(R.string.ltt) + sep + activity.getResources().getString(R.string.nltt);

// An empty table yields null rather than an empty list.
if (cursor != null && cursor.moveToFirst()) {
int i = 0;
do {
id = cursor.getLong(cursor.getColumnIndex(ID_COLUMN));

if (i != 0)
strCell = "";

// Each row string is laid out as DR id GT, then field 0 (reservation id) and field 1 (pet id),
// each as LT n GT value NLT n GT, then NDR.
strCell += DR + id + GT;

ContentValues rssvActVals = loadPetValues(id, activity, dbHelper);

ReservationPetRow pvr = new ReservationPetRow(id, rssvActVals);

// The Long is turned into decimal text, e.g. "42", before Base64 encoding.
strCell += LT + "0" + GT + BackupFile.encodeBase64("" + pvr.getValues().getAsLong(activity.getResources().getString(R.string.tc_rrp_rsv_id))) + NLT + "0" + GT;
strCell += LT + "1" + GT + BackupFile.encodeBase64("" + pvr.getValues().getAsLong(activity.getResources().getString(R.string.tc_rrp_pet_id))) + NLT + "1" + GT;

strCell += NDR;

result.add(i, strCell);

i++;
} while (cursor.moveToNext());
}
else
result = null;

if (cursor != null)
cursor.close();

return result;
}

/**
 * petId is matched against _id, the link row's own id; the method returns null when no row has
 * that id.
 */
public static ContentValues loadPetValues(long petId, Activity ctx, DatabaseHelper dbHelper) {
ContentValues resValues = new ContentValues();

String tableName = ctx.getResources().getString(R.string.db_tbl_rsvpet);

Cursor cursor = null;
String[] columns = new String[]{"*"};
String[] whereArgs = new String[]{petId + ""};

cursor = dbHelper.getReadableDatabase().query(tableName, columns, ID_COLUMN + " = ?", whereArgs, null, null, null, null);

if (cursor != null && cursor.moveToFirst()) {
resValues.put(ctx.getResources().getString(R.string.tc_rrp_rsv_id), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_rrp_rsv_id))));

resValues.put(ctx.getResources().getString(R.string.tc_rrp_pet_id), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_rrp_pet_id))));
}
else
resValues = null;

if (cursor != null)
cursor.close();

return resValues;
}

/**
 * The petId argument is matched against the reservation-id column, so this returns every link of
 * one reservation. When none exist it returns an empty list, never null.
 */
public static ArrayList<ReservationPetRow> loadPets(long petId, Context ctx, DatabaseHelper dbHelper) {
ArrayList<ReservationPetRow> sraEntries = new ArrayList<ReservationPetRow>();

String RESERVATION_PET_TABLE_NAME = ctx.getResources().getString(R.string.db_tbl_rsvpet);

String whereClause = ctx.getResources().getString(R.string.tc_rrp_rsv_id) + " = ?";

Cursor cursor = null;
Long id = null;
String[] columns = new String[]{"*"};
String[] whereArgs = new String[]{petId + ""};

cursor = dbHelper.getReadableDatabase().query(RESERVATION_PET_TABLE_NAME, columns, whereClause, whereArgs, null, null, null, null);

if (cursor != null)
if (cursor.moveToFirst()) {
int i = 0;
do {
id = cursor.getLong(cursor.getColumnIndex(ID_COLUMN));

ContentValues resValues = new ContentValues();

resValues.put(ctx.getResources().getString(R.string.tc_rrp_rsv_id), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_rrp_rsv_id))));

resValues.put(ctx.getResources().getString(R.string.tc_rrp_pet_id), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_rrp_pet_id))));

ReservationPetRow sra = new ReservationPetRow(id, resValues);

sraEntries.add(i, sra);

i++;
} while (cursor.moveToNext());
}

if (cursor != null)
cursor.close();

return sraEntries;
}

public static long insertPet(ContentValues pvr, final Context ctx, DatabaseHelper dbHelper) {
String RESERVATION_PET_TABLE_NAME = ctx.getString(R.string.db_tbl_rsvpet);

// insertOrThrow throws SQLException on failure, such as an _id that already exists, instead of
// returning -1.
long id = dbHelper.getWritableDatabase().insertOrThrow(RESERVATION_PET_TABLE_NAME, null, pvr);

return id;
}

public static void savePetsFromStrings(Activity activity, DatabaseHelper dbHelper, long petId, String[] strRows, boolean unusedFlag) {
ContentValues resValues = new ContentValues();

String LT = activity.getResources().getString(R.string.lt);
String GT = activity.getResources().getString(R.string.gt);

try{
// The row keeps its original _id; the insert runs outside the try, so a duplicate-id error
// propagates to the caller.
resValues.put(ID_COLUMN, petId);

for (String strRow : strRows) {
// Only strings starting with LT0GT or LT1GT are read, and any others are ignored. The value is
// everything after the first '>' character, Base64-decoded and parsed as a Long.
if (strRow.startsWith(LT + "0" + GT)) {
Long rId = new Long(BackupFile.decodeBase64(strRow.substring(strRow.indexOf(">") + 1, strRow.length())));

resValues.put(activity.getResources().getString(R.string.tc_rrp_rsv_id), rId);
}
else if (strRow.startsWith(LT + "1" + GT)) {
Long pId = new Long(BackupFile.decodeBase64(strRow.substring(strRow.indexOf(">") + 1, strRow.length())));

resValues.put(activity.getResources().getString(R.string.tc_rrp_pet_id), pId);
}
}
}catch(Exception e){
// Any decode or number-format failure drops the whole row, so nothing is inserted.
resValues = null;
}if (resValues != null)
insertPet(resValues, activity, dbHelper);}}
