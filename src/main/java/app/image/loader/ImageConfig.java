package app.image.loader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Settings for an IconFactory cache.
 */
public class ImageConfig {
    /**
     * Where the disk cache lives and how much of the heap the memory cache may use.
     */
    public static class ImageRequest {
        final File diskCacheDir;
        float memoryScale = 0.1f;

        /**
         * The disk cache is the folder uniqueName in the external cache directory when external
         * storage is mounted, else in the internal one.
         */
        public ImageRequest(Context context, String uniqueName) {
            File cacheDir = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheDir = context.getExternalCacheDir();
            }
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            diskCacheDir = new File(cacheDir, uniqueName);
        }

        /**
         * @param scale fraction of the maximum heap given to the memory cache, e.g. 1/8
         */
        public void setScale(float scale) {
            memoryScale = scale;
        }
    }
}
