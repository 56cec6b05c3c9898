/*
 * Wraps a DbHelper built for one DbEntity subclass and runs counts, queries, inserts, updates and
 * deletes against the table that entity names. Each write stamps the entity's timestamps before
 * the SQL runs, and updates and deletes match rows by the entity's id. SQLiteException is caught
 * and logged rather than thrown. When the adapter was built with logging on and the remote logger
 * is active, each write logs the entity afterwards. The single-argument write methods open the
 * writable database themselves, while the overloads taking an SQLiteDatabase run against a handle
 * the caller already holds.
 */
package app.usage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.logging.RemoteLogger;

public class DbAdapter {
    private final DbHelper helper;
    private final boolean logging;
    /**
     * The identity hash makes the tag distinct per adapter, so log lines from several adapters can
     * be told apart.
     */
    private final String tag = "DBAdapter@" + Integer.toHexString(hashCode());

    public DbAdapter(Context context, DbEntity entry) {
        this(context, entry, false);
    }

    public DbAdapter(Context context, DbEntity entry, boolean logging) {
        helper = new DbHelper(context, entry);
        System.currentTimeMillis();
        this.logging = logging;
    }

    public SQLiteDatabase readableDatabase() {
        return helper.getReadableDatabase();
    }

    public SQLiteDatabase writableDatabase() {
        return helper.getWritableDatabase();
    }

    public int updateEntry(DbEntity entry) {
        return updateEntry(entry, writableDatabase());
    }

    /**
     * Counts the rows of the entity's table through DatabaseUtils.queryNumEntries on the readable
     * database.
     */
    public long countEntries() {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), helper.getEntry().getTableName());
    }

    public Cursor queryAll() {
        return queryEntries(null, null, null, null, null);
    }

    /**
     * Returns a cursor already moved to its first row, which the caller must close, or null for an
     * empty result or an SQLiteException.
     */
    public Cursor queryEntries(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        try {
            Cursor c = readableDatabase().query(helper.getEntry().getTableName(), helper.getEntry().getColumns(), selection, selectionArgs, groupBy, having, orderBy);
            if (c != null) {
                if (c.moveToFirst()) {
                    return c;
                } else {
                    // An empty cursor is closed here, since the caller receives null and has
                    // nothing left to close.
                    c.close();
                }
            }
        } catch (SQLiteException se) {
            RemoteLogger.error("DBAdapter", se);
        }
        return null;
    }

    public Cursor queryLike(String columnName, String value) {
        if (columnName != null && value != null) {
            // Only the value is bound as an argument; the column name is pasted into the SQL, and
            // wildcards must be part of the value, for example "%cat%".
            return queryEntries(columnName + " LIKE ?", new String[]{value}, null, null, null);
        }
        return null;
    }

    public int deleteEntry(DbEntity entry) {
        return deleteEntry(entry, writableDatabase());
    }

    public void insertEntry(DbEntity entry) {
        insertEntry(entry, writableDatabase());
    }

    public int updateEntry(DbEntity entry, SQLiteDatabase database) {
        int updated = 0;
        try {
            // The new update time is set on the entity before the row is written, so the stored
            // row and the object agree.
            entry.updateTime = System.currentTimeMillis();
            // Matches exactly one id, for example "_id=5"; the result is the number of rows
            // changed, 0 when no row has that id or an SQLiteException was caught.
            updated = database.update(entry.getTableName(), entry.buildValues(), DbEntity.BaseColumn._id + "=" + entry.id, null);
        } catch (SQLiteException e) {
            RemoteLogger.error("DBAdapter", e);
        }
        if (logging) {
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(tag, "update: " + entry);
            }
        }
        return updated;
    }

    public int deleteEntry(DbEntity entry, SQLiteDatabase database) {
        int deleted = 0;
        try {
            System.currentTimeMillis();
            // An entity still holding id -1 matches no row and deletes nothing.
            deleted = database.delete(entry.getTableName(), DbEntity.BaseColumn._id + "=" + entry.id, null);
        } catch (SQLiteException e) {
            RemoteLogger.error("DBAdapter", e);
        }
        if (logging) {
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(tag, "delete: " + entry);
            }
        }
        return deleted;
    }

    public void insertEntry(DbEntity entry, SQLiteDatabase database) {
        try {
            // Insert and update times are set to the same moment before the values are built.
            entry.insertTime = entry.updateTime = System.currentTimeMillis();
            // The id becomes the new row id, or -1 when the insert fails; when an SQLiteException
            // is caught, the old id stays.
            entry.id = database.insert(entry.getTableName(), null, entry.buildValues());
        } catch (SQLiteException e) {
            RemoteLogger.error("DBAdapter", e);
        }
        if (logging) {
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(tag, "insert: " + entry);
            }
        }
    }
}
