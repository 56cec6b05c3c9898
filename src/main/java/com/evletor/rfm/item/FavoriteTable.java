/*
 * Database row for one favorite: the base fields handled by DbEntity plus an id and a path held in
 * the nested Item. load and buildValues handle the base columns first and then these two extra
 * columns. getSchema and getColumns list the two extra columns after the first five base column
 * names. All four have to change together when a column is added.
 */
package com.evletor.rfm.item;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.usage.DbEntity;

import static app.logging.RemoteLogger.info;
import static app.logging.RemoteLogger.isActive;

public class FavoriteTable extends DbEntity {
    public final Item item = new Item();

    public FavoriteTable() {
    }

    /**
     * Size and name go to the base fields, while id and path go to the nested item.
     */
    public FavoriteTable(long size, String name, String id, String path) {
        itemSize = size;
        itemName = name;
        item.id = id;
        item.path = path;
    }

    public FavoriteTable(Cursor cursor) {
        load(cursor);
    }

    @Override
    public String getTableName() {
        return "d1_db";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String[] getColumns() {
        return columns;
    }

    /**
     * Base columns are read by readFromCursor, then id and path are read by column name.
     */
    public void load(Cursor cursor) {
        readFromCursor(cursor);
        item.id = cursor.getString(cursor.getColumnIndex(Column.id.name()));
        item.path = cursor.getString(cursor.getColumnIndex(Column.path.name()));
    }

    @Override
    public String getSchema() {
        return createStatement;
    }

    @Override
    public ContentValues buildValues() {
        // Starts from the base values and adds the two extra columns, matching the order that load
        // reads them.
        ContentValues values = toContentValues();
        values.put(Column.id.name(), item.id);
        values.put(Column.path.name(), item.path);
        return values;
    }

    @Override
    public String toString() {
        return "Favorite" + item;
    }

    private static final String createStatement
            = "(" + DbEntity.COLUMNS_SQL + "," + Column.id + " TEXT," + Column.path + " TEXT)";
    private static final String[] columns = new String[]{
            COLUMN_NAMES[0], COLUMN_NAMES[1], COLUMN_NAMES[2], COLUMN_NAMES[3], COLUMN_NAMES[4],
            Column.id.name(), Column.path.name(),
    };

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (isActive()) {
            info("d1", "onUpgrade: " + oldVersion + "->" + newVersion);
        }
        if (oldVersion >= newVersion) {
            db.execSQL("DROP TABLE IF EXISTS d1_db");
        }
    }

    public static class Item {
        public String id;
        public String path;

        @Override
        public String toString() {
            return "Item{" +
                    "id=" + id +
                    ", path='" + path + '\'' +
                    '}';
        }
    }

    /**
     * Column names come from the constant names, so renaming a constant renames the database
     * column in the schema, the column list, load and buildValues.
     */
    public enum Column {
        path, id
    }
}
