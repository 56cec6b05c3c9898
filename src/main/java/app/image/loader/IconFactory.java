package app.image.loader;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import app.logging.RemoteLogger;
import app.util.CryptoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmap cache in two levels, a memory LRU sized as a fraction of the heap and a folder of PNG
 * files, for thumbnails and app icons; plus static decoders that sample images down to a size.
 * load sets both levels up, cancel drops the memory level and stops using the disk.
 */
public class IconFactory {
    private static final String logTag = "IconFactory";
    /**
     * Oldest files are removed once the folder holds more than this.
     */
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private final Context context;
    private final int scaleIf;
    private final int scaleSize;
    private final Object diskLock = new Object();
    private LruCache<String, Bitmap> memoryCache;
    private File diskCacheDir;

    /**
     * Bitmaps put wider or higher than scaleIf are stored scaled to fit scaleSize.
     */
    public IconFactory(Context context, int scaleIf, int scaleSize) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.scaleIf = scaleIf;
        this.scaleSize = scaleSize;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Sets up the memory and disk levels from the request. The caches belong to this object, so
     * the fragment manager (null outside an activity) is not needed to keep them.
     */
    public void load(FragmentManager fragmentManager, ImageConfig.ImageRequest request) {
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * request.memoryScale);
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, maxKb)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        synchronized (diskLock) {
            diskCacheDir = request.diskCacheDir;
            if (!diskCacheDir.isDirectory() && !diskCacheDir.mkdirs()) {
                RemoteLogger.warn(logTag, "no disk cache " + diskCacheDir);
                diskCacheDir = null;
            }
        }
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "load memory=" + maxKb + "KB disk=" + diskCacheDir);
        }
    }

    public void cancel() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
        synchronized (diskLock) {
            diskCacheDir = null;
        }
    }

    public Bitmap getMemory(String key) {
        return memoryCache != null ? memoryCache.get(key) : null;
    }

    /**
     * A disk hit is also put back into the memory level.
     */
    public Bitmap getDisk(String key) {
        Bitmap bitmap = null;
        synchronized (diskLock) {
            if (diskCacheDir != null) {
                File file = diskFile(key);
                if (file.isFile()) {
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                    if (bitmap != null) {
                        // Touched so that trimming removes the least recently used first.
                        file.setLastModified(System.currentTimeMillis());
                    }
                }
            }
        }
        if (bitmap != null && memoryCache != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        if (bitmap.getWidth() > scaleIf || bitmap.getHeight() > scaleIf) {
            bitmap = scaleToFit(bitmap, scaleSize, scaleSize);
        }
        if (memoryCache != null) {
            memoryCache.put(key, bitmap);
        }
        synchronized (diskLock) {
            if (diskCacheDir != null) {
                File file = diskFile(key);
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    RemoteLogger.warn(logTag, e);
                    file.delete();
                }
                trimDisk();
            }
        }
    }

    private File diskFile(String key) {
        return new File(diskCacheDir, CryptoUtils.hashString("MD5", key) + ".png");
    }

    private void trimDisk() {
        File[] files = diskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= DISK_CACHE_SIZE) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });
        for (File f : files) {
            if (total <= DISK_CACHE_SIZE) {
                break;
            }
            total -= f.length();
            f.delete();
        }
    }

    /**
     * Decodes the uri sampled down and then scaled to fit width by height (0 or less: no limit).
     */
    public static Bitmap loadUriThumbnail(Context context, Uri uri, int width, int height, IconFactory cache) throws FileNotFoundException {
        final String key = "uri-" + uri + "-" + width + "x" + height;
        Bitmap bitmap = cache != null ? cache.getMemory(key) : null;
        if (bitmap == null) {
            bitmap = decodeUri(context, uri, width, height);
            if (bitmap != null) {
                bitmap = scaleToFit(bitmap, width, height);
                if (cache != null) {
                    cache.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Decodes the uri sampled down towards width by height (0 or less: no limit); null when it
     * can't be read.
     */
    public static Bitmap loadUriImage(Context context, Uri uri, int width, int height, IconFactory cache) {
        final String key = "image-" + uri + "-" + width + "x" + height;
        Bitmap bitmap = cache != null ? cache.getMemory(key) : null;
        if (bitmap == null) {
            try {
                bitmap = decodeUri(context, uri, width, height);
            } catch (FileNotFoundException e) {
                RemoteLogger.warn(logTag, e);
            }
            if (bitmap != null && cache != null) {
                cache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public static Bitmap loadPath(String path, int width, int height, IconFactory cache) {
        final String key = "path-" + path + "-" + width + "x" + height;
        Bitmap bitmap = cache != null ? cache.getMemory(key) : null;
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = sampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null && cache != null) {
                cache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public static Bitmap loadResource(Resources resources, int resId, int width, int height, IconFactory cache) {
        final String key = "res-" + resId + "-" + width + "x" + height;
        Bitmap bitmap = cache != null ? cache.getMemory(key) : null;
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);
            options.inSampleSize = sampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
            if (bitmap != null && cache != null) {
                cache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    private static Bitmap decodeUri(Context context, Uri uri, int width, int height) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(context, uri, options);
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return decodeStream(context, uri, options);
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The largest power of two that keeps the sampled image at least width by height.
     */
    private static int sampleSize(BitmapFactory.Options options, int width, int height) {
        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        return sample;
    }

    /**
     * Scales down, keeping the aspect ratio, so that it fits width by height (0 or less: no limit).
     */
    private static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0 || (bitmap.getWidth() <= width && bitmap.getHeight() <= height)) {
            return bitmap;
        }
        final float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
