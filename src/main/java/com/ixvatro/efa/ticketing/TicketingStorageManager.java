/*
 * Keeps a registry table, in its own database, of storage backends keyed by class name, with the
 * schema version each has reached. The database is opened writable when the manager is built, and
 * the open helper creates the registry table when the database is first created.
 * registerStorageBackend looks the backend up and adds it at version 0 if it is new. It then runs
 * the backend's update scripts from the recorded version and stores the version they return, all
 * in one transaction. The dump methods write every table's rows to the debug log.
 */
package com.ixvatro.efa.ticketing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.HashMap;
import java.util.Map;

public class TicketingStorageManager {
    public static final String DB_NAME = "ticketing.db";
    private static final int DB_VERSION = 1;
    private static final String LOG_TAG = "StorageManager";

    SQLiteOpenHelper openHelper;
    SQLiteDatabase database;
    Context context;

    private final String TABLE_NAME = "TicketingSystems";

    String scheme = "create table "+TABLE_NAME+"(_id integer primary key autoincrement, name text unique not null, version integer not null)";

    public TicketingStorageManager(Context context) {
        openHelper = new TicketingOpenHelper(context, DB_NAME, null, DB_VERSION);
        database = openHelper.getWritableDatabase();
        this.context = context;
    }

    /**
     * The stored version is the number of scripts already run, so a backend's script list may only
     * grow at its end; changing or removing an earlier script would leave existing databases out
     * of step.
     */
    public void registerStorageBackend(TicketingStorage backend) throws TicketingStorageException {
        database.beginTransaction();
        String name = backend.getClass().getName();
        String sql="select * from "+TABLE_NAME+" where "+ "name" +" = ?";
        Cursor c = database.rawQuery(sql, new String[]{name});
        int count = c.getCount();
        c.close();
        int version = 0;
        if (count == 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("version", 0);
            database.insert(TABLE_NAME, null, cv);
        } else {
            // An existing entry supplies the version to resume from; the name column is unique, so
            // at most one row matches.
            c = database.query(TABLE_NAME, new String[]{"version"}, "name = ?", new String[]{name}, null, null, null);
            c.moveToFirst();
            version = c.getInt(c.getColumnIndex("version"));
            c.close();
        }
        int newVersion = 0;
        try {
            newVersion = backend.update(version);
        } catch (TicketingStorageException e) {
            if (database.inTransaction()) {
                database.endTransaction();
                throw e;
            }
        }
        // The registry row is rewritten only when update changed the version.
        if (version != newVersion) {
            ContentValues values = new ContentValues();
            values.put("version", newVersion);
            database.update(TABLE_NAME, values, "name = ?", new String[]{name});
        }
        // Commits the registry insert and version change made in this transaction.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns each registered backend name with its stored version, reading columns by position,
     * which relies on the table order _id, name, version.
     */
    public Map<String, Integer> getRegisteredStorageBackends() {
        Map<String, Integer> retVal = new HashMap<String, Integer>();
        database.beginTransaction();
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
        while (c.moveToNext()) {
            String name = c.getString(1);
            Integer version = c.getInt(2);
            retVal.put(name, version);
        }
        c.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        return retVal;
    }

    class TicketingOpenHelper extends SQLiteOpenHelper {
        public TicketingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(scheme);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    //debug functions
    public void dumpDatabase() {
        String tableName = "sqlite_master";
        // Lists the database's tables from sqlite_master and dumps each in alphabetical order.
        Cursor c = database.query(tableName, new String[]{"name"}, "type = ?", new String[]{"table"}, null, null, "name");
        while (c.moveToNext()) {
            String table = c.getString(0);
            dumpTable(table);
        }
        c.close();
    }

    public void dumpTable(String tableName) {
        // quote the identifier so the table name cannot inject SQL
        String sql = "select * from \"" + tableName.replace("\"", "\"\"") + "\"";
        Cursor c = database.rawQuery(sql, null);
        StringBuffer sb = new StringBuffer();
        MDVLogger.d(LOG_TAG, "------------------------ " + tableName + " ------------------");
        for (int i = 0; i < c.getColumnCount(); i++) {
            sb.append(c.getColumnName(i)).append(" ");
        }
        MDVLogger.d(LOG_TAG, sb.toString());
        while (c.moveToNext()) {
            MDVLogger.d(LOG_TAG, rowToString(c));
        }
        c.close();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Joins a row's values with a separator. A value over 40 characters is cut to its first 39, so
     * a 45-character value logs as 39 characters, and a null value appears as null.
     */
    private String rowToString(Cursor c) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < c.getColumnCount(); i++) {
            String data = c.getString(i);
            if (data != null && data.length() > 40) {
                data = data.substring(0, 39);
            }
            sb.append(data).append("|\t|");
        }
        return sb.toString();
    }

    /**
     * Closes the database; the manager's database methods cannot be used afterwards.
     */
    public void teardown() {
        database.close();
    }

    public Context getContext() {
        return context;
    }
}
