package standin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Stands in for the device's media scanner behind MediaScannerConnection.scanFile, which the
 * Robolectric host lacks. Each path is indexed into the media provider (MediaStoreStandIn): an
 * existing file gets its row inserted or refreshed with mime type, media type, size, dates,
 * title, display name, bucket and album (the folder, as for untagged media), and the listener
 * hears onScanCompleted(path, itemUri); a path that no longer exists loses its row and the
 * listener hears a null uri. Callbacks run on the calling thread before scanFile returns.
 * Use with {@code @Config(shadows = MediaScannerConnectionStandIn.class)}.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerConnectionStandIn {
    private static final Uri FILES = MediaStore.Files.getContentUri("external");

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            String mimeType = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
            Uri uri = index(context.getContentResolver(), new File(paths[i]), mimeType);
            if (callback != null) {
                callback.onScanCompleted(paths[i], uri);
            }
        }
    }

    /**
     * @return the item URI of the row, or null when the file is gone
     */
    private static Uri index(ContentResolver resolver, File file, String mimeType) {
        String[] byPath = new String[]{file.getPath()};
        if (!file.exists()) {
            resolver.delete(FILES, FileColumns.DATA + " = ?", byPath);
            return null;
        }

        if (file.isDirectory()) {
            mimeType = null;
        } else if (mimeType == null || mimeType.isEmpty()) {
            mimeType = URLConnection.guessContentTypeFromName(file.getName());
        }
        int mediaType = FileColumns.MEDIA_TYPE_NONE;
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                mediaType = FileColumns.MEDIA_TYPE_IMAGE;
            } else if (mimeType.startsWith("audio/") || mimeType.equals("application/ogg")) {
                mediaType = FileColumns.MEDIA_TYPE_AUDIO;
            } else if (mimeType.startsWith("video/")) {
                mediaType = FileColumns.MEDIA_TYPE_VIDEO;
            }
        }

        File parent = file.getParentFile();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The device numbers a bucket by the hash of its folder path.
        long bucketId = parent == null ? 0 : parent.getPath().toLowerCase(Locale.ROOT).hashCode();
        String folder = parent == null ? "" : parent.getName();

        ContentValues values = new ContentValues();
        values.put(FileColumns.DATA, file.getPath());
        values.put(FileColumns.SIZE, file.isDirectory() ? 0 : file.length());
        values.put(FileColumns.DISPLAY_NAME, name);
        values.put(FileColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(FileColumns.MIME_TYPE, mimeType);
        values.put(FileColumns.MEDIA_TYPE, mediaType);
        values.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.BUCKET_ID, "" + bucketId);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder);
        if (mediaType == FileColumns.MEDIA_TYPE_AUDIO || mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
            values.put(MediaStore.MediaColumns.ALBUM, folder);
            values.put(MediaStore.MediaColumns.ARTIST, "<unknown>");
        }
        if (mediaType == FileColumns.MEDIA_TYPE_AUDIO) {
            values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, bucketId & 0x7fffffffL);
        }

        long id = -1;
        Cursor cursor = resolver.query(FILES, new String[]{FileColumns._ID}, FileColumns.DATA + " = ?", byPath, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (id >= 0) {
            resolver.update(ContentUris.withAppendedId(FILES, id), values, null, null);
        } else {
            values.put(FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            Uri inserted = resolver.insert(FILES, values);
            if (inserted == null) {
                return null;
            }
            id = ContentUris.parseId(inserted);
        }

        switch (mediaType) {
            case FileColumns.MEDIA_TYPE_IMAGE:
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            case FileColumns.MEDIA_TYPE_AUDIO:
                return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            case FileColumns.MEDIA_TYPE_VIDEO:
                return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            default:
                return ContentUris.withAppendedId(FILES, id);
        }
    }
}
