/*
 * Supplies thumbnail bitmaps for media items and installed packages through one shared instance.
 * When initDiskCache has produced a disk-backed request, getThumbnail and getApkThumbnail hand
 * loading to BitmapUtils with that request. Otherwise they read thumbnails, album art or package
 * icons directly and keep them in an in-memory map keyed by kind and id. Album art lookups that
 * return nothing are remembered in a second map so they are not repeated. clear empties both maps,
 * and release also cancels the disk request before clearing.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;

import app.image.loader.BitmapUtils;
import app.image.loader.IconFactory;
import com.evletor.media.MediaScanner;
import com.evletor.media.MediaScanner.AudioStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static app.image.loader.BitmapUtils.drawableToBitmap;
import static app.logging.RemoteLogger.isActive;
import static app.logging.RemoteLogger.verbose;
import static app.logging.RemoteLogger.warn;
import static app.util.PackageUtils.getAppIcon;
import static com.evletor.media.MediaScanner.AudioStore.getAlbumArt;
import static com.evletor.media.MediaScanner.getLongColumn;
import static com.evletor.media.MediaScanner.getStringColumn;

public class BitmapCache {
    private static BitmapCache instance = new BitmapCache();
    /**
     * Holds loaded bitmaps under keys of the form "video-<id>", "image-<id>", "audio-<album id>"
     * or "apk-<package name>". Only non-null results are ever stored here.
     */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    // keys of albums already known to have no art
    private final Map<String, Boolean> missing = new HashMap<>();
    /**
     * Stays null until initDiskCache succeeds, and its presence alone decides which loading path
     * the public getters take.
     */
    private IconFactory diskCache;

    private BitmapCache() {
    }

    private void closeDiskCache() {
        if (diskCache != null) {
            BitmapUtils.cancelRequest(diskCache);
        }
    }

    public static BitmapCache getInstance() {
        return instance;
    }

    /**
     * Creates the disk-backed request only while the field is null. If creation throws, the
     * exception is logged and the field stays null, so the getters keep using the in-memory path.
     */
    public void initDiskCache(Context context) {
        if (diskCache == null) {
            try {
                int maxWidth = Integer.MAX_VALUE; // NO LIMIT
                int maxHeight = Integer.MAX_VALUE; // NO LIMIT
                diskCache = BitmapUtils.newRequest(context,
                        "images", 1f / 8, maxWidth, maxHeight);
            } catch (Exception e) {
                warn("BitmapCache", e);
            }
        }
    }

    public void clear() {
        bitmaps.clear();
        missing.clear();
    }

    /**
     * Returns a cached video or image thumbnail or loads one from the media store; any other mime
     * string yields null. A thumbnail wider or taller than 192 is scaled to exactly 192x192, so
     * 400x300 becomes 192x192 while 150x100 is kept as is. A null result is not recorded, so a
     * later call for the same key queries again.
     */
    private Bitmap loadMediaThumbnail(Context appContext, long id, String mime, String debugInfo) {
        Bitmap result = null;
        String key = mime + "-" + id;
        if (bitmaps.containsKey(key)) {
            result = bitmaps.get(key);
        } else {
            switch (mime) {
                case "video":
                    result = MediaScanner.VideoStore.getThumbnail(appContext, id);
                    break;
                case "image":
                    result = MediaScanner.ImageStore.getThumbnail(appContext, id);
                    break;
            }
            if (result != null) {
                final int itemSize = 192;
                if (itemSize < result.getWidth() || itemSize < result.getHeight()) {
                    result = Bitmap.createScaledBitmap(result, itemSize, itemSize, false);
                }
                bitmaps.put(key, result);
            }
            if (isActive()) {
                verbose("BitmapCache", "put " + bitmaps.size() + " " +
                        key + " " + (result != null) + " " + debugInfo);
            }
        }
        return result;
    }

    public void release() {
        closeDiskCache();
        clear();
    }

    /**
     * Uses the disk request when present; otherwise the package icon is converted to a bitmap and
     * cached under the package name.
     */
    public Bitmap getApkThumbnail(Context context, PackageInfo info, Handler handler) {
        return (diskCache != null)
                ? BitmapUtils.loadApkIcon(diskCache, info, handler)
                : loadApkThumbnail(context, info);
    }

    /**
     * The long argument is passed on as the media id: to the audio query, to the disk loader, or
     * to the in-memory loaders.
     */
    public Bitmap getThumbnail(Context appContext, long itemSize, String mime, Handler handler, String debugInfo) {
        if (diskCache != null) {
            switch (mime) {
                // An audio item gets its album art only when its album name equals the name of the
                // folder holding the file. For example, album "Abbey" matches a file in
                // ".../Abbey/track.mp3". Any other audio item, and every video or image, goes to
                // the disk loader at size 192.
                case "audio":
                    Cursor cursor = MediaScanner.AudioStore.queryById(appContext, itemSize);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                String name = getStringColumn(cursor, "album");
                                String path = getStringColumn(cursor, "_data");
                                if (name != null && path != null) {
                                    String parent = new File(path).getParentFile().getName();
                                    if (name.equals(parent)) {
                                        long id = getLongColumn(cursor, "album_id");
                                        return loadAudioThumbnail(appContext, id, debugInfo);
                                    }
                                }
                            }
                        } finally {
                            // Closed in finally so the cursor is released even on the early return
                            // with the album art.
                            cursor.close();
                        }
                    }
                    break;
            }
            return BitmapUtils.loadMediaThumbnail(diskCache, itemSize, mime, 192, handler);
        } else {
            return loadByType(appContext, itemSize, mime, debugInfo);
        }
    }

    /**
     * Resolves the album of the given audio id and loads that album's art through the same cache.
     */
    private Bitmap loadAlbumThumbnail(Context context, long itemSize, String debugInfo) {
        long id = AudioStore.getAlbumId(context, itemSize);
        return loadAudioThumbnail(context, id, debugInfo);
    }

    private Bitmap loadApkThumbnail(Context context, PackageInfo info) {
        Bitmap result = null;
        String key = "apk-" + info.packageName;
        if (bitmaps.containsKey(key)) {
            result = bitmaps.get(key);
        } else {
            result = drawableToBitmap(getAppIcon(context, info));
            if (result != null) {
                bitmaps.put(key, result);
            }
            if (isActive()) {
                verbose("BitmapCache", "put " + bitmaps.size() + " " +
                        key + " " + (result != null));
            }
        }
        return result;
    }

    /**
     * Dispatches on mime: video and image go to the thumbnail store, audio to the album art, and
     * anything else returns null.
     */
    private Bitmap loadByType(Context appContext, long itemSize, String mime, String debugInfo) {
        Bitmap result = null;
        switch (mime) {
            case "video":
            case "image":
                result = loadMediaThumbnail(appContext, itemSize, mime, debugInfo);
                break;
            case "audio":
                result = loadAlbumThumbnail(appContext, itemSize, debugInfo);
                break;
        }
        return result;
    }

    private Bitmap loadAudioThumbnail(Context appContext, long id, String debugInfo) {
        Bitmap result = null;
        // Ids of zero or below return null without touching either map.
        if (0 < id) {
            String key = "audio-" + id;
            if (bitmaps.containsKey(key)) {
                result = bitmaps.get(key);
            } else if (!missing.containsKey(key)) {
                result = getAlbumArt(appContext, id);
                if (result == null) {
                    missing.put(key, true);
                } else {
                    final int itemSize = 192;
                    if (itemSize < result.getWidth() || itemSize < result.getHeight()) {
                        result = Bitmap.createScaledBitmap(result, itemSize, itemSize, false);
                    }
                    bitmaps.put(key, result);
                }
                if (isActive()) {
                    verbose("BitmapCache", "put " + bitmaps.size() + " " +
                            key + " " + (result != null) + " " + debugInfo);
                }
            }
        }
        return result;
    }
}
