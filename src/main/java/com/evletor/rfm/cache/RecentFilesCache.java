/*
 * Keeps the home screen's recent-files list, built from two FileStore queries bounded by a
 * configured age and count. load turns each returned path that still exists into a FileItem,
 * dropping earlier duplicates through removePath. It then sorts, trims and mirrors the kept paths
 * in paths. time ends as the first item's dateModified or the cut-off. shouldRefresh reuses the
 * same query without a list to test whether anything newer than time exists. addFile inserts
 * single files or directories, adding items only once the cache has loaded.
 */
package com.evletor.rfm.cache;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.logging.RemoteLogger;
import app.util.DateUtils;
import app.util.FileUtils;

import com.evletor.media.MediaScanner;
import com.evletor.media.MediaScanner.FileStore;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.adaptive.Comparators;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class RecentFilesCache extends ItemCache {
    /**
     * One path per listed entry, used by removePath to detect duplicates. trimToLimit rebuilds it
     * from items.
     */
    private List<String> paths = new ArrayList<>();

    public RecentFilesCache() {
        super("RecentFiles");
    }

    /**
     * Count index 0 gives 10 items, and index 2 gives 30.
     */
    private int getMaxItems(@NonNull Context context) {
        return (PreferenceStore.getInstance().getRecentFilesCountIndex(context) + 1) * 10;
    }

    /**
     * Weeks index 0 gives 7 days, and index 3 gives 28.
     */
    private int getMaxDays(@NonNull Context context) {
        return (PreferenceStore.getInstance().getRecentFilesWeeksIndex(context) + 1) * 7;
    }


    @Override
    protected boolean shouldRefresh(@NonNull Context context) {
        // The probe asks for files newer than the current time. queryFiles then stops at the first
        // hit, so any returned file triggers a reload.
        long localTime = time;
        return (localTime == 0L ||
                readRecentFiles(context, null, null, localTime,
                        getMaxItems(context)));
    }

    @Override
    protected void load(@NonNull Context context) {
        long minTime = DateUtils.daysAgoMillis(getMaxDays(context));
        int trimLimit = getMaxItems(context);
        items.clear();
        paths.clear();
        if (PreferenceStore.getInstance().isHomeRecentFilesShown(context)) {
            readRecentFiles(context, items, paths, minTime, trimLimit);
        }

        boolean hasRecent = items.size() > 0;
        if (hasRecent) {
            trimToLimit(trimLimit);
        } else {
            // With no results, time falls back to the cut-off, so the next probe searches the
            // whole window.
            time = minTime;
        }
    }

    /**
     * Sorts, trims, rebuilds paths from the kept items and sets time from items.get(0). Items must
     * be non-empty, which load and addFile ensure before calling.
     */
    private void trimToLimit(int trimLimit) {
        Collections.sort(items, Comparators.listItemComparator(false, "t"));
        if (trimLimit < items.size()) {
            // Replaces items with a subList view of its first trimLimit entries.
            items = items.subList(0, trimLimit);
        }
        paths = new ArrayList<>();
        for (Item item : items) {
            paths.add(item.getFile().getPath());
        }
        time = items.get(0).dateModified;
    }

    private boolean readRecentFiles(@NonNull Context context,
                                    @Nullable List<Item> items,
                                    @Nullable List<String> paths,
                                    long minTime,
                                    int trimLimit) {
        long beginTime = System.currentTimeMillis();
        // Passing items == null puts queryFiles in first-hit mode.
        List<File> recentFiles = queryFiles(context, minTime, trimLimit, items == null);
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(title, "Timing query: " + recentFiles.size() +
                    " " + (System.currentTimeMillis() - beginTime) + "ms " +
                    minTime + " " + items);
        }

        for (File file : recentFiles) {
            // Probe mode: the first file, whether or not it still exists, answers true.
            if (items == null) {
                recentFiles.clear();
                return true;
            }
            if (file.exists()) {
                if (file.isDirectory()) {
                    // Directories are listed only when isExcludedDir accepts them. Their
                    // parentPath is set to their own path.
                    if (isExcludedDir(file)) {
                        // removePath acts on the fields, which load passes in as these same lists.
                        // It drops an earlier entry for this path before the path is re-added.
                        removePath(file);
                        Item item = new FileItem(context, file, true, true);
                        item.parentPath = file.getPath();
                        items.add(item);
                        paths.add(file.getPath());
                    }
                } else {
                    removePath(file);
                    items.add(new FileItem(context, file, true, true));
                    paths.add(file.getPath());
                }
            } else {
                // Paths missing from disk are deleted from the store instead of listed.
                FileStore.delete(context, file);
            }
        }
        recentFiles.clear();

        if (items != null && !items.isEmpty()) {
            // Sorts by dateModified descending, then keeps the first trimLimit (the newest). load
            // sorts again in trimToLimit.
            Collections.sort(items, new Comparator<Item>() {
                @Override
                public int compare(Item a, Item b) {
                    return Long.valueOf(b.dateModified).compareTo(a.dateModified);
                }
            });
            if (trimLimit < items.size()) {
                try {
                    // On this exception the warning is logged and the list stays untrimmed.
                    items.subList(trimLimit, items.size()).clear();
                } catch (ConcurrentModificationException e) {
                    RemoteLogger.warn(title, e);
                }
            }
        }

        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(title, "read: " +
                    ((System.currentTimeMillis() - beginTime) + "ms"));
        }
        return false;
    }

    /**
     * Removes the path and the first item whose file equals it. The break ends the loop right
     * after the removal, so iteration does not continue over the changed list.
     */
    private void removePath(File dir) {
        if (paths.contains(dir.getPath())) {
            paths.remove(dir.getPath());
            for (Item item : items) {
                if (dir.equals(item.getFile())) {
                    items.remove(item);
                    break;
                }
            }
        }
    }

    /**
     * Reads media rows first, then the second query's rows, skipping null DATA values. In any mode
     * the first non-null path returns at once, and finally still closes that cursor.
     */
    private List<File> queryFiles(@NonNull Context context, long minTime, int limit, boolean any) {
        List<File> results = new ArrayList<>();
        Cursor cursor = FileStore.queryRecentMedia(context, minTime, limit);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String path = MediaScanner.getStringColumn(cursor, MediaStore.MediaColumns.DATA);
                        if (path != null) {
                            results.add(new File(path));
                            if (any) {
                                return results;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        Cursor naughty = FileStore.queryRecentOther(context, minTime, limit);
        if (naughty != null) {
            try {
                if (naughty.moveToFirst()) {
                    do {
                        String path = MediaScanner.getStringColumn(naughty, MediaStore.MediaColumns.DATA);
                        if (path != null) {
                            results.add(new File(path));
                            if (any) {
                                return results;
                            }
                        }
                    } while (naughty.moveToNext());
                }
            } finally {
                naughty.close();
            }
        }
        return results;
    }

    private boolean isExcludedDir(File file) {
        // True only for a direct child of externalStorageDir that FileUtils does not treat as a
        // standard directory.
        return FileUtils.externalStorageDir.equals(file.getParentFile()) && !FileUtils.isStandardDirectory(file);
    }

    /**
     * True when FileStore reports a media type for the row. It is also true when the MIME type is
     * not a media type and the file is neither in DCIM nor a private path.
     */
    private boolean isSkippable(File file, Cursor cursor) {
        return FileStore.isMediaType(cursor) ||
                (!MimeTypes.isMediaMimeType(MediaScanner.getStringColumn(cursor, MediaStore.MediaColumns.MIME_TYPE))
                        && !FileUtils.isInDcimDir(file) && !FileUtils.isPrivatePath(file));
    }

    /**
     * Returns the row's MEDIA_TYPE, or an empty string for directories and files without a row.
     * Accepted entries always update paths. Items are added and re-trimmed only when time is
     * nonzero, that is, once the cache has loaded.
     */
    public String addFile(@NonNull Context context, File file) {
        String mediaType = "";
        if (file.isDirectory()) {
            if (isExcludedDir(file)) {
                removePath(file);
                paths.add(file.getPath());
                if (time != 0L) {
                    Item item = new FileItem(context, file, true, true);
                    item.parentPath = file.getPath();
                    items.add(item);
                    trimToLimit(getMaxItems(context));
                }
            }
        } else {
            Cursor cursor = FileStore.queryByFile(context, file);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        mediaType = MediaScanner.getStringColumnOr(cursor, FileColumns.MEDIA_TYPE, "");
                        if (isSkippable(file, cursor)) {
                            removePath(file);
                            paths.add(file.getPath());
                            if (time != 0L) {
                                items.add(new FileItem(context, file, true, true));
                                trimToLimit(getMaxItems(context));
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return mediaType;
    }

    public List<Item> getSortedItems(boolean showHidden, boolean reverse, String sort) {
        // This path hands back the live items list, already in the order trimToLimit produced with
        // reverse false and sort "t".
        if (showHidden && !reverse && "t".equals(sort)) {
            return items;
        }

        // Any other combination returns a new list. Hidden paths are dropped here unless
        // showHidden is true.
        List<Item> filtered = new ArrayList<>();
        for (Item item : items) {
            if (showHidden || !FileUtils.isHiddenPath(item.getFile())) {
                filtered.add(item);
            }
        }
        if (!filtered.isEmpty()) {
            Collections.sort(filtered, Comparators.listItemComparator(reverse, sort));
        }
        return filtered;
    }
}
