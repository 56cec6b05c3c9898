/*
 * Reads media store rows into name-value pairs for display. queryColumns looks up a file in the
 * files store and, from its media type, picks the image, audio or video store, or stays with the
 * basic file columns. It collects chosen columns into a list, skipping those that are absent or
 * null. column picks the typed getter from the cursor's reported field type, so values come back
 * as Double, String, Long, byte[] or null. Each per-store helper returns its cursor, so
 * queryColumns can close whichever cursor is open last.
 */
package com.evletor.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import app.logging.RemoteLogger;
import app.util.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one column name with its typed value; both fields are public and mutable.
 */
public class MediaColumn {
	public String name;
	public Object value;

	public MediaColumn(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return "MediaColumn{" +
				"name='" + name + '\'' +
				", value=" + value +
				'}';
	}

	/**
	 * Returns def when the column is absent from the cursor or its value is null.
	 */
	public static Object getValue(Cursor cursor, String column, Object def) {
		MediaColumn clm = column(cursor, column);
		Object value = (clm == null || clm.value == null) ? def : clm.value;
		return value;
	}

	/**
	 * Gets a string column.
	 * 
	 * @param cursor
	 *            Cursor positioned at required entry.
	 * @return The Media column.
	 */
	public static MediaColumn stringColumn(Cursor cursor, String column) {
		// Unlike column, these typed getters throw when the column name is not in the cursor.
		return new MediaColumn(column,
				cursor.getString(cursor.getColumnIndexOrThrow(column)));
	}

	/**
	 * Gets a blob column.
	 * 
	 * @param cursor
	 *            Cursor positioned at required entry.
	 * @return The Media column.
	 */
	public static MediaColumn blobColumn(Cursor cursor, String column) {
		return new MediaColumn(column,
				cursor.getBlob(cursor.getColumnIndexOrThrow(column)));
	}

	/**
	 * Gets a long column.
	 * 
	 * @param cursor
	 *            Cursor positioned at required entry.
	 * @return The Media column.
	 */
	public static MediaColumn longColumn(Cursor cursor, String column) {
		return new MediaColumn(column,
				cursor.getLong(cursor.getColumnIndexOrThrow(column)));
	}

	/**
	 * Gets a double column.
	 * 
	 * @param cursor
	 *            Cursor positioned at required entry.
	 * @return The Media column.
	 */
	public static MediaColumn doubleColumn(Cursor cursor, String column) {
		return new MediaColumn(column,
				cursor.getDouble(cursor.getColumnIndexOrThrow(column)));
	}

	/**
	 * Gets any column.
	 * 
	 * @param cursor
	 *            Cursor positioned at required entry.
	 * @return The Media column.
	 */
	public static MediaColumn column(Cursor cursor, String column) {
		int columnIndex;
		MediaColumn mediaColumn = null;
		// getColumnIndex returns -1 for an unknown name, and in that case null is returned instead
		// of an exception.
		if (-1 < ((columnIndex = cursor.getColumnIndex(column)))) {
			switch (cursor.getType(columnIndex)) {
			case Cursor.FIELD_TYPE_FLOAT:
				mediaColumn = doubleColumn(cursor, column);
				break;
			case Cursor.FIELD_TYPE_STRING:
				mediaColumn = stringColumn(cursor, column);
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				mediaColumn = longColumn(cursor, column);
				break;
			case Cursor.FIELD_TYPE_NULL:
				mediaColumn = new MediaColumn(column, null);
				break;
			case Cursor.FIELD_TYPE_BLOB:
				mediaColumn = blobColumn(cursor, column);
				break;
			}
		}
		return mediaColumn;
	}

	private static Cursor videoColumns(Context context, File file,
			List<MediaColumn> columns) {
		MediaColumn column;
		Cursor cursor = MediaScanner.VideoStore.queryByFile(context, file);
		// When no row is found the list stays empty, but the cursor is still returned so the
		// caller can close it.
		if (cursor != null && cursor.moveToFirst()) {
			addColumn(columns, column(cursor, Video.VideoColumns.MIME_TYPE));
			addColumn(columns, column(cursor, Video.VideoColumns.DATE_TAKEN));
			addColumn(columns, column(cursor, Video.VideoColumns.DATE_MODIFIED));
			addColumn(columns, column(cursor, Video.VideoColumns.SIZE));
			addColumn(columns, column(cursor, Video.VideoColumns.DURATION));
			addColumn(columns, column(cursor, Video.VideoColumns.BOOKMARK));
			addColumn(columns, column(cursor, Video.VideoColumns.RESOLUTION));
			addColumn(columns, column(cursor, Video.VideoColumns.LATITUDE));
			addColumn(columns, column(cursor, Video.VideoColumns.LONGITUDE));
			addColumn(columns, column(cursor, Video.VideoColumns.LANGUAGE));
			addColumn(columns, column(cursor, Video.VideoColumns.TITLE));
			addColumn(columns, column(cursor, Video.VideoColumns.ALBUM));
			// An artist equal to "<unknown>" is left out, along with absent or null ones.
			if (null != (column = column(cursor, Video.VideoColumns.ARTIST))
					&& null != column.value
					&& !column.value.equals("<unknown>")) {
				addColumn(columns, column);
			}
			addColumn(columns, column(cursor, Video.VideoColumns.CATEGORY));
			addColumn(columns, column(cursor, Video.VideoColumns.DESCRIPTION));
			addColumn(columns, column(cursor, Video.VideoColumns.TAGS));
		}
		return cursor;
	}

	public static void addColumn(List<MediaColumn> columns, MediaColumn column) {
		// Absent columns and null values are dropped, so the list holds only filled values.
		if (null != column && null != column.value) {
			columns.add(column);
		}
	}

	public static List<MediaColumn> queryColumns(Context context, File file) {
		// Stays null when the cursor is null, the file has no row, or its media type is none of
		// the five handled.
		List<MediaColumn> columns = null;
		Cursor cursor = MediaScanner.FileStore.queryByFile(context, file);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String mediaType = MediaScanner.getStringColumn(cursor, Files.FileColumns.MEDIA_TYPE);
					// Null becomes "" so the string switch does not throw; "" matches no case.
					if (mediaType == null) {
						mediaType = "";
					}
					// media_type: 0 none, 1 image, 2 audio, 3 video, 4 playlist
					switch (mediaType) {
					// Types 0 and 4 read basic columns from the files-store row itself.
					case "0":
					case "4":
						columns = new ArrayList<MediaColumn>();
						addBasicColumns(cursor, columns);
						break;
					case "1":
						// The files cursor is closed before it is replaced, and finally then
						// closes the store-specific cursor.
						cursor.close();
						columns = new ArrayList<MediaColumn>();
						cursor = imageColumns(context, file, columns);
						break;
					case "2":
						cursor.close();
						columns = new ArrayList<MediaColumn>();
						cursor = audioColumns(context, file, columns);
						break;
					case "3":
						cursor.close();
						columns = new ArrayList<MediaColumn>();
						cursor = videoColumns(context, file, columns);
						break;
					}
				}
			} catch (Exception e) {
				RemoteLogger.error("MediaColumn", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return columns;
	}

	private static Cursor imageColumns(Context context, File file,
			List<MediaColumn> columns) {

		Cursor cursor = MediaScanner.ImageStore.queryByFile(context, file);
		if (cursor != null && cursor.moveToFirst()) {
			addColumn(columns, column(cursor, Images.ImageColumns.MIME_TYPE));
			addColumn(columns, column(cursor, Images.ImageColumns.DATE_TAKEN));
			addColumn(columns, column(cursor, Images.ImageColumns.DATE_MODIFIED));
			addColumn(columns, column(cursor, Images.ImageColumns.SIZE));
			// Width and height are read only on API 16 or later. They are joined into one
			// "resolution" entry, such as "640x480", only when both are present.
			if (DeviceInfo.isApi16OrLater()) {
				MediaColumn width = column(cursor, Images.ImageColumns.WIDTH);
				MediaColumn height = column(cursor, Images.ImageColumns.HEIGHT);
				if (null != width && null != width.value && null != height
						&& null != height.value) {
					addColumn(columns, new MediaColumn(
							"resolution", width.value + "x"
									+ height.value));
				}
			}
			addColumn(columns,
					column(cursor, Images.ImageColumns.ORIENTATION));
			addColumn(columns, column(cursor, Images.ImageColumns.LATITUDE));
			addColumn(columns, column(cursor, Images.ImageColumns.LONGITUDE));
			addColumn(columns, column(cursor, Images.ImageColumns.TITLE));
			addColumn(columns,
					column(cursor, Images.ImageColumns.BUCKET_DISPLAY_NAME));
			addColumn(columns, column(cursor, Images.ImageColumns.DESCRIPTION));
		}
		return cursor;
	}

	private static Cursor audioColumns(Context context, File file,
			List<MediaColumn> columns) {
		MediaColumn column;
		Cursor cursor = MediaScanner.AudioStore.queryByFile(context, file);
		if (cursor != null && cursor.moveToFirst()) {
			addColumn(columns, column(cursor, Audio.AudioColumns.MIME_TYPE));
			addColumn(columns, column(cursor, Audio.AudioColumns.DATE_MODIFIED));
			addColumn(columns, column(cursor, Audio.AudioColumns.SIZE));
			addColumn(columns, column(cursor, Audio.AudioColumns.DURATION));
			addColumn(columns, column(cursor, Audio.AudioColumns.BOOKMARK));
			addColumn(columns, column(cursor, Audio.AudioColumns.TITLE));
			addColumn(columns, column(cursor, Audio.AudioColumns.ALBUM));
			if (null != (column = column(cursor, Audio.AudioColumns.ARTIST))
					&& null != column.value
					&& !column.value.equals("<unknown>")) {
				addColumn(columns, column);
			}
			addColumn(columns, column(cursor, Audio.AudioColumns.COMPOSER));
			addColumn(columns, column(cursor, Audio.AudioColumns.TRACK));
			addColumn(columns, column(cursor, Audio.AudioColumns.YEAR));
		}
		return cursor;
	}

	/**
	 * Reads from the files-store cursor already positioned by the caller, without running a new
	 * query.
	 */
	private static void addBasicColumns(Cursor cursor, List<MediaColumn> columns) {
		addColumn(columns, column(cursor, Files.FileColumns.MIME_TYPE));
		addColumn(columns, column(cursor, Files.FileColumns.DATE_MODIFIED));
		addColumn(columns, column(cursor, Files.FileColumns.SIZE));
		addColumn(columns, column(cursor, Files.FileColumns.TITLE));
	}
}
