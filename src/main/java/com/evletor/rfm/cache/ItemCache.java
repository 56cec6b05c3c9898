/*
 * Base for caches of Item lists. refresh asks the subclass's shouldRefresh unless forced, then
 * calls load, which fills items and sets time.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import app.logging.RemoteLogger;

import com.evletor.rfm.item.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemCache {
    protected final String title;
    protected long time;
    /**
     * RecentFilesCache reassigns this field in trimToLimit, so a list obtained from getItems can
     * stop tracking the cache.
     */
    protected List<Item> items = new ArrayList<>();

    ItemCache(String sort) {
        title = "Items" + sort;
    }

    public int getCount() {
        return items.size();
    }

    public List<Item> getItems() {
        return items;
    }

    public long getTime() {
        return time;
    }

    @Override
    @NonNull
    public String toString() {
        return title + "{count=" + items.size() + " time=" + time + "}";
    }

    /**
     * Any exception from shouldRefresh or load is logged and swallowed, leaving items however load
     * left them.
     */
    public void refresh(@NonNull Context context, boolean forced) {
        try {
            if (forced || shouldRefresh(context)) {
                load(context);
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(title, "updated " + toString());
                }
            } else if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(title, "skipped " + toString());
            }
        } catch (Exception ee) {
            RemoteLogger.warn(title, ee);
        }
    }

    protected abstract boolean shouldRefresh(@NonNull Context context);

    protected abstract void load(@NonNull Context context);
}
