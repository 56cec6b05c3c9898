/*
 * Holds the single shared storage state: album caches for video, audio, image and document files,
 * caches for favorites, recent apps and recent files, and the last-seen total and free space of
 * external storage. The scanning methods (rescan, updateFileIndex, updateFiles) push files into
 * the media store through MediaScanner, refresh the affected caches, then call
 * notifyStorageUpdated, which re-reads space and sends a local STORAGE_UPDATED broadcast.
 * openEntry maps a virtual side-menu path to its section, and createEntry turns it into an Item,
 * decoding "!=0x<id>" suffixes and following favorite or share paths recursively. Action planning
 * compares item sizes against the cached free space, so it is only as current as the last
 * getFreeSpace call.
 */
package com.evletor.rfm.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.support.v4.content.LocalBroadcastManager;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.util.DateUtils;
import app.util.FileUtils;
import app.util.PackageUtils;
import app.util.StringUtils;
import com.evletor.media.MediaAlbum;
import com.evletor.media.MediaColumn;
import com.evletor.media.MediaScanner;
import com.evletor.media.MediaScanner.AudioStore;
import com.evletor.media.MediaScanner.FileStore;
import com.evletor.media.MediaScanner.ScanProgressListener;
import com.evletor.media.MediaScanner.VideoStore;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.MainController;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.AlbumItem;
import com.evletor.rfm.item.ApkItem;
import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.item.FavoriteTable;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.MenuItem2;
import com.evletor.rfm.item.NullItem;
import com.evletor.rfm.item.ScanIndex;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.item.SideMenu.Section;
import com.evletor.rfm.cache.AudioAlbumCache;
import com.evletor.rfm.cache.FavoritesCache;
import com.evletor.rfm.cache.FileAlbumCache;
import com.evletor.rfm.cache.ImageAlbumCache;
import com.evletor.rfm.cache.RecentAppsCache;
import com.evletor.rfm.cache.RecentFilesCache;
import com.evletor.rfm.cache.VideoAlbumCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StorageManager {

	/**
	 * Eagerly created singleton; the constructor is private, so getInstance is the only way to
	 * reach these caches.
	 */
	private static StorageManager instance = new StorageManager();
	/**
	 * Tag is "SDCard@" followed by this instance's identity hash in hex.
	 */
	private final String logTag = "SDCard" + "@" + Integer.toHexString(hashCode());

	private final VideoAlbumCache videos = new VideoAlbumCache();
	private final AudioAlbumCache audios = new AudioAlbumCache();
	private final ImageAlbumCache images = new ImageAlbumCache();
	private final FileAlbumCache documents = new FileAlbumCache();

	private final FavoritesCache apps = new FavoritesCache();
	private final RecentAppsCache downloads = new RecentAppsCache();
	private final RecentFilesCache history = new RecentFilesCache();

	/**
	 * Volatile so that a value written by a scanning thread is seen by threads that later plan
	 * actions or read space.
	 */
	private volatile long cachedTotalSpace;
	private volatile long cachedFreeSpace;

	private StorageManager() {
	}

	public static StorageManager getInstance() {
		return instance;
	}

	public FileAlbumCache getDocuments() {
		return documents;
	}

	public ImageAlbumCache getImages() {
		return images;
	}

	public VideoAlbumCache getVideos() {
		return videos;
	}

	public long getAudioSize() {
		return audios.getSpace();
	}

	public long getDocumentSize() {
		return documents.getSpace();
	}

	/**
	 * Reads free space from disk on every call, but updates the cache and marks the controller
	 * updated only when the value has changed since the last read.
	 */
	public long getFreeSpace() {
		final long space = FileUtils.externalStorageDir.getFreeSpace();
		if (space != cachedFreeSpace) {
			cachedFreeSpace = space;
			MainController.getInstance().markUpdated();
		}
		return cachedFreeSpace;
	}

	public long getImageSize() {
		return images.getSpace();
	}

	public FavoritesCache getApps() {
		return apps;
	}

	public RecentAppsCache getDownloads() {
		return downloads;
	}

	public RecentFilesCache getHistory() {
		return history;
	}

	/**
	 * Builds one letter per non-empty category, in a fixed order; e.g. visible videos and images
	 * only give "_vi", and nothing visible gives "_".
	 */
	public String getStorageKey() {
		String key = "";
		if (0 < videos.getVisibleSize())
			key += "v";
		if (0 < audios.getVisibleSize())
			key += "a";
		if (0 < images.getVisibleSize())
			key += "i";
		if (0 < documents.getVisibleSize())
			key += "d";
		if (0 < apps.getCount())
			key += "f";
		return "_" + key;
	}

	/**
	 * Same change-detection as getFreeSpace, applied to total capacity.
	 */
	public long getTotalSpace() {
		final long space = FileUtils.externalStorageDir.getTotalSpace();
		if (space != cachedTotalSpace) {
			cachedTotalSpace = space;
			MainController.getInstance().markUpdated();
		}
		return cachedTotalSpace;
	}

	public long getVideoSize() {
		return videos.getSpace();
	}

	/**
	 * Uses the cached value only and does not touch the disk; callers rely on notifyStorageUpdated
	 * or getFreeSpace having refreshed it.
	 */
	private boolean hasLessFreeSpaceThan(final long requiredSpace) {
		return cachedFreeSpace < requiredSpace;
	}

	public AudioAlbumCache getAudios() {
		return audios;
	}

	/**
	 * Returns 0 for files whose guessed main type is not video or audio, when the file store has
	 * no cursor or row, or when media_type is neither "3" nor "2".
	 */
	public long getDuration(Context context, File file) {
		String mime = MimeTypes.guessMainType(file);
		switch (mime) {
		case "video":
		case "audio":
			// The file store row gives media_type, which picks the store that holds the duration
			// column.
			Cursor cursor = FileStore.queryByFile(context, file);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						String type = MediaScanner
								.getStringColumn(cursor, "media_type");
						long duration = 0L;
						if (type == null) {
							type = "";
						}
						// Falls through to the audio store when the video store has no row.
						switch (type) {
						case "3":
							cursor.close();
							cursor = VideoStore.queryByFile(context, file);
							if (cursor.moveToFirst()) {
								duration = (long) MediaColumn.getValue(
										cursor, "duration", 0L);
								break;
							}
						case "2":
							cursor.close();
							cursor = AudioStore.queryByFile(context, file);
							if (cursor.moveToFirst()) {
								duration = (long) MediaColumn.getValue(
										cursor, "duration", 0L);
								break;
							}
						}
						return duration;
					}
				} finally {
					// Closes whichever cursor is current at this point, including one reopened by
					// the inner switch.
					cursor.close();
				}
			}
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Rebuilds the scan index from scratch, rescans every indexed file and returns how many files
	 * were collected. If scanning throws, the list is still cleared but no cache is refreshed and
	 * nothing is broadcast.
	 */
	public int rescan(Context context,
			ScanProgressListener progressListener, boolean clearAll) {
		List<File> files = new ArrayList<>();
		int index;
		try {
			ScanIndex.getInstance().clear();

			ScanIndex.getInstance().scanIndexed(context, files, false);

			index = files.size();

			MediaScanner.scanFileList(context, files, true, progressListener);
		} finally {
			files.clear();
		}

		// Media album caches are always force-refreshed; the three lists below honor clearAll
		// instead.
		videos.refresh(context, true);
		audios.refresh(context, true);
		images.refresh(context, true);
		documents.refresh(context, true);

		apps.refresh(context, clearAll);
		downloads.refresh(context, clearAll);
		history.refresh(context, clearAll);

		notifyStorageUpdated(context);

		if (RemoteLogger.isActive()) {
			traceRescan();
		}

		return index;

	}

	/**
	 * Thin wrapper that always passes false as MediaScanner's fourth flag, unlike updateFileIndex,
	 * which passes true.
	 */
	public boolean scanFile(final Context context, final File file,
			final String mimeType,
			final MediaScannerConnection.OnScanCompletedListener listener) {
		return MediaScanner.scanFile(context, file, mimeType, false, listener);
	}

	public File resolveFile(Context context, String path) {
		// Builds the item with hidden and selected both false and keeps only its file.
		return openEntry(context, path, false, false).getFile();
	}

	/**
	 * Differs from formatDate only in the first style argument given to DateUtils; both use the
	 * default locale.
	 */
	public static String formatDateTime(final long timestamp) {
		RemoteLogger.isActive();
		return DateUtils.formatDateTimeStyle(new Date(timestamp), 3, 2,
				Locale.getDefault());
	}

	/**
	 * Returns false for a null or empty name, an existing folder or a failed mkdir; mkdir creates
	 * only the last level, so base must already exist.
	 */
	public boolean createFolder(final Context context, final File base,
			final String name, boolean async) {
		if (name != null && !name.isEmpty()) {
			final File folder = new File(base, name);
			if (!folder.exists() && folder.mkdir()) {
				MediaScanner.scanFile(context, folder, "", false, null);
				// When async, the history entry is added on a new thread, so it may land after
				// this method returns true.
				if (async) {
					new Thread(new BackgroundTask() {
						@Override
						protected void execute() {
							history.addFile(context, folder);
						}
					}).start();
				} else {
					history.addFile(context, folder);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a successful scan records the file in history; the code that history returns selects
	 * which single album cache is force-refreshed.
	 */
	public boolean updateFileIndex(final Context context, final File file) {
		if (MediaScanner.scanFile(context, file,
				MimeTypes.guessMimeType(file.getPath()), true, null)) {
			String code = history.addFile(context, file);
			switch (code) {
			case "3":
				videos.refresh(context, true);
				break;
			case "2":
				audios.refresh(context, true);
				break;
			case "1":
				images.refresh(context, true);
				break;
			case "0":
			// "0" and "4" both map to the document cache; any other code refreshes no cache but
			// still broadcasts.
			case "4":
				documents.refresh(context, true);
				break;
			}
			notifyStorageUpdated(context);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans the files of both lists that are not yet indexed; only when optimize is set and the
	 * scan reports success are caches refreshed, and the broadcast is sent in either case.
	 */
	public void updateFiles(final Context context, final List<File> selection,
			final List<File> analysis, final boolean optimize,
			final boolean forceRefresh,
			final ScanProgressListener progressListener) {
		List<File> files = new ArrayList<>();
		try {

			MediaScanner.collectUnindexed(context, selection, files, false);
			MediaScanner.collectUnindexed(context, analysis, files, false);

			if (MediaScanner.scanFileList(context, files, optimize,
					progressListener) && optimize) {

				// The loop stops as soon as all four type flags are set, so only the types needed
				// for the refreshes below are looked up.
				MediaTypeFlags flags = new MediaTypeFlags();
				for (File file : files) {
					if (flags.recordType(MimeTypes.getMimeTypeOfFile(context,
							file))) {
						break;
					}
				}

				// Only caches whose type occurred among the scanned files are refreshed; e.g. a
				// batch of images refreshes the image cache alone.
				if (flags.videoFound) {
					videos.refresh(context, forceRefresh);
				}
				if (flags.audioFound) {
					audios.refresh(context, forceRefresh);
				}
				if (flags.imageFound) {
					images.refresh(context, forceRefresh);
				}
				if (flags.documentFound) {
					documents.refresh(context, forceRefresh);
				}

				history.refresh(context, true);

				// Favorites are refreshed through the home cache when the preference shows them
				// there, otherwise through FavoriteManager directly.
				if (PreferenceStore.getInstance().isHomeFavoritesShown(context)) {
					apps.refresh(context, true);
				} else {
					FavoriteManager.getInstance().refresh(context);
				}
				
				ShareRepository.getInstance().purgeMissing(context);

			}
			notifyStorageUpdated(context);
		} finally {
			files.clear();
		}
	}

	/**
	 * Re-reads both space values first, so free-space checks made after a storage change see
	 * current numbers.
	 */
	private void notifyStorageUpdated(final Context context) {
		getTotalSpace();
		getFreeSpace();
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("com.evletor.android.rfm.SERVER_EVENT")
						.putExtra(IntentActions.ServerEvent.getExtraName(),
								IntentActions.ServerEvent.STORAGE_UPDATED));
	}

	/**
	 * Appends into the caller's list and returns that same list; labels other than video, audio or
	 * image fall to the generic file collector, and refresh is always requested.
	 */
	public List<File> filterFilesByType(Context context, List<File> files,
			String path, String fieldLabel) {

		switch (fieldLabel) {
		case "video":
			MediaScanner.collectVideos(context, path, true, files);
			break;
		case "audio":
			MediaScanner.collectAudio(context, path, true, files);
			break;
		case "image":
			MediaScanner.collectImages(context, path, true, files);
			break;
		default:
			MediaScanner.collectFiles(context, path, true, files);
			break;
		}

		return files;
	}

	/**
	 * Sections other than the four media sections return an empty list; DOCUMENT passes an empty
	 * label, which reaches the default branch of listFilesOfType.
	 */
	public List<File> listFiles(Context context, Section section,
			String folderKey, boolean requestRefresh) {
		List<File> files = new ArrayList<>();
		switch (section) {
		case VIDEO:
			files = listFilesOfType(context, folderKey, "video",
					requestRefresh);
			break;
		case AUDIO:
			files = listFilesOfType(context, folderKey, "audio",
					requestRefresh);
			break;
		case IMAGE:
			files = listFilesOfType(context, folderKey, "image",
					requestRefresh);
			break;
		case DOCUMENT:
			files = listFilesOfType(context, folderKey, "", requestRefresh);
			break;
		default:
			break;
		}

		return files;
	}

	/**
	 * The type argument is a folder key; when it is null the whole category is listed, its file
	 * lengths are summed, and the cache is refreshed without forcing if the sum differs from its
	 * cached space, e.g. 1200 bytes found against 1000 cached.
	 */
	public List<File> listFilesOfType(Context context, String type,
			String fieldLabel, boolean requestRefresh) {

		List<File> files = null;
		long space;

		switch (fieldLabel) {
		case "video":
			files = new ArrayList<>();
			MediaScanner.collectVideos(context, type, requestRefresh, files);
			if (type == null) {
				space = 0L;
				for (File file : files) {
					space += file.length();
				}
				if (space != videos.getSpace()) {
					videos.refresh(context, false);
				}
			}
			break;
		case "audio":
			files = new ArrayList<>();
			MediaScanner.collectAudio(context, type, requestRefresh, files);
			if (type == null) {
				space = 0;
				for (File file : files) {
					space += file.length();
				}
				if (space != audios.getSpace()) {
					audios.refresh(context, false);
				}
			}
			break;
		case "image":
			files = new ArrayList<>();
			MediaScanner.collectImages(context, type, requestRefresh, files);
			if (type == null) {
				space = 0L;
				for (File file : files) {
					space += file.length();
				}
				if (space != images.getSpace()) {
					images.refresh(context, false);
				}
			}
			break;
		default:
			files = new ArrayList<>();
			MediaScanner.collectFiles(context, type, requestRefresh, files);
			if (type == null) {
				space = 0L;
				for (File file : files) {
					space += file.length();
				}
				if (space != documents.getSpace()) {
					documents.refresh(context, false);
				}
			}
			break;
		}

		return files;

	}

	/**
	 * Returns null for sections without an album cache.
	 */
	public List<MediaAlbum> getMediaList(Section section,
			boolean forceRefresh) {
		switch (section) {
		case VIDEO:
			return videos.getItems(forceRefresh);
		case AUDIO:
			return audios.getItems(forceRefresh);
		case IMAGE:
			return images.getItems(forceRefresh);
		case DOCUMENT:
			return documents.getItems(forceRefresh);
		default:
			return null;
		}
	}

	/**
	 * Looks the album up by name in the section's cache; null for other sections or an unknown
	 * key.
	 */
	public MediaAlbum getMediaItem(Section section,
			String albumKey) {
		switch (section) {
		case VIDEO:
			return videos.findByName(albumKey);
		case AUDIO:
			return audios.findByName(albumKey);
		case IMAGE:
			return images.findByName(albumKey);
		case DOCUMENT:
			return documents.findByName(albumKey);
		default:
			return null;
		}
	}

	/**
	 * Splits on "/" and returns the second piece, so a leading slash matters: "/Video/x.mp4" gives
	 * "Video", "Video/x.mp4" gives "x.mp4", and null, "" or "/" give null.
	 */
	public static String getFirstSegment(String path) {
		String key = null;
		if (path != null && !path.isEmpty()) {
			String[] segments = path.split("/");
			if (1 < segments.length)
				key = segments[1];
		}
		return key;
	}

	// A last segment of the form "<name>!=0x<id>" is looked up in the media store.
	public String resolvePath(final Context context, String fullPath) {

		// E.g. "/a/clip.mp4!=0x42" has last segment "clip.mp4!=0x42", which splits into "clip.mp4"
		// and "42"; the id is looked up as 42 with the name as second argument.
		String[] segments = fullPath.split("/");
		String filename;
		if (0 < segments.length) {
			filename = segments[segments.length - 1];
		} else {
			filename = fullPath;
		}

		segments = filename.split("!=0x");

		// The id is parsed as decimal despite the "0x" marker; a digit string too long for a long
		// throws, is logged, and the full path is returned unchanged.
		if (1 < segments.length && StringUtils.isDigits(segments[1])) {
			try {
				return MediaScanner.getPathForId(context,
						Long.parseLong(segments[1]), segments[0]);
			} catch (NumberFormatException nfe) {
				RemoteLogger.warn(logTag, nfe);
			}
		}

		return fullPath;

	}

	/**
	 * Counterpart of resolvePath: appends the id in decimal after the "!=0x" marker.
	 */
	public static String encodePath(String filepath, long id) {
		return filepath + "!=0x" + id;
	}

	/**
	 * Prefers the item's key over its display name; dirPath is concatenated directly, so it must
	 * already end with a separator.
	 */
	public File getFileForEntry(final Context context, String dirPath,
			Item item) {

		if (item.key == null) {
			return resolveFile(context, dirPath + item.getName());
		} else {
			return resolveFile(context, dirPath + item.key);
		}

	}

	public Item resolveEntry(final Context context, String dirPath, Item item,
			boolean hidden, boolean selected) {

		if (item.key == null) {
			return openEntry(context, dirPath + item.getName(), hidden,
					selected);
		} else {
			return openEntry(context, dirPath + item.key, hidden, selected);
		}

	}

	/**
	 * The section is derived from the path itself, so a path rebuilt by a favorite or share lookup
	 * can land in a different section.
	 */
	public Item openEntry(final Context context, final String fullPath,
			final boolean hidden, final boolean selected) {
		return createEntry(context, SideMenu.getSectionForPath(fullPath),
				fullPath, hidden, selected);
	}

	/**
	 * Each section first checks for its own menu root, which yields a MenuItem2; cases that find
	 * nothing break to the final NullItem.
	 */
	public Item createEntry(final Context context, final Section section,
			final String fullPath, final boolean hidden,
			final boolean selected) {

		File file;

		switch (section) {
		case VIDEO:
		case AUDIO:
		case IMAGE:
		case DOCUMENT:
			if (SideMenu.getMenu(section).path.equals(fullPath)) {
				return new MenuItem2(section, hidden, selected);
			} else {
				// For media sections an existing file wins; otherwise the first path segment is
				// tried as an album name.
				file = new File(resolvePath(context, fullPath));
				if (file.exists()) {
					return new FileItem(context, file, hidden, selected);
				} else {
					MediaAlbum album = getMediaItem(section,
							getFirstSegment(fullPath));
					if (album != null) {
						return new AlbumItem(context, album, hidden,
								selected);
					}
				}
			}
			break;

		// STORAGE always yields a FileItem, even when neither the raw nor the resolved path
		// exists.
		case STORAGE:
			file = new File(fullPath);
			if (file.exists()) {
				return new FileItem(context, file, hidden, selected);
			} else {
				return new FileItem(context, new File(resolvePath(context,
						fullPath)), hidden, selected);
			}
			
		case HOME:
		case RECENT:
			if (SideMenu.getMenu(section).path.equals(fullPath)) {
				return new MenuItem2(section, hidden, selected);
			} else {
				file = new File(fullPath);
				if (file.exists()) {
					return new FileItem(context, file, hidden, selected);
				} else {
					return new FileItem(context, new File(resolvePath(
							context, fullPath)), hidden, selected);
				}
			}

		case FAVORITE:

			if (SideMenu.getMenu(section).path.equals(fullPath)) {
				return new MenuItem2(section, hidden, selected);
			} else {
				// A known favorite id reroutes the request into the favorite's real location,
				// keeping any sub-path after the id.
				String key = getFirstSegment(fullPath);
				FavoriteTable fav = FavoriteManager.getInstance().findById(
						context, key);
				if (fav == null) {
					file = new File(resolvePath(context, fullPath));
					if (file.exists()) {
						return new FileItem(context, file, hidden, selected);
					}
				} else {
					return openEntry(
							context,
							buildChildPath(fav.item.path, fullPath,
									SideMenu.getMenu(section).path + key),
							hidden, selected);
				}
			}
			break;

		case SHARE:

			if (SideMenu.getMenu(section).path.equals(fullPath)) {
				return new MenuItem2(section, hidden, selected);
			} else {
				String key = getFirstSegment(fullPath);
				ShareRecord share = ShareRepository.getInstance().findById(
						context, key);
				if (share == null) {
					file = new File(resolvePath(context, fullPath));
					if (file.exists()) {
						return new FileItem(context, file, hidden, selected);
					}
				} else {
					return openEntry(
							context,
							buildChildPath(share.item.path, fullPath,
									SideMenu.getMenu(section).path + key),
							hidden, selected);
				}
			}
			break;

		case DOWNLOAD:
			if (SideMenu.getMenu(section).path.equals(fullPath)) {
				return new MenuItem2(section, hidden, selected);
			} else {
				// The first segment is taken as a file name inside the downloads directory; a
				// FileItem is returned even if the fallback path does not exist.
				file = new File(FileUtils.downloadsDir,
						getFirstSegment(fullPath));
				if (!file.exists()) {
					file = new File(resolvePath(context, fullPath));
				}
				return new FileItem(context, file, hidden, selected);
			}

		case APPLICATION:
			if (SideMenu.getMenu(section).path.equals(fullPath)) {
				return new MenuItem2(section, hidden, selected);
			} else {
				// The first segment is treated as a package name; an uninstalled package is logged
				// and ends as a NullItem.
				String packageName = getFirstSegment(fullPath);
				if (packageName != null) {
					try {
						PackageUtils.InstalledApp app = new PackageUtils.InstalledApp(
								context, context.getPackageManager()
										.getPackageInfo(packageName, 0));

						return new ApkItem(app, hidden, selected);

					} catch (PackageManager.NameNotFoundException e) {
						RemoteLogger.info(logTag, e);
					}
				}
			}
			break;

		default:
			break;

		}

		return new NullItem(hidden, selected);

	}

	/**
	 * Strips parentPath and appends the rest to basePath, e.g. basePath "/sdcard/Music",
	 * parentPath "/m/abc" and fullPath "/m/abc/Rock/a.mp3" give "/sdcard/Music/Rock/a.mp3";
	 * String.replace removes every occurrence of parentPath, not just the prefix.
	 */
	private String buildChildPath(String basePath, String fullPath,
			String parentPath) {
		String childPath = fullPath.replace(parentPath, "");

		if (childPath.startsWith("/")) {
			childPath = childPath.substring(1);
		}
		if (!childPath.isEmpty()) {
			if (!basePath.endsWith("/"))
				basePath += "/";
			basePath += childPath;
		}

		return basePath;
	}

	/**
	 * Immutable outcome of a planned action; the path field holds whatever first argument the
	 * constructor got, which planActionFor fills with the action code.
	 */
	public static class ActionResult {

		public final String path;
		public final Status status;
		public final File file;

		public final int count;
		public final long size;

		public final double rate;

		public ActionResult(String path, Status status, File file) {
			this(path, status, file, 0, 0L, 0.0);
		}

		public ActionResult(String action, Status status, int count,
				long size, double rate) {
			this(action, status, null, count, size, rate);
		}

		public ActionResult(String action, Status status, File file, int count,
				long size, double rate) {
			this.path = action;
			this.status = status;
			this.file = file;
			this.count = count;
			this.size = size;
			this.rate = rate;
		}

		public ActionResult(String action, Status status) {
			this(action, status, null, 0, 0L, 0.0);
		}

		@Override
		public String toString() {
			return "Action{" + "action='" + path + '\'' + ", status=" + status
					+ ", file=" + file + ", count=" + count + ", size=" + size
					+ ", rate=" + rate + '}';
		}

		/**
		 * FROM_SYSTEM comes from a private base or a protected item, INTO_SYSTEM from a private
		 * target or directory, INSUFFICIENT_STORAGE from the free-space check, and UNKNOWN from an
		 * unrecognized action code.
		 */
		public enum Status {OK, UNKNOWN, INSUFFICIENT_STORAGE, FROM_SYSTEM, INTO_SYSTEM }

	}

	/**
	 * One fresh instance per updateFiles call records which media categories appeared among the
	 * scanned files.
	 */
	private class MediaTypeFlags {

		boolean videoFound;
		boolean audioFound;
		boolean documentFound;
		boolean imageFound;

		boolean allFound() {
			return documentFound && videoFound && audioFound && imageFound;
		}

		// Returns true once every media type has been seen.
		boolean recordType(String mime) {
			// Anything not normalized to image, video or audio counts as a document.
			switch (MimeTypes.normalizeMimeType(mime)) {
			case "image":
				imageFound = true;
				break;
			case "video":
				videoFound = true;
				break;
			case "audio":
				audioFound = true;
				break;
			default:
				documentFound = true;
				break;
			}
			return allFound();

		}

	}

	/**
	 * Base and target are resolved only in debug mode; otherwise both are null and the
	 * private-path checks in evaluateAction are skipped.
	 */
	public ActionResult planAction(final Context context, String action,
			final List<Item> items, String dirPath, String target) {
		return planActionFor(action, items, IntentActions.debugMode ? resolveFile(
				context, dirPath) : null, IntentActions.debugMode ? resolveFile(
				context, target) : null);
	}

	public ActionResult planActionFor(String action, final List<Item> items,
			File base, File target) {

		ActionResult result;
		switch (action) {

		// "c", "z" and "u" check free space against the target without a base; "m" passes a base
		// but checks neither space nor items; "n" and "r" check items for protected paths; "d" is
		// always OK.
		case "c":
			result = evaluateAction(action, items, 5E+07, null, target, true,
					false);
			break;

		case "m":
			result = evaluateAction(action, items, 5E+07, base, target, false,
					false);
			break;

		case "n":
			result = evaluateAction(action, items, 5E+07, base, null, false,
					true);
			break;

		case "r":
			result = evaluateAction(action, items, 5E+08, base, null, false,
					true);
			break;

		case "d":
			result = new ActionResult(action, ActionResult.Status.OK);
			break;

		case "z":
		case "u":
			result = evaluateAction(action, items, 5E+07, null, target, true,
					false);
			break;

		default:
			result = new ActionResult(action, ActionResult.Status.UNKNOWN);
			break;

		}

		if (RemoteLogger.isActive()) {
			RemoteLogger.verbose(logTag, "action: " + base + " " + target + " "
					+ result);
		}

		return result;

	}

	/**
	 * fileLimit is not compared with anything here; it is passed back unchanged in the result's
	 * rate field.
	 */
	private ActionResult evaluateAction(String action, final List<Item> items,
			final double fileLimit, File base, File target,
			boolean checkTarget, boolean checkBase) {
		int count = 0;
		long size = 0;

		if (IntentActions.debugMode && base != null
				&& FileUtils.isPrivatePath(base)) {
			return new ActionResult(action,
					ActionResult.Status.FROM_SYSTEM, base);
		}

		if (IntentActions.debugMode && target != null
				&& FileUtils.isPrivatePath(target)) {
			return new ActionResult(action,
					ActionResult.Status.INTO_SYSTEM, target);
		}

		// Only items whose hidden flag is set are counted and sized; in debug mode with checkBase
		// the first protected one stops the loop with FROM_SYSTEM.
		for (Item item : items) {
			if (item.hidden) {
				if (IntentActions.debugMode
						&& checkBase
						&& FileUtils.isProtectedPath(item.getFile())) {
					return new ActionResult(
							action,
							ActionResult.Status.FROM_SYSTEM,
							item.getFile());
				}
				size += item.getFile().length();
				count++;
			}
		}

		// Compares the summed size with the cached free space, not a fresh disk read.
		if (checkTarget && hasLessFreeSpaceThan(size)) {
			return new ActionResult(action,
					ActionResult.Status.INSUFFICIENT_STORAGE);
		}

		return new ActionResult(action, ActionResult.Status.OK, count, size,
				fileLimit);
	}

	/**
	 * Sizes of 0 or 1 skip the space check, so they return OK unless the debug-mode private-path
	 * check fails first.
	 */
	public ActionResult checkSpace(final Context context, String action,
			String dirPath, long size) {
		if (IntentActions.debugMode) {
			File file = resolveFile(context, dirPath);
			if (FileUtils.isPrivatePath(file)) {
				return new ActionResult(action,
						ActionResult.Status.INTO_SYSTEM,
						file);
			}
		}
		if (1 < size && hasLessFreeSpaceThan(size)) {
			return new ActionResult(action,
					ActionResult.Status.INSUFFICIENT_STORAGE);
		}
		return new ActionResult(action, ActionResult.Status.OK);
	}

	/**
	 * Returns the stored bookmark only when resuming is enabled for that media type; otherwise, or
	 * for any other type, 0.
	 */
	public long getMediaMetric(final Context context, String mediaType,
			long rowid) {

		long metric = 0L;

		switch (mediaType) {
		case "video":
			if (PreferenceStore.getInstance().isResumeVideoEnabled(context)) {
				metric = VideoStore.getBookmark(context, rowid);
			}
			break;
		case "audio":
			if (PreferenceStore.getInstance().isResumeAudioEnabled(context)) {
				metric = AudioStore.getBookmark(context, rowid);
			}
			break;
		}

		return metric;

	}

	/**
	 * Passes both row ids to the store's setBookmark and returns its result, or -1 for any type
	 * other than video or audio.
	 */
	public int countMediaRange(Context context, String mediaType, long fromRowId,
			long toRowId) {

		int rowCount = -1;

		switch (mediaType) {
		case "video":
			rowCount = VideoStore.setBookmark(context, fromRowId, toRowId);
			break;
		case "audio":
			rowCount = AudioStore.setBookmark(context, fromRowId, toRowId);
			break;
		}

		return rowCount;

	}

	/**
	 * Same formatter as formatDateTime with the first style argument changed.
	 */
	public static String formatDate(long timestamp) {
		return DateUtils.formatDateTimeStyle(new Date(timestamp), 2, 2,
				Locale.getDefault());
	}

	// Debug hook after a rescan; does nothing.
	private static void traceRescan() {
	}

}
