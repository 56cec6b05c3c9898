/*
 * Caches recently installed or updated apps for the home screen. shouldRefresh compares a stored
 * refresh time with the last scan time. load lists installed apps newer than a configured number
 * of weeks via PackageUtils and wraps each as an ApkItem. It then sorts and trims them to a
 * configured count, and records the first item's date in time. Reading also saves the system and
 * user app counts when they change.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.logging.RemoteLogger;
import app.util.DateUtils;
import app.util.PackageUtils;

import com.evletor.rfm.adaptive.Comparators;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.ApkItem;
import com.evletor.rfm.item.Item;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

public class RecentAppsCache extends ItemCache {
    public RecentAppsCache() {
        super("RecentApps");
    }

    /**
     * Count index 0 gives 10 items, and index 4 gives 50.
     */
    private int getMaxItems(@NonNull Context context) {
        return (PreferenceStore.getInstance().getRecentAppsCountIndex(context) + 1) * 10;
    }

    @Override
    protected boolean shouldRefresh(@NonNull Context context) {
        // Reloads on first use, or when getLastScanTime has moved past the value stored via
        // setRecentAppsRefreshTime.
        boolean scanRequired = (time == 0L ||
                PreferenceStore.getInstance().getRecentAppsRefreshTime(context) <
                        PreferenceStore.getInstance().getLastScanTime(context));
        // Storing the current time keeps later checks false until a newer scan time is recorded. A
        // forced refresh never calls this method, so it leaves the stored time unchanged.
        if (scanRequired) {
            long currentTime = System.currentTimeMillis();
            PreferenceStore.getInstance().setRecentAppsRefreshTime(context, currentTime);
            return true;
        }
        return false;
    }

    @Override
    protected void load(@NonNull Context context) {
        // The cut-off uses weeks: index 1 gives 14 days back.
        long minTime = DateUtils.daysAgoMillis(getMaxDays(context));
        items.clear();
        if (PreferenceStore.getInstance().isHomeRecentAppsShown(context)) {
            readRecentApps(context, items, minTime);
        }

        if (items.size() > 0) {
            Collections.sort(items, Comparators.listItemComparator(false, "t"));
            int trimLimit = getMaxItems(context);
            if (trimLimit < items.size()) {
                // If clearing the tail throws, the warning is logged and the list stays longer
                // than trimLimit.
                try {
                    items.subList(trimLimit, items.size()).clear();
                } catch (ConcurrentModificationException e) {
                    RemoteLogger.warn(title, e);
                }
            }
            // time becomes the first sorted item's dateModified, or minTime when nothing was read,
            // so it is nonzero after any load.
            time = items.get(0).dateModified;
        } else {
            time = minTime;
        }
    }

    /**
     * Zeroing time makes the next shouldRefresh return true.
     */
    public void reset() {
        time = 0L;
    }

    private int getMaxDays(@NonNull Context context) {
        return (PreferenceStore.getInstance().getRecentAppsWeeksIndex(context) + 1) * 7;
    }

    /**
     * Given a null list it returns true at the first app without building items. load always
     * passes a list and ignores the false result.
     */
    private boolean readRecentApps(@NonNull Context context,
                                   @Nullable List<Item> items, long minTime) {
        long beginTime = System.currentTimeMillis();

        PackageUtils.AppScanCounts appScanCounts = new PackageUtils.AppScanCounts();
        List<PackageUtils.InstalledApp> apps = PackageUtils
                .listInstalledApps(context, true, minTime, appScanCounts);
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(title, "Timing query: " + apps.size() +
                    " " + (System.currentTimeMillis() - beginTime) + "ms " +
                    minTime);
        }

        PreferenceStore store = PreferenceStore.getInstance();
        if (appScanCounts.systemCount != store.getSystemAppCount(context)) {
            store.setSystemAppCount(context, appScanCounts.systemCount);
        }
        if (appScanCounts.userCount != store.getUserAppCount(context)) {
            store.setUserAppCount(context, appScanCounts.userCount);
        }


        try {
            for (PackageUtils.InstalledApp app : apps) {
                if (items == null) {
                    return true;
                }
                items.add(new ApkItem(app, true, true));
            }
        } finally {
            // The finally clears the scanned list even on the early return.
            apps.clear();
        }
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(title, (items == null ? "none: " : "read: ") +
                    ((System.currentTimeMillis() - beginTime) + "ms"));
        }
        return false;
    }
}
