package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stands in for the device's media provider (authority "media"), which the Robolectric host lacks.
 * One SQLite table holds every indexed file; the URIs the app uses map onto it:
 * {@code content://media/<volume>/file[/id]} (all rows) and
 * {@code content://media/<volume>/{images,audio,video}/media[/id]} (rows of that media_type).
 * Columns are those the app reads: _id, _data, _size, _display_name, title, mime_type, media_type,
 * date_added and date_modified (seconds), bucket_id, bucket_display_name, album, album_id, artist,
 * duration, bookmark. An item URI also opens its file (used for image thumbnails); album art is
 * not kept. MediaScannerConnectionStandIn fills the table the way the device's scanner does.
 */
public class MediaStoreStandIn extends ContentProvider {
    public static final String AUTHORITY = "media";
    static final String TABLE = "files";

    private SQLiteOpenHelper helper;

    /**
     * Registers a new instance for the "media" authority and returns it.
     */
    public static MediaStoreStandIn install() {
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(AUTHORITY).get();
    }

    /**
     * The framework's scan of a file it was handed (a capture's output Uri): answers the file's Uri.
     */
    @Override
    public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
        android.os.Bundle out = new android.os.Bundle();
        out.putParcelable(android.content.Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(arg)));
        return out;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + FileColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + FileColumns.DATA + " TEXT UNIQUE,"
                        + FileColumns.SIZE + " INTEGER,"
                        + FileColumns.DISPLAY_NAME + " TEXT,"
                        + FileColumns.TITLE + " TEXT,"
                        + FileColumns.MIME_TYPE + " TEXT,"
                        + FileColumns.MEDIA_TYPE + " INTEGER NOT NULL DEFAULT 0,"
                        + FileColumns.DATE_ADDED + " INTEGER,"
                        + FileColumns.DATE_MODIFIED + " INTEGER,"
                        + MediaStore.MediaColumns.BUCKET_ID + " TEXT,"
                        + MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " TEXT,"
                        + MediaStore.MediaColumns.ALBUM + " TEXT,"
                        + MediaStore.Audio.AudioColumns.ALBUM_ID + " INTEGER,"
                        + MediaStore.MediaColumns.ARTIST + " TEXT,"
                        + MediaStore.MediaColumns.DURATION + " INTEGER,"
                        + MediaStore.Audio.AudioColumns.BOOKMARK + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The media_type a collection URI is limited to; MEDIA_TYPE_NONE for the files collection,
     * which holds every row.
     */
    private static int mediaTypeOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 3 && "media".equals(segments.get(2))) {
            switch (segments.get(1)) {
                case "images":
                    return FileColumns.MEDIA_TYPE_IMAGE;
                case "audio":
                    return FileColumns.MEDIA_TYPE_AUDIO;
                case "video":
                    return FileColumns.MEDIA_TYPE_VIDEO;
            }
        } else if (segments.size() >= 2 && "file".equals(segments.get(1))) {
            return FileColumns.MEDIA_TYPE_NONE;
        }
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }

    /**
     * The row id of an item URI, or -1 for a collection.
     */
    private static long idOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int collectionSize = "file".equals(segments.get(1)) ? 2 : 3;
        return segments.size() > collectionSize ? Long.parseLong(segments.get(collectionSize)) : -1;
    }

    /**
     * The URI's own restriction (media type, row id) joined with the caller's selection, whose
     * arguments stay parameters.
     */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder();
        int mediaType = mediaTypeOf(uri);
        if (mediaType != FileColumns.MEDIA_TYPE_NONE) {
            where.append(FileColumns.MEDIA_TYPE).append(" = ").append(mediaType);
        }
        long id = idOf(uri);
        if (id >= 0) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(FileColumns._ID).append(" = ").append(id);
        }
        if (selection != null && !selection.isEmpty()) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("(").append(selection).append(")");
        }
        return where.length() > 0 ? where.toString() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (idOf(uri) < 0) {
            return null;
        }
        Cursor cursor = query(uri, new String[]{FileColumns.MIME_TYPE}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int mediaType = mediaTypeOf(uri);
        if (mediaType != FileColumns.MEDIA_TYPE_NONE) {
            row.put(FileColumns.MEDIA_TYPE, mediaType);
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(collectionUri(uri), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * An item URI opens its file for reading.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getPathSegments().contains("albumart")) {
            throw new FileNotFoundException("No album art kept: " + uri);
        }
        String path = null;
        if (idOf(uri) >= 0) {
            Cursor cursor = query(uri, new String[]{FileColumns.DATA}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static Uri collectionUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int collectionSize = "file".equals(segments.get(1)) ? 2 : 3;
        Uri.Builder builder = uri.buildUpon().path(null).query(null);
        for (int i = 0; i < collectionSize; i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.build();
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }
}
