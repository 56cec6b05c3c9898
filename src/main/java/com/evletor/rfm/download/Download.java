/*
 * Persists one download's state as a row of the "dwllwd" table, with a mutable DownloadInfo
 * carrying the values and the open HTTP connection while a transfer runs. readFrom fills
 * DownloadInfo from a query row by column name, and buildValues writes the same fields back, so
 * both must stay in step with createColumns and columnNames. The folder is stored as its enum
 * ordinal and the two network flags as 0 or 1. disconnect locks on the final info object so that
 * releasing the connection can race safely with other code holding the same lock.
 */
package com.evletor.rfm.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.RemoteLogger;
import app.usage.DbEntity;

import com.evletor.rfm.item.SideMenu;

import java.io.Serializable;
import java.net.HttpURLConnection;

public class Download extends DbEntity {

	/**
	 * Each constant's name is the SQL column name in the schema, the column list, readFrom and
	 * buildValues, so renaming one renames the stored column; the data column holds the url.
	 */
	public enum Column {
		data,
		type,
		file,
		contentType,
		folder,
		tag,
		percent,
		size,
		bytes,
		msecStarted,
		msecStopped,
		wifi,
		cell
	}


	/**
	 * The data of a download.
	 */
	public static class DownloadInfo implements Serializable
	{
		public String	url;
		public String	type;
		public String	fileName;
		public String	contentType;
		/**
		 * Saved as the ordinal, so reordering SideMenu.Section changes what existing rows mean;
		 * ordinal 2 reads back as the third constant.
		 */
		public SideMenu.Section folder;
		/**
		 * DownloadManager.add sets this to the hash of url + "_" + fileName and uses it as the
		 * lookup key.
		 */
		public int		tag;
		public int		percent;
		public long		size;
		public long		bytes;
		public long		startedMillis;
		public long		stoppedMillis;
		public boolean	wifi;
		public boolean	cell;
		/**
		 * failed, completed, state and speed have no column, so a Download rebuilt from a cursor
		 * starts with false and 0 for them.
		 */
		public boolean	failed;
		public boolean	completed;
		public int		state;
		public float	speed;

		@Override
		public String toString()
		{
			final StringBuilder sb = new StringBuilder("Data{");
			sb.append("data='").append(url).append('\'');
			sb.append(", type='").append(type).append('\'');
			sb.append(", content='").append(contentType).append('\'');
			sb.append(", file='").append(fileName).append('\'');
			sb.append(", folder='").append(folder).append('\'');
			sb.append(", size=").append(size);
			sb.append(", bytes=").append(bytes);
			sb.append('}');
			return sb.toString();
		}
	}


	public final DownloadInfo info;
	/**
	 * Opened by Downloader.download and set back to null by disconnect.
	 */
	public		HttpURLConnection connection;

	/** Column definitions of the table. */
	private static final String createColumns =
		"(" + DbEntity.COLUMNS_SQL + "," +
		Column.data.name()			+ " TEXT,"		+
		Column.type.name()			+ " TEXT,"		+
		Column.file.name()			+ " TEXT,"		+
		Column.contentType.name()	+ " TEXT,"		+
		Column.folder.name()		+ " INTEGER,"	+
		Column.tag.name()			+ " INTEGER,"	+
		Column.percent.name()		+ " INTEGER,"	+
		Column.size.name()			+ " INTEGER,"	+
		Column.bytes.name()			+ " INTEGER,"	+
		Column.msecStarted.name()	+ " INTEGER,"	+
		Column.msecStopped.name()	+ " INTEGER,"	+
		Column.wifi.name()			+ " INTEGER,"	+
		Column.cell.name()			+ " INTEGER)";

	/** All columns used by this entity. */
	private static final String[] columnNames = new String[] {
		DbEntity.COLUMN_NAMES[0],
		DbEntity.COLUMN_NAMES[1],
		DbEntity.COLUMN_NAMES[2],
		DbEntity.COLUMN_NAMES[3],
		DbEntity.COLUMN_NAMES[4],
		Column.data.name(),
		Column.type.name(),
		Column.file.name(),
		Column.contentType.name(),
		Column.folder.name(),
		Column.tag.name(),
		Column.percent.name(),
		Column.size.name(),
		Column.bytes.name(),
		Column.msecStarted.name(),
		Column.msecStopped.name(),
		Column.wifi.name(),
		Column.cell.name()
	};


	/**
	 * Creates a download for the given data.
	 */
	public Download(DownloadInfo info)
	{
		this.info = info;
	}

	/**
	 * Database constructor.
	 */
	public Download()
	{
		// DownloadManager passes an instance made here to DbAdapter to describe the table.
		this(new DownloadInfo());
	}

	/**
	 * Database constructor.
	 */
	Download(Cursor cursor)
	{
		this(new DownloadInfo());
		// Runs after info exists, because readFrom writes into it.
		readFrom(cursor);
	}

	@Override
	public String getTableName()
	{
		return "dwllwd";
	}

	/** All columns used by this entity. */
	@Override
	public String[] getColumns() {
		return columnNames;
	}

	/**
	 * Update an entity with Cursor data
	 * @param cursor The cursor that holds the data.
	 */
	public void readFrom(Cursor cursor) {
		// The inherited columns are read first; the rest are fetched by name, so their position in
		// columnNames does not matter.
		readFromCursor(cursor);

		
		info.url			= cursor.getString(	cursor.getColumnIndex(Column.data.name()));
		info.type			= cursor.getString(	cursor.getColumnIndex(Column.type.name()));
		info.fileName		= cursor.getString(	cursor.getColumnIndex(Column.file.name()));
		info.contentType	= cursor.getString(	cursor.getColumnIndex(Column.contentType.name()));
		// An ordinal beyond the current enum size throws ArrayIndexOutOfBoundsException.
		info.folder			= SideMenu.Section.values()[cursor.getInt(cursor.getColumnIndex(Column.folder.name()))];
		info.tag			= cursor.getInt(	cursor.getColumnIndex(Column.tag.name()));
		info.percent		= cursor.getInt(	cursor.getColumnIndex(Column.percent.name()));
		info.size			= cursor.getLong(	cursor.getColumnIndex(Column.size.name()));
		info.bytes			= cursor.getLong(	cursor.getColumnIndex(Column.bytes.name()));
		info.startedMillis	= cursor.getLong(	cursor.getColumnIndex(Column.msecStarted.name()));
		info.stoppedMillis	= cursor.getLong(	cursor.getColumnIndex(Column.msecStopped.name()));
		// Any non-zero stored integer reads as true.
		info.wifi			= cursor.getInt(	cursor.getColumnIndex(Column.wifi.name())) != 0;
		info.cell			= cursor.getInt(	cursor.getColumnIndex(Column.cell.name())) != 0;
	}

	/** The table version for upgrade. */
	@Override
	public int getVersion()
	{
		return 1;
	}

	/** @return The column definitions of the table. */
	@Override
	public String getSchema()
	{
		return createColumns;
	}

	/** Upgrade to a new database version. */
	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(RemoteLogger.isActive())	RemoteLogger.info("dwl", "onUpgrade: " + oldVersion + "->" + newVersion);

		// Drop old version.
		if(oldVersion >= newVersion) {
			db.execSQL("DROP TABLE IF EXISTS dwllwd");
		}
	}

	/**
	 * Build a ContentValues for this entity.
	 */
	@Override
	public ContentValues buildValues()
	{
		// Starts from the inherited column values so the entity's own columns are added to them.
		ContentValues args = this.toContentValues();

		args.put(Column.data.name(),		info.url);
		args.put(Column.type.name(),		info.type);
		args.put(Column.file.name(),		info.fileName);
		args.put(Column.contentType.name(),	info.contentType);
		// Throws NullPointerException if folder was never set.
		args.put(Column.folder.name(),		info.folder.ordinal());
		args.put(Column.tag.name(),			info.tag);
		args.put(Column.percent.name(),		info.percent);
		args.put(Column.size.name(),		info.size);
		args.put(Column.bytes.name(),		info.bytes);
		args.put(Column.msecStarted.name(),	info.startedMillis);
		args.put(Column.msecStopped.name(),	info.stoppedMillis);
		args.put(Column.wifi.name(),		info.wifi	? 1 : 0);
		args.put(Column.cell.name(),		info.cell	? 1 : 0);

		return args;
	}

	/** Disconnects and releases the current connection. */
	public void disconnect()
	{
		// Locking on the final info object serializes callers; nulling the field makes a second
		// call do nothing.
		synchronized (this.info) {
			if(null != this.connection) {
				this.connection.disconnect();
				this.connection = null;
			}
		}
	}

	/**
	 * @return A string representation of this instance.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Download{");
		sb.append("data=").append(info);
		sb.append('}');
		return sb.toString();
	}
}
