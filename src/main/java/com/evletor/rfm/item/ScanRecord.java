/*
 * Stores one indexed path as a database row. The path and time columns are added to the base
 * columns that DbEntity supplies. load and buildValues move only path and time. The temp column
 * exists in the schema, but its value is kept in memory and used only during a scan.
 */
package com.evletor.rfm.item;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.RemoteLogger;
import app.usage.DbEntity;

public class ScanRecord extends DbEntity
{
    public static class ScanItem
    {
        public String path;
        public long time;
        /**
         * Package-private and never persisted. It holds a candidate modification time until
         * ScanIndex.flushTimings decides whether to store it.
         */
        long temp;

        @Override
        public String toString()
        {
            return "Item{" +
                    "path='" + path + '\'' +
                    ", time=" + time +
                    ", temp=" + temp +
                    '}';
        }
    }

    public enum Column
    {
        path,
        time,
        temp
    }

    /**
     * Puts the base DbEntity column definitions first and then adds the three columns for this
     * table.
     */
    private static final String schema = "(" +
            COLUMNS_SQL + "," +
            Column.path + " TEXT," +
            Column.time + " INTEGER," +
            Column.temp + " INTEGER" +
            ")";

    /**
     * The five base column names come first and this table's three columns follow. getColumns
     * returns this array.
     */
    private static final String[] columns = new String[] {
            COLUMN_NAMES[0],
            COLUMN_NAMES[1],
            COLUMN_NAMES[2],
            COLUMN_NAMES[3],
            COLUMN_NAMES[4],
            Column.path.name(),
            Column.time.name(),
            Column.temp.name()
    };

    public final ScanItem item = new ScanItem();

    ScanRecord(String path,
               long time)
    {
        item.path = path;
        item.time = time;
    }

    /**
     * An empty record that ScanIndex passes to DbAdapter to describe the table.
     */
    ScanRecord()
    {
    }

    ScanRecord(Cursor cursor)
    {
        load(cursor);
    }

    @Override
    public String[] getColumns()
    {
        return columns;
    }

    public void load(Cursor cursor)
    {
        readFromCursor(cursor);
        // Columns are looked up by name, so the order of columns in the cursor does not matter.
        // temp is not read and stays 0.
        item.path = cursor.getString(cursor.getColumnIndex(Column.path.name()));
        item.time = cursor.getLong(cursor.getColumnIndex(Column.time.name()));
    }

    @Override
    public String getSchema()
    {
        return schema;
    }

    @Override
    public ContentValues buildValues()
    {
        ContentValues values = toContentValues();
        values.put(Column.path.name(), item.path);
        values.put(Column.time.name(), item.time);
        return values;
    }

    @Override
    public String toString()
    {
        return "Scan" + item;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db,
                             int oldVersion,
                             int newVersion)
    {
        if (RemoteLogger.isActive()) RemoteLogger.info("d3", "onUpgrade: " + oldVersion + "->" + newVersion);
        if (oldVersion >= newVersion) db.execSQL("DROP TABLE IF EXISTS d3_db");
    }

    @Override
    public String getTableName()
    {
        return "d3_db";
    }

    @Override
    public int getVersion()
    {
        return 1;
    }
}
