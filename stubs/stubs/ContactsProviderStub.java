/*
 * Stand-in for the platform contacts provider (authority com.android.contacts), which a plain JVM
 * does not have. It keeps only a small SQLite data table, starts empty, and answers the two queries
 * of BirthdayUtils.getBirthdayFromContacts: Data rows (ContactsContract.Data.CONTENT_URI) and the
 * data rows of one raw contact (RawContacts/<id>/entity). Data rows are added with insert() on
 * ContactsContract.Data.CONTENT_URI.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProviderStub extends ContentProvider {
    private static final int DATA = 1;
    private static final int RAW_CONTACT_ENTITY = 2;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        sMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // In memory: every registration starts with no contacts.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, is_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data10 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (sMatcher.match(uri)) {
        case DATA:
            return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        case RAW_CONTACT_ENTITY:
            // The entity view names a data row's id data_id.
            String[] columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                columns[i] = ContactsContract.RawContacts.Entity.DATA_ID.equals(projection[i])
                        ? "_id AS " + projection[i] : projection[i];
            }
            return db.query("data", columns, "raw_contact_id=?",
                    new String[] { uri.getPathSegments().get(1) }, null, null, sortOrder);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any values are stored as given, with no required column, while the platform contacts
        // provider rejects a Data insert that has no raw contact id.
        if (sMatcher.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = mHelper.getWritableDatabase().insert("data", null, values);
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update and delete always throw in this stub, while the platform contacts provider
        // supports both.
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null, while the platform contacts provider returns the MIME
        // type of the URIs it serves.
        return null;
    }
}
