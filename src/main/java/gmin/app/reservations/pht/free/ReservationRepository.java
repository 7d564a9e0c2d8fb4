/*
 * Static helpers that read and write the reservation table of the app's SQLite database, resolving
 * the table name and every column name from Android string resources on each call. Queries turn
 * each row into ContentValues and pair it with the row id in a ReservationPetRow, sorted by year,
 * month and day. The stored month is zero-based, so the SQL date filters add one before building a
 * YYYY-MM-DD string. Writes go through insertReservation and updateReservation, while deleteById
 * and deleteByUserId also touch the pet relation table, the reminder service or a grid update
 * timestamp. getReservationStrings and saveParsedReservation are a pair: one writes each row as
 * numbered Base64 fields, the other reads those fields back and inserts the row under its old id.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import gmin.app.reservations.pht.free.rmd.ReminderService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.common.AltContactDao;
import app.common.BackupFile;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.PetDao;
import app.common.ReminderDialog;
import app.common.ReservationPetDb;
import app.common.ReservationPetRow;
import app.common.ServiceDao;
import app.common.SpeciesDao;
import app.common.UserTable;
import app.common.WebCalUpdateState;
import model.ServiceItem;

/**
 * Holds no state of its own. Every method that touches the database, apart from
 * migratePetsToRelation, takes the DatabaseHelper from its caller and opens the database through
 * getWritableDatabase, so the caller owns the helper's lifetime. migratePetsToRelation creates and
 * closes its own helper.
 */
public class ReservationRepository {

    /**
     * Returns true as soon as one active reservation with an email or SMS reminder has a next
     * reminder time more than bufferMs after now. It returns false when no row qualifies or the
     * query yields no rows. It shares its SQL pre-filter with getReminderCandidates but uses a
     * forward-looking threshold, where getReminderCandidates looks back three and a half minutes.
     */
    public static boolean hasPendingReminder(Context context, DatabaseHelper dbHelper) {
        // 15000 ms, so a reminder due within the next 15 seconds no longer counts as pending.
        long bufferMs = 15000L;
        long now = System.currentTimeMillis();
        Calendar reminderDateTime = Calendar.getInstance();
        reminderDateTime.set(Calendar.SECOND, 0);

        String table = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = {
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_reservation_year),
                context.getResources().getString(R.string.tc_reservation_month),
                context.getResources().getString(R.string.tc_reservation_day),
                context.getResources().getString(R.string.tc_reservation_duration),
                context.getResources().getString(R.string.tc_reservation_state),
                context.getResources().getString(R.string.tc_reminder_period_type),
                context.getResources().getString(R.string.tc_reminder_mode),
                context.getResources().getString(R.string.tc_sms_reminder_mode)
        };
        // Keeps rows that are not in the in-cache state, that have at least one reminder mode
        // other than -1, and whose date is today or later. The date text is built from the
        // columns: a stored month of 0 becomes substr('0' || 1, -2) = '01', and a month of 11
        // becomes substr('012', -2) = '12'; the day is padded the same way. The appended 10:05:00
        // compares as text against today's 00:00:00, so any row dated today passes. SQLite's 'now'
        // here is UTC.
        String selection = context.getResources().getString(R.string.tc_reservation_state) + " <> ?  AND ( " +
                context.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR " +
                context.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ?  ) AND ( " +
                "strftime('%Y-%m-%d %H:%M:%S', " +
                context.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                "substr('0' || (" + context.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                "substr('0' || (" + context.getResources().getString(R.string.tc_reservation_day) + "), -2) ||' 10:05:00',  '-0 day' ) >= " +
                "DATETIME('now', 'start of day') )";
        // The three placeholders in order: the in-cache state id, then -1 for the email mode and
        // -1 for the SMS mode.
        String[] selectionArgs = {
                String.valueOf(context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)),
                "-1",
                "-1"
        };
        // Sorting on the stored year, month and day integers means the earliest reservations are
        // tested first.
        String orderBy =
                context.getResources().getString(R.string.tc_reservation_year) + "," +
                context.getResources().getString(R.string.tc_reservation_month) + "," +
                context.getResources().getString(R.string.tc_reservation_day);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, orderBy, null);

        // moveToFirst returns false on an empty result, which skips the loop and leads straight to
        // the false result.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Repeats the SQL mode test on each row before any time is computed.
                if (cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))) != -1L
                        || cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))) != -1L) {

                    int year = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_year)));
                    int month = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_month)));
                    int day = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_day)));
                    // Both reminder times are computed from 12:00 local time on the reservation
                    // day. The month goes in zero-based, as Calendar expects and as the table
                    // stores it.
                    reminderDateTime.set(year, month, day, 12, 0);
                    reminderDateTime.set(Calendar.SECOND, 0);
                    long reservationStartMs = reminderDateTime.getTimeInMillis();

                    int emailMode = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode)));
                    long emailReminderAt = ReminderDialog.nextReminderTime(emailMode, reservationStartMs);
                    // The cursor is closed here because this early return skips the shared close
                    // at the end.
                    if (emailReminderAt > now + bufferMs) {
                        cursor.close();
                        return true;
                    }

                    // Reached only when the email time did not qualify; the SMS mode gets the same
                    // test against the same base time.
                    int smsMode = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode)));
                    long smsReminderAt = ReminderDialog.nextReminderTime(smsMode, reservationStartMs);
                    if (smsReminderAt > now + bufferMs) {
                        cursor.close();
                        return true;
                    }
                }
            } while (cursor.moveToNext());
        }
        // Covers both an empty result and a full scan that found no qualifying reminder.
        if (cursor != null) cursor.close();
        return false;
    }

    /**
     * Sets the rdb id column of every reservation row to -1 in one UPDATE with no WHERE clause.
     * deleteUnsyncedReservations deletes exactly the rows whose rdb id is -1, so calling it after
     * this, with no new ids written in between, empties the table.
     */
    public static void resetRdbIds(Activity act, DatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = act.getResources().getString(R.string.db_tbl_reservation);
        ContentValues values = new ContentValues();
        values.put(act.getResources().getString(R.string.tc_rdb_id), -1);
        db.update(table, values, null, null);
    }

    /**
     * A null WHERE clause deletes every reservation row in one statement, and
     * SQLiteDatabase.delete reports how many rows went. Unlike deleteById, this does not call
     * ReservationPetDb.deletePets.
     */
    public static boolean deleteAllReservations(Activity act, DatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = act.getResources().getString(R.string.db_tbl_reservation);
        int deletedRows = db.delete(table, null, null);
        return (deletedRows >= 0);
    }

    /**
     * Removes all reservations of one user, between two reminder service actions, and then stamps
     * the grid update time.
     */
    public static void deleteByUserId(long userId, Activity act, DatabaseHelper dbHelper) {
        String table = act.getResources().getString(R.string.db_tbl_reservation);
        String selection = act.getResources().getString(R.string.tc_reservation_user_id) + " = ?";
        String[] selectionArgs = {String.valueOf(userId)};

        // The "RM" action goes out before the DELETE and "ST" after it, so the rows disappear
        // between the two dispatches. Both actions pass an empty extra argument.
        ReminderService.dispatchAction(act, "RM", "");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, selection, selectionArgs);
        ReminderService.dispatchAction(act, "ST", "");

        // Stores the current time with the argument 2 through WebCalUpdateState, the same call
        // deleteById makes after its delete.
        new WebCalUpdateState().setLastGridUpdate(act, System.currentTimeMillis(), 2);
    }

    /**
     * Deletes one reservation by primary key after removing its pet links, then stamps the grid
     * update time. It returns true whether or not a row matched.
     */
    public static boolean deleteById(long rsvId, Context context, DatabaseHelper dbHelper) {
        String table = context.getResources().getString(R.string.db_tbl_reservation);
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(rsvId)};

        // Pet links go first. The reservation row is removed afterwards in a separate statement,
        // with no transaction around the two.
        ReservationPetDb.deletePets(rsvId, -1L, context, dbHelper);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, selection, selectionArgs);

        new WebCalUpdateState().setLastGridUpdate(context, System.currentTimeMillis(), 2);
        return true;
    }

    /**
     * Serializes every reservation into one string per row for a backup, in table order, reading
     * each row through getReservationValues. Each string opens with dr, the id and gt, then holds
     * 23 fields numbered 0 to 22, and ends with ndr. Each field is written as lt, number, gt,
     * Base64 text, nlt, number, gt. saveParsedReservation maps the same numbers back to columns,
     * so a number here must keep its column there. An empty table gives an empty list.
     */
    public static ArrayList<String> getReservationStrings(Activity act, DatabaseHelper dbHelper) {
        ArrayList<String> reservations = new ArrayList<>();
        String table = act.getResources().getString(R.string.db_tbl_reservation);
        // deli joins the two header texts at the start of the output.
        String deli = act.getResources().getString(R.string.a15f);
        String[] columns = {act.getResources().getString(R.string.tc_id)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(table, columns, null, null, null, null, null, null);

        String lt = act.getResources().getString(R.string.lt);
        String nlt = act.getResources().getString(R.string.nlt);
        String gt = act.getResources().getString(R.string.gt);
        String dr = act.getResources().getString(R.string.dr);
        String ndr = act.getResources().getString(R.string.ndr);
        // s starts out holding the header and is reset only after a record is added, so the header
        // ends up at the front of the first list element and no other.
        String s = act.getResources().getString(R.string.ltt) + deli + act.getResources().getString(R.string.nltt);

        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                // Only the id column is selected here. Every other value comes from the second
                // query in getReservationValues, run once per row.
                Long reservationId = cursor.getLong(cursor.getColumnIndex(act.getResources().getString(R.string.tc_id)));
                s += dr + reservationId + gt;

                ContentValues reservationValues = getReservationValues(reservationId, act, dbHelper);
                ReservationPetRow pet = new ReservationPetRow(reservationId, reservationValues);

                // value + "" turns a missing number into the text "null" before encoding, and a
                // missing text is encoded as an empty string. An empty ContentValues from
                // getReservationValues therefore writes one of these for each field.
                s += lt + "0" + gt + BackupFile.encodeBase64(pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reservation_year)) + "") +
                        nlt + "0" + gt;
                s += lt + "1" + gt + BackupFile.encodeBase64(pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reservation_month)) + "") +
                        nlt + "1" + gt;
                s += lt + "2" + gt + BackupFile.encodeBase64(pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reservation_day)) + "") +
                        nlt + "2" + gt;
                s += lt + "3" + gt + BackupFile.encodeBase64(pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reservation_duration)) + "") +
                        nlt + "3" + gt;
                s += lt + "4" + gt + BackupFile.encodeBase64(pet.getValues().getAsLong(act.getResources().getString(R.string.tc_reservation_user_id)) + "") +
                        nlt + "4" + gt;
                s += lt + "5" + gt + BackupFile.encodeBase64(pet.getValues().getAsLong(act.getResources().getString(R.string.tc_reservation_pet_id)) + "") +
                        nlt + "5" + gt;
                s += lt + "6" + gt + BackupFile.encodeBase64(pet.getValues().getAsLong(act.getResources().getString(R.string.tc_reservation_srvc_id)) + "") +
                        nlt + "6" + gt;
                s += lt + "7" + gt + BackupFile.encodeBase64(pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reservation_state)) + "") +
                        nlt + "7" + gt;
                s += lt + "8" + gt + BackupFile.encodeBase64(pet.getValues().getAsString(act.getResources().getString(R.string.tc_reservation_note))) +
                        nlt + "8" + gt;
                s += lt + "9" + gt + BackupFile.encodeBase64(pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reminder_period_type)) + "") +
                        nlt + "9" + gt;
                s += lt + "10" + gt + BackupFile.encodeBase64(pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reminder_mode)) + "") +
                        nlt + "10" + gt;
                s += lt + "11" + gt + BackupFile.encodeBase64(pet.getValues().getAsString(act.getResources().getString(R.string.tc_rsv_progress_note))) +
                        nlt + "11" + gt;
                s += lt + "12" + gt + BackupFile.encodeBase64(pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_sms_reminder_mode)) + "") +
                        nlt + "12" + gt;
                s += lt + "13" + gt + BackupFile.encodeBase64(pet.getValues().getAsString(act.getResources().getString(R.string.tc_reservation_title))) +
                        nlt + "13" + gt;
                s += lt + "14" + gt + BackupFile.encodeBase64(pet.getValues().getAsLong(act.getResources().getString(R.string.tc_rsv_group_dbId)) + "") +
                        nlt + "14" + gt;
                s += lt + "15" + gt + BackupFile.encodeBase64(pet.getValues().getAsString(act.getResources().getString(R.string.tc_rsv_paymentUnit))) +
                        nlt + "15" + gt;
                s += lt + "16" + gt + BackupFile.encodeBase64(pet.getValues().getAsDouble(act.getResources().getString(R.string.tc_rsv_paymentTotal)) + "") +
                        nlt + "16" + gt;
                s += lt + "17" + gt + BackupFile.encodeBase64(pet.getValues().getAsDouble(act.getResources().getString(R.string.tc_rsv_paymentAdvance)) + "") +
                        nlt + "17" + gt;
                s += lt + "18" + gt + BackupFile.encodeBase64(pet.getValues().getAsDouble(act.getResources().getString(R.string.tc_rsv_paymentDeposit)) + "") +
                        nlt + "18" + gt;
                s += lt + "19" + gt + BackupFile.encodeBase64(pet.getValues().getAsString(act.getResources().getString(R.string.tc_rsv_srvcs))) +
                        nlt + "19" + gt;
                // getReservationValues stores the price id as a long. getAsString gives its
                // decimal text, which saveParsedReservation parses back with new Long.
                s += lt + "20" + gt + BackupFile.encodeBase64(pet.getValues().getAsString(act.getResources().getString(R.string.tc_rsv_res_price_id)) + "") +
                        nlt + "20" + gt;
                s += lt + "21" + gt + BackupFile.encodeBase64(pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_rsv_price_editable)) + "") +
                        nlt + "21" + gt;
                s += lt + "22" + gt + BackupFile.encodeBase64(pet.getValues().getAsDouble(act.getResources().getString(R.string.tc_rsv_paymentDiscount)) + "") +
                        nlt + "22" + gt;

                // ndr closes the record after the fixed run of fields 0 to 22.
                s += ndr;

                reservations.add(i++, s);
                // Clearing s is what keeps the header and earlier records out of the next element.
                s = "";
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return reservations;
    }

    /**
     * Reads one reservation by id into a ContentValues holding every field the backup and payment
     * code use, including the payment, discount and price-editable columns that the list queries
     * leave out. If no row matches, the result is empty rather than null, which is why
     * getServiceNames and getPaymentSummary test size() == 0.
     */
    public static ContentValues getReservationValues(long reservationId, Context context, DatabaseHelper dbHelper) {
        ContentValues reservation = new ContentValues();
        String table = context.getResources().getString(R.string.db_tbl_reservation);
        // "*" selects all columns, but only the ones named below are copied, and the row id itself
        // is not put into the result.
        String[] columns = {"*"};
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = {String.valueOf(reservationId)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            reservation.put(context.getResources().getString(R.string.tc_reservation_year),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_year))));
            reservation.put(context.getResources().getString(R.string.tc_reservation_month),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_month))));
            reservation.put(context.getResources().getString(R.string.tc_reservation_day),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_day))));
            reservation.put(context.getResources().getString(R.string.tc_reservation_duration),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_duration))));
            reservation.put(context.getResources().getString(R.string.tc_reservation_user_id),
                    cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id))));
            reservation.put(context.getResources().getString(R.string.tc_reservation_pet_id),
                    cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_pet_id))));
            reservation.put(context.getResources().getString(R.string.tc_reservation_srvc_id),
                    cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
            reservation.put(context.getResources().getString(R.string.tc_reservation_state),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_state))));
            reservation.put(context.getResources().getString(R.string.tc_reservation_note),
                    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_note))));
            reservation.put(context.getResources().getString(R.string.tc_reminder_period_type),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_period_type))));
            reservation.put(context.getResources().getString(R.string.tc_reminder_mode),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
            reservation.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));
            reservation.put(context.getResources().getString(R.string.tc_rsv_progress_note),
                    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));
            reservation.put(context.getResources().getString(R.string.tc_reservation_title),
                    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_title))));
            reservation.put(context.getResources().getString(R.string.tc_rsv_group_dbId),
                    cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));
            reservation.put(context.getResources().getString(R.string.tc_rsv_paymentUnit),
                    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentUnit))));
            reservation.put(context.getResources().getString(R.string.tc_rsv_price_editable),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_price_editable))));
            reservation.put(context.getResources().getString(R.string.tc_rsv_paymentTotal),
                    cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentTotal))));
            reservation.put(context.getResources().getString(R.string.tc_rsv_paymentDiscount),
                    cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentDiscount))));
            reservation.put(context.getResources().getString(R.string.tc_rsv_paymentAdvance),
                    cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentAdvance))));
            reservation.put(context.getResources().getString(R.string.tc_rsv_paymentDeposit),
                    cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentDeposit))));
            reservation.put(context.getResources().getString(R.string.tc_rsv_srvcs),
                    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_srvcs))));
            // Stored as a long; getReservationStrings reads it back as text.
            reservation.put(context.getResources().getString(R.string.tc_rsv_res_price_id),
                    cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_res_price_id))));
        }
        if (cursor != null) cursor.close();
        return reservation;
    }

    /**
     * Lists reservations in exactly one state whose days overlap the range dateMsMin to dateMsMax,
     * optionally narrowed to one user, one service or both, sorted by date. hasConflict calls it
     * with userId -9999 to look up clashes for a service.
     */
    public static ArrayList<ReservationPetRow> getReservationsInRange(long userId, long serviceId, Context context,
                                                                      DatabaseHelper dbHelper, long dateMsMin, long dateMsMax, int reservationState) {
        ArrayList<ReservationPetRow> reservations = new ArrayList<>();
        String table = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = {"*"};
        String selection = context.getResources().getString(R.string.tc_reservation_state) + " = ? ";
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // -1 on either side means no limit. The lower bound becomes 0 and the upper a large
        // millisecond value, so the SQL always has two numbers to compare.
        if (dateMsMin == -1L) dateMsMin = 0;
        if (dateMsMax == -1L) dateMsMax = 67092816972922L;

        // A row overlaps when its end day, the start date plus the duration in days, is on or
        // after the local date of dateMsMin, and its start day is on or before the local date of
        // dateMsMax. For a row on day 9 with duration 3, the end day is day 12, so a range
        // starting on day 12 still matches but one starting on day 13 does not. The bounds are
        // inlined as numbers and converted with 'unixepoch' and 'localtime' to match the local
        // date fields.
        selection +=
                " AND " +
                        "   strftime('%Y-%m-%d', " + context.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_day) + "), -2),    '+' || " +
                        context.getResources().getString(R.string.tc_reservation_duration) + " || ' day' )  >= " +
                        "DATE( " + dateMsMin + "/1000,'unixepoch','localtime')" +
                        "  AND " +
                        "   strftime('%Y-%m-%d', " + context.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_day) + "), -2),    '+0 day' )  <= " +
                        "DATE( " + dateMsMax + "/1000,'unixepoch','localtime') ";

        String[] selectionArgs;
        // Filters on user and service together only when both ids are real, meaning neither -9999
        // nor -1. The placeholders follow the order state, user, service.
        if (userId != -9999L && userId != -1L && serviceId != -9999L && serviceId != -1L) {
            selection += " AND " + context.getResources().getString(R.string.tc_reservation_user_id) + " = ? ";
            selection += " AND " + context.getResources().getString(R.string.tc_reservation_srvc_id) + " = ? ";
            selectionArgs = new String[]{String.valueOf(reservationState), String.valueOf(userId), String.valueOf(serviceId)};
        } else if (userId != -9999L && userId != -1L && serviceId == -9999L) {
            selection += " AND " + context.getResources().getString(R.string.tc_reservation_user_id) + " = ? ";
            selectionArgs = new String[]{String.valueOf(reservationState), String.valueOf(userId)};
        } else if (userId == -9999L && serviceId != -9999L && serviceId != -1L) {
            selection += " AND " + context.getResources().getString(R.string.tc_reservation_srvc_id) + " = ? ";
            selectionArgs = new String[]{String.valueOf(reservationState), String.valueOf(serviceId)};
        } else {
            selectionArgs = new String[]{String.valueOf(reservationState)};
        }
        String orderBy =
                context.getResources().getString(R.string.tc_reservation_year) + "," +
                        context.getResources().getString(R.string.tc_reservation_month) + "," +
                        context.getResources().getString(R.string.tc_reservation_day);

        Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                Long reservationId = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));

                // The list rows carry the reservation fields but not the payment columns or the
                // price-editable flag; callers that need those use getReservationValues.
                ContentValues reservationValues = new ContentValues();
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_year),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_year))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_month),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_month))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_day),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_day))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_duration),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_duration))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_user_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_pet_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_pet_id))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_srvc_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_state),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_state))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_note),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_note))));
                reservationValues.put(context.getResources().getString(R.string.tc_reminder_period_type),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_period_type))));
                reservationValues.put(context.getResources().getString(R.string.tc_reminder_mode),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
                reservationValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));
                reservationValues.put(context.getResources().getString(R.string.tc_rsv_progress_note),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_title),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_title))));
                reservationValues.put(context.getResources().getString(R.string.tc_rsv_group_dbId),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));
                reservationValues.put(context.getResources().getString(R.string.tc_rsv_srvcs),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_srvcs))));
                reservationValues.put(context.getResources().getString(R.string.tc_rsv_res_price_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_res_price_id))));

                ReservationPetRow reservation = new ReservationPetRow(reservationId, reservationValues);
                reservations.add(i++, reservation);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return reservations;
    }

    /**
     * Finds reservations not in the in-cache state that overlap the date range and whose title,
     * note or both contain searchPattern, as chosen by two shared preferences. Rows come back
     * sorted by date with the same fields as getReservationsInRange.
     */
    public static ArrayList<ReservationPetRow> searchReservations(Context context, DatabaseHelper dbHelper,
                                                                  long dateMsMin, long dateMsMax, String searchPattern) {
        ArrayList<ReservationPetRow> reservations = new ArrayList<>();
        String table = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = {"*"};
        String selection = context.getResources().getString(R.string.tc_reservation_state) + " <> ? ";

        int numOfSelectionFields = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Same -1 handling as getReservationsInRange, meaning no lower or upper limit.
        if (dateMsMin == -1L) dateMsMin = 0;
        if (dateMsMax == -1L) dateMsMax = 67092816972922L;

        selection +=
                " AND " +
                        "   strftime('%Y-%m-%d', " + context.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_day) + "), -2),    '+' || " +
                        context.getResources().getString(R.string.tc_reservation_duration) + " || ' day' )  >= " +
                        "DATE( " + dateMsMin + "/1000,'unixepoch','localtime')" +
                        "  AND " +
                        "   strftime('%Y-%m-%d', " + context.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_day) + "), -2),    '+0 day' )  <= " +
                        "DATE( " + dateMsMax + "/1000,'unixepoch','localtime') ";

        // The text match is appended after this AND; the column expression comes from the
        // preferences below.
        selection += " AND ";

        // Both flags default to true when the preference has never been written.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean searchInTitle = sharedPref.getBoolean(context.getString(R.string.appShPref_searchInTitle), true);
        boolean searchInDescr = sharedPref.getBoolean(context.getString(R.string.appShPref_searchInDescr), true);

        // With only the title flag on, the match runs against the title column alone.
        if (searchInTitle) {
            selection += context.getResources().getString(R.string.tc_reservation_title);
            numOfSelectionFields++;
        }
        if (searchInDescr) {
            // With both flags on, title and note are joined with SQL || into one text, so the
            // pattern is tested against the title followed directly by the note.
            if (numOfSelectionFields != 0) selection += "||";
            selection += context.getResources().getString(R.string.tc_reservation_note);
            numOfSelectionFields++;
        }
        // The backslash is declared as the LIKE escape character, so a caller wanting a literal %
        // or _ in searchPattern must put a backslash before it.
        selection += " LIKE ? ESCAPE '\\'";

        // The pattern is wrapped in % on both sides, making it a substring match, and it is bound
        // as a parameter rather than inlined.
        String[] selectionArgs = {String.valueOf(context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)),
                "%" + searchPattern + "%"};
        String orderBy =
                context.getResources().getString(R.string.tc_reservation_year) + "," +
                        context.getResources().getString(R.string.tc_reservation_month) + "," +
                        context.getResources().getString(R.string.tc_reservation_day);

        Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                Long reservationId = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));

                ContentValues reservationValues = new ContentValues();
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_year),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_year))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_month),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_month))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_day),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_day))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_duration),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_duration))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_user_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_pet_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_pet_id))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_srvc_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_state),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_state))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_note),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_note))));
                reservationValues.put(context.getResources().getString(R.string.tc_reminder_period_type),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_period_type))));
                reservationValues.put(context.getResources().getString(R.string.tc_reminder_mode),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
                reservationValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));
                reservationValues.put(context.getResources().getString(R.string.tc_rsv_progress_note),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_title),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_title))));
                reservationValues.put(context.getResources().getString(R.string.tc_rsv_group_dbId),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));
                reservationValues.put(context.getResources().getString(R.string.tc_rsv_srvcs),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_srvcs))));
                reservationValues.put(context.getResources().getString(R.string.tc_rsv_res_price_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_res_price_id))));

                ReservationPetRow reservation = new ReservationPetRow(reservationId, reservationValues);
                reservations.add(i++, reservation);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return reservations;
    }

    /**
     * Returns reservations not in the in-cache state whose last day is today or later in local
     * time, sorted by date. Each row carries only the date, duration, group and service fields.
     */
    public static ArrayList<ReservationPetRow> getUpcomingReservations(Context context, DatabaseHelper dbHelper) {
        ArrayList<ReservationPetRow> reservations = new ArrayList<>();
        String table = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = {
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_reservation_year),
                context.getResources().getString(R.string.tc_reservation_month),
                context.getResources().getString(R.string.tc_reservation_day),
                context.getResources().getString(R.string.tc_reservation_duration),
                context.getResources().getString(R.string.tc_rsv_group_dbId),
                context.getResources().getString(R.string.tc_reservation_srvc_id),
                context.getResources().getString(R.string.tc_reservation_state)
        };
        // SQLite's 'now' is UTC and this bound is one day before it. Local time is at most 12
        // hours behind UTC, so the bound is never later than the local date, and the SQL drops
        // nothing that the Java test below would keep.
        String selection = context.getResources().getString(R.string.tc_reservation_state) + " <> ?  AND ( " +
                "strftime('%Y-%m-%d', " +
                context.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                "substr('0' || (" + context.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                "substr('0' || (" + context.getResources().getString(R.string.tc_reservation_day) + "), -2),  '+' || " +
                context.getResources().getString(R.string.tc_reservation_duration) + " || ' day' ) >= " +
                " DATE('now', '-1 day') )";
        String[] selectionArgs = {String.valueOf(context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE))};
        String orderBy =
                context.getResources().getString(R.string.tc_reservation_year) + "," +
                        context.getResources().getString(R.string.tc_reservation_month) + "," +
                        context.getResources().getString(R.string.tc_reservation_day);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            // todayDate is 00:01:00 today in local time. The calendar keeps that time of day as
            // each row's date is set below, so every row compares at the same clock time.
            Calendar reservationDate = Calendar.getInstance();
            reservationDate.set(Calendar.SECOND, 0);
            reservationDate.set(Calendar.MINUTE, 1);
            reservationDate.set(Calendar.HOUR_OF_DAY, 0);
            long todayDate = reservationDate.getTimeInMillis();
            int i = 0;
            do {
                Long reservationId = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));
                // Year, month and day are all set before add forces the calendar to compute. This
                // keeps a day number that does not fit the previous month from being resolved
                // early.
                reservationDate.set(Calendar.YEAR,
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_year))));
                reservationDate.set(Calendar.MONTH,
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_month))));
                reservationDate.set(Calendar.DATE,
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_day))));
                reservationDate.add(Calendar.DATE,
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_duration))));
                // Example: a row that began two days ago with duration 2 ends today at 00:01,
                // equals todayDate and is kept. With duration 1 it ended yesterday and is dropped.
                if (reservationDate.getTimeInMillis() >= todayDate) {
                    ContentValues reservationValues = new ContentValues();
                    reservationValues.put(context.getResources().getString(R.string.tc_reservation_year),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_year))));
                    reservationValues.put(context.getResources().getString(R.string.tc_reservation_month),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_month))));
                    reservationValues.put(context.getResources().getString(R.string.tc_reservation_day),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_day))));
                    reservationValues.put(context.getResources().getString(R.string.tc_reservation_duration),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_duration))));
                    reservationValues.put(context.getResources().getString(R.string.tc_rsv_group_dbId),
                            cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));
                    reservationValues.put(context.getResources().getString(R.string.tc_reservation_srvc_id),
                            cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));

                    ReservationPetRow reservation = new ReservationPetRow(reservationId, reservationValues);
                    reservations.add(i++, reservation);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return reservations;
    }

    /**
     * Lists reservations not in the in-cache state that overlap the range, sorted by date, with
     * the fields used for reminders and titles but no pet id or note. Unlike
     * getReservationsInRange it does not turn -1 into an open bound, so callers must pass real
     * millisecond values.
     */
    public static ArrayList<ReservationPetRow> getReservationsBetween(Context context, DatabaseHelper dbHelper, long dateMsMin, long dateMsMax) {
        ArrayList<ReservationPetRow> reservations = new ArrayList<>();
        String table = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = {
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_reservation_year),
                context.getResources().getString(R.string.tc_reservation_month),
                context.getResources().getString(R.string.tc_reservation_day),
                context.getResources().getString(R.string.tc_reservation_duration),
                context.getResources().getString(R.string.tc_reservation_user_id),
                context.getResources().getString(R.string.tc_reservation_srvc_id),
                context.getResources().getString(R.string.tc_reservation_state),
                context.getResources().getString(R.string.tc_reminder_period_type),
                context.getResources().getString(R.string.tc_reminder_mode),
                context.getResources().getString(R.string.tc_sms_reminder_mode),
                context.getResources().getString(R.string.tc_reservation_title),
                context.getResources().getString(R.string.tc_rsv_group_dbId)
        };
        String selection = context.getResources().getString(R.string.tc_reservation_state) + " <> ? ";
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        selection +=
                " AND " +
                        "   strftime('%Y-%m-%d', " + context.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_day) + "), -2),    '+' || " +
                        context.getResources().getString(R.string.tc_reservation_duration) + " || ' day' )  >= " +
                        "DATE( " + dateMsMin + "/1000,'unixepoch','localtime')" +
                        "  AND " +
                        "   strftime('%Y-%m-%d', " + context.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                        "   substr('0' || (" + context.getResources().getString(R.string.tc_reservation_day) + "), -2),    '+0 day' )  <= " +
                        "DATE( " + dateMsMax + "/1000,'unixepoch','localtime') ";
        String[] selectionArgs = {String.valueOf(context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE))};
        String orderBy =
                context.getResources().getString(R.string.tc_reservation_year) + "," +
                        context.getResources().getString(R.string.tc_reservation_month) + "," +
                        context.getResources().getString(R.string.tc_reservation_day);

        Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                Long reservationId = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));

                ContentValues reservationValues = new ContentValues();
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_year),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_year))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_month),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_month))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_day),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_day))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_duration),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_duration))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_user_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_srvc_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_srvc_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
                reservationValues.put(context.getResources().getString(R.string.tc_reminder_period_type),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_period_type))));
                reservationValues.put(context.getResources().getString(R.string.tc_reminder_mode),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
                reservationValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));
                reservationValues.put(context.getResources().getString(R.string.tc_reservation_title),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_title))));
                reservationValues.put(context.getResources().getString(R.string.tc_rsv_group_dbId),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));

                ReservationPetRow reservation = new ReservationPetRow(reservationId, reservationValues);
                reservations.add(i++, reservation);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return reservations;
    }

    /**
     * Builds the contact list for one reservation. The owning user comes first with type -1, then
     * each alternate contact of that user with type 2 and no email, then the vet of the
     * reservation's pet with type 1. An unknown reservation id gives an empty list.
     */
    public static ArrayList<ContactInfo> getReservationContacts(long apntId, Context context, DatabaseHelper dbHelper) {
        ArrayList<ContactInfo> contacts = new ArrayList<>();
        String table = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = {"*"};
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = {String.valueOf(apntId)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null, null);

        int index = 0;
        if (cursor != null && cursor.moveToFirst()) {
            // The owner is taken from the reservation's user id column.
            long userID = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id)));
            ContentValues userValues = UserTable.readUser(userID, context, dbHelper);
            // An owner that UserTable.readUser cannot load ends the method here, after closing the
            // cursor, so neither alternates nor the vet are looked up.
            if (userValues == null) {
                cursor.close();
                return contacts;
            }
            // Style 2 of UserTable.formatName is used for both the owner and the vet.
            String userName = UserTable.formatName(context, dbHelper, userID, 2);
            ContactInfo contact = new ContactInfo(userID, -1, userName,
                    userValues.getAsString(context.getResources().getString(R.string.tc_user_tel_no)),
                    userValues.getAsString(context.getResources().getString(R.string.tc_user_email)));
            contacts.add(index++, contact);

            // Each alternate name is the sname value, a space only when that value is not empty,
            // then the name value.
            for (ReservationPetRow altContact : AltContactDao.queryByParent(userID, context, dbHelper)) {
                String altContactName = altContact.getValues().getAsString(context.getResources().getString(R.string.tc_altcn_sname));
                if (!altContactName.isEmpty())
                    altContactName += " ";
                altContactName += altContact.getValues().getAsString(context.getResources().getString(R.string.tc_altcn_name));
                contact = new ContactInfo(userID, 2, altContactName,
                        altContact.getValues().getAsString(context.getResources().getString(R.string.tc_altcn_tel)), "");
                contacts.add(index++, contact);
            }

            // The pet comes from the reservation's own pet column, not from the relation table
            // that getPetNames and migratePetsToRelation use. A missing pet or vet only leaves out
            // the vet entry.
            long petID = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_pet_id)));
            ContentValues petValues = PetDao.loadValues(petID, context, dbHelper);
            if (petValues != null) {
                long vetID = petValues.getAsLong(context.getResources().getString(R.string.tc_pet_vet_id));
                ContentValues vetValues = UserTable.readUser(vetID, context, dbHelper);
                if (vetValues != null) {
                    String vetName = UserTable.formatName(context, dbHelper, vetID, 2);
                    contact = new ContactInfo(vetID, 1, vetName,
                            vetValues.getAsString(context.getResources().getString(R.string.tc_user_tel_no)),
                            vetValues.getAsString(context.getResources().getString(R.string.tc_user_email)));
                    contacts.add(index++, contact);
                }
            }
        }
        if (cursor != null) cursor.close();
        return contacts;
    }

    /**
     * Joins the names of the pets linked to a reservation through the relation table. A pet whose
     * record or species record cannot be loaded is left out entirely. Example: two linked pets
     * give "P1 - S1 , P2 - S2", and no links give an empty string.
     */
    public static String getPetNames(long reservationId, Context context, DatabaseHelper dbHelper) {
        String pets = "";
        for (ReservationPetRow reservationPet : ReservationPetDb.loadPets(reservationId, context, dbHelper)) {
            ContentValues petValues = PetDao.loadValues(reservationPet.getValues().getAsLong(context.getString(R.string.tc_rrp_pet_id)), context, dbHelper);
            if (petValues == null) continue;
            ContentValues speciesValues = SpeciesDao.getSpeciesValues(petValues.getAsLong(context.getString(R.string.tc_pet_species_id)), context, dbHelper);
            if (speciesValues == null) continue;
            // The " , " separator goes in only before the second and later names.
            if (pets.length() > 0) pets += " , ";
            pets += petValues.getAsString(context.getString(R.string.tc_pet_name));
            // The species part is appended only when the species name is not empty.
            if (!speciesValues.getAsString(context.getString(R.string.tc_species_name)).isEmpty())
                pets += " - " + speciesValues.getAsString(context.getString(R.string.tc_species_name));
        }
        return pets;
    }

    /**
     * Returns up to 50 active reservations, earliest first, with an enabled email or SMS reminder
     * that falls after a cutoff three and a half minutes before now. It shares the SQL filter of
     * hasPendingReminder. The difference is this backward-looking cutoff, which also keeps
     * reminders that came due a short while ago.
     */
    public static ArrayList<ReservationPetRow> getReminderCandidates(Context context, DatabaseHelper dbHelper, long now) {
        SystemClock.elapsedRealtime();
        ArrayList<ReservationPetRow> reservations = new ArrayList<>();
        Calendar reservationDate = Calendar.getInstance();
        reservationDate.setTimeInMillis(now);
        reservationDate.set(Calendar.SECOND, 0);
        // Example: now at 10:07:42 becomes 10:07:00 once the seconds are cleared, and subtracting
        // 210000 ms gives 10:03:30. A reminder at 10:04:00 qualifies and one at 10:03:00 does not.
        long windowEndMs = reservationDate.getTimeInMillis() - 1000L * 210L; // 3min 30 seconds

        String table = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = {
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_reservation_year),
                context.getResources().getString(R.string.tc_reservation_month),
                context.getResources().getString(R.string.tc_reservation_day),
                context.getResources().getString(R.string.tc_reservation_duration),
                context.getResources().getString(R.string.tc_reservation_user_id),
                context.getResources().getString(R.string.tc_reservation_pet_id),
                context.getResources().getString(R.string.tc_reservation_srvc_id),
                context.getResources().getString(R.string.tc_reservation_state),
                context.getResources().getString(R.string.tc_reminder_period_type),
                context.getResources().getString(R.string.tc_reminder_mode),
                context.getResources().getString(R.string.tc_sms_reminder_mode),
                context.getResources().getString(R.string.tc_rsv_group_dbId)
        };
        // The same filter as in hasPendingReminder: not in the in-cache state, at least one
        // reminder mode other than -1, and dated today or later.
        String selection = context.getResources().getString(R.string.tc_reservation_state) + " <> ?  AND ( " +
                context.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR " +
                context.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ?  ) AND ( " +
                "strftime('%Y-%m-%d %H:%M:%S', " +
                context.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                "substr('0' || (" + context.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                "substr('0' || (" + context.getResources().getString(R.string.tc_reservation_day) + "), -2) ||' 10:05:00',  '-0 day' ) >= " +
                "DATETIME('now', 'start of day') )";
        String[] selectionArgs = {
                String.valueOf(context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)),
                "-1",
                "-1"
        };
        String orderBy =
                context.getResources().getString(R.string.tc_reservation_year) + "," +
                        context.getResources().getString(R.string.tc_reservation_month) + "," +
                        context.getResources().getString(R.string.tc_reservation_day);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, orderBy, null);
        int maxResCount = 50; // at most 50 reservations
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                if (reservations.size() >= 100) break;
                Long reservationId = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));
                if (cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))) != -1L
                        || cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))) != -1L) {

                    int year = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_year)));
                    int month = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_month)));
                    int day = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_day)));
                    // Both reminder times are derived from 12:00 local time on the reservation
                    // day, as in hasPendingReminder.
                    reservationDate.set(year, month, day, 12, 0);
                    reservationDate.set(Calendar.SECOND, 0);
                    long reservationDateMs = reservationDate.getTimeInMillis();

                    long emailReminderMs = ReminderDialog.nextReminderTime(
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))),
                            reservationDateMs);
                    long smsReminderMs = ReminderDialog.nextReminderTime(
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))),
                            reservationDateMs);
                    // A channel counts only when its mode is above -1 and its time is after the
                    // cutoff. This is stricter than the != -1 test above, so a mode below -1 does
                    // not qualify here.
                    if ((cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))) > -1L && emailReminderMs > windowEndMs) ||
                            (cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))) > -1L && smsReminderMs > windowEndMs)) {
                        ContentValues reservationValues = new ContentValues();
                        reservationValues.put(context.getResources().getString(R.string.tc_reservation_year),
                                cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_year))));
                        reservationValues.put(context.getResources().getString(R.string.tc_reservation_month),
                                cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_month))));
                        reservationValues.put(context.getResources().getString(R.string.tc_reservation_day),
                                cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_day))));
                        reservationValues.put(context.getResources().getString(R.string.tc_reservation_duration),
                                cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_duration))));
                        reservationValues.put(context.getResources().getString(R.string.tc_reservation_user_id),
                                cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id))));
                        reservationValues.put(context.getResources().getString(R.string.tc_reservation_pet_id),
                                cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_pet_id))));
                        reservationValues.put(context.getResources().getString(R.string.tc_reservation_srvc_id),
                                cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
                        reservationValues.put(context.getResources().getString(R.string.tc_reservation_state),
                                cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_state))));
                        reservationValues.put(context.getResources().getString(R.string.tc_reminder_period_type),
                                cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_period_type))));
                        reservationValues.put(context.getResources().getString(R.string.tc_reminder_mode),
                                cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
                        reservationValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
                                cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));

                        reservationValues.put(context.getResources().getString(R.string.tc_rsv_group_dbId),
                                cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));

                        ReservationPetRow reservation = new ReservationPetRow(reservationId, reservationValues);
                        reservations.add(i++, reservation);
                        // Rows arrive sorted by date, so once the cap is reached the earliest
                        // qualifying reservations are the ones kept.
                        if (i >= maxResCount) break;
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return reservations;
    }

    /**
     * Inserts one row and returns its new row id, or -1 when insertOrThrow fails for any reason,
     * such as a duplicate _id. The exception is dropped, so -1 is the only sign of failure.
     */
    public static long insertReservation(ContentValues values, Activity act, DatabaseHelper dbHelper) {
        String table = act.getResources().getString(R.string.db_tbl_reservation);
        long reservationId = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            reservationId = db.insertOrThrow(table, null, values);
        } catch (Exception de) {
        }
        return reservationId;
    }

    /**
     * Rebuilds one reservation from the detail strings of a backup record and inserts it under
     * reservationId. Each detail must start with lt, a field number and gt, the numbers
     * getReservationStrings writes; details with any other prefix are ignored. If any field fails
     * to decode or parse, the catch below discards the whole record and nothing is inserted.
     */
    public static void saveParsedReservation(Activity act, DatabaseHelper dbHelper, long reservationId, String[] rsvValues, boolean reInitIDs) {
        ContentValues reservationValues = new ContentValues();
        String lt = act.getResources().getString(R.string.lt);
        String gt = act.getResources().getString(R.string.gt);
        String value;

        try {
            // The backup id goes into the row, so the restored reservation keeps its id, and
            // insertReservation returns -1 if that id already exists.
            reservationValues.put(act.getResources().getString(R.string.tc_id), reservationId);

            for (String detail : rsvValues) {
                // Numbers are tested from 0 to 22. The gt text follows the number, so the prefix
                // for 1 does not match details for 10 to 19 as long as the gt text does not start
                // with a digit.
                if (detail.startsWith(lt + "0" + gt)) {
                    // The value starts after the first '>' character of the detail, not after the
                    // gt text, so the cut lands at the end of the opening tag only when that is
                    // where the first '>' appears.
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reservation_year), new Integer(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "1" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reservation_month), new Integer(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "2" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reservation_day), new Integer(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "3" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reservation_duration), new Integer(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "4" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reservation_user_id), new Long(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "5" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reservation_pet_id), new Long(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "6" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reservation_srvc_id), new Long(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "7" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reservation_state), new Integer(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "8" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reservation_note), BackupFile.decodeBase64(value));
                } else if (detail.startsWith(lt + "9" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reminder_period_type), new Integer(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "10" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reminder_mode), new Integer(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "11" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_rsv_progress_note), BackupFile.decodeBase64(value));
                } else if (detail.startsWith(lt + "12" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_sms_reminder_mode), new Integer(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "13" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_reservation_title), BackupFile.decodeBase64(value));
                } else if (detail.startsWith(lt + "14" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_rsv_group_dbId), new Long(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "15" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_rsv_paymentUnit), BackupFile.decodeBase64(value));
                } else if (detail.startsWith(lt + "16" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_rsv_paymentTotal), new Double(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "17" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_rsv_paymentAdvance), new Double(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "18" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_rsv_paymentDeposit), new Double(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "19" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_rsv_srvcs), BackupFile.decodeBase64(value));
                } else if (detail.startsWith(lt + "20" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_rsv_res_price_id), new Long(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "21" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_rsv_price_editable), new Integer(BackupFile.decodeBase64(value)));
                } else if (detail.startsWith(lt + "22" + gt)) {
                    value = detail.substring(detail.indexOf(">") + 1, detail.length());
                    reservationValues.put(act.getResources().getString(R.string.tc_rsv_paymentDiscount), new Double(BackupFile.decodeBase64(value)));
                }
            }
        } catch (Exception e) {
            // Null marks the record as unusable, and the test below then skips the insert. For
            // example, a numeric field that getReservationStrings wrote as the text null makes new
            // Integer throw.
            reservationValues = null;
        }

        if (reservationValues != null) {
            ReservationRepository.insertReservation(reservationValues, act, dbHelper);
        }

    }

    /**
     * Reports whether the range msStart to msEnd clashes with another reservation in the OK state
     * for the same service, ignoring reservationId itself. Candidates come from
     * getReservationsInRange with userId -9999, so a serviceID of -1 or -9999 checks against all
     * services.
     */
    public static boolean hasConflict(Activity act, DatabaseHelper dbHelper, long reservationId,
                                      long msStart, long msEnd, long serviceID) {
        ArrayList<ReservationPetRow> conflictRsvs = getReservationsInRange(-9999L, serviceID, act, dbHelper, msStart, msEnd, act.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        boolean conflict = false;
        if (conflictRsvs == null) return conflict;

        Calendar appDate = Calendar.getInstance();
        for (ReservationPetRow pet : conflictRsvs) {
            // Skipping reservationId keeps a stored reservation from clashing with itself when its
            // own times are checked.
            if (pet.getId() == reservationId) continue;
            appDate.set(Calendar.YEAR, pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reservation_year)));
            appDate.set(Calendar.MONTH, pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reservation_month)));
            appDate.set(Calendar.DAY_OF_MONTH, pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reservation_day)));
            // Each candidate spans from 00:00:01 on its start day to the same time duration days
            // later.
            appDate.set(Calendar.HOUR_OF_DAY, 0);
            appDate.set(Calendar.MINUTE, 0);
            appDate.set(Calendar.SECOND, 1);

            long lo1Ms = appDate.getTimeInMillis();
            appDate.add(Calendar.DATE, pet.getValues().getAsInteger(act.getResources().getString(R.string.tc_reservation_duration)));
            long lo2Ms = appDate.getTimeInMillis();

            // There are three ways to clash: msStart plus 3 minutes falls strictly inside the
            // candidate, msEnd minus 3 minutes falls strictly inside it, or the range covers the
            // whole candidate. The 3-minute inset lets ranges that only touch at a boundary pass.
            // A candidate ending at 00:00:01 on day 5 does not clash with a range starting at
            // 00:00:00 that day, because 00:03:00 is past its end. With duration 0 the candidate
            // is empty, and only the covering test can match.
            if (((msStart + 180000L > lo1Ms && msStart + 180000L < lo2Ms) ||
                    (msEnd - 180000L > lo1Ms && msEnd - 180000L < lo2Ms)) ||
                    (msStart <= lo1Ms && msEnd >= lo2Ms)) {
                conflict = true;
                break;
            }
        }
        if (conflict) return true;
        return false;
    }

    /**
     * Moves the single pet id stored on each reservation into the reservation-pet relation table.
     * For every row whose pet column is not -1, it inserts a link row and then sets that column to
     * -1. Migrated rows no longer match the selection, so running it again finds nothing to move.
     * It opens its own DatabaseHelper and closes it at the end.
     */
    public static void migratePetsToRelation(Context context) {
        String table = context.getString(R.string.db_tbl_reservation);
        String[] columns = {
                context.getString(R.string.tc_id),
                context.getString(R.string.tc_reservation_pet_id)
        };
        String selection = context.getString(R.string.tc_reservation_pet_id) + "<> ?";
        String[] selectionArgs = {"-1"};

        ContentValues values = new ContentValues();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        Cursor cursor = dbHelper.getWritableDatabase().query(table, columns, selection, selectionArgs, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Long reservationId = cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id)));

                // values is reused for both writes, so it is cleared before each one.
                values.clear();
                // The link is written before the pet column is cleared, so an interruption between
                // the two steps leaves the pet id in place rather than losing it.
                values.put(context.getString(R.string.tc_rrp_rsv_id), reservationId);
                values.put(context.getString(R.string.tc_rrp_pet_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_pet_id))));
                ReservationPetDb.insertPet(values, context, dbHelper);

                values.clear();
                values.put(context.getString(R.string.tc_reservation_pet_id), -1L);
                updateReservation(reservationId, values, context, dbHelper);

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        dbHelper.close();
    }

    /**
     * Returns the names of the services in servicesString, one per line in list order, or an empty
     * string when the reservation id is not found. Only the reservation's existence is checked,
     * and the services come from the passed string rather than the stored row. Services that
     * ServiceDao cannot load are skipped.
     */
    public static String getServiceNames(long reservationId, String servicesString, Context context, DatabaseHelper dbHelper) {
        ContentValues reservation = getReservationValues(reservationId, context, dbHelper);
        if (reservation == null || reservation.size() == 0)
            return "";

        // parseServices drops entries without a positive id, so only those entries are looked up.
        ArrayList<ServiceItem> srvcItems = ReservationRepository.parseServices(servicesString);

        String srvcNames = "";
        for (int i = 0; i < srvcItems.size(); i++) {
            ContentValues service = ServiceDao.loadServiceValues(srvcItems.get(i).getServiceId(), context, dbHelper);
            if (service == null || service.size() == 0)
                continue;
            if (!srvcNames.isEmpty()) {
                srvcNames += "\n";
            }
            srvcNames += service.getAsString(context.getResources().getString(R.string.tc_srvc_name));

        }
        return srvcNames;
    }

    /**
     * Returns three values. "txt" is an HTML block with price, discount, advance, rest and deposit
     * lines, and "tot" and "dsc" hold the total and discount as numbers. The defaults "", 0 and 0
     * come back for an unknown reservation or when total, advance and deposit are all zero. tot
     * and dsc stay 0 unless the reservation's payment unit equals the first configured unit.
     */
    public static ContentValues getPaymentSummary(long reservationId, Context context, DatabaseHelper dbHelper) {
        ContentValues vals = new ContentValues();
        vals.put("txt", "");
        vals.put("tot", 0D);
        vals.put("dsc", 0D);

        ContentValues reservation = getReservationValues(reservationId, context, dbHelper);
        if (reservation == null || reservation.size() == 0)
            return vals;
        if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)) == 0.0D &&
                reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)) == 0.0D &&
                reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)) == 0.0D)
            return vals;

        // The unit is prefixed with a space and the format adds another, so an amount reads "120
        // U" with two spaces.
        String unit = " " + reservation.getAsString(context.getResources().getString(R.string.tc_rsv_paymentUnit));
        // Whole amounts print without decimals and others with two, so 120 gives "120" and 120.5
        // gives "120.50". Locale.getDefault sets the decimal separator for every amount below.
        String pattern = "%.0f %s";
        if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)) % 1D != 0)
            pattern = "%.2f %s";
        String price = "<i style=\"color: #9c9c9c;\">" + context.getResources().getString(R.string.text_PriceC) + "</i>&nbsp;&nbsp;" +
                String.format(Locale.getDefault(), pattern, reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)), unit);

        // The discount label is written even when the discount is zero; only its amount is left
        // out then.
        price += "<br><i style=\"color: #9c9c9c;\">" + context.getResources().getString(R.string.text_DiscountC) + "</i>&nbsp;&nbsp;";
        if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)) != 0.0D) {
            pattern = "%.0f %s";
            if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)) % 1D != 0)
                pattern = "%.2f %s";
            price += String.format(Locale.getDefault(), pattern, reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)), unit);
        }

        pattern = "%.0f %s";
        if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)) % 1D != 0)
            pattern = "%.2f %s";
        price += "<br><i style=\"color: #9c9c9c;\">" + context.getResources().getString(R.string.text_paymentAdvanceC) + "</i>&nbsp;&nbsp;" +
                String.format(Locale.getDefault(), pattern, reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)), unit);

        // Example: total 120, discount 10.5 and advance 50 give a rest of 59.5, which prints with
        // two decimals as 59.50.
        double rest = reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)) -
                reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)) -
                reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance));
        pattern = "%.0f %s";
        if (rest % 1D != 0)
            pattern = "%.2f %s";
        price += "<br><i style=\"color: #9c9c9c;\">" + context.getResources().getString(R.string.text_paymentRestC) + "</i>&nbsp;&nbsp;" +
                String.format(Locale.getDefault(), pattern, rest, unit);

        pattern = "%.0f %s";
        if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)) % 1D != 0)
            pattern = "%.2f %s";
        price += "<br><i style=\"color: #9c9c9c;\">" + context.getResources().getString(R.string.text_paymentDepositC) + "</i>&nbsp;&nbsp;" +
                String.format(Locale.getDefault(), pattern, reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)), unit);

        vals.put("txt", price);
        // The configured payment units are split on spaces and commas, and only the first token is
        // compared, after trimming both sides. With a setting of "U1, U2" the split gives "U1",
        // "", "U2", so only U1 fills tot and dsc.
        if (reservation.getAsString(context.getResources().getString(R.string.tc_rsv_paymentUnit)).trim().equals(DbInitializer.getConfigValue(context, context.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim())) {
            vals.put("tot", reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)));
            vals.put("dsc", reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)));
        }

        return vals;
    }

    /**
     * Deletes, through deleteById, each reservation not in the in-cache state whose last day ended
     * before a cutoff daysBefore days ago. A daysBefore of zero or less does nothing. Each
     * deletion also removes pet links and stamps the grid update time.
     */
    public static void deleteOldReservations(Context context, DatabaseHelper dbHelper, int daysBefore) {
        if (daysBefore <= 0)
            return;

        // The cutoff is 00:00:01 local time on the day daysBefore days before today.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DATE, -1 * daysBefore);
        long oldMs = cal.getTimeInMillis();

        String table = context.getResources().getString(R.string.db_tbl_reservation);
        String selection = context.getResources().getString(R.string.tc_reservation_state) + " <> ? ";
        String[] selectionArgs = {String.valueOf(context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE))};
        String[] columns = {
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_reservation_year),
                context.getResources().getString(R.string.tc_reservation_month),
                context.getResources().getString(R.string.tc_reservation_day),
                context.getResources().getString(R.string.tc_reservation_duration)
        };

        Cursor cursor = dbHelper.getWritableDatabase().query(table, columns, selection, selectionArgs, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Each reservation's end is 23:50:01 on its start day plus duration days. The time
                // fields are set before the date fields, and add runs last, so the calendar
                // computes the date only once all fields are in place.
                cal.set(Calendar.SECOND, 1);
                cal.set(Calendar.MINUTE, 50);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.YEAR, cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_year))));
                cal.set(Calendar.MONTH, cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_month))));
                cal.set(Calendar.DAY_OF_MONTH, cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_day))));
                cal.add(Calendar.DATE, cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_duration))));
                long dateMs = cal.getTimeInMillis();
                // Example with daysBefore 30: a reservation that ended 31 days ago at 23:50:01 is
                // before the cutoff and is deleted. One that ended 30 days ago is later than
                // 00:00:01 that day and is kept.
                if (dateMs < oldMs) {
                    ReservationRepository.deleteById(
                            cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))),
                            context,
                            dbHelper);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Deletes every reservation whose rdb id is -1, the value resetRdbIds writes into all rows.
     * Pet links of these rows are not removed here.
     */
    public static void deleteUnsyncedReservations(Activity act, DatabaseHelper dbHelper) {
        String table = act.getResources().getString(R.string.db_tbl_reservation);
        String selection = act.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] selectionArgs = {"-1"};
        dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
    }

    /**
     * Parses a comma-separated list of id:i:d entries into ServiceItem objects in input order. An
     * entry with fewer than two parts is skipped, a part that fails to parse stays -1, and only
     * entries with an id above 0 are kept. Example: "12:2:15.5,abc:1,7:3,5" gives (12, 2, 15.5)
     * and (7, 3, -1), because "abc:1" has no valid id and "5" has one part. An empty string yields
     * an empty list.
     */
    public static ArrayList<ServiceItem> parseServices(String input) {

        ArrayList<ServiceItem> items = new ArrayList<>();
        int iter = 0;
        String[] pairs = input.split(",");
        for (String s : pairs) {
            String[] subPairs = s.split(":");
            if (subPairs.length < 2)
                continue;

            long id = -1L;
            try {
                id = Long.parseLong(subPairs[0]);
            } catch (Exception e) {
            }
            int i = -1;
            try {
                i = Integer.parseInt(subPairs[1]);
            } catch (Exception e) {
            }
            double d = -1D;
            try {
                // For a two-part entry, index 2 is out of bounds. That exception is caught like a
                // parse error, so d stays -1.
                d = Double.parseDouble(subPairs[2]);
            } catch (Exception e) {
            }
            if (id > 0L) {
                items.add(iter++, new ServiceItem(id, i, d));
            }
        }
        return items;
    }

    /**
     * Updates the row with the given _id from values and returns true whether or not a row
     * matched. Columns absent from values keep their stored data.
     */
    public static boolean updateReservation(long reservationId, ContentValues values, Context context,
                                      DatabaseHelper dbHelper) {
        String table = context.getResources().getString(R.string.db_tbl_reservation);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(reservationId)};
        db.update(table, values, selection, selectionArgs);
        return true;
    }
}
