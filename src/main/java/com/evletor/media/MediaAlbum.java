/*
 * Builds per-album summaries from the system media store. Each query method clears the caller's
 * list and map, then walks every row of a store cursor and skips rows without a path. It groups
 * existing files into MediaAlbum entries keyed by an id, and accumulate adds each row's count,
 * size, duration and newest date. Rows whose file no longer exists are collected and deleted from
 * the same store after the cursor is closed. The list keeps albums in first-seen order while the
 * map gives lookup by id, and each method returns the summed size of all albums.
 */
package com.evletor.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import app.logging.RemoteLogger;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Summary of one album. The hidden, count, totalSize, duration, lastModified and icons[0] fields
 * are mutable because accumulate grows them row by row.
 */
public class MediaAlbum {
	final public String id;
	final public String type;
	public boolean hidden;
	final public String name;
	final public String mimeType;
	/**
	 * True when the name starts with a dot; such albums stay hidden whatever files they hold.
	 */
	final public boolean dotName;
	public int count;
	public long totalSize;
	public long duration;
	public long lastModified;
	/**
	 * icons[0] holds the media store _ID of the newest row seen, used as the album's icon.
	 */
	final public long[] icons = { 0, 0, 0 };

	// //////////////////////////////////////////////////////////////////////////
	// STATIC
	// //////////////////////////////////////////////////////////////////////////
	public static long queryFileAlbums(Context context, List<MediaAlbum> albums, Map<String, MediaAlbum> albumMap) {
		final String logTag = "JSMediaAlbum";
		albums.clear();
		albumMap.clear();
		long totalSize = 0;
		long ms = System.currentTimeMillis();
		Cursor cursor = MediaScanner.FileStore.queryFilesSince(context, 0, false, false);
		if (cursor != null) {
			if (RemoteLogger.isActive()) {
				RemoteLogger.verbose(logTag, "Timing query files db " + cursor.getCount() + " " + (System.currentTimeMillis() - ms)
						+ "ms");
			}
			// Deletion waits until the cursor is closed, so the store is not changed while it is
			// being iterated.
			List<File> missing = new ArrayList<File>();
			String path, id, mimeType, formatName;
			File file;
			try {
				if (cursor.moveToFirst()) {
					do {
						path = MediaScanner.getStringColumn(cursor, MediaStore.Files.FileColumns.DATA);
						if (path != null) {
							file = new File(path);
							if (file.exists()) {
								// Directories are skipped rather than counted.
								if (!file.isDirectory()) {
									mimeType = MediaScanner.getStringColumn(cursor, MediaStore.Files.FileColumns.MIME_TYPE);
									// A null or empty MIME type falls back to a guess made from
									// the file path.
									if (mimeType == null || mimeType.isEmpty()) {
										mimeType = MimeTypes.guessMimeType(file.getPath());
									}
									formatName = MimeTypes.getFormatName(mimeType, file);
									// Files are grouped by MIME type and format, not by folder, so
									// every file that maps to the same key lands in one album
									// whatever directory it is in.
									id = MimeTypes.toKey(mimeType, formatName);
									if (albumMap.containsKey(id)) {
										accumulate(albumMap.get(id), cursor, file);
									} else {
										MediaAlbum album = createFilesAlbum(id, formatName, mimeType);
										accumulate(album, cursor, file);
										albums.add(album);
										albumMap.put(id, album);
									}
								}
							} else {
								missing.add(file);
							}
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				// An exception in the middle of the scan is logged, and the albums built so far
				// are kept and still returned.
				RemoteLogger.warn(logTag, e);
			} finally {
				cursor.close();
			}
			if (!missing.isEmpty()) {
				// One failing delete stops the remaining deletions; the error is logged and the
				// method carries on.
				try {
					for (File file2 : missing) {
						MediaScanner.FileStore.delete(context, file2);
					}
					missing.clear();
				} catch (Exception e) {
					RemoteLogger.warn(logTag, e);
				}
			}
		}
		// The total is summed from the albums after the scan, so it also holds when the scan
		// stopped early; with a null cursor it is 0.
		for (MediaAlbum album : albums) {
			totalSize += album.totalSize;
		}
		return totalSize;
	}

	public static long queryVideoAlbums(Context context, List<MediaAlbum> albums, Map<String, MediaAlbum> albumMap) {
		final String logTag = "JSMediaAlbum";
		albums.clear();
		albumMap.clear();
		long totalSize = 0;
		long ms = System.currentTimeMillis();
		Cursor cursor = MediaScanner.VideoStore.queryAll(context);
		if (cursor != null) {
			if (RemoteLogger.isActive()) {
				RemoteLogger.verbose(logTag, "Timing query video db " + cursor.getCount() + " " + (System.currentTimeMillis() - ms)
						+ "ms");
			}
			List<File> missing = new ArrayList<File>();
			String path, id;
			File file;
			try {
				if (cursor.moveToFirst()) {
					do {
						path = MediaScanner.getStringColumn(cursor, MediaStore.Video.VideoColumns.DATA);
						if (path != null) {
							file = new File(path);
							if (file.exists()) {
								// Videos are grouped by the bucket id of their folder.
								id = MediaScanner.getStringColumn(cursor, MediaStore.Video.VideoColumns.BUCKET_ID);
								if (albumMap.containsKey(id)) {
									accumulate(albumMap.get(id), cursor, file);
								} else {
									MediaAlbum album = createVideoAlbum(id, cursor);
									accumulate(album, cursor, file);
									albums.add(album);
									albumMap.put(id, album);
								}
							} else {
								missing.add(file);
							}
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				RemoteLogger.warn(logTag, e);
			} finally {
				cursor.close();
			}
			if (!missing.isEmpty()) {
				try {
					for (File file2 : missing) {
						MediaScanner.VideoStore.delete(context, file2);
					}
					missing.clear();
				} catch (Exception e) {
					RemoteLogger.warn(logTag, e);
				}
			}
		}
		for (MediaAlbum album : albums) {
			totalSize += album.totalSize;
		}
		return totalSize;
	}

	public static long queryAudioAlbums(Context context, List<MediaAlbum> albums, Map<String, MediaAlbum> albumMap) {
		final String logTag = "JSMediaAlbum";
		albums.clear();
		albumMap.clear();
		long totalSize = 0;
		long ms = System.currentTimeMillis();
		Cursor cursor = MediaScanner.AudioStore.queryAll(context);
		if (cursor != null) {
			if (RemoteLogger.isActive()) {
				RemoteLogger.verbose(logTag, "Timing query audio db " + cursor.getCount() + " "
						+ (System.currentTimeMillis() - ms) + "ms");
			}
			List<File> missing = new ArrayList<File>();
			String path, id;
			File file;
			try {
				if (cursor.moveToFirst()) {
					do {
						path = MediaScanner.getStringColumn(cursor, MediaStore.Audio.AudioColumns.DATA);
						if (path != null) {
							file = new File(path);
							if (file.exists()) {
								// Audio is grouped by the numeric album id turned into text, so an
								// album id of 42 becomes the key "42".
								id = MediaScanner.getLongColumn(cursor, MediaStore.Audio.AudioColumns.ALBUM_ID) + "";
								if (albumMap.containsKey(id)) {
									accumulate(albumMap.get(id), cursor, file);
								} else {
									MediaAlbum album = createAudioAlbum(id, cursor);
									accumulate(album, cursor, file);
									albums.add(album);
									albumMap.put(id, album);
								}
							} else {
								missing.add(file);
							}
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				RemoteLogger.warn(logTag, e);
			} finally {
				cursor.close();
			}
			if (!missing.isEmpty()) {
				try {
					for (File file2 : missing) {
						MediaScanner.AudioStore.delete(context, file2);
					}
					missing.clear();
				} catch (Exception e) {
					RemoteLogger.warn(logTag, e);
				}
			}
		}
		for (MediaAlbum album : albums) {
			totalSize += album.totalSize;
		}
		return totalSize;
	}

	public static long queryImageAlbums(Context context, List<MediaAlbum> albums, Map<String, MediaAlbum> albumMap) {
		final String logTag = "JSMediaAlbum";
		albums.clear();
		albumMap.clear();
		long totalSize = 0;
		long ms = System.currentTimeMillis();
		Cursor cursor = MediaScanner.ImageStore.queryAll(context);
		if (cursor != null) {
			if (RemoteLogger.isActive()) {
				RemoteLogger.verbose(logTag, "Timing query image db " + cursor.getCount() + " " + (System.currentTimeMillis() - ms)
						+ "ms");
			}
			List<File> missing = new ArrayList<File>();
			String path, id;
			File file;
			try {
				if (cursor.moveToFirst()) {
					do {
						path = MediaScanner.getStringColumn(cursor, MediaStore.Images.ImageColumns.DATA);
						if (path != null) {
							file = new File(path);
							if (file.exists()) {
								// Images are grouped by the bucket id of their folder, as videos
								// are.
								id = MediaScanner.getStringColumn(cursor, MediaStore.Images.ImageColumns.BUCKET_ID);
								if (albumMap.containsKey(id)) {
									accumulate(albumMap.get(id), cursor, file);
								} else {
									MediaAlbum album = createImageAlbum(id, cursor);
									accumulate(album, cursor, file);
									albums.add(album);
									albumMap.put(id, album);
								}
							} else {
								missing.add(file);
							}
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				RemoteLogger.warn(logTag, e);
			} finally {
				cursor.close();
			}
			if (!missing.isEmpty()) {
				try {
					for (File file2 : missing) {
						MediaScanner.ImageStore.delete(context, file2);
					}
					missing.clear();
				} catch (Exception e) {
					RemoteLogger.warn(logTag, e);
				}
			}
		}
		for (MediaAlbum album : albums) {
			totalSize += album.totalSize;
		}
		return totalSize;
	}

	// //////////////////////////////////////////////////////////////////////////
	// PUBLIC
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public String toString() {
		return "MediaAlbum{" +
				"id=" + id +
				", type='" + type + '\'' +
				", hidden=" + hidden +
				", name='" + name + '\'' +
				", count=" + count +
				", size=" + totalSize +
				", time=" + lastModified +
				", icon1=" + icons[0] +
				", icon2=" + icons[1] +
				", icon3=" + icons[2] +
				'}';
	}

	// //////////////////////////////////////////////////////////////////////////
	// PRIVATE
	// //////////////////////////////////////////////////////////////////////////
	private MediaAlbum(String id, String type, String name, String mimeType) {
		this.id = id;
		this.type = type;
		// A null or empty name becomes "unknown", which also keeps charAt(0) below from failing on
		// an empty string.
		this.name = (name == null || name.isEmpty()) ? "unknown" : name;
		this.mimeType = mimeType;
		dotName = this.name.charAt(0) == '.';
		// Albums start hidden, and accumulate clears the flag once it finds a visible file.
		hidden = true;
	}

	/**
	 * For files albums the name is the format name, not a folder name.
	 */
	private static MediaAlbum createFilesAlbum(String id, String folderName, String mimeType) {
		return new MediaAlbum(id, "files", folderName, mimeType);
	}

	private static MediaAlbum createImageAlbum(String id, Cursor cursor) {
		return new MediaAlbum(id, "image",
				MediaScanner.getStringColumn(cursor, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME),
				MediaScanner.getStringColumn(cursor, MediaStore.Images.ImageColumns.MIME_TYPE));
	}

	private static MediaAlbum createVideoAlbum(String id, Cursor cursor) {
		return new MediaAlbum(id, "video",
				MediaScanner.getStringColumn(cursor, MediaStore.Video.VideoColumns.ALBUM),
				MediaScanner.getStringColumn(cursor, MediaStore.Video.VideoColumns.MIME_TYPE));
	}

	private static MediaAlbum createAudioAlbum(String id, Cursor cursor) {
		return new MediaAlbum(id, "audio",
				MediaScanner.getStringColumn(cursor, MediaStore.Audio.AudioColumns.ALBUM),
				MediaScanner.getStringColumn(cursor, MediaStore.Audio.AudioColumns.MIME_TYPE));
	}

	private static void accumulate(MediaAlbum album, Cursor cursor, File file) {
		// Once any file is neither hidden nor on a private path, the album turns visible and this
		// check never runs again. Dot-named albums never turn visible.
		if (album.hidden && !album.dotName) {
			album.hidden = file.isHidden() || FileUtils.isPrivatePath(file);
		}
		album.count += 1;
		album.totalSize += MediaScanner.getLongColumn(cursor, MediaStore.MediaColumns.SIZE);
		// Only video and audio albums add durations, and a missing duration counts as 0.
		switch (album.type) {
		case "video":
			album.duration += MediaScanner.getLongColumnOr(cursor, MediaStore.Video.VideoColumns.DURATION, 0);
			break;
		case "audio":
			album.duration += MediaScanner.getLongColumnOr(cursor, MediaStore.Audio.AudioColumns.DURATION, 0);
			break;
		}
		// DATE_MODIFIED is in seconds, so multiplying by 1000 gives milliseconds; for example,
		// 1700000000 becomes 1700000000000.
		long dateModified = MediaScanner.getLongColumn(cursor, MediaStore.MediaColumns.DATE_MODIFIED) * 1000;
		// Only a strictly newer row replaces the date and the icon, so on a tie the first row seen
		// keeps the icon.
		if (album.lastModified < dateModified) {
			album.lastModified = dateModified;
			album.icons[0] = MediaScanner.getLongColumn(cursor, MediaStore.MediaColumns._ID);
		} else if (album.icons[0] == 0) {
			album.icons[0] = MediaScanner.getLongColumn(cursor, MediaStore.MediaColumns._ID);
		}
	}
}
