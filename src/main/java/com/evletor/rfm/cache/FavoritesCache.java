/*
 * Caches the home-screen favorites, gathered once through FavoriteManager.collect when that
 * section is enabled.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.FavoriteManager;

public class FavoritesCache extends ItemCache {
    public FavoritesCache() {
        super("Favorites");
    }

    @Override
    protected boolean shouldRefresh(@NonNull Context context) {
        // After the first load only refresh(context, true) reloads.
        return time == 0L;
    }

    @Override
    protected void load(@NonNull Context context) {
        items.clear();
        if (PreferenceStore.getInstance().isHomeFavoritesShown(context)) {
            FavoriteManager.getInstance().collect(context, null, items,
                    false, true, "n", true, true);
        }
        // Stamped even when nothing was collected, so a disabled section still counts as loaded.
        time = System.currentTimeMillis();
    }
}
