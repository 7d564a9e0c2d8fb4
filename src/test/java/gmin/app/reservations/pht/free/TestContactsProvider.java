/*
 * A contacts store in an in-memory database that answers on the contacts authority. add inserts a
 * raw contact and then a name, a phone and an e-mail row through the content resolver. insert
 * gives each raw contact a contacts row with the same id and copies contact_id from raw_contact_id
 * onto each data row. After each data insert or update, every contact's display_name is recomputed
 * from its structured-name row, and the views join that name onto data and phone queries. delete
 * removes each matched raw contact together with its data and contacts rows.
 */
package gmin.app.reservations.pht.free;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

/**
 * The device's contacts for the tests: a small provider on the contacts authority, holding raw contacts,
 * their data rows and one aggregate contact per raw contact (same id), in an in-memory database.
 */
public class TestContactsProvider extends ContentProvider {
    /**
     * Created in onCreate and used by every query and change afterwards.
     */
    private SQLiteDatabase db;

    /** Registers the provider with Robolectric's content resolver. */
    public static void install() {
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Puts one contact (name, phone, e-mail) into the provider; returns its contact id. */
    public static long add(ContentResolver cr, String name, String phone, String email) {
        // The raw contact is inserted with no values. Its id, parsed from the returned URI, also
        // serves as the contact id.
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        put(cr, raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        put(cr, raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone);
        put(cr, raw, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email);
        return raw;
    }

    private static void put(ContentResolver cr, long raw, String mime, String column, String value) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mime);
        v.put(column, value);
        cr.insert(Data.CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so the contacts exist only as long as this
        // provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER)");
        db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT)");
        // Name, phone number and e-mail address all sit in data1, the column that ContactsContract
        // maps them to.
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
        // The inner join leaves out any data row whose contact_id has no contacts row.
        db.execSQL("CREATE VIEW data_v AS SELECT d.*, c.display_name FROM data d JOIN contacts c ON c._id = d.contact_id");
        db.execSQL("CREATE VIEW phones_v AS SELECT * FROM data_v WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        // The phones prefix is checked before "/data" because "/data" also matches phone URIs. Any
        // path not listed here throws.
        if (path.startsWith("/data/phones")) return "phones_v";
        if (path.startsWith("/data")) return "data_v";
        if (path.startsWith("/raw_contacts")) return "raw_contacts";
        if (path.startsWith("/contacts")) return "contacts";
        throw new IllegalArgumentException(uri.toString());
    }

    private void refreshNames() {
        // Every contact is updated each time. A contact with no structured-name row gets a null
        // name.
        db.execSQL("UPDATE contacts SET display_name = (SELECT data1 FROM data WHERE contact_id = contacts._id"
                + " AND mimetype = ?)", new Object[]{StructuredName.CONTENT_ITEM_TYPE});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A null projection returns all columns of the view or table that the URI maps to.
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy so the caller's values are not changed when contact_id is added.
        ContentValues v = new ContentValues(values);
        if (table(uri).equals("raw_contacts")) {
            // "account_type" is passed as the null-column hack so that an empty set of values
            // still inserts a row.
            long id = db.insertOrThrow("raw_contacts", "account_type", v);
            // Sets contact_id to the row's own _id and adds a contacts row with that same id,
            // which keeps one contact per raw contact.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
            db.execSQL("INSERT INTO contacts(_id) VALUES(?)", new Object[]{id});
            return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
        }
        // Copying raw_contact_id into contact_id is correct only because of that same-id rule.
        v.put(Data.CONTACT_ID, v.getAsLong(Data.RAW_CONTACT_ID));
        long id = db.insertOrThrow("data", null, v);
        refreshNames();
        return ContentUris.withAppendedId(Data.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates always go to the data table, whatever the URI, and names are refreshed
        // afterwards in case a name row changed.
        int n = db.update("data", values, selection, args);
        refreshNames();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The selection is applied to raw_contacts whatever the URI. For each match, the data
        // rows, then the contacts row, then the raw contact are deleted.
        try (Cursor c = db.query("raw_contacts", new String[]{"_id"}, selection, args, null, null, null)) {
            while (c.moveToNext()) {
                Object[] id = {c.getLong(0)};
                db.execSQL("DELETE FROM data WHERE raw_contact_id = ?", id);
                db.execSQL("DELETE FROM contacts WHERE _id = ?", id);
                db.execSQL("DELETE FROM raw_contacts WHERE _id = ?", id);
            }
            // Returns the number of raw contacts the selection matched.
            return c.getCount();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Reports no MIME type for any URI.
        return null;
    }
}
