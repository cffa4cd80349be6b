/*
 * Stores string key-value pairs in a single SQLite table. The table is opened writable once in the
 * constructor and kept for the object's lifetime. The nested helper creates the table on first
 * open and, on any version change, drops and recreates it, so stored pairs do not survive an
 * upgrade. Writes rebind one precompiled insert statement on every set, reads look up a single
 * key, and the entry-set method reads all rows into map entries.
 */
package dalbetia.mobile.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import dalbetia.mobile.util.BxMapEntry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BxDb {

    public static final String TAG = BxDb.class.getSimpleName();

    public static final String DB_NAME = "bx_db";
    public static final int DB_VERSION = 6;
    public static final String DB_TABLE = "bx_tbl";

    public static class BxDbOpenHelper extends SQLiteOpenHelper {
        public static final String TAG = BxDbOpenHelper.class.getSimpleName();
        public BxDbOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        public BxDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                              int version) {
            super(context, name, factory, version);
        }

        /**
         * key is UNIQUE, so a second insert for the same key fails instead of replacing the row.
         */
        static final String DB_CREATE = "CREATE TABLE " + DB_TABLE +
                " (_id INTEGER AUTO_INCREMENT PRIMARY KEY, " +
                "key TEXT UNIQUE NOT NULL, " +
                "value TEXT NOT NULL);" ;


        @Override
        public void onCreate(SQLiteDatabase db) {
			Log.v(TAG, "Creating database.");
            try {
                // A failure is logged and swallowed, which leaves the database without the table.
                db.execSQL(DB_CREATE);
            } catch (SQLiteException e) {
                Log.e(TAG, "Creating database failed.", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
			Log.v(TAG, "Upgrading database.");
            // Every row is discarded before the table is recreated; no data is carried across
            // versions.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }
    }

    private BxDbOpenHelper openHelper;
    private SQLiteDatabase db;


    /**
     * Compiled once in the constructor and reused by every BxSet call; only its bound arguments
     * change per call.
     */
    private SQLiteStatement stmt;
    private static final String DB_INSERT = "INSERT INTO " +
            DB_TABLE + " VALUES (null, (?), (?));";

    public BxDb(Context context) {
        this.openHelper = new BxDbOpenHelper(context);
        this.db = openHelper.getWritableDatabase();
        this.stmt = db.compileStatement(DB_INSERT);
    }

    /**
     * Returns the value stored for key, or null when no row matches. String.valueOf turns a null
     * key into the text "null", which is then looked up as an ordinary key.
     */
    public String BxGet(String key) {
        Cursor crs = db.query(true, DB_TABLE,
                new String[]{"key", "value"},
                "key = ?", new String[]{String.valueOf(key)},
                null, null, null, "1");
        String res = null;
        if (crs != null) {
            if (crs.moveToFirst()) {
                // Column 1 is value, following the projection order key, value.
                res = crs.getString(1);
            }
            if (!crs.isClosed()) {
                crs.close();
            }
        }
        return res;
    }

    public void BxSet(String key, String value) {
        stmt.bindString(1, key);
        stmt.bindString(2, value);
        try {
            // A duplicate key throws a constraint exception, which is a subclass of
            // SQLiteException. The existing value is kept, and only a log entry records the
            // attempt.
            stmt.execute();
        } catch (SQLiteException e) {
            Log.e(TAG, "Executing statement failed.", e);
        }
    }

    public Set<Map.Entry<String, String>> BxEntrySet() {
        Set<Map.Entry<String, String>> res = new HashSet<Map.Entry<String, String>>();
        // Rows come back in _id order, but the HashSet that collects them does not keep that
        // order.
        Cursor crs = db.query(DB_TABLE, new String[]{"key", "value"},
                null, null, null, null, "_id ASC");
        try {
            if (crs.moveToFirst()) {
                do {
                    BxMapEntry<String, String> entry =
                            new BxMapEntry<String, String>(
                                    crs.getString(0), crs.getString(1));
                    res.add(entry);
                } while (crs.moveToNext());
            }
        } finally {
            // The cursor and its window are released once read.
            crs.close();
        }
        return res;
    }

}
