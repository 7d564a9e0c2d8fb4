package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class ResourcePriceDao {

    /**
     * Rows are keyed by "_id", the column name Android cursor adapters expect.
     */
    static String ID_COLUMN = "_id";


    /* *********************** D E L E T E ******************** */
    /** Deletes all rows of the price table */
    public static boolean deleteAllResourcePrices(Activity activity,
                                    DatabaseHelper dbHelper) {
        // table name
        String resourcepriceTableName = activity.getResources()
                .getString(R.string.db_tbl_resourceprice);

        // prepare writable database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int deletedRows = db.delete( resourcepriceTableName,
                null, null);

        if (deletedRows >= 0) {
            return true;
        } else {
            return false;
        }
    }


    /** Deletes all prices for given resource */
    public static boolean deletePricesForResource(long resourceId,
                                                Activity activity,
                                                DatabaseHelper dbHelper) {
        // table name
        String resourcepriceTableName = activity.getResources()
                              .getString(R.string.db_tbl_resourceprice);

        // prepare the selection
        String whereClause = activity.getResources()
                .getString(R.string.tc_rp_resource_id) + " = ?";

        // prepare the selection arguments
        String[] whereArgs = { "" + resourceId };

        // prepare writable database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Returns true regardless of how many rows matched, including none.
        db.delete(resourcepriceTableName, whereClause, whereArgs);

        return true;
    }


    public static boolean deletePriceById(long id,
                                   Activity activity,
                                   DatabaseHelper dbHelper) {
        // table name
        String resourcepriceTableName = activity.getResources()
                              .getString(R.string.db_tbl_resourceprice);

        // prepare the selection
        String whereClause = "_id" + " = ?";

        // prepare the selection arguments
        String[] whereArgs = { "" + id };

        // prepare writable database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(resourcepriceTableName, whereClause, whereArgs);

        return true;
    }


    /* ************************* QUERY AND RETURN ************** */
    /** Returns all prices as tagged, encoded strings for export */
    public static ArrayList<String>
                getPriceSummaries(Activity activity,
                                  DatabaseHelper dbHelper) {

        // Each entry has the form dr id gt, then three tagged fields: lt 0 gt name nlt 0 gt, lt 1
        // gt price nlt 1 gt, lt 2 gt resource id nlt 2 gt, followed by ndr. Field values are
        // Base64 encoded.
        ArrayList<String> prices;
        prices = new ArrayList<String>();

        String resourcepriceTableName = activity.getResources()
                .getString(R.string.db_tbl_resourceprice);

        String resourcesTableName = activity.getResources()
                .getString(R.string.a22f);

        // prepare the projection
        String[] columns = {
                ID_COLUMN
        };

        // prepare reading cursor
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                resourcepriceTableName,          // The table to query
                columns,                         // The columns to return
                null,   // The columns for the WHERE clause
                null,  // The values for the WHERE clause
                null,                            // don't group the rows
                null,                            // don't filter by row groups
                null,                            // The sort order
                null
        );

        String lt = activity.getResources().getString(R.string.lt);
        String nlt = activity.getResources().getString(R.string.nlt);
        String gt = activity.getResources().getString(R.string.gt);
        String dr = activity.getResources().getString(R.string.dr);
        String ndr = activity.getResources().getString(R.string.ndr);
        String ltt = activity.getResources().getString(R.string.ltt);
        String nltt = activity.getResources().getString(R.string.nltt);

        // The table tag prefixes only the first entry, because resourceTagName is reset to ""
        // after each row is added.
        String resourceTagName = ltt + resourcesTableName + nltt;

        // get the reading cursor
        int k = 0;
        if (cursor != null && cursor.moveToFirst()) {

            do {
                // find record ID, get the record
                Long id = new Long(cursor.getLong(
                        cursor.getColumnIndex(ID_COLUMN)));
                // Each row is read again by id through getPriceValues rather than from this
                // cursor, which fetches only _id.
                resourceTagName += dr + id + gt;
                ContentValues resourceValues = getPriceValues(id,
                                        activity, dbHelper);
                ReservationPetRow value;
                value = new ReservationPetRow(id, resourceValues);

                // put all price values
                resourceTagName += lt + 0 + gt
                        + BackupFile.encodeBase64(
                        value.getValues()
                                    .getAsString(activity.getResources().
                        getString(R.string.tc_rp_name)))
                        + nlt + 0 + gt;

                // Concatenating with "" turns a missing value into the text "null" before
                // encoding.
                resourceTagName += lt + 1 + gt
                        + BackupFile.encodeBase64(
                        "" + value.getValues()
                                    .getAsDouble(activity.getResources().
                        getString(R.string.tc_rp_price)))
                        + nlt + 1 + gt;

                resourceTagName += lt + 2 + gt
                        + BackupFile.encodeBase64 (
                             "" + value.getValues()
                                    .getAsLong(activity.getResources().
                        getString(R.string.tc_rp_resource_id)))
                                    + nlt + 2 + gt;

                resourceTagName += ndr;

                // put the price tag into array
                prices.add(k++, resourceTagName);
                resourceTagName = "";

            } while (cursor.moveToNext());

        } else {
            // An empty table yields null, not an empty list. Callers must check for null.
            prices = null;
        }

        if (cursor != null) {
            cursor.close();
        }

        return prices;
    }

    /** Returns the price values for the given price row ID */
    public static ContentValues
                getPriceValues(long priceId,
                                       Context context,
                                       DatabaseHelper dbHelper) {

        // Returns null when no row has the given id.
        ContentValues resourcePrice = new ContentValues();

        // table name
        String resourcepriceTableName = context.getResources()
                .getString(R.string.db_tbl_resourceprice);

        // prepare the projection
        String[] projection = { "*" };

        // prepare the selection
        String selection = ID_COLUMN + " = ?";

        // prepare the selection arguments
        String[] selectionArgs = { "" + priceId };

        // prepare reading cursor
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                resourcepriceTableName,         // The table to query
                projection,                     // The columns to return
                selection,                      // The columns for the WHERE clause
                selectionArgs,                  // The values for the WHERE clause
                null,                           // don't group the rows
                null,                           // don't filter by row groups
                null,                           // The sort order
                null
        );

        // get the reading cursor
        if (cursor != null && cursor.moveToFirst()) {
            resourcePrice.put(
                    context.getResources().getString(R.string.tc_rp_name),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_rp_name)
                    )));

            resourcePrice.put(
                    context.getResources().getString(R.string.tc_rp_price),
                    cursor.getDouble(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_rp_price)
                    )));

            resourcePrice.put(
                    context.getResources().getString(R.string.tc_rp_resource_id),
                    cursor.getLong(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_rp_resource_id)
                    )));

        } else {
            resourcePrice = null;
        }

        if (cursor != null) {
            cursor.close();
        }

        return resourcePrice;
    }


    /** Returns price rows for input resourceId */
    public static ArrayList<ReservationPetRow>
    getPriceRecords(long resourceId,
                          Context context,
                          DatabaseHelper dbHelper) {
        // Unlike getPriceSummaries, this method returns an empty list, never null, when no price
        // matches.
        ArrayList<ReservationPetRow> prices;
        prices = new ArrayList<ReservationPetRow>();

        String resourcepriceTableName = context.getResources()
                .getString(R.string.db_tbl_resourceprice);

        // prepare the projection
        String[] projection = {
                "*"
        };

        // prepare the selection
        String selection = context.getResources().getString(R.string.tc_rp_resource_id)
                + " = ?";

        // prepare the selection arguments
        String[] selectionArgs = {
                "" + resourceId
        };

        // prepare reading cursor
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                resourcepriceTableName,          // The table to query
                projection,                      // The columns to return
                selection,                       // The columns for the WHERE clause
                selectionArgs,                   // The values for the WHERE clause
                null,                            // don't group the rows
                null,                            // don't filter by row groups
                null,                            // The sort order
                null
        );

        // get the reading cursor
        int k = 0;
        if (cursor != null && cursor.moveToFirst()) {

            do {
                // find record ID, get the record
                Long id = new Long(cursor.getLong(
                        cursor.getColumnIndex(ID_COLUMN)));
                ContentValues resourceValues = new ContentValues();

                resourceValues.put(
                        context.getResources().getString(R.string.tc_rp_name),
                        cursor.getString(cursor.getColumnIndex(
                                context.getResources().getString(R.string.tc_rp_name)
                        ))
                );
                resourceValues.put(
                        context.getResources().getString(R.string.tc_rp_price),
                        cursor.getDouble(cursor.getColumnIndex(
                                context.getResources().getString(R.string.tc_rp_price)
                        ))
                );
                resourceValues.put(
                        context.getResources().getString(R.string.tc_rp_resource_id),
                        cursor.getLong(cursor.getColumnIndex(
                                context.getResources().getString(R.string.tc_rp_resource_id)
                        ))
                );

                ReservationPetRow value;
                value = new ReservationPetRow(id, resourceValues);

                // put the price row into array
                prices.add(k++, value);

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return prices;
    }


    /** Returns a text listing the prices for input resourceId */
    public static String
    getPriceText(long resourceId,
                    Context context,
                    DatabaseHelper dbHelper) {

        // Make sure dbInitializer is ready
        DbInitializer dbInitializer = new DbInitializer(context);

        // The currency sign is the first token of the payment-units setting, split on commas or
        // spaces. "EUR, USD" gives "EUR".
        String paymentSign = dbInitializer.getConfigValue(context
                        .getResources().getString(R.string.appCfg_paymentUnits))
                        .trim().split("[,\\ ]")[0];
        // The leading space combines with the " " added in the loop, so each line reads "name  /
        // price  EUR  /  " followed by the per-day text.
        paymentSign = " " + paymentSign;

        ArrayList<ReservationPetRow> prices;
        prices = getPriceRecords(resourceId, context, dbHelper);

        String priceText = "";

        // No prices produce an empty string. Lines are joined with "\n" and have no trailing
        // newline.
        for (int k = 0; k < prices.size(); k++) {

            if (! priceText.isEmpty()) {
                priceText += "\n";
            }

            priceText += prices.get(k).getValues().getAsString(
                           context.getResources().getString(R.string.tc_rp_name));
            priceText += "  /  " +
                    prices.get(k).getValues().getAsString(
                    context.getResources().getString(R.string.tc_rp_price)) +
                              " " + paymentSign;
            priceText += "  /  " +
                    context.getResources().getString(R.string.text_chargePerDay);
        }

        return priceText;
    }



    /* ***************************** I N S E R T ******************** */
    /** Inserts input values into the price table */
    public static long insertPrice(ContentValues resourcePrice,
                                Activity activity,
                                DatabaseHelper dbHelper) {

        // table name
        String resourcepriceTableName = activity.getResources()
                .getString(R.string.db_tbl_resourceprice);

        // writable database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // insert price
        long id = db.insertOrThrow(resourcepriceTableName, null, resourcePrice);

        // insertOrThrow throws an SQLException on failure instead of returning -1, so any returned
        // id is a real row id.
        return id;
    }


    /**
    * Imports a price from the given tagged input array of strings.
    */
    public static void savePriceFromStrings(Activity activity,
                                    DatabaseHelper dbHelper, long resourceId,
                                    String importPrices[], boolean replace) {

        ContentValues resourcePrice = new ContentValues();

        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);

        // The price row's _id is set to resourceId, so importing twice with the same resourceId
        // conflicts on insert.
        try {
            // prepare record for new database

            // '_id'
            resourcePrice.put(ID_COLUMN, resourceId);

            // resource name
            for (String importPrice : importPrices) {
                // Tags 0, 1 and 2 match the field order written by getPriceSummaries. The payload
                // is everything after the first '>' in the line.
                if (importPrice.startsWith(lt + "0" + gt)) {
                    resourcePrice.put(activity.getResources().getString(
                            R.string.tc_rp_name),
                            BackupFile.decodeBase64(
                                    importPrice.substring(
                                    importPrice.indexOf(">") + 1,
                                    importPrice.length())));
                } else if (importPrice.startsWith(lt + "1" + gt)) {
                    // resource price
                    resourcePrice.put(activity.getResources().getString(
                                      R.string.tc_rp_price),
                            new Double(BackupFile.decodeBase64(
                                importPrice.substring(
                                    importPrice.indexOf(">") + 1,
                                    importPrice.length()))));
                } else if (importPrice.startsWith(lt + "2" + gt)) {
                    // resource ID
                    resourcePrice.put(activity.getResources().getString(
                                  R.string.tc_rp_resource_id),
                        new Long(BackupFile.decodeBase64(
                            importPrice.substring(
                        importPrice.indexOf(">") + 1,
                        importPrice.length()))));
                } else if (importPrice.startsWith(lt + "3" + gt)) {
                    // ignored
                } else if (importPrice.startsWith(lt + "4" + gt)) {
                    // ignored
                }
            }
        } catch (Exception ex1) {
            // Any decode or number-parse failure drops the whole record, and nothing is inserted.
            resourcePrice = null;
        }

        // insert new data
        if (resourcePrice != null) {
            // The insert is outside the try, so an insert failure propagates to the caller.
            ResourcePriceDao.insertPrice(resourcePrice,
                    activity, dbHelper);
        }
    }



    /* ********************** U P D A T E ********************** */
    /** Updates price having priceId in database using price values */
    public static boolean updatePrice(long priceId,
                                     ContentValues price,
                                     Activity activity,
                                     DatabaseHelper dbHelper) {

        String resourcepriceTableName = activity.getResources().
                getString(R.string.db_tbl_resourceprice);

        // prepare the selection
        String selection = ID_COLUMN + " = ?";

        // prepare the selection arguments
        String[] selectionArgs = { "" + priceId };

        // prepare writable database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Returns true whether or not a row with priceId exists.
        db.update( resourcepriceTableName,
                        price, selection, selectionArgs );

        return true;
    }

}
