/*
 * Base for rows stored through DbAdapter. It fixes five shared columns: the row id, insert and
 * update times, a size and a name. It supplies their SQL and names and reads and writes them. Each
 * subclass names its table, version, full column list and schema, and adds its own values on top.
 */
package app.usage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public abstract class DbEntity implements Serializable {


    public static enum BaseColumn {_id, _tsInsert, _tsUpdate, _itemSize, _itemName}

    /**
     * A column list with no surrounding parentheses, so a subclass can append its own columns and
     * wrap the whole list.
     */
    protected static final String COLUMNS_SQL =
            BaseColumn._id
                    + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    BaseColumn._tsInsert + " INTEGER," +
                    BaseColumn._tsUpdate + " INTEGER," +
                    BaseColumn._itemSize + " INTEGER," +
                    BaseColumn._itemName + " TEXT";

    /**
     * Names in the same order as BaseColumn, so subclasses can copy them by index.
     */
    protected static final String[] COLUMN_NAMES = new String[]{
            BaseColumn._id.name(),
            BaseColumn._tsInsert.name(),
            BaseColumn._tsUpdate.name(),
            BaseColumn._itemSize.name(),
            BaseColumn._itemName.name()
    };

    /**
     * Stays -1 until an insert assigns the row id.
     */
    public long id = -1;
    public long insertTime = 0;
    public long updateTime = 0;

    // extras
    public long itemSize = 0;
    public String itemName = "";

    public abstract String getTableName();

    public abstract int getVersion();

    public abstract String[] getColumns();

    public abstract String getSchema();

    public abstract ContentValues buildValues();

    public abstract void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Each base column must be in the cursor's projection, since columns are looked up by name in
     * the current row.
     */
    protected void readFromCursor(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(BaseColumn._id.name()));
        this.insertTime = cursor.getLong(cursor.getColumnIndex(BaseColumn._tsInsert.name()));
        this.updateTime = cursor.getLong(cursor.getColumnIndex(BaseColumn._tsUpdate.name()));
        this.itemSize = cursor.getLong(cursor.getColumnIndex(BaseColumn._itemSize.name()));
        this.itemName = cursor.getString(cursor.getColumnIndex(BaseColumn._itemName.name()));
    }

    /**
     * Leaves out _id, so an insert lets the autoincrement key assign it and an update never
     * changes a row's id.
     */
    protected ContentValues toContentValues() {
        ContentValues ret = new ContentValues();
        ret.put(BaseColumn._tsInsert.name(), insertTime);
        ret.put(BaseColumn._tsUpdate.name(), updateTime);
        ret.put(BaseColumn._itemSize.name(), itemSize);
        ret.put(BaseColumn._itemName.name(), itemName);
        return ret;
    }
}
