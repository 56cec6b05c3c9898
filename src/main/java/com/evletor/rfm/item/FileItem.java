/*
 * Wraps either a local file or a content Intent as a list item, filling its title, album or folder
 * label, MIME type, media id and key from the media store. The File constructor reads basic file
 * attributes and then calls scan. scan looks up the generic files table and, for video, audio or
 * image rows, queries the matching store again for richer columns. Only after that are the MIME
 * fallback, viewability, icon choice and preview key computed, since these read mediaType, scanned
 * and mediaId. scanState records whether a current store row was found, and loadThumbnail reads it
 * to decide whether a thumbnail fetch is worth trying.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evletor.android.rfm.R;
import com.evletor.media.MediaColumn;
import com.evletor.media.MediaScanner;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.server.StorageManager;

import app.logging.RemoteLogger;
import app.util.FileUtils;

import java.io.File;

/**
 * File and file info
 */
public class FileItem extends Item
{
	public final File file;
	private String permissions;
	private String fileName;
	public long duration;
	public Bitmap thumbnail;
	public String mimeType2 = "";
	public String mediaType;
	public final FileIcons.IconInfo iconInfo;
	public boolean plainFile;
	public String iconKey = null;
	private long mediaId;
	/**
	 * Stays -1 unless the file exists and is not a directory, so getSize reports -1 for a
	 * directory or a missing file.
	 */
	private long size = -1;
	/**
	 * volatile, so a state written on one thread is seen by others; scan resets it to CANCELLED
	 * and then may move it to NEEDED or SCANNED.
	 */
	volatile ScanState scanState;
	private String title;

	/**
	 * CANCELLED means no lookup was done or the thumbnail fetch gave up; NEEDED means there was no
	 * store row, or the row did not match the file; SCANNED means a matching row was applied.
	 */
	enum ScanState
	{
		CANCELLED,
		NEEDED,
		SCANNING,
		SCANNED,
	}

	/**
	 * Builds an item from an Intent's data URI, with no backing File. It uses the Intent's type,
	 * or one derived from the URI when the type is absent; title is the URI's last segment and
	 * typeLabel its host. scanState starts CANCELLED, so loadThumbnail returns at once for these
	 * items.
	 */
	public FileItem(@NonNull Intent intent, boolean selectable, boolean clabel)
	{
		super(Item.ItemKind.FILE, selectable, clabel);
		file = null;
		uri = intent.getData();
		mimeType2 = intent.getType();
		if ((mimeType2 == null)) mimeType2 = MimeTypes.getMimeType(uri);
		mediaType = MimeTypes.normalizeMimeType(mimeType2);
		loaded = "audio".equals(mediaType);
		fileName = uri.getLastPathSegment();
		mediaId = -1;
		scanState = ScanState.CANCELLED;
		title = fileName;
		typeLabel = uri.getHost();
		iconInfo = FileIcons.forFile(mediaType, MimeTypes.getSubType(mimeType2), null);
		iconKey = iconInfo.label;
		if (paths != null)
			initPreviewKeys(this);
		if (icons != null)
			assignIconIds(this);
	}

	/**
	 * The order matters here: scan must run before the MIME fallback and the icon steps, because
	 * it may set mimeType2, mediaType, mediaId and scanned, and those steps read them.
	 */
	public FileItem(@NonNull Context context, @NonNull File file, boolean selectable, boolean clabel)
	{
		super(Item.ItemKind.FILE, selectable, clabel);
		this.file = file;
		fileName = file.getName();
		permissions = permissionString(file);
		dateModified = file.lastModified();
		if (file.exists() && !file.isDirectory()) size = file.length();
		scan(context, this);
		// Guesses the type from the path when the store gave none, for example when the file has
		// no row or when scan skipped a directory.
		if ((mimeType2 == null) || mimeType2.isEmpty())
		{
			mimeType2 = MimeTypes.guessMimeType(file.getPath());
			mediaType = MimeTypes.normalizeMimeType(mimeType2);
		}
		loaded = "audio".equals(mediaType);
		markViewable(this);
		iconInfo = FileIcons.forFile(mediaType, MimeTypes.getSubType(mimeType2), file);
		iconKey = iconInfo.label;
		if (paths != null)
			initPreviewKeys(this);
		if (icons != null)
			assignIconIds(this);
	}

	/**
	 * Sets enabled to true for media types other than video, audio, image and text, and for
	 * application types only when the subtype is json, pdf, xml or javascript. Every other case
	 * leaves enabled untouched, and directories return before any change.
	 */
	private static void markViewable(FileItem item)
	{
		if (item.isDirectory())
			return;
		switch (item.mediaType)
		{
			case "video":
			case "audio":
			case "image":
			case "text":
				break;
			case "application":
				// getTitle returns mimeType2, so for application/pdf the subtype checked is pdf.
				switch (MimeTypes.getSubType(item.getTitle()))
				{
					case "json":
					case "pdf":
					case "xml":
					case "javascript":
						item.enabled = true;
						break;
				}
				break;
			default:
				item.enabled = true;
				break;
		}
	}

	/**
	 * Fills three icon ids: slot 0 holds the type icon chosen by FileIcons, and slots 1 and 2 hold
	 * a pair per media kind. Directories get folder icons and everything else gets file icons; the
	 * file branch also marks the item as a plain file.
	 */
	private static void assignIconIds(@NonNull FileItem fileItem)
	{
		@NonNull final Item.IconIds icons = fileItem.icons;
		icons.ids = new int[3];
		icons.ids[0] = fileItem.iconInfo.resId;
		switch (fileItem.mediaType)
		{
			case "video":
				fileItem.icons.ids[1] = R.drawable.ic_icon_video_w;
				fileItem.icons.ids[2] = R.drawable.ic_icon_video;
				break;
			case "audio":
				fileItem.icons.ids[1] = R.drawable.ic_icon_audio_w;
				fileItem.icons.ids[2] = R.drawable.ic_icon_audio;
				break;
			case "image":
				fileItem.icons.ids[1] = R.drawable.ic_icon_image_w;
				fileItem.icons.ids[2] = R.drawable.ic_icon_image;
				break;
			default:
				if ((fileItem.file != null) && fileItem.file.isDirectory())
				{
					fileItem.icons.ids[1] = R.drawable.ic_icon_folder_w;
					fileItem.icons.ids[2] = R.drawable.ic_icon_folder_i;
				} else
				{
					fileItem.plainFile = true;
					fileItem.icons.ids[1] = R.drawable.ic_icon_file_w;
					fileItem.icons.ids[2] = R.drawable.ic_icon_file_i;
				}
				break;
		}
	}

	/**
	 * A scanned item gets a generated key, such as ico/image/42 for mediaType image and mediaId
	 * 42. Any other item uses the FileIcons asset path, and for non-media types plainFile is true
	 * only when a File is present and is not a directory.
	 */
	private static void initPreviewKeys(FileItem fileItem)
	{
		@NonNull final Item.IconPaths iconPaths = fileItem.paths;
		iconPaths.paths = new String[1];
		if (fileItem.scanned)
			iconPaths.paths[0] = "ico/" + fileItem.mediaType + "/" + fileItem.mediaId;
		else
		{
			iconPaths.paths[0] = fileItem.iconInfo.assetPath;
			switch (fileItem.mediaType)
			{
				case "audio":
				case "video":
				case "image":
					break;
				default:
					File f = fileItem.file;
					fileItem.plainFile = (f != null) && !f.isDirectory();
			}
		}
	}

	@NonNull
	private static String permissionString(@NonNull File file)
	{
		// Builds a four-character mode string, for example _rw_ for a readable, writable,
		// non-executable regular file.
		String perm = file.isDirectory() ? "d" : "_";
		perm += file.canRead() ? "r" : "_";
		perm += file.canWrite() ? "w" : "_";
		perm += file.canExecute() ? "x" : "_";
		return perm;
	}

	/**
	 * Get media information from database (on storage).
	 */
	@Nullable
	private static Cursor queryAudio(Context context, @NonNull FileItem fileItem)
	{
		// Copies the audio row's id, title, album, artist and duration, falling back to the
		// display names of the file and its parent folder when a column is missing. An artist of
		// <unknown> is cleared to null, and the cursor is returned open for scan to close.
		Cursor cursor = MediaScanner.AudioStore.queryByFile(context, fileItem.file);
		if (cursor.moveToFirst())
		{
			fileItem.scanned = true;
			fileItem.mediaId = MediaScanner.getLongColumn(cursor, android.provider.MediaStore.Audio.AudioColumns._ID);
			fileItem.key = StorageManager.encodePath(fileItem.mediaType, fileItem.mediaId);
			fileItem.title = "" + MediaColumn.getValue(cursor, android.provider.MediaStore.Audio.AudioColumns.TITLE, FileUtils.getDisplayName(fileItem.file));
			fileItem.uri = MediaScanner.AudioStore.uriForId(fileItem.mediaId);
			fileItem.typeLabel = "" + MediaColumn.getValue(cursor, android.provider.MediaStore.Audio.AudioColumns.ALBUM, FileUtils.getDisplayName(fileItem.file.getParentFile()));
			fileItem.subtitle = "" + MediaColumn.getValue(cursor, android.provider.MediaStore.Audio.AudioColumns.ARTIST, "");
			fileItem.duration = (Long) MediaColumn.getValue(cursor, android.provider.MediaStore.Audio.AudioColumns.DURATION, 0L);
			if (fileItem.subtitle.equals("<unknown>"))
				fileItem.subtitle = null;

			fileItem.scanState = ScanState.SCANNED;
			// The state stays SCANNED when the row matches the file or the item has no icon
			// holder; otherwise it drops to NEEDED.
			if (MediaScanner.matchesIndexRow(cursor, fileItem.file) || (fileItem.icons == null))
				return cursor;
			fileItem.scanState = ScanState.NEEDED;
		}
		return cursor;
	}

	/**
	 * Get media information from database (on storage).
	 */
	@Nullable
	private static Cursor queryImage(Context context, @NonNull FileItem fileItem)
	{
		// Works like the audio lookup, but the label comes from the bucket display name and there
		// is no artist or duration.
		Cursor cursor = MediaScanner.ImageStore.queryByFile(context, fileItem.file);
		if (cursor.moveToFirst())
		{
			fileItem.scanned = true;
			fileItem.mediaId = MediaScanner.getLongColumn(cursor, android.provider.MediaStore.Images.ImageColumns._ID);
			fileItem.key = StorageManager.encodePath(fileItem.mediaType, fileItem.mediaId);
			fileItem.title = "" + MediaColumn.getValue(cursor, android.provider.MediaStore.Images.ImageColumns.TITLE, FileUtils.getDisplayName(fileItem.file));
			fileItem.uri = MediaScanner.ImageStore.uriForId(fileItem.mediaId);
			fileItem.typeLabel = "" + MediaColumn.getValue(cursor, android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, FileUtils.getDisplayName(fileItem.file.getParentFile()));

			fileItem.scanState = ScanState.SCANNED;
			if (MediaScanner.matchesIndexRow(cursor, fileItem.file) || (fileItem.icons == null))
				return cursor;
			fileItem.scanState = ScanState.NEEDED;
		}
		return cursor;
	}

	/**
	 * Get media information from database (on storage).
	 */
	@Nullable
	private static Cursor queryVideo(Context context, @NonNull FileItem fileItem)
	{
		// The video variant also accepts a null cursor and returns it unchanged.
		Cursor cursor = MediaScanner.VideoStore.queryByFile(context, fileItem.file);
		if ((cursor != null) && cursor.moveToFirst())
		{
			fileItem.scanned = true;
			fileItem.mediaId = MediaScanner.getLongColumn(cursor, android.provider.MediaStore.Video.VideoColumns._ID);
			fileItem.key = StorageManager.encodePath(fileItem.mediaType, fileItem.mediaId);
			fileItem.title = "" + MediaColumn.getValue(cursor, android.provider.MediaStore.Video.VideoColumns.TITLE, FileUtils.getDisplayName(fileItem.file));
			fileItem.typeLabel = "" + MediaColumn.getValue(cursor, android.provider.MediaStore.Video.VideoColumns.ALBUM, FileUtils.getDisplayName(fileItem.file.getParentFile()));
			fileItem.uri = MediaScanner.VideoStore.uriForId(fileItem.mediaId);
			fileItem.duration = (Long) MediaColumn.getValue(cursor, android.provider.MediaStore.Video.VideoColumns.DURATION, 0L);

			fileItem.scanState = ScanState.SCANNED;
			if (MediaScanner.matchesIndexRow(cursor, fileItem.file) || (fileItem.icons == null))
				return cursor;
			fileItem.scanState = ScanState.NEEDED;

		}
		return cursor;
	}

	/**
	 * Scans media file info.
	 */
	static void scan(@NonNull Context context, @NonNull FileItem fileItem)
	{
		// Resets the id and state first, so a rescan never keeps stale values; directories and
		// missing files skip the lookup and stay CANCELLED.
		fileItem.mediaId = -1;
		fileItem.scanState = ScanState.CANCELLED;
		if (fileItem.file.exists() && !fileItem.file.isDirectory())
		{
			// get media info from DB
			Cursor cursor = MediaScanner.FileStore.queryByFile(context, fileItem.file);
			if (cursor != null)
			{
				try
				{
					// A file with no row, like a null cursor, leaves the state NEEDED.
					if (cursor.moveToFirst())
					{
						fileItem.mimeType2 = MediaScanner.getStringColumn(cursor, "mime_type");
						fileItem.mediaType = MimeTypes.normalizeMimeType(fileItem.mimeType2);
						String mediaType = MediaScanner.getStringColumn(cursor, "media_type");
						if (mediaType == null) mediaType = "";
						// media store type codes: 0 none, 1 image, 2 audio, 3 video, 4 playlist
						switch (mediaType)
						{
							// Each type-specific branch closes the generic cursor and replaces it,
							// so the finally block closes whichever cursor is current. Codes
							// outside this switch, including the empty string from a null column,
							// change nothing, and the state stays CANCELLED.
							case "3":
								cursor.close();
								cursor = queryVideo(context, fileItem);
								break;
							case "2":
								cursor.close();
								cursor = queryAudio(context, fileItem);
								break;
							case "1":
								cursor.close();
								cursor = queryImage(context, fileItem);
								break;
							case "0":
							case "4":
								applyFileMediaInfo(cursor, fileItem);
								break;
						}
					} else
						fileItem.scanState = ScanState.NEEDED;
				} finally
				{
					if (cursor != null) cursor.close();
				}
			} else
				fileItem.scanState = ScanState.NEEDED;
		}
		// Guarantees a title and a label even without a row: the file's display name and its
		// parent folder's.
		if (fileItem.title == null)
			fileItem.title = FileUtils.getDisplayName(fileItem.file);
		if (fileItem.typeLabel == null)
			fileItem.typeLabel = FileUtils.getDisplayName(fileItem.file.getParentFile());
	}

	/**
	 * Handles generic rows of type none or playlist, keying them under files rather than the media
	 * type and always using the parent folder's name as the label.
	 */
	private static void applyFileMediaInfo(@NonNull Cursor cursor, @NonNull FileItem fileItem)
	{
		fileItem.mediaId = MediaScanner.getLongColumn(cursor, android.provider.MediaStore.Files.FileColumns._ID);
		fileItem.key = StorageManager.encodePath("files", fileItem.mediaId);
		fileItem.title = "" + MediaColumn.getValue(cursor, android.provider.MediaStore.Files.FileColumns.TITLE, FileUtils.getDisplayName(fileItem.file));
		fileItem.typeLabel = FileUtils.getDisplayName(fileItem.file.getParentFile());
		fileItem.uri = MediaScanner.FileStore.uriForId(fileItem.mediaId);

		fileItem.scanState = ScanState.SCANNED;
		if (MediaScanner.matchesIndexRow(cursor, fileItem.file) || (fileItem.icons == null))
			return;
		fileItem.scanState = ScanState.NEEDED;
	}

	@Override
	public File getFile()
	{
		return file;
	}

	@Override
	public long getSize()
	{
		return size;
	}

	@Override
	public long getMediaId()
	{
		return mediaId;
	}

	@Override
	public boolean isDirectory()
	{
		return file.isDirectory();
	}

	@Override
	public boolean isSystem()
	{
		return file.isHidden();
	}

	@Override
	public boolean isLoadable()
	{
		return file.exists();
	}

	@Override
	public String getMode()
	{
		return permissions;
	}

	@Override
	public Bitmap getThumbnail()
	{
		return thumbnail;
	}

	@Override
	public long getDuration()
	{
		return duration;
	}

	@Override
	@Nullable
	public String getDescription()
	{
		return mediaType;
	}

	@Override
	public String getPath()
	{
		return file.getPath();
	}

	@Override
	public String getSubtitle()
	{
		return iconKey;
	}

	@Override
	public String getName()
	{
		return fileName;
	}

	@Override
	public String getTitle()
	{
		// Returns the MIME string, which markViewable relies on.
		return mimeType2;
	}

	@Override
	public String getDisplayName()
	{
		return title;
	}

	@Override
	public boolean isSameAs(Item item)
	{
		// Two items match only when both URIs are non-null and equal; file paths are not compared.
		return (uri != null) && (item != null) && uri.equals(item.uri);
	}

	@Override
	public String toString()
	{
		return "ItemFile{" + "id=" + mediaId + ", scan=" + scanState + ", bitmap=" + (thumbnail != null) + ", mime='" + mimeType2 + '\'' + ", file=" + file + '}';
	}

	/**
	 * Only scanned items ask the cache, keyed by mediaId and mediaType, and the log tag carries
	 * the file only while remote logging is active. If no thumbnail results, the state becomes
	 * CANCELLED, so later calls return at once.
	 */
	public static void loadThumbnail(@NonNull Context context, FileItem requestedItem, Handler handler)
	{
		if (requestedItem.scanState == ScanState.CANCELLED)
			return;

		boolean hasBitmap = requestedItem.thumbnail != null;
		if (requestedItem.scanned)
		{
			if (!hasBitmap)
			{
				String tag = RemoteLogger.isActive() ? "File:" + requestedItem.file : "";
				requestedItem.thumbnail = BitmapCache.getInstance().getThumbnail(context, requestedItem.mediaId, requestedItem.mediaType, handler, tag);
			}
		}
		if (requestedItem.thumbnail == null)
			requestedItem.scanState = ScanState.CANCELLED;
	}
}
