// Stand-in for the platform media provider (authority "media", android.provider.MediaStore), which the
// import screen asks for the .vcs files on shared storage. It answers queries of the Files table
// (MediaStore.Files.getContentUri("external"), content://media/external/file) from the files actually present
// under Environment.getExternalStorageDirectory(), walked recursively at each query, so a file shows as soon
// as it is written, as it does on a device after the media scan the app requests. Columns: _id, title (name
// without extension), _data (path), date_modified (seconds), _size, title_key (lower-case title);
// projection, selection, arguments and sort order are applied by SQLite. Register it with
// Robolectric.setupContentProvider(stubs.MediaProviderStub.class, "media").
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.List;

public class MediaProviderStub extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null); // in memory
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
                + " title_key TEXT, date_modified INTEGER, _size INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Only the two-segment Files URI is answered, and any other media URI gets null here,
        // while the platform media provider answers those URIs with rows.
        if (path.size() != 2 || !"file".equals(path.get(1))) {
            return null;
        }
        mDb.delete("files", null, null);
        addFiles(Environment.getExternalStorageDirectory());
        return mDb.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void addFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String title = dot == -1 ? name : name.substring(0, dot);
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("title", title);
            row.put("title_key", title.toLowerCase());
            row.put("date_modified", file.lastModified() / 1000);
            row.put("_size", file.length());
            mDb.insert("files", null, row);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update always throw in this stub, while the platform media provider
        // supports writes.
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
