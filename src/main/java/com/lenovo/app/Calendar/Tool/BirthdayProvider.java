/*
 * A single-table SQLite content provider. The helper creates the table on first open, and query,
 * insert, update and delete all dispatch on the UriMatcher. whereOf and argsOf turn an item URI
 * into an id condition plus its argument, so every operation treats both URI forms the same way.
 * Writes notify observers of the affected URI.
 */
package com.lenovo.app.Calendar.Tool;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stores the birthday rows of the Birthday contract in one SQLite table. The table URI and
 * …/birthday/<id> are served; insert returns the new row's URI.
 */
public class BirthdayProvider extends ContentProvider {
	private static final String DATABASE_NAME = "birthday.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "birthday";

	private static final int BIRTHDAYS = 1;
	private static final int BIRTHDAY_ID = 2;
	/**
	 * An unknown URI makes getType, query, update, delete and insert throw
	 * IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(Birthday.AUTHORITY, TABLE, BIRTHDAYS);
		sUriMatcher.addURI(Birthday.AUTHORITY, TABLE + "/#", BIRTHDAY_ID);
	}

	private DatabaseHelper mOpenHelper = null;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created, so a column change needs a new
			// DATABASE_VERSION.
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ Birthday.BirthdayCols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Birthday.BirthdayCols.NAME + " TEXT,"
					+ Birthday.BirthdayCols.BIRTHDAY + " INTEGER,"
					+ Birthday.BirthdayCols.ALERT_DAYS + " INTEGER,"
					+ Birthday.BirthdayCols.ALERT_TIME + " INTEGER,"
					+ Birthday.BirthdayCols.PHONE_NUM + " TEXT,"
					+ Birthday.BirthdayCols.RAW_ID + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case BIRTHDAYS:
			return Birthday.BirthdayCols.CONTENT_TYPE;
		case BIRTHDAY_ID:
			return Birthday.BirthdayCols.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = whereOf(uri, selection);
		String[] args = argsOf(uri, selectionArgs);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(TABLE, projection, where, args, null, null, sortOrder);
		// Lets this cursor be refreshed by the notifyChange calls that the write methods make.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows can only be added through the table URI, never through an item URI.
		if (sUriMatcher.match(uri) != BIRTHDAYS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(TABLE, null, values);
		// SQLiteDatabase.insert returns −1 on failure. This method then returns null and sends no
		// notification.
		if (rowId < 0) {
			return null;
		}
		Uri newUri = ContentUris.withAppendedId(Birthday.BirthdayCols.URI, rowId);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(TABLE, values, whereOf(uri, selection), argsOf(uri, selectionArgs));
		// The notification is sent even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(TABLE, whereOf(uri, selection), argsOf(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * For …/birthday/<id> the row id is added as a parameter in front of the caller's selection.
	 */
	private static String whereOf(Uri uri, String selection) {
		switch (sUriMatcher.match(uri)) {
		case BIRTHDAYS:
			return selection;
		case BIRTHDAY_ID:
			// The id placeholder comes first, so argsOf puts the id first. For example,
			// …/birthday/5 with selection "name=?" and args {"x"} gives "<id column>=? AND
			// (name=?)" with {"5", "x"}.
			String where = Birthday.BirthdayCols._ID + "=?";
			if (!TextUtils.isEmpty(selection)) {
				where += " AND (" + selection + ")";
			}
			return where;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] argsOf(Uri uri, String[] selectionArgs) {
		if (sUriMatcher.match(uri) != BIRTHDAY_ID) {
			return selectionArgs;
		}
		// The UriMatcher "#" pattern has already ensured that this segment is numeric.
		String id = uri.getLastPathSegment();
		if (selectionArgs == null) {
			return new String[] { id };
		}
		String[] args = new String[selectionArgs.length + 1];
		args[0] = id;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}
}
