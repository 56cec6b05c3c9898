/*
 * Wraps Android's MediaStore index for images, audio, video and the general files table: it looks
 * up, deletes and updates index rows, and asks the system scanner to index files. Every query,
 * delete and update goes through queryMedia, deleteMedia or updateMedia. Those three log
 * SecurityException and SQLiteException and return null or 0 instead of throwing. The nested store
 * classes share one shape (lookup by id, path, bucket or album), and the collect methods walk
 * their cursors to gather existing files and drop rows whose files are gone. Scanning goes through
 * scanFiles, and ScanLimiter lets callers block until scan callbacks arrive or the retries expire.
 * Cursors from the query methods belong to the caller, who must close them, while the single-value
 * helpers close their own.
 */
package com.evletor.media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ReceiverCallNotAllowedException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import app.logging.RemoteLogger;
import app.util.DeviceInfo;
import app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner {

    /**
     * Reads the named column from the cursor's current row, so the cursor must already sit on a
     * row. Returns or when the cursor is null, when getColumnIndex gives -1 for an absent column,
     * or when reading throws SQLiteException, which is logged as an error.
     */
    public static String getStringColumnOr(Cursor curs, String col, String or) {
        try {
            if (null!=curs) {
                int index = curs.getColumnIndex(col);
                if (-1 < index) {
                    return curs.getString(index);
                }
            }
        } catch (SQLiteException e) {
            RemoteLogger.error(LOGTAG, e);
        }
        return or;
    }

    /**
     * Null stands for a null cursor, an absent column or a failed read, so callers cannot tell
     * these apart.
     */
    public static String getStringColumn(Cursor curs, String col) {
        return getStringColumnOr(curs, col, null);
    }

    public static long getLongColumnOr(Cursor curs, String col, long or) {
        try {
            if (null!=curs) {
                int index = curs.getColumnIndex(col);
                if (-1 < index) {
                    return curs.getLong(index);
                }
            }
        } catch (SQLiteException e) {
            RemoteLogger.error(LOGTAG, e);
        }
        return or;
    }

    /**
     * -1 marks an unreadable column, and the idForFile methods depend on it, since ids below 0 are
     * treated as not found throughout this class.
     */
    public static long getLongColumn(Cursor curs, String col) {
        return getLongColumnOr(curs, col, -1);
    }

    /**
     * Single entry point for content queries. A SecurityException (logged at debug level) or
     * SQLiteException (logged as an error) yields null, so every caller must null-check the result
     * and close any cursor it does get.
     */
    public static Cursor queryMedia(Context context,
            Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().
                    query(uri, projection, selection, selectionArgs, orderBy);
        } catch (SecurityException e) {
            RemoteLogger.debug(LOGTAG, e);
        } catch (SQLiteException e) {
            RemoteLogger.error(LOGTAG, e);
        }
        return cursor;
    }

    /**
     * Returns the resolver's count of deleted rows, or 0 after a logged SecurityException or
     * SQLiteException, so a failure looks the same as a selection that matched nothing.
     */
    public static int deleteMedia(Context context,
                                     Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        try {
            result = context.getContentResolver().
                    delete(uri, selection, selectionArgs);
        } catch (SecurityException e) {
            RemoteLogger.debug(LOGTAG, e);
        } catch (SQLiteException e) {
            RemoteLogger.error(LOGTAG, e);
        }
        return result;
    }

    /**
     * Returns the number of rows updated, or 0 after a logged SecurityException or
     * SQLiteException, so a failed update and an update that matched no row give the same result.
     */
    public static int updateMedia(Context context,
            Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        try {
            result = context.getContentResolver().
                    update(uri, values, selection, selectionArgs);
        } catch (SecurityException e) {
            RemoteLogger.debug(LOGTAG, e);
        } catch (SQLiteException e) {
            RemoteLogger.error(LOGTAG, e);
        }
        return result;
    }

    /**
     * Tag passed with every RemoteLogger call in this class and its nested stores.
     */
    public static final String LOGTAG = "JSMediaScanner";



    /**
     * Compares the file with the cursor's current row as strings. The size column is checked
     * against file.length() (directories skip the size test), then DATE_MODIFIED, held in seconds,
     * against lastModified() cut down from milliseconds. Example: a 2048-byte file with
     * lastModified 5999 ms matches a row whose size reads "2048" and date reads "5", because
     * 5999/1000 truncates to 5. The "" prefixes make every value a string so equals compares text
     * whatever type getValue returns.
     */
    public static boolean matchesIndexRow(Cursor cursor, File file) {
        String indexFileSize = "" + MediaColumn.getValue(cursor, MediaStore.MediaColumns.SIZE, "");
        if (file.isDirectory() ||
                ("" + file.length()).equals(indexFileSize)) {

            String indexDateModified = "" + MediaColumn.getValue(cursor, MediaStore.MediaColumns.DATE_MODIFIED, "");
            return(("" + (file.lastModified()/1000)).equals(indexDateModified));
        }
        return false;
    }

    // Returns false only when the index row matches the file's size and modification date.
    public static boolean isUpToDate(Context context, File file) {
        // Starts as true, so a failed query, an empty result and a mismatch all report true. The
        // lookup uses the files table by exact path and closes its own cursor.
        boolean result = true;
        Cursor cursor = FileStore.queryByFile(context, file);
        if (null!=cursor) {
            try {
                if (cursor.moveToFirst()) {
                    if (matchesIndexRow(cursor, file)) {
                        result = false;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Picks the store from the file's normalized MIME main type: video, audio and image rows go
     * through their own tables, anything else through the files table. Null files and directories
     * are left alone, and the method returns 0 whatever the store removed.
     */
    public static int deleteFile(Context context, File file) {
        if (null!=file && !file.isDirectory()) {
            switch (MimeTypes.normalizeMimeType(MimeTypes.getMimeTypeOfFile(context, file))) {
                case "video":
                    VideoStore.delete(context, file);
                    break;
                case "audio":
                    AudioStore.delete(context, file);
                    break;
                case "image":
                    ImageStore.delete(context, file);
                    break;
                default:
                    FileStore.delete(context, file);
                    break;
            }
        }
        return 0;
    }


    /**
     * Store for the external images table, with lookups by id, exact path and bucket.
     */
    public static class ImageStore {

        /**
         * Deletes through the row's own URI when idForFile finds an id. Otherwise it queries the
         * path again, and if a row still exists (one whose id could not be read) it deletes with a
         * DATA = path selection. Returns the rows removed, 0 when nothing matched or the delete
         * failed.
         */
        public static int delete(Context context, File file) {
            int result = 0;
            long id = idForFile(context, file);
            if (-1<id) {
                Uri uri = uriForId(id);
                // The isActive check keeps the log message from being built when remote logging is
                // off. The same guard recurs before each verbose message in this class.
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(LOGTAG, "delete "+file+" "+id+" "+uri);
                }
                result = deleteMedia(context, uri, null, null);
            }
            else {
                Cursor cursor = queryByFile(context, file);
                if (null!=cursor) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (RemoteLogger.isActive()) {
                                RemoteLogger.verbose(LOGTAG, "delete "+file);
                            }
                            result = deleteMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Images.Media.DATA + " = ?",
                                    new String[] { file.getPath() }
                            );
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return result;
        }

        /**
         * Appends the id as the last path segment of the external images URI, giving the
         * single-row URI that delete removes.
         */
        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        /**
         * Null for a negative id, a missing row or a row without a path. The File is built from
         * the indexed path without checking that it exists on disk.
         */
        public static File getFileForId(Context context, long id) {
            File result = null;
            String path = getPathForId(context, id);
            if (null!=path) {
                result = new File(path);
            }
            return result;
        }

        /**
         * Asks the platform for the micro-size thumbnail of the image id. Negative ids, including
         * the -1 not-found marker, return null without a query.
         */
        public static Bitmap getThumbnail(Context context, long id) {
            if (-1<id) {
                return MediaStore.Images.Thumbnails
                        .getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
            return null;
        }

        /**
         * Reads DATA from the first matching row and closes the cursor itself. Null covers a
         * negative id, a failed query, no row and an unreadable column.
         */
        public static String getPathForId(Context context, long id) {
            String result = null;
            Cursor cursor = queryById(context, id);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getStringColumn(cursor, MediaStore.Images.Media.DATA);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * The id is a long, so concatenating it puts only digits and a sign into the selection,
         * with no bind argument needed. Negative ids return null, and the caller must close any
         * cursor returned.
         */
        public static Cursor queryById(Context context, long id) {
            Cursor result = null;
            if (-1<id) {
                String where = MediaStore.Images.Media._ID + " = " + id;
                result = queryMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, null, null);
            }
            return result;
        }

        /**
         * Every row of the external images table, unprojected and unsorted; null on failure.
         */
        public static Cursor queryAll(Context context) {
            return queryMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        }

        /**
         * Binds getPath() as the exact DATA value, so a relative File or a path spelled
         * differently from the index finds nothing.
         */
        public static Cursor queryByFile(Context context, File file) {
            Cursor result = null;
            if (null!=file) {
                String where = MediaStore.Images.Media.DATA + " = ?";
                String[] selectionArgs = new String[] { file.getPath() };
                result = queryMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, selectionArgs, null);
            }
            return result;
        }

        /**
         * -1 when nothing matches. If several rows share the path, the first row's id is returned.
         */
        public static long idForFile(Context context, File file) {
            long result = -1;
            Cursor cursor = queryByFile(context, file);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getLongColumn(cursor, MediaStore.Images.Media._ID);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * Null or empty bucket ids return null without a query; collectImages then adds nothing.
         */
        public static Cursor queryByBucket(Context context, String bucketId) {
            Cursor result = null;
            if (null!=bucketId && !bucketId.isEmpty()) {
                String where = MediaStore.Images.Media.BUCKET_ID + " = ?";
                String[] selectionArgs = new String[] { bucketId };
                result = queryMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, selectionArgs, null);
            }
            return result;
        }
    }


    /**
     * Store for the external audio table. Besides the shared lookups it handles album art and the
     * BOOKMARK column.
     */
    public static class AudioStore {

        /**
         * Same two-step removal as the image store, against the audio table: by id URI first, else
         * by a DATA = path selection when a row exists without a readable id.
         */
        public static int delete(Context context, File file) {
            int result = 0;
            long id = idForFile(context, file);
            if (-1<id) {
                Uri uri = uriForId(id);
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(LOGTAG, "delete "+file+" "+id+" "+uri);
                }
                result = deleteMedia(context, uri, null, null);
            }
            else {
                Cursor cursor = queryByFile(context, file);
                if (null!=cursor) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (RemoteLogger.isActive()) {
                                RemoteLogger.verbose(LOGTAG, "delete "+file);
                            }
                            result = deleteMedia(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Audio.Media.DATA + " = ?",
                                    new String[] { file.getPath() }
                            );
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return result;
        }

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }

        /**
         * Appends albumId as the last path segment of the fixed album-art base URI; getAlbumArt
         * loads its bitmap from here.
         */
        public static Uri albumArtUri(long albumId) {
            return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        }

        /**
         * Returns 0 for a negative id, a failed query or no row, and -1 from getLongColumn when
         * ALBUM_ID cannot be read.
         */
        public static long getAlbumId(Context context, long id) {
            long result = 0;
            Cursor cursor = queryById(context, id);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getLongColumn(cursor, MediaStore.Audio.Media.ALBUM_ID);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * Decodes the album art through the resolver. Album id 0, the no-row result of getAlbumId,
         * is skipped without a query. An IOException is logged verbosely and gives null.
         */
        public static Bitmap getAlbumArt(Context context, long albumId) {
            Bitmap result = null;
            if (albumId!=0) {
                try {
                    result = MediaStore.Images.Media.getBitmap(context.getContentResolver(), MediaScanner.AudioStore.albumArtUri(albumId));
                } catch (IOException e) {
                    RemoteLogger.verbose(LOGTAG, e.toString());
                }
            }
            return result;
        }

        /**
         * Writes position into BOOKMARK for the single row with this id and returns the count
         * updated: 1 when the row exists, 0 for a negative id, a missing row or a failed update.
         */
        public static int setBookmark(Context context, long id, long position) {
            int result = 0;
            if (-1<id) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.BOOKMARK, position);
                String where = MediaStore.Audio.Media._ID + " = " + id;
                result = updateMedia(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, where, null);
            }
            return result;
        }

        /**
         * Returns 0 for a missing row and -1 when the column cannot be read, so a missing row
         * cannot be told from a bookmark at position 0.
         */
        public static long getBookmark(Context context, long id) {
            long result = 0;
            Cursor cursor = queryById(context, id);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getLongColumn(cursor, MediaStore.Audio.Media.BOOKMARK);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        public static Cursor queryAll(Context context) {
            return queryMedia(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        }

        /**
         * Negative ids return null; the selection carries the id as plain digits, as in the image
         * store.
         */
        public static Cursor queryById(Context context, long id) {
            Cursor result = null;
            if (-1<id) {
                String where = MediaStore.Audio.Media._ID + " = " + id;
                result = queryMedia(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null, null);
            }
            return result;
        }

        public static Cursor queryByFile(Context context, File file) {
            Cursor result = null;
            if (null!=file) {
                String where = MediaStore.Audio.Media.DATA + " = ?";
                String[] selectionArgs = new String[] { file.getPath() };
                result = queryMedia(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, selectionArgs, null);
            }
            return result;
        }

        /**
         * Parses the album id text to a long before building the selection, so only a number
         * reaches the query. Example: "42" selects rows with ALBUM_ID = 42. Null or empty text
         * returns null, and text that does not parse is logged at info level and also gives null.
         */
        public static Cursor queryByAlbum(Context context, String albumId) {
            Cursor result = null;
            try {
                if (null!=albumId && !albumId.isEmpty()) {
                    long id = Long.parseLong(albumId);
                    String where = MediaStore.Audio.Media.ALBUM_ID + " = " + id;
                    result = queryMedia(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null, null);
                }
            } catch (NumberFormatException e) {
                RemoteLogger.info(LOGTAG, e);
            }
            return result;
        }

        /**
         * Feeds delete; -1 when no row matches the exact path or the id cannot be read.
         */
        public static long idForFile(Context context, File file) {
            long result = -1;
            Cursor cursor = queryByFile(context, file);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getLongColumn(cursor, MediaStore.Audio.Media._ID);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        public static File getFileForId(Context context, long id) {
            File result = null;
            String path = getPathForId(context, id);
            if (null!=path) {
                result = new File(path);
            }
            return result;
        }

        /**
         * Reads DATA of the first matching row and closes the cursor; null when anything along the
         * way is missing.
         */
        public static String getPathForId(Context context, long id) {
            String result = null;
            Cursor cursor = queryById(context, id);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getStringColumn(cursor, MediaStore.Audio.Media.DATA);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }
    }


    /**
     * Store for the external video table: the shared lookups plus bookmarks and micro thumbnails.
     */
    public static class VideoStore {

        /**
         * Same two-step removal as the image store, against the video table.
         */
        public static int delete(Context context, File file) {
            int result = 0;
            long id = idForFile(context, file);
            if (-1<id) {
                Uri uri = uriForId(id);
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(LOGTAG, "delete "+file+" "+id+" "+uri);
                }
                result = deleteMedia(context, uri, null, null);
            }
            else {
                Cursor cursor = queryByFile(context, file);
                if (null!=cursor) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (RemoteLogger.isActive()) {
                                RemoteLogger.verbose(LOGTAG, "delete "+file);
                            }
                            result = deleteMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Video.Media.DATA + " = ?",
                                    new String[] { file.getPath() }
                            );
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return result;
        }

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        }

        /**
         * Only rowId 0 is skipped here, so negative ids still reach the update. Returns the number
         * of rows updated, or 0 on failure.
         */
        public static int setBookmark(Context context, long rowId, long position) {
            int result = 0;
            if (0!=rowId) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.BOOKMARK, position);
                String where = MediaStore.Video.Media._ID + " = " + rowId;
                result = updateMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, where, null);
            }
            return result;
        }

        /**
         * 0 for a negative id or a missing row, -1 when BOOKMARK cannot be read.
         */
        public static long getBookmark(Context context, long rowId) {
            long result = 0;
            Cursor cursor = queryById(context, rowId);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getLongColumn(cursor, MediaStore.Video.Media.BOOKMARK);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        public static Cursor queryAll(Context context) {
            return queryMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        }

        public static Cursor queryById(Context context, long id) {
            Cursor result = null;
            if (-1<id) {
                String where = MediaStore.Video.Media._ID + " = " + id;
                result = queryMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, null, null);
            }
            return result;
        }

        public static Cursor queryByFile(Context context, File file) {
            Cursor result = null;
            if (null!=file) {
                String where = MediaStore.Video.Media.DATA + " = ?";
                String[] selectionArgs = new String[] { file.getPath() };
                result = queryMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, selectionArgs, null);
            }
            return result;
        }

        /**
         * Null or empty bucket ids give null. The bucket id is bound as a string argument, not
         * parsed, so any text is passed to the query unchanged.
         */
        public static Cursor queryByBucket(Context context, String bucketId) {
            Cursor result = null;
            try {
                if (null!=bucketId && !bucketId.isEmpty()) {
                    String where = MediaStore.Video.Media.BUCKET_ID + " = ?";
                    String[] selectionArgs = new String[]{bucketId};
                    result = queryMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, selectionArgs, null);
                }
            } catch (NumberFormatException e) {
                RemoteLogger.info(LOGTAG, e);
            }
            return result;
        }

        public static String getPathForId(Context context, long id) {
            String result = null;
            Cursor cursor = MediaScanner.VideoStore.queryById(context, id);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = MediaScanner.getStringColumn(cursor, MediaStore.Video.Media.DATA);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * -1 when no row has this exact path; used by delete to choose the by-id route.
         */
        public static long idForFile(Context context, File file) {
            long result = -1;
            Cursor cursor = queryByFile(context, file);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getLongColumn(cursor, MediaStore.Video.Media._ID);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        public static File getFileForId(Context context, long id) {
            File result = null;
            String path = getPathForId(context, id);
            if (null!=path) {
                result = new File(path);
            }
            return result;
        }

        /**
         * Micro-size video thumbnail for the id; negative ids return null without asking the
         * platform.
         */
        public static Bitmap getThumbnail(Context context, long id) {
            if (-1<id) {
                return MediaStore.Video.Thumbnails
                        .getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
            }
            return null;
        }
    }


    /**
     * Queries the external files table, which lists media and non-media entries together. Each
     * private helper returns a parenthesised selection fragment and appends its bind values to the
     * shared list in placeholder order. Fragments must therefore be joined in the same order the
     * helpers are called, or values land on the wrong placeholders.
     */
    public static class FileStore {


        /**
         * Content URI of the files table on the external volume, shared by every FileStore query,
         * delete and per-row URI.
         */
        public static final Uri filesUri = MediaStore.Files.getContentUri("external");

        /**
         * Matches rows whose media type is video, audio or image. The constants are added as
         * strings because bind arguments are strings.
         */
        private static String mediaTypeSelection(List<String> selectionArgs) {
            String result = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?" +
                    " OR "+ MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?" +
                    " OR "+ MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?)";

            selectionArgs.add(""+MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            selectionArgs.add(""+MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
            selectionArgs.add(""+MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            return result;
        }

        /**
         * Keeps rows whose path starts with the external storage directory but not with the
         * Android or DCIM directories. Each test is a LIKE on the directory path with % appended,
         * and the three arguments follow the placeholder order.
         */
        private static String excludedDirsSelection(List<String> selectionArgs) {
            String result = "(" + MediaStore.Files.FileColumns.DATA + " LIKE ?" +
                    " AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ?" +
                    " AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ?)";

            selectionArgs.add(FileUtils.externalStorageDir.getPath() + "%");
            selectionArgs.add(FileUtils.androidDir.getPath() + "%");
            selectionArgs.add(FileUtils.dcimDir.getPath() + "%");
            return result;
        }



        /**
         * Non-media rows (media type NONE) whose MIME type starts with text or application. The
         * inner parentheses keep the OR from escaping the AND, since SQL binds AND tighter than
         * OR.
         */
        private static String textSelection(List<String> selectionArgs) {
            String result = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?" +
                    " AND ("+ MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ?" +
                    " OR " + MediaStore.Files.FileColumns.MIME_TYPE+ " LIKE ?)) ";

            selectionArgs.add("" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
            selectionArgs.add("text%");
            selectionArgs.add("application%");
            return result;
        }


        /**
         * Rows with no MIME type: NULL, or equal to the one bound argument. The outer parentheses
         * are needed because a bare OR joined after other ANDed fragments would bind to the whole
         * preceding expression.
         */
        private static String unknownMimeSelection(List<String> selectionArgs) {
            String result = MediaStore.Files.FileColumns.MIME_TYPE + " IS NULL";

            result += " OR ";

            result += MediaStore.Files.FileColumns.MIME_TYPE + " = ?";

            selectionArgs.add("");
            return("("+result+")");
        }

        /**
         * Rows whose MIME type equals mimeType exactly, or whose path ends in a dot plus the
         * extension. For extension "txt" the second argument is "%.txt", so any path ending in
         * .txt matches.
         */
        private static String mimeOrExtensionSelection(List<String> selectionArgs, String mimeType, String extension) {
            String result = MediaStore.Files.FileColumns.MIME_TYPE + " = ?";

            result += " OR ";

            result += MediaStore.Files.FileColumns.DATA + " LIKE ?";

            selectionArgs.add(mimeType);
            selectionArgs.add("%." + extension);
            return("("+result+")");
        }

        /**
         * The path-suffix test alone, used when the main type is unknown but a format is known.
         */
        private static String extensionSelection(List<String> selectionArgs, String extension) {
            String result = MediaStore.Files.FileColumns.DATA + " LIKE ?";

            selectionArgs.add("%." + extension);
            return("("+result+")");
        }

        /**
         * Non-media rows whose MIME type is not video, audio or image, or is absent. The separate
         * IS NULL test is needed because a NULL MIME type makes each NOT LIKE yield NULL rather
         * than true, which would drop those rows. Five placeholders take five arguments in order:
         * the NONE type, three prefixes and the empty-string value.
         */
        private static String otherFilesSelection(List<String> selectionArgs) {
            String result = MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?";

            selectionArgs.add("" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);

            result += " AND ";

            result += "((" + MediaStore.Files.FileColumns.MIME_TYPE + " NOT LIKE ?" +
                    " AND " + MediaStore.Files.FileColumns.MIME_TYPE + " NOT LIKE ?" +
                    " AND " + MediaStore.Files.FileColumns.MIME_TYPE + " NOT LIKE ?)" +
                    " OR (" + MediaStore.Files.FileColumns.MIME_TYPE + " IS NULL" +
                    " OR " + MediaStore.Files.FileColumns.MIME_TYPE + " = ?))";

            selectionArgs.add("video%");
            selectionArgs.add("audio%");
            selectionArgs.add("image%");
            selectionArgs.add("");
            return("("+result+")");
        }

        /**
         * Media rows under external storage, outside the excluded folders, modified after
         * dateModifiedMillis, newest first. The bound is divided by 1000 because DATE_MODIFIED is
         * in seconds: 1500 ms becomes 1, so rows from second 2 on match. A positive maxRowCount is
         * appended to the sort string as LIMIT, and 0 or less leaves the result unbounded.
         */
        public static Cursor queryRecentMedia(
                Context context, long dateModifiedMillis, int maxRowCount) {
            Cursor result = null;
            List<String> selectionArgs = new ArrayList<>();
            try {
                String selection = MediaStore.Files.FileColumns.DATE_MODIFIED + " > ?";
                selectionArgs.add("" + (dateModifiedMillis / 1000));

                // The argument list must stay in placeholder order: the date first, then the three
                // directory prefixes, then the three media types, seven in all.
                selection += " AND " + excludedDirsSelection(selectionArgs);

                selection += " AND " + mediaTypeSelection(selectionArgs);

                String orderBy = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";

                if (0 < maxRowCount) {
                    orderBy += " LIMIT " + maxRowCount;
                }

                // toArray with a one-element seed returns an array sized to the list, so all seven
                // arguments are passed.
                result = queryMedia(context, filesUri, null, selection,
                        selectionArgs.toArray(new String[1]), orderBy
                );
            } finally {
                selectionArgs.clear();
            }
            return result;
        }

        /**
         * Same date, folder, ordering and limit rules as queryRecentMedia, but it selects
         * non-media rows through otherFilesSelection. The query binds 1 + 3 + 5 = 9 arguments.
         */
        public static Cursor queryRecentOther(
                Context context, long dateModifiedMillis, int maxRowCount) {
            Cursor result = null;
            List<String> selectionArgs = new ArrayList<>();
            try {
                String selection = MediaStore.Files.FileColumns.DATE_MODIFIED + " > ?";
                selectionArgs.add(""+(dateModifiedMillis / 1000));

                selection += " AND " + excludedDirsSelection(selectionArgs);

                selection += " AND " + otherFilesSelection(selectionArgs);

                String orderBy = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";

                if (0 < maxRowCount) {
                    orderBy += " LIMIT " + maxRowCount;
                }

                result = queryMedia(context, filesUri, null, selection,
                        selectionArgs.toArray(new String[1]), orderBy
                );
            } finally {
                selectionArgs.clear();
            }
            return result;
        }

        /**
         * Builds the selection from two flags. isMediaPath true drops the folder exclusion, so
         * rows anywhere in the table can match. isFilePath true picks non-media files of any other
         * type; false picks only text and application types. No sort order is applied. With both
         * flags false the arguments are the date, three folder prefixes and three text values,
         * seven in all.
         */
        public static Cursor queryFilesSince(
                Context context, long dateModifiedMillis,
                boolean isMediaPath, boolean isFilePath) {
            Cursor result = null;
            List<String> selectionArgs = new ArrayList<>();
            try {
                String selection = MediaStore.Files.FileColumns.DATE_MODIFIED + " > ?";
                selectionArgs.add(""+(dateModifiedMillis / 1000));

                if (!isMediaPath) {
                    selection += " AND " + excludedDirsSelection(selectionArgs);
                }

                if (isFilePath) {
                    selection += " AND " + otherFilesSelection(selectionArgs);
                } else {
                    selection += " AND " + textSelection(selectionArgs);
                }
                result = queryMedia(context, filesUri, null, selection, selectionArgs.toArray(new String[1]), null);
            } finally {
                selectionArgs.clear();
            }
            return result;
        }

        /**
         * Selects files by MIME main type and format, with three cases. unknown/unknown matches
         * rows with no MIME type. An unknown main type with a known format matches non-media files
         * by extension alone. Any other main type matches non-media files whose MIME type equals
         * it or whose extension is the format. Example with date 0, isMediaPath false, type
         * unknown and format log: the date, three folder prefixes, five otherFiles values and
         * "%.log", ten arguments for ten placeholders.
         */
        public static Cursor queryByMime(
                Context context, long dateModifiedMillis, boolean isMediaPath,
                String mimeMainType, String mimeFormat) {
            Cursor result = null;
            List<String> selectionArgs = new ArrayList<>();
            try {
                String selection = MediaStore.Files.FileColumns.DATE_MODIFIED + " > ?";
                selectionArgs.add(""+(dateModifiedMillis / 1000));

                if (!isMediaPath) {
                    selection += " AND " + excludedDirsSelection(selectionArgs);
                }

                if ("unknown".equals(mimeMainType)) {
                    if ("unknown".equals(mimeFormat)) {
                        selection += " AND " + unknownMimeSelection(selectionArgs);
                    }
                    else {
                        selection += " AND " + otherFilesSelection(selectionArgs);

                        selection += " AND " + extensionSelection(selectionArgs, mimeFormat);
                    }
                }
                else {
                    selection += " AND " + otherFilesSelection(selectionArgs);

                    selection += " AND " + mimeOrExtensionSelection(selectionArgs, mimeMainType, mimeFormat);
                }
                result = queryMedia(context, filesUri, null, selection, selectionArgs.toArray(new String[1]), null);
            } finally {
                selectionArgs.clear();
            }
            return result;
        }

        /**
         * Exact-path lookup in the files table, used by isUpToDate, idForFile and delete.
         */
        public static Cursor queryByFile(Context context, File file) {
            Cursor result = null;
            if (null!=file) {
                String where = MediaStore.Files.FileColumns.DATA + " = ?";
                String[] selectionArgs = new String[] { file.getPath() };
                result = queryMedia(context, filesUri, null, where, selectionArgs, null);
            }
            return result;
        }

        /**
         * All rows of the files table, unfiltered; null on failure.
         */
        public static Cursor queryAll(Context context) {
            return queryMedia(context, filesUri, null, null, null, null);
        }

        /**
         * Negative ids return null; the id enters the selection as plain digits.
         */
        public static Cursor queryById(Context context, long id) {
            Cursor result = null;
            if (-1<id) {
                String where = MediaStore.Files.FileColumns._ID + " = " + id;
                result = queryMedia(context, filesUri, null, where, null, null);
            }
            return result;
        }

        /**
         * -1 when no row has this exact path or its id cannot be read; delete then falls back to
         * the path selection.
         */
        public static long idForFile(Context context, File file) {
            long result = -1;
            Cursor cursor = queryByFile(context, file);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getLongColumn(cursor, MediaStore.Files.FileColumns._ID);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        public static File getFileForId(Context context, long id) {
            File result = null;
            String path = getPathForId(context, id);
            if (null!=path) {
                result = new File(path);
            }
            return result;
        }

        /**
         * Reads DATA of the first matching row and closes the cursor; null when the id, row or
         * column is missing.
         */
        public static String getPathForId(Context context, long id) {
            String result = null;
            Cursor cursor = queryById(context, id);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getStringColumn(cursor, MediaStore.Files.FileColumns.DATA);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * Reads the media type column as text and compares it with the audio, video and image
         * constants turned into strings. Those concatenations of constant ints are compile-time
         * constants, which is what lets them serve as case labels. A null or unreadable column
         * gives false.
         */
        public static boolean isMediaType(Cursor cursor) {
            String mediaTypeString = getStringColumn(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE);
            if (null!=mediaTypeString) {
                switch (mediaTypeString) {
                    case ""+MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                    case ""+MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                    case ""+MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                        return true;
                }
            }
            return false;
        }

        /**
         * Same two-step removal as the other stores, against the files table and its per-row URIs.
         */
        public static int delete(Context context, File file) {
            int result = 0;
            long id = idForFile(context, file);
            if (-1<id) {
                Uri uri = uriForId(id);
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(LOGTAG, "delete "+file+" "+id+" "+uri);
                }
                result = deleteMedia(context, uri, null, null);
            }
            else {
                Cursor cursor = queryByFile(context, file);
                if (null!=cursor) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (RemoteLogger.isActive()) {
                                RemoteLogger.verbose(LOGTAG, "delete "+file);
                            }
                            result = deleteMedia(context, filesUri,
                                    MediaStore.Files.FileColumns.DATA+" = ?",
                                    new String[] { file.getPath() }
                            );
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return result;
        }

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(filesUri, id);
        }

    }


    /**
     * Sends the id to the store that owns it, chosen by a media type word. text, application and
     * files all go to the files table, any other word gives null, and a null mediaType throws
     * NullPointerException from the string switch.
     */
    public static String getPathForId(Context context, long id, String mediaType) {
        switch (mediaType) {
            case "video":
                return VideoStore.getPathForId(context, id);
            case "audio":
                return AudioStore.getPathForId(context, id);
            case "image":
                return ImageStore.getPathForId(context, id);
            case "text":
            case "application":
            case "files":
                return FileStore.getPathForId(context, id);
        }
        return null;
    }

    /**
     * Same dispatch as getPathForId, except that only text and application reach the files table;
     * any other word, files included, gives null.
     */
    public static File getFileForId(Context context, long id, String mediaType) {
        switch (mediaType) {
            case "video":
                return VideoStore.getFileForId(context, id);
            case "audio":
                return AudioStore.getFileForId(context, id);
            case "image":
                return ImageStore.getFileForId(context, id);
            case "text":
            case "application":
                return FileStore.getFileForId(context, id);
        }
        return null;
    }

    /**
     * Queries the given content URI directly and reads DATA from its first row. Null for a null
     * URI, a failed or empty query, or a row without that column.
     */
    public static String getPathForUri(Context context, Uri uri) {
        String result = null;
        if (null!=uri) {
            Cursor cursor = queryMedia(context, uri, null, null, null, null);
            if (null!=cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        result = getStringColumn(cursor, MediaStore.MediaColumns.DATA);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return result;
    }


    /**
     * Appends to mediaFileList every indexed video whose file still exists, skipping hidden paths
     * unless hidden is true, and returns that same list. A null bucketId reads the whole table,
     * while an empty one gets no cursor and leaves the list unchanged. Rows whose file is gone are
     * gathered and removed from the index only after the cursor is closed.
     */
    public static List<File> collectVideos(Context context, String bucketId, boolean hidden, List<File> mediaFileList) {
        Cursor mediaCursor = bucketId==null ?
                VideoStore.queryAll(context) : VideoStore.queryByBucket(context, bucketId);

        if (null!=mediaCursor) {
            List<File> deletedFileList = new ArrayList<>();
            try {
                if (mediaCursor.moveToFirst()) {
                    do {
                        File file = null;
                        String indexPath = getStringColumn(mediaCursor, MediaStore.Video.Media.DATA);
                        if (null != indexPath) {
                            file = new File(indexPath);
                            // Hidden files that exist are neither added nor removed; only paths
                            // missing on disk are queued for removal.
                            if (file.exists()) {
                                if (hidden || !FileUtils.isHiddenPath(file)) {
                                    mediaFileList.add(file);
                                }
                            } else {
                                deletedFileList.add(file);
                            }
                        }
                    } while (mediaCursor.moveToNext());
                }
            } finally {
                // The logged ratio counts everything in mediaFileList, including entries the
                // caller put there before, against this cursor's row count.
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(LOGTAG, "video=" + mediaFileList.size() + "/" + mediaCursor.getCount());
                }
                mediaCursor.close();
            }
            // An exception in one removal stops the remaining ones and is logged as a warning, not
            // thrown, so the list is still returned.
            if (!deletedFileList.isEmpty()) {
                try {
                    for (File deletedFile : deletedFileList) {
                        VideoStore.delete(context, deletedFile);
                    }
                    deletedFileList.clear();
                }
                catch (Exception e) {
                    RemoteLogger.warn(LOGTAG, e);
                }
            }
        }
        return mediaFileList;
    }

    /**
     * Same walk as collectVideos over the images table, filtered by bucket when bucketId is not
     * null.
     */
    public static List<File> collectImages(Context context, String bucketId, boolean hidden, List<File> mediaFileList) {
        Cursor mediaCursor = bucketId==null ?
                ImageStore.queryAll(context) : ImageStore.queryByBucket(context, bucketId);

        if (null!=mediaCursor) {
            List<File> deletedFileList = new ArrayList<>();
            try {
                if (mediaCursor.moveToFirst()) {
                    do {
                        File file = null;
                        String indexPath = getStringColumn(mediaCursor, MediaStore.Images.Media.DATA);
                        if (null != indexPath) {
                            file = new File(indexPath);
                            if (file.exists()) {
                                if (hidden || !FileUtils.isHiddenPath(file)) {
                                    mediaFileList.add(file);
                                }
                            } else {
                                deletedFileList.add(file);
                            }
                        }
                    } while (mediaCursor.moveToNext());
                }
            } finally {
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(LOGTAG, "image=" + mediaFileList.size() + "/" + mediaCursor.getCount());
                }
                mediaCursor.close();
            }
            if (!deletedFileList.isEmpty()) {
                try {
                    for (File deletedFile : deletedFileList) {
                        ImageStore.delete(context, deletedFile);
                    }
                    deletedFileList.clear();
                }
                catch (Exception e) {
                    RemoteLogger.warn(LOGTAG, e);
                }
            }
        }
        return mediaFileList;
    }

    /**
     * Same walk over the audio table. A non-null albumId must parse as a number: otherwise
     * queryByAlbum returns no cursor and the list comes back unchanged.
     */
    public static List<File> collectAudio(Context context, String albumId, boolean hidden, List<File> mediaFileList) {
        Cursor mediaCursor = albumId==null ?
                AudioStore.queryAll(context) : AudioStore.queryByAlbum(context, albumId);

        if (null!=mediaCursor) {
            List<File> deletedFileList = new ArrayList<>();
            try {
                if (mediaCursor.moveToFirst()) {
                    do {
                        File file = null;
                        String indexPath = getStringColumn(mediaCursor, MediaStore.Audio.Media.DATA);
                        if (null != indexPath) {
                            file = new File(indexPath);
                            if (file.exists()) {
                                if (hidden || !FileUtils.isHiddenPath(file)) {
                                    mediaFileList.add(file);
                                }
                            } else {
                                deletedFileList.add(file);
                            }
                        }
                    } while (mediaCursor.moveToNext());
                }
            } finally {
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(LOGTAG, "audio=" + mediaFileList.size() + "/" + mediaCursor.getCount());
                }
                mediaCursor.close();
            }
            if (!deletedFileList.isEmpty()) {
                try {
                    for (File deletedFile : deletedFileList) {
                        AudioStore.delete(context, deletedFile);
                    }
                    deletedFileList.clear();
                }
                catch (Exception e) {
                    RemoteLogger.warn(LOGTAG, e);
                }
            }
        }
        return mediaFileList;
    }

    /**
     * Collects indexed files from the files table outside the excluded folders, with any
     * modification date above 0. A null mediaKey selects text and application files. Otherwise the
     * key is split into a MIME main type and a format for queryByMime. Directories are never
     * added, and rows whose file is gone are removed from the files table after the walk.
     */
    public static List<File> collectFiles(Context context, String mediaKey, boolean hidden, List<File> mediaFileList) {
        // for the unknown/unknown key only files without an extension are collected
        boolean extensionlessOnly = false;
        Cursor mediaCursor;
        if (null==mediaKey) {
            mediaCursor = FileStore.queryFilesSince(context, 0, false, false);
        } else {
            String mimeMainType = MimeTypes.getMimeTypeFromKey(mediaKey);
            String mimeFormat = MimeTypes.getFormatFromKey(mediaKey);
            mediaCursor = FileStore.queryByMime(context, 0, false, mimeMainType, mimeFormat);
            if ("unknown".equals(mimeMainType) && "unknown".equals(mimeFormat)) {
                extensionlessOnly = true;
            }
        }

        if (null!=mediaCursor) {
            List<File> deletedFileList = new ArrayList<>();
            try {
                if (mediaCursor.moveToFirst()) {
                    do {
                        File file = null;
                        String indexPath = getStringColumn(mediaCursor, MediaStore.Files.FileColumns.DATA);
                        if (null != indexPath) {
                            file = new File(indexPath);
                            if (file.exists()) {
                                // Three tests in order: not a directory, the extension rule for
                                // unknown/unknown, and the hidden-path rule.
                                if (!file.isDirectory()
                                        && (!extensionlessOnly || FileUtils.getExtension(file).isEmpty())
                                        && (hidden || !FileUtils.isHiddenPath(file))) {
                                    mediaFileList.add(file);
                                }
                            } else {
                                deletedFileList.add(file);
                            }
                        }
                    } while (mediaCursor.moveToNext());
                }
            } finally {
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(LOGTAG, "files=" + mediaFileList.size() + "/" + mediaCursor.getCount());
                }
                mediaCursor.close();
            }
            if (!deletedFileList.isEmpty()) {
                try {
                    for (File deletedFile : deletedFileList) {
                        FileStore.delete(context, deletedFile);
                    }
                    deletedFileList.clear();
                }
                catch (Exception e) {
                    RemoteLogger.warn(LOGTAG, e);
                }
            }
        }
        return mediaFileList;
    }

    /**
     * Adds to resultList each file in fileList that isUpToDate reports true for, meaning no
     * matching index row. When hidden is true every file qualifies and the lookup is skipped by
     * short-circuit. contains keeps duplicates out with a linear scan per file, and a null
     * fileList adds nothing.
     */
    public static void collectUnindexed(Context context, List<File> fileList, List<File> resultList, boolean hidden) {
        if (null!=fileList) {
            for (File childFile : fileList) {
                if ((hidden || isUpToDate(context, childFile)) && !resultList.contains(childFile)) {
                    resultList.add(childFile);
                }
            }
        }
    }


    /**
     * Hands the paths and their MIME types to the system scanner. On API 8 or later it uses the
     * one-call MediaScannerConnection.scanFile; earlier it uses a ScanConnectionClient that
     * connects and scans one path at a time. On either route the listener hears about each scanned
     * path.
     */
    public static void scanFiles(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener listener) {
        if (!DeviceInfo.isApi8OrLater()) {
            // The anonymous subclass's initializer runs after ScanConnectionClient's constructor
            // has set paths, mimeTypes and listener. It assigns connection before connect(), so
            // the callbacks that follow find every field in place.
            new ScanConnectionClient(paths, mimeTypes, listener) {


                {
                    connection = new MediaScannerConnection(context, this);
                    connection.connect();
                }

            };
        }
        else {
            MediaScannerConnection.scanFile(context, paths, mimeTypes, listener);
        }
    }

    /**
     * Connection client that scans paths in sequence. Connecting starts the first scan, each
     * completion forwards to the listener and starts the next, and the completion of the last path
     * disconnects.
     */
    static class ScanConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        /**
         * Assigned by the creator before connect(); scanNext dereferences it on every step.
         */
        MediaScannerConnection connection;
        final String[] paths, mimeTypes;
        /**
         * Position of the next path to scan, starting at 0. mimeTypes, when not null, is read at
         * the same position and must be at least as long as paths.
         */
        int index;
        final MediaScannerConnection.OnScanCompletedListener listener;

        ScanConnectionClient(String[] paths, String[] mimeTypes,
                             MediaScannerConnection.OnScanCompletedListener listener) {
            super();
            this.paths = paths;
            this.mimeTypes = mimeTypes;
            this.listener = listener;
        }

        /**
         * Scans paths[index] and advances, or disconnects once every path has been sent. With two
         * paths: connecting scans 0, its completion scans 1, and that completion disconnects. An
         * empty paths array disconnects right after connecting.
         */
        void scanNext() {
            if (index<paths.length) {
                String mimeType = null==mimeTypes ? null : mimeTypes[index];
                connection.scanFile(paths[index], mimeType);
                index++;
            }
            else {
                connection.disconnect();
            }
        }

        @Override
        public void onMediaScannerConnected() {
            scanNext();
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The caller's listener is optional; the sequence continues to the next path either
            // way.
            if (listener!=null) {
                listener.onScanCompleted(path, uri);
            }
            scanNext();
        }
    }

    /**
     * Progress callbacks for scanFileList, which calls onScanCount once with the list size and
     * onFileScanned once per file, with a null URI for files that no longer exist.
     */
    public interface ScanProgressListener {
        void onScanStart();
        void onScanCount(int count);
        void onFileScanned(int count, int current, String path, Uri uri);
        void onScanEnd();
    }

    // Counts pending scans; waiting polls every delayMs until none is pending or the retries run out.
    public static class ScanLimiter {

        /**
         * Scans acquired and not yet released; acquire and release change it under the object's
         * lock.
         */
        public int pending;
        /**
         * Polls still allowed, reset to maxRetries by every acquire and release, so the wait limit
         * runs from the last change rather than from the first call. With delayMs 1000 and
         * maxRetries 10, a scan that never completes lets waitForScans return after ten sleeps,
         * about ten seconds.
         */
        public int retriesLeft;
        public final int delayMs;
        public final int maxRetries;

        public ScanLimiter(int delayMs, int maxRetries) {
            super();
            this.delayMs = delayMs;
            this.maxRetries = maxRetries;
        }

        public synchronized void acquire() {
            pending++;
            retriesLeft = maxRetries;
        }

        /**
         * Returns the pending count after the decrement, which scanFileList passes on as progress.
         * More releases than acquires would drive it below 0.
         */
        public synchronized int release() {
            pending--;
            retriesLeft = maxRetries;
            return pending;
        }

        /**
         * Blocks the calling thread in steps of delayMs. It returns at once when nothing is
         * pending and does not sleep after the final check.
         */
        public void waitForScans() {
            while (keepWaiting()) {
                SystemClock.sleep(delayMs);
            }
        }

        /**
         * Decrements retriesLeft only when something is pending, because && short-circuits. The
         * post-decrement tests the old value, so maxRetries 10 allows exactly ten sleeps.
         */
        private synchronized boolean keepWaiting() {
            return pending > 0 && retriesLeft-- > 0;
        }
    }

    /**
     * Scans one file with the given MIME type, wrapping the listener so a limiter holding one
     * pending scan is released on completion. With wait true the caller blocks until then, or for
     * about ten seconds without progress. Returns true once the scan is handed off, and false if
     * the platform raises ReceiverCallNotAllowedException, which is logged.
     */
    public static boolean scanFile(Context context, File addFile, String addMimeType, boolean wait,
                                   MediaScannerConnection.OnScanCompletedListener listener) {
        String[] paths = new String[] { addFile.getPath() };
        String[] mimeTypes = new String[] { addMimeType };
        final ScanLimiter limiter = new ScanLimiter(1000, 10);

        // Acquired before scanFiles, so a completion that arrives before waitForScans still finds
        // a count to release.
        limiter.acquire();

        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(LOGTAG, "scanning "+addMimeType+" "+addFile);
        }
        try {
            scanFiles(context, paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    limiter.release();
                    if (RemoteLogger.isActive()) {
                        RemoteLogger.verbose(LOGTAG, "scanned " + path + " " + uri);
                    }
                    if (listener != null) {
                        listener.onScanCompleted(path, uri);
                    }
                }
            });
            if (wait) {
                limiter.waitForScans();
            }
            return true;

        } catch (ReceiverCallNotAllowedException e) {
            RemoteLogger.warn(LOGTAG, e);
            return false;
        }
    }

    /**
     * Scans every existing file in fileList through one scanFiles call and reports progress. Files
     * that no longer exist are removed from the index at once and reported with a null URI instead
     * of being scanned. Returns true for a non-empty list without ReceiverCallNotAllowedException,
     * and false otherwise.
     */
    public static boolean scanFileList(Context context,
                                       final List<File> fileList, boolean wait, ScanProgressListener listener) {
        final int count = fileList.size();
        if (0<count) {
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(LOGTAG, "scanning "+count+" wait "+wait);
            }
            if (null!=listener) {
                listener.onScanCount(count);
            }
            List<String> filePathList = new ArrayList<>();
            List<String> fileMimeTypeList = new ArrayList<>();
            try {
                // One limiter per call, with each existing file adding one pending scan. Waiting
                // ends when every callback has released, or after ten seconds with no acquire or
                // release.
                final ScanLimiter limiter = new ScanLimiter(1000, 10);
                for (File file : fileList) {
                    if (file.exists()) {

                        limiter.acquire();

                        filePathList.add(file.getPath());
                        // The MIME type is added alongside each path, so the two lists stay
                        // aligned by position, as the scanners read them in pairs.
                        fileMimeTypeList.add(MimeTypes.getMimeTypeOfFile(context, file));
                    } else {
                        // Acquired too, so that the release below leaves the pending count of the
                        // real scans unchanged. The value passed on as current is the limiter's
                        // pending count after this release.
                        limiter.acquire();
                        int progressedCount = limiter.release();
                        deleteFile(context, file);
                        if (null != listener) {
                            listener.onFileScanned(count, progressedCount, file.getPath(), null);
                        }
                    }
                }
                // Skipped when every file was missing, so scanFiles never receives an empty array.
                if (0 < filePathList.size()) {

                    String[] paths = filePathList.toArray(new String[1]);
                    String[] mimeTypes = fileMimeTypeList.toArray(new String[1]);
                    scanFiles(context, paths, mimeTypes,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    // The value passed as current counts down: with three existing
                                    // files the callbacks report 2, 1 and 0, the number still
                                    // pending, not the number done.
                                    int progressedCount = limiter.release();
                                    if (RemoteLogger.isActive()) {
                                        RemoteLogger.verbose(LOGTAG, "scanned " + progressedCount + "/"+count+" " + path + " " + uri);
                                    }
                                    if (null != listener) listener.onFileScanned(count, progressedCount, path, uri);
                                }
                            });
                    if (wait) {
                        limiter.waitForScans();
                    }
                }
                return true;

            } catch (ReceiverCallNotAllowedException e) {
                RemoteLogger.warn(LOGTAG, e);
            }
            finally {
                // Clearing in finally runs on success and after the caught exception alike; the
                // arrays already handed to scanFiles are separate from these lists.
                filePathList.clear();
                fileMimeTypeList.clear();
            }
        }
        return false;
    }


}
