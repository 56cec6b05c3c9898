/*
 * Opens the SQLite database for one DbEntity, naming the database file after the entity's table
 * and versioning it by the entity's version. Creation runs the entity's schema, and an upgrade
 * first lets the entity change its table and then runs creation again.
 */
package app.usage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.logging.RemoteLogger;

public class DbHelper extends SQLiteOpenHelper {
    private final DbEntity entry;
    private final String tag = "DBHelper@" + Integer.toHexString(hashCode());

    public DbHelper(Context context, DbEntity entry) {
        super(context, entry.getTableName(), null, entry.getVersion());
        this.entry = entry;
    }

    public DbEntity getEntry() {
        return entry;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onCreate " + entry);
        }
        // IF NOT EXISTS makes this safe to run again from onUpgrade when the table was kept.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + entry.getTableName() + " " + entry.getSchema());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onUpgrade " + oldVersion + " to " + newVersion);
        }
        entry.upgradeTable(db, oldVersion, newVersion);
        // Recreates the table when upgradeTable dropped it, and leaves an existing table
        // untouched.
        onCreate(db);
    }
}
