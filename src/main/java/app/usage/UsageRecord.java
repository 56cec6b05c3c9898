/*
 * Usage statistics stored as one row per item in table usggsu, combining the shared base columns
 * with six usage columns held in a nested UsageItem. buildValues and loadFromCursor map UsageItem
 * fields to those columns by the UsageColumn names, in the same way the base class maps its own
 * fields. The schema string and column list built here are what DbHelper creates and DbAdapter
 * queries.
 */
package app.usage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.RemoteLogger;

/**
 * Usage statistics for a single item.
 */
public class UsageRecord extends DbEntity {

    /**
     * The constant names are the column names themselves, used both in the schema and in
     * ContentValues keys.
     */
    public static enum UsageColumn {name, count, time, next, days, temp}

    /**
     * Wraps the base columns and the usage columns in parentheses, giving the part after the table
     * name in DbHelper's CREATE TABLE statement.
     */
    private static final String CREATE_COLUMNS = "(" + COLUMNS_SQL + "," +
            UsageColumn.name + " TEXT," +
            UsageColumn.count + " INTEGER," +
            UsageColumn.time + " INTEGER," +
            UsageColumn.next + " INTEGER," +
            UsageColumn.days + " INTEGER," +
            UsageColumn.temp + " INTEGER)";
    // base columns followed by the usage columns
    private static final String[] ALL_COLUMNS = new String[]{
            COLUMN_NAMES[0],
            COLUMN_NAMES[1],
            COLUMN_NAMES[2],
            COLUMN_NAMES[3],
            COLUMN_NAMES[4],
            UsageColumn.name.name(),
            UsageColumn.count.name(),
            UsageColumn.time.name(),
            UsageColumn.next.name(),
            UsageColumn.days.name(),
            UsageColumn.temp.name(),
    };

    /**
     * Mutable holder for the usage values of one row; its fields default to null and 0 until
     * loaded or set.
     */
    public static class UsageItem {
        public String name;
        public long count;
        public long time;
        public long next;
        public long days;
        public long temp;

        @Override
        public String toString() {
            return "Item{" +
                    "name=" + name +
                    ", count=" + count +
                    ", time=" + time +
                    ", next=" + next +
                    ", days=" + days +
                    ", temp=" + temp +
                    '}';
        }
    }

    /**
     * Final, so a record keeps the same holder and callers change its fields in place.
     */
    public final UsageItem item = new UsageItem();

    public UsageRecord() {

    }

    @Override
    public String getTableName() {
        return "usggsu";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String[] getColumns() {
        return ALL_COLUMNS;
    }

    /**
     * Reads the base columns first, then the usage columns, all from the cursor's current row.
     */
    public void loadFromCursor(Cursor cursor) {
        super.readFromCursor(cursor);
        item.name = cursor.getString(cursor.getColumnIndex(UsageColumn.name.name()));
        item.count = cursor.getLong(cursor.getColumnIndex(UsageColumn.count.name()));
        item.time = cursor.getLong(cursor.getColumnIndex(UsageColumn.time.name()));
        item.next = cursor.getLong(cursor.getColumnIndex(UsageColumn.next.name()));
        item.days = cursor.getLong(cursor.getColumnIndex(UsageColumn.days.name()));
        item.temp = cursor.getLong(cursor.getColumnIndex(UsageColumn.temp.name()));
    }

    @Override
    public String getSchema() {
        return CREATE_COLUMNS;
    }

    @Override
    public ContentValues buildValues() {
        // Starts from the base values, which omit _id, and adds the six usage columns.
        ContentValues ret = super.toContentValues();
        ret.put(UsageColumn.name.name(), item.name);
        ret.put(UsageColumn.count.name(), item.count);
        ret.put(UsageColumn.time.name(), item.time);
        ret.put(UsageColumn.next.name(), item.next);
        ret.put(UsageColumn.days.name(), item.days);
        ret.put(UsageColumn.temp.name(), item.temp);
        return ret;
    }

    @Override
    public String toString() {
        return "Usage" + item;
    }

    /**
     * Fills the record from the current row, so the cursor must already be positioned, as
     * queryEntries returns it.
     */
    public UsageRecord(Cursor cursor) {
        loadFromCursor(cursor);
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.info("usg", "onUpgrade: " + oldVersion + "->" + newVersion);
        }
        // drop so the create table can be run
        if (oldVersion >= newVersion) {
            db.execSQL("DROP TABLE IF EXISTS usggsu");
        }
    }
}
