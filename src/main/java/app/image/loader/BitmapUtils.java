/*
 * Static helpers that turn a URI, file path or resource id into a Bitmap through IconFactory,
 * build cached app icons and media thumbnails, write bitmaps to PNG files and put bitmaps or
 * placeholders into ImageViews. loadApkIcon and loadMediaThumbnail follow one pattern: build a
 * cache key, try the IconFactory memory cache, then its disk cache, and only on a double miss
 * build the bitmap and store it through deliverBitmap. The cache and view methods take an optional
 * Handler. When one is given, the cache write or view update is posted to it instead of running on
 * the calling thread, so the method returns before that work has happened.
 */
package app.image.loader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.task.ClipCallback;
import app.util.PackageUtils;

import com.evletor.media.MediaScanner.AudioStore;
import com.evletor.media.MediaScanner.ImageStore;
import com.evletor.media.MediaScanner.VideoStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {
    public static boolean enabled = false;

    /**
     * Fills a new DisplayMetrics from the activity's default display, so the values describe that
     * display at the moment of the call.
     */
    public static DisplayMetrics getDisplayMetrics(Activity a) {
        DisplayMetrics d = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(d);
        return d;
    }

    /**
     * Picks the IconFactory loader by the runtime type of arg: a Uri goes to the thumbnail loader,
     * a String is taken as a file path, and anything else must print as a resource id.
     */
    public static Bitmap loadThumbnail(Context c, Object arg, int width, int height) throws FileNotFoundException {

        if (arg instanceof Uri) {
            // uri
            return IconFactory.loadUriThumbnail(c, (Uri) arg, width, height, null);
        } else if (arg instanceof String) {
            // path
            return IconFactory.loadPath((String) arg, width, height, null);
        } else {
            // Any other object goes through its string form, so an Integer 42 becomes "42" and
            // then 42; a null arg or non-numeric text throws NumberFormatException instead of
            // returning null.
            final int resId = Integer.parseInt(String.valueOf(arg));
            return IconFactory.loadResource(c.getResources(), resId, width, height, null);
        }
    }

    /**
     * The request carries the scale factor, while scaleIf and scaleSize go to the IconFactory
     * itself; the loader is returned so the caller can later pass it to cancelRequest.
     */
    public static IconFactory newRequest(Context c, String filePath, float scaleFactor, int scaleIf, int scaleSize) {
        ImageConfig.ImageRequest myImageRequest = new ImageConfig.ImageRequest(c, filePath);
        myImageRequest.setScale(scaleFactor);
        IconFactory imageLoader = new IconFactory(c, scaleIf, scaleSize);
        // A FragmentManager is only available when the context is an Activity; any other context
        // loads with null.
        imageLoader.load((c instanceof Activity) ? ((Activity) c).getFragmentManager() : null, myImageRequest);
        return imageLoader;
    }

    /**
     * Accepts null, so callers can cancel a loader that was never created.
     */
    public static void cancelRequest(final IconFactory f) {
        if (f != null) f.cancel();
    }

    /**
     * Returns null when no cache is given, without trying to read the icon; otherwise it returns
     * the cached or freshly drawn icon, which may still be null.
     */
    public static Bitmap loadApkIcon(IconFactory bitmapCache, PackageInfo pi, Handler h) {
        if (bitmapCache != null) {
            // The key includes lastUpdateTime, so package "a.b" updated at 1000 maps to
            // "apk-a.b-1000"; after an update the time changes and the old cached icon is no
            // longer found.
            final String cacheKey = "apk-" + pi.packageName + "-" + pi.lastUpdateTime;
            Bitmap b;
            b = bitmapCache.getMemory(cacheKey);
            if (b != null) {
                return b;
            }
            b = bitmapCache.getDisk(cacheKey);
            if (b != null) {
                return b;
            }

            // Only reached on a miss in both caches; a non-bitmap icon is drawn into a new bitmap
            // by drawableToBitmap.
            b = drawableToBitmap(PackageUtils.getAppIcon(bitmapCache.getContext(), pi));
            if (b != null) {
                // With a Handler the cache write is posted, so a second call made right after this
                // one returns can still miss the cache and rebuild the icon.
                deliverBitmap(bitmapCache, h, cacheKey, b);
            }
            return b;
        }
        return null;
    }

    /**
     * Returns null when there is no cache, when the type is not "video", "image" or "audio", or
     * when an audio item has no album.
     */
    public static Bitmap loadMediaThumbnail(IconFactory bitmapCache, long id, String type, int minSize, Handler h) {
        if (bitmapCache != null) {
            final Context c = bitmapCache.getContext();
            long audioAlbumId = 0;
            String cacheKey = null;
            // Video and image entries are keyed by their own id, for example "video-17"; a type
            // matching no case leaves cacheKey null.
            switch (type) {
                case "video":
                case "image":
                    cacheKey = type + "-" + id;
                    break;
                case "audio":
                    // Audio is keyed by album, so every track of album 5 shares the entry
                    // "audio-5"; an album id of 0 leaves no key and the method returns null.
                    audioAlbumId = AudioStore.getAlbumId(c, id);
                    if (audioAlbumId != 0) {
                        cacheKey = type + "-" + audioAlbumId;
                    }
                    break;
            }

            if (cacheKey != null) {
                Bitmap b;
                b = bitmapCache.getMemory(cacheKey);
                if (b != null) {
                    return b;
                }
                b = bitmapCache.getDisk(cacheKey);
                if (b != null) {
                    return b;
                }

                // The stores are only queried after both cache lookups miss; the audio case reads
                // the album art with the id found above.
                switch (type) {
                    case "video":
                        b = VideoStore.getThumbnail(c, id);
                        break;
                    case "image":
                        b = ImageStore.getThumbnail(c, id);
                        break;
                    case "audio":
                        b = AudioStore.getAlbumArt(c, audioAlbumId);
                        break;
                }

                if (b != null) {
                    // Scales only when minSize is positive and either side exceeds it, always to a
                    // minSize by minSize square: with minSize 96 a 320x240 thumbnail becomes
                    // 96x96, while a 64x64 one is kept as is.
                    if (minSize > 0 && (minSize < b.getWidth() || minSize < b.getHeight())) {
                        b = Bitmap.createScaledBitmap(b, minSize, minSize, false);
                    }
                    if (b != null) {
                        deliverBitmap(bitmapCache, h, cacheKey, b);
                    }
                }

                return b;
            }
        }
        return null;
    }

    /**
     * Stores the bitmap in the cache, directly on the calling thread when h is null, otherwise
     * inside a BackgroundTask posted to h.
     */
    private static void deliverBitmap(final IconFactory bitmapCache, Handler h, String cacheKey, Bitmap b) {
        if (h == null) {
            bitmapCache.put(cacheKey, b);
        } else {
            h.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    bitmapCache.put(cacheKey, b);
                }
            });
        }
    }

    /**
     * Same dispatch as loadThumbnail, except that a Uri is loaded as a full image rather than a
     * thumbnail, and it declares no checked exception.
     */
    public static Bitmap fetchBitmap(Context c, Object arg, int width, int height) {

        if (arg instanceof Uri) {
            // uri
            return IconFactory.loadUriImage(c, (Uri) arg, width, height, null);
        } else if (arg instanceof String) {
            // path
            return IconFactory.loadPath((String) arg, width, height, null);
        } else {
            final int resId = Integer.parseInt(String.valueOf(arg));
            return IconFactory.loadResource(c.getResources(), resId, width, height, null);
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap rather than a copy, so a later recycle of the
     * result also affects the drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Other drawables are drawn at their intrinsic size; a drawable reporting no intrinsic
        // size, such as -1 for a plain color, makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Opening the stream creates or truncates the file first, so a null bitmap leaves an empty
     * file and no error.
     */
    public static void saveBitmap(File destinationFile, Bitmap bitmap) throws IOException {
        OutputStream outputStream = new FileOutputStream(destinationFile);
        try {
            // PNG ignores the quality value of 100; a false result from compress is turned into an
            // IOException, and the stream is closed in either case.
            if (bitmap != null && !bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                throw new IOException("failed to compress " + destinationFile);
            }
        } finally {
            outputStream.close();
        }
    }

    /**
     * The int resId is boxed to an Integer, so fetchBitmap takes its resource branch.
     */
    public static void saveThumbnailSized(Context c, File destinationFile, int resId, int width, int height) throws IOException {
        Bitmap bitmap = fetchBitmap(c, resId, width, height);
        saveBitmap(destinationFile, bitmap);
    }

    /**
     * Passes 0 for both width and height and leaves IconFactory to decide how those values are
     * handled.
     */
    public static void saveThumbnail(Context c, File destinationFile, int resId) throws IOException {
        saveThumbnailSized(c, destinationFile, resId, 0, 0);
    }

    public static void setBitmapFromFile(Context c, final ImageView v, File f, int width, int height, boolean inBackground, Handler h) {
        setBitmapFromFileWithCallback(c, v, f, width, height, inBackground, h, null);
    }

    /**
     * Reads the file through fetchBitmap's path branch, then hands the result to
     * setBitmapWithCallback.
     */
    public static void setBitmapFromFileWithCallback(final Context c, final ImageView v, final File f, final int width, final int height, boolean inBackground, final Handler h, final ClipCallback cb) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose("JSBitmap", "setBitmap: " + width + "x" + height + " file=" + f);
        }
        if (inBackground) {
            // Each background call starts its own new thread, and the decode runs there; the view
            // update still goes through h when one is given.
            Thread t = new Thread(new BackgroundTask() {
                @Override
                protected void execute() {
                    Bitmap b = fetchBitmap(c, f.getPath(), width, height);
                    setBitmapWithCallback(v, b, h, cb);
                }
            });
            t.start();
        } else {
            Bitmap b = fetchBitmap(c, f.getPath(), width, height);
            setBitmapWithCallback(v, b, h, cb);
        }
    }

    public static void setBitmap(ImageView v, Bitmap b, Handler h) {
        setBitmapWithCallback(v, b, h, null);
    }

    /**
     * Does nothing when the view or bitmap is null, so a failed decode leaves the view's current
     * image in place.
     */
    public static void setBitmapWithCallback(final ImageView v, final Bitmap b, Handler h, final ClipCallback cb) {
        if (v == null || b == null) {
            return;
        }
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose("JSBitmap", "setBitmap: " + b.getWidth() + "x" + b.getHeight());
        }
        if (h == null) {
            v.setImageBitmap(b);
        } else {
            h.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    v.setImageBitmap(b);
                    // The callback runs only in the posted path, after the image is set; with no
                    // Handler it is not called.
                    if (cb != null) cb.call();
                }
            });
        }
    }

    /**
     * Returns false only when there is no bitmap and no placeholder resource; a null view returns
     * true and changes nothing.
     */
    public static boolean setBitmapOrPlaceholder(final ImageView v, final Bitmap b, final int defaultResId, final int defaultColor, Handler h) {
        boolean loaded = true;
        if (v != null) {
            if (b != null) {
                if (h == null) {
                    // Clears any placeholder color set by an earlier call, so it does not show
                    // around or through the bitmap.
                    v.setBackgroundColor(Color.TRANSPARENT);
                    v.setImageBitmap(b);
                } else {
                    h.post(new BackgroundTask() {
                        @Override
                        protected void execute() {
                            v.setBackgroundColor(Color.TRANSPARENT);
                            v.setImageBitmap(b);
                        }
                    });
                }
            } else {
                // With no placeholder resource the view shows plain white on a transparent
                // background instead.
                if (defaultResId == 0) {
                    if (h == null) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        v.setImageDrawable(new ColorDrawable(Color.WHITE));
                    } else {
                        h.post(new BackgroundTask() {
                            @Override
                            protected void execute() {
                                v.setBackgroundColor(Color.TRANSPARENT);
                                v.setImageDrawable(new ColorDrawable(Color.WHITE));
                            }
                        });
                    }
                    // Tells the caller that nothing real was shown, so it can retry or fall back.
                    loaded = false;
                } else {
                    if (h == null) {
                        v.setBackgroundColor(defaultColor);
                        v.setImageResource(defaultResId);
                    } else {
                        h.post(new BackgroundTask() {
                            @Override
                            protected void execute() {
                                v.setBackgroundColor(defaultColor);
                                v.setImageResource(defaultResId);
                            }
                        });
                    }
                }
            }
        }
        return loaded;
    }
}
