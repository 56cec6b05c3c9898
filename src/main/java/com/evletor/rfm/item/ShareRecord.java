/*
 * Maps one share to a row of the "d2_db" table, with the base DbEntity columns first and then five
 * TEXT columns for the nested Item. Values go out through buildValues and come back through the
 * Cursor constructor or readFromCursor2, which fill the base fields before the Item fields. The
 * column names in COLUMNS, CREATE_TABLE and those methods all come from the Column enum, so a new
 * column has to be added in each of them.
 */
package com.evletor.rfm.item;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.RemoteLogger;
import app.usage.DbEntity;

public class ShareRecord extends DbEntity
{
	/**
	 * Holds the share-specific values, while the size and name are kept in the inherited itemSize
	 * and itemName fields.
	 */
	public final Item item = new Item();

	public static class Item
	{
		public String id;
		public String path;
		public String options;
		public String password;
		public String md5;

		@Override
		public String toString()
		{
			// Prints "***" in place of a password that is set, so logging a record shows only
			// whether one exists.
			return "Item{" +
					"id=" + id +
					", path='" + path + '\'' +
					", options=" + options + '\'' +
					", password='" + (password == null ? null : "***") + '\'' +
					", md5=" + md5 +
					'}';
		}
	}

	public enum Column
	{
		id,
		path,
		options,
		password,
		md5
	}

	private static final String[] COLUMNS;
	private static final String CREATE_TABLE = "(" +
			DbEntity.COLUMNS_SQL +
			"," + Column.id + " TEXT" +
			"," + Column.path + " TEXT" +
			"," + Column.options + " TEXT" +
			"," + Column.password + " TEXT" +
            "," + Column.md5 + " TEXT" +
			")";

	static
	{
		// Ten slots hold the first five base column names, then the five Column names in enum
		// order, so DbEntity.COLUMN_NAMES needs at least five entries.
		COLUMNS = new String[10];
		int i = 0;
		COLUMNS[i++] = DbEntity.COLUMN_NAMES[0];
		COLUMNS[i++] = DbEntity.COLUMN_NAMES[1];
		COLUMNS[i++] = DbEntity.COLUMN_NAMES[2];
		COLUMNS[i++] = DbEntity.COLUMN_NAMES[3];
		COLUMNS[i++] = DbEntity.COLUMN_NAMES[4];
		COLUMNS[i++] = Column.id.name();
		COLUMNS[i++] = Column.path.name();
		COLUMNS[i++] = Column.options.name();
		COLUMNS[i++] = Column.password.name();
        COLUMNS[i ] = Column.md5.name();

	}

	@Override
	public int getVersion()
	{
		return 1;
	}

	public ShareRecord()
	{
	}

	public ShareRecord(long itemSize, String itemName, String id, String path, String options, String password, String md5)
	{
		super.itemSize = itemSize;
		super.itemName = itemName;
		this.item.id = id;
		this.item.path = path;
		this.item.options = options;
		this.item.password = password;
		this.item.md5 = md5;
	}

	public ShareRecord(Cursor cursor)
	{
		readFromCursor2(cursor);
	}

	@Override
	public String getTableName()
	{
		return "d2_db";
	}

	@Override
	public String[] getColumns()
	{
		// Returns the shared static array itself, so changing an element changes it for every
		// record.
		return COLUMNS;
	}

	public void readFromCursor2(Cursor cursor)
	{
		readFromCursor(cursor);
		// Each column is looked up by name, so the cursor has to include every Column.
		item.id = cursor.getString(cursor.getColumnIndex(Column.id.name()));
		item.path = cursor.getString(cursor.getColumnIndex(Column.path.name()));
        item.options = cursor.getString(cursor.getColumnIndex(Column.options.name()));
		item.password = cursor.getString(cursor.getColumnIndex(Column.password.name()));
		item.md5 = cursor.getString(cursor.getColumnIndex(Column.md5.name()));
	}

	@Override
	public String getSchema()
	{
		return CREATE_TABLE;
	}

	/**
	 * update implementation
	 */
	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (RemoteLogger.isActive())
			RemoteLogger.debug("d2", "onUpgrade: " + oldVersion + "->" + newVersion);
		if (oldVersion < newVersion)
		{
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + getTableName());
	}

	/**
	 * insert implementation
	 */
	@Override
	public ContentValues buildValues()
	{
		// Starts from the base values, so one insert or update writes the whole row.
		ContentValues values = toContentValues();
		values.put(Column.id.name(), item.id);
		values.put(Column.path.name(), item.path);
		values.put(Column.options.name(), item.options);
		values.put(Column.password.name(), item.password);
        values.put(Column.md5.name(), item.md5);
		return values;
	}

	@Override
	public String toString()
	{
		return "Share" + item;
	}
}
