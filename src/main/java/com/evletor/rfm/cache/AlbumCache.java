/*
 * Holds one media kind's album list plus a storage figure, loaded lazily through refresh. A
 * subclass's computeSpace fills visible and visibleByName and returns the space. refresh then
 * moves every album flagged hidden into the hidden list and map, tallies counts, and passes the
 * space to saveSpace. getItems, findByName and the size getters report whatever the last refresh
 * left.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import app.logging.RemoteLogger;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.MainController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AlbumCache {
    protected final String title;
    protected long loadedAt;
    protected long space;

    /**
     * Filled by computeSpace and pruned by refresh, so after a refresh it holds only albums whose
     * hidden flag is false.
     */
    List<MediaAlbum> visible = new ArrayList<>();
    Map<String, MediaAlbum> visibleByName = new HashMap<>();
    private List<MediaAlbum> hidden = new ArrayList<>();
    private Map<String, MediaAlbum> hiddenByName = new HashMap<>();
    /**
     * Sums of album count fields from the last refresh. For example, counts of 5 on a visible
     * album and 3 on a hidden one give visibleSize 5 and totalSize 8.
     */
    private int visibleSize;
    private int totalSize;

    AlbumCache(String mode) {
        title = "Albums" + mode;
    }

    private boolean isNeverLoaded() {
        return loadedAt == 0L;
    }

    /**
     * Returns the live visible list unless hidden albums are requested and exist. In that case it
     * builds a new list with the visible albums first.
     */
    public List<MediaAlbum> getItems(boolean showHidden) {
        if (showHidden && hidden.size() > 0) {
            List<MediaAlbum> items = new ArrayList<>();
            items.addAll(visible);
            items.addAll(hidden);
            return items;
        }
        return visible;
    }

    public int getVisibleSize() {
        return visibleSize;
    }

    public long getSpace() {
        return space;
    }

    @Override
    @NonNull
    public String toString() {
        return title + "{visible=" + visible.size() +
                ", hidden=" + hidden.size() +
                ", space=" + space + "}";
    }

    /**
     * A visible entry wins over a hidden one with the same name, and a null or empty name gives
     * null without a lookup.
     */
    public MediaAlbum findByName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        } else if (visibleByName.containsKey(name)) {
            return visibleByName.get(name);
        } else if (hiddenByName.containsKey(name)) {
            return hiddenByName.get(name);
        }
        return null;
    }

    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Does work only when forced or before the first load, and otherwise just returns the cached
     * space. markUpdated fires only when the computed space differs from the old one.
     */
    public long refresh(@NonNull Context context, boolean forced) {
        if (forced || isNeverLoaded()) {
            long updated = computeSpace(context);
            if (updated != space) {
                space = updated;
                MainController.getInstance().markUpdated();
            }

            totalSize = 0;
            visibleSize = 0;
            hidden.clear();
            hiddenByName.clear();
            Iterator<MediaAlbum> iterator = visible.iterator();
            while (iterator.hasNext()) {
                MediaAlbum item = iterator.next();
                if (item.hidden) {
                    if (RemoteLogger.isActive()) {
                        RemoteLogger.verbose(title, "hidden " + item);
                    }
                    hidden.add(item);
                    hiddenByName.put(item.id, item);
                    iterator.remove();
                } else {
                    visibleSize += item.count;
                }
                totalSize += item.count;
            }

            // loadedAt is stamped once, so later calls without forced=true skip the whole reload.
            if (loadedAt == 0L) {
                loadedAt = System.currentTimeMillis();
            }
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(title, "updated " + toString());
            }

            saveSpace(context);
        }
        return space;
    }

    protected abstract long computeSpace(@NonNull Context context);

    protected abstract void saveSpace(@NonNull Context context);
}
