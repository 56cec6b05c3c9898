package app.image.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.logging.RemoteLogger;

/**
 * Drawable which reference counts how many uses it has in other components. When it is
 * neither in use nor cached and recycling is allowed, the bitmap is recycled. The methods are
 * synchronised to protect the counts between the threads calling them.
 */
public class CountingBitmapDrawable extends BitmapDrawable {

    /**
     * Number of components which believe the bitmap could still be used.
     */
    private int useCount = 0;
    /**
     * Number of components which have a reference to this object so the bitmap
     * should still be in there.
     */
    private int cacheCount = 0;
    /**
     * Whether or not the client wants us to try and recycle the bitmap when it's
     * not being used.
     */
    private boolean allowRecycle = false;

    /**
     * Synchronized so this check and recycleIfUnused see the same bitmap state.
     */
    private synchronized boolean isBitmapValid() {
        Bitmap b = getBitmap();
        return b != null && !b.isRecycled();
    }

    /**
     * @param inUse True when something is in possession of our drawable, otherwise false.
     */
    public void setInUse(boolean inUse) {
        // The count changes under the lock, but recycleIfUnused takes the lock again. Another
        // thread may change the counts in between, and the check uses the counts at that later
        // time.
        synchronized (this) {
            if (inUse) {
                useCount++;
            } else {
                useCount--;
            }
        }
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        // Counts go below zero when setInUse(false) is called more often than setInUse(true), and
        // <= still allows recycling then. isBitmapValid prevents recycling twice.
        if (useCount <= 0 && cacheCount <= 0 && allowRecycle && isBitmapValid()) {
            if (RemoteLogger.isActive()) {
                RemoteLogger.debug("CountingBitmapDrawable", "No longer being used or cached so recycling. " + this.toString());
            }
            getBitmap().recycle();
        }
    }
}
