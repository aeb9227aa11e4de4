// Stand-in for the platform calendar provider (authority com.android.calendar, android.provider.CalendarContract),
// which the app reads and writes but does not hold. A small SQLite provider with the tables calendars, events,
// reminders and attendees and the columns the app uses, including the older ones it still names (lastDate kept
// as written, transparency, htmlUri, send_num). Like a device's own provider it starts with one local calendar,
// the "PC Sync" account the app files its events under. Register it with
// Robolectric.setupContentProvider(stubs.CalendarProviderStub.class, "com.android.calendar").
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class CalendarProviderStub extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList("calendars", "events", "reminders", "attendees");

    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, null, null, 1); // in memory: a fresh provider starts empty
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, ownerAccount TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                    + " calendar_access_level INTEGER, sync_events INTEGER DEFAULT 1, visible INTEGER DEFAULT 1)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                    + " title TEXT, eventLocation TEXT, description TEXT, eventStatus INTEGER,"
                    + " dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT,"
                    + " allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, lastDate INTEGER,"
                    + " hasAlarm INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
                    + " visible INTEGER DEFAULT 1, transparency INTEGER DEFAULT 0, htmlUri TEXT)");
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                    + " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0, send_num TEXT)");
            db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                    + " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER,"
                    + " attendeeStatus INTEGER, attendeeType INTEGER)");
            // As on the platform, an event's reminders and attendees go with it.
            db.execSQL("CREATE TRIGGER events_cleanup_delete DELETE ON events BEGIN"
                    + " DELETE FROM reminders WHERE event_id = old._id;"
                    + " DELETE FROM attendees WHERE event_id = old._id; END");

            ContentValues local = new ContentValues();
            local.put("account_name", "PC Sync");
            local.put("account_type", "LOCAL");
            local.put("ownerAccount", "PC Sync");
            local.put("calendar_displayName", "Local calendar");
            local.put("calendar_color", 0xff3f51b5);
            local.put("calendar_access_level", 700); // CAL_ACCESS_OWNER
            db.insert("calendars", null, local);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** The table a table or table/# URI names. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || segments.size() > 2 || !TABLES.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 2;
    }

    /** The caller's selection, narrowed to the row of a table/# URI. */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    // bulkInsert is ContentProvider's own: one insert per row.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // No column is required here, so an event row without calendar_id, dtstart or
        // eventTimezone is stored; the platform calendar provider rejects such an insert with
        // IllegalArgumentException.
        long id = mHelper.getWritableDatabase().insert(table, null, values);
        if (id < 0) {
            return null;
        }
        Uri newUri = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/" + table), id);
        notifyChange(newUri);
        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the platform calendar provider reports a MIME type for
        // its tables and rows.
        return null;
    }
}
