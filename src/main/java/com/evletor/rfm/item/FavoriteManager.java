/*
 * Keeps the list of favorite paths in a database table and turns them into list items. Records are
 * stored as FavoriteTable rows through a DbAdapter that is created on first use from the
 * application context. collect reads every row, opens each path through StorageManager, and
 * deletes rows whose entries can no longer be loaded. It fills the caller's record and item lists,
 * sorting them when a sort key is given. Adding or removing a favorite also updates ScanIndex and
 * refreshes the app list from StorageManager.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.database.Cursor;

import app.usage.DbAdapter;
import app.util.CryptoUtils;
import com.evletor.rfm.adaptive.Comparators;
import com.evletor.rfm.server.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static app.logging.RemoteLogger.isActive;
import static app.logging.RemoteLogger.verbose;

public class FavoriteManager {
    private static FavoriteManager instance = new FavoriteManager();
    /**
     * The log tag differs per instance through the identity hash code.
     */
    private final String tag = "Favorites@" + Integer.toHexString(hashCode());
    private DbAdapter database;

    private FavoriteManager() {
    }

    public static FavoriteManager getInstance() {
        return instance;
    }

    private Cursor queryAll(Context context) {
        return getDatabase(context).queryAll();
    }

    /**
     * Builds the adapter on first use from the application context and reuses it for all later
     * calls.
     */
    private DbAdapter getDatabase(Context context) {
        if (database == null) {
            database = new DbAdapter(context.getApplicationContext(), new FavoriteTable(), true);
        }
        return database;
    }

    private Cursor queryById(Context context, String id) {
        return getDatabase(context).queryLike(ShareRecord.Column.id.name(), id);
    }

    /**
     * Either list may be null, and nothing is added to a null list; refresh passes both as null so
     * that only stale rows are pruned. All rows are copied out of the cursor before any entry is
     * opened, so the cursor is closed before removeRecord changes the table.
     */
    public void collect(Context context, List<FavoriteTable> records, List<Item> items,
                        boolean includeSystem, boolean ascend, String sortKey,
                        boolean includeThumbnails, boolean includeCounts) {
        long time = System.currentTimeMillis();
        Cursor cursor = queryAll(context);
        if (cursor != null) {
            if (isActive()) {
                verbose(tag, "Timing query: " + cursor.getCount() + " " +
                        (System.currentTimeMillis() - time) + "ms");
            }
            List<FavoriteTable> cached = new ArrayList<>();
            try {
                if (cursor.moveToFirst()) {
                    do {
                        cached.add(new FavoriteTable(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            int deleted = 0;
            for (FavoriteTable favorite : cached) {
                Item item = StorageManager.getInstance().openEntry(context,
                        favorite.item.path, includeThumbnails, includeCounts);
                // An entry that is null or not loadable is deleted from the table. System entries
                // are skipped unless includeSystem is set, but their rows are kept.
                if (item != null && item.isLoadable()) {
                    if (includeSystem || !item.isSystem()) {
                        if (records != null) {
                            records.add(favorite);
                        }
                        if (items != null) {
                            // Only file, APK, album and menu items reach the item list. For any
                            // other kind, continue moves on to the next favorite, although the
                            // record was already added to records above.
                            switch (item.kind) {
                                case FILE:
                                    // A file whose path is the storage menu path is shown as the
                                    // storage menu entry instead.
                                    if (SideMenu.isMenuPath(SideMenu.Section.STORAGE, favorite.item.path)) {
                                        item = new MenuItem2(SideMenu.Section.STORAGE, includeThumbnails, includeCounts);
                                    }
                                    break;
                                case APK:
                                case ALBUM:
                                case MENU:
                                    break;
                                default:
                                    continue;
                            }
                            // The item is re-parented under the favorites menu path followed by
                            // the record id, and its icon index is the ordinal of the side menu
                            // section for its path.
                            item.dateModified = 0;
                            item.iconIndex = SideMenu.getSectionForPath(favorite.item.path).ordinal();
                            item.key = null;
                            item.parentPath = SideMenu.getMenu(SideMenu.Section.FAVORITE).path + favorite.item.id;
                            items.add(item);
                        }
                    }
                } else {
                    removeRecord(context, favorite);
                    deleted++;
                }
            }
            cached.clear();
            // The app list is refreshed once after the loop rather than per deleted row, since
            // removeRecord itself does not refresh.
            if (0 < deleted) {
                StorageManager.getInstance().getApps().refresh(context, true);
            }
            if (records != null && !records.isEmpty() && sortKey != null) {
                Collections.sort(records, Comparators.entryComparator(ascend, sortKey));
            }
            if (items != null && !items.isEmpty() && sortKey != null) {
                Collections.sort(items, Comparators.listItemComparator(ascend, sortKey));
            }
        }
    }

    /**
     * Paths already present are ignored. The stored path has its slashes trimmed, and the id comes
     * from CryptoUtils.md5Iterated over the path joined with the current time, so re-adding the
     * same path later gets a new id.
     */
    public void add(Context context, String path) {
        if (!contains(context, path)) {
            path = SideMenu.trimSlashes(path);
            Item item = StorageManager.getInstance().openEntry(context, path, false, false);
            getDatabase(context).insertEntry(new FavoriteTable(item.getSize(), item.getName(),
                    CryptoUtils.md5Iterated(path + System.currentTimeMillis(), 0), path));
            ScanIndex.getInstance().addPath(context, path);
            StorageManager.getInstance().getApps().refresh(context, true);
        }
    }

    public long count(Context context) {
        return getDatabase(context).countEntries();
    }

    public FavoriteTable findByPath(Context context, String path) {
        path = SideMenu.trimSlashes(path);
        Cursor cursor = getDatabase(context).queryLike(FavoriteTable.Column.path.name(), path);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new FavoriteTable(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Unlike removeRecord, this also refreshes the app list after deleting.
     */
    public void removeByPath(Context context, String path) {
        FavoriteTable record = findByPath(context, path);
        if (record != null) {
            getDatabase(context).deleteEntry(record);
            ScanIndex.getInstance().removePath(context, path);
            StorageManager.getInstance().getApps().refresh(context, true);
        }
    }

    public FavoriteTable findById(Context context, String id) {
        Cursor cursor = queryById(context, id);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new FavoriteTable(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public void clear() {
    }

    public void refresh(Context context) {
        collect(context, null, null, false, false, null,
                false, false);
    }

    /**
     * Returns only the records, sorted by sortKey when it is not null; stale rows are removed
     * along the way.
     */
    public List<FavoriteTable> getFavorites(Context context, boolean includeSystem,
                                            boolean ascend, String sortKey) {
        ArrayList<FavoriteTable> records = new ArrayList<>();
        collect(context, records, null, includeSystem, ascend, sortKey,
                false, false);
        return records;
    }

    public boolean contains(Context context, String path) {
        return findByPath(context, path) != null;
    }

    /**
     * Deletes the row and its scan index path without refreshing the app list; callers that need
     * the refresh do it themselves, as collect does.
     */
    public void removeRecord(Context context, FavoriteTable record) {
        getDatabase(context).deleteEntry(record);
        ScanIndex.getInstance().removePath(context, record.item.path);
    }
}
