/*
 * Flattens a selection into a fixed list of concrete entries and wraps the result as a selection
 * list. collectSelected walks another list's selected flags and acts on each entry's kind. Plain
 * files pass through unchanged. Directories and the downloads menu are replaced by their listing,
 * albums by their files, and media menu categories by one entry per album. Listings are ordered
 * and filtered using the current side-menu section's sort and hidden-file settings. The resulting
 * array is copied into a new AdaptiveItemList, whose copySelection hands back the same instance.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import app.util.FileUtils;
import com.evletor.media.MediaAlbum;
import com.evletor.rfm.item.AlbumItem;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.MenuItem2;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.server.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdaptiveItemList extends BaseSelectionList {

    @Override
    public Item get(int position) {
        // Entries are all copied in at construction, so there is no lazy creation here.
        return items[position];
    }

    @Override
    public String toString() {
        return "AdaptiveItemList" + super.toString();
    }

    @Override
    public SelectionList copySelection(boolean selected, boolean distinct) {
        // Both flags are ignored and this same instance is returned, so callers share its
        // selection state rather than getting a copy.
        return this;
    }

    AdaptiveItemList(Context context, Item[] subSet) {
        // No trailing slot is requested, so length() and size() both equal subSet.length, and
        // every flag starts false.
        super(context, subSet.length, false);
        System.arraycopy(subSet, 0, items, 0, subSet.length);
    }

    // Expands the selected entries: directories, albums and menu categories are replaced by their contents.
    static Item[] collectSelected(Context context, SelectionList allItems, boolean[] selected) {
        List<Item> files = new ArrayList<>();
        try {
            // The loop runs over the flag array's length, so allItems must have at least
            // selected.length entries; a kind matching none of the four cases adds nothing.
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    Item item = allItems.get(i);
                    switch (item.kind) {
                        case FILE:
                            FileItem fileItem = (FileItem) item;
                            addFile(context, files, fileItem);
                            break;
                        case ALBUM:
                            AlbumItem albumItem = (AlbumItem) item;
                            addAlbum(context, files, albumItem);
                            break;
                        case MENU:
                            MenuItem2 menuItem = (MenuItem2) item;
                            addMenu(context, files, menuItem);
                            break;
                        case APK:
                            files.add(item);
                            break;
                    }
                }
            }
        } catch (Throwable t) {
            // On any failure the partial result is dropped and the same throwable is rethrown
            // unchanged.
            if (!files.isEmpty()) {
                files.clear();
            }
            throw t;
        }

        if (!files.isEmpty()) {
            // Passing a one-slot array lets toArray allocate a correctly sized array whenever more
            // than one entry was collected.
            Item[] f = files.toArray(new Item[1]);
            files.clear();
            return f;
        }
        // Nothing selected, or nothing produced by expansion, yields an empty array rather than
        // null.
        return new Item[0];
    }

    private static void addAlbum(Context context, List<Item> files, AlbumItem album) {
        SideMenu.Section section = SideMenu.getInstance().getCurrent();
        SettingsManager settings = SettingsManager.getInstance();

        StorageManager storage = StorageManager.getInstance();
        MediaAlbum bucket = album.bucket;
        // Asks storage for the files of the album's bucket id and type, honoring the section's
        // hidden-file setting.
        List<File> list = storage.listFilesOfType(context, bucket.id, bucket.type, settings.getShowHiddenFiles(section));
        if (!list.isEmpty()) {
            try {
                // The list is sorted in place before wrapping, so the FileItems follow the
                // section's order; for example, ascending false with column "t" selects
                // FileComparators.BY_MODIFIED_DESC.
                Collections.sort(list, Comparators.fileComparator(
                                settings.isSortAscending(context, section),
                                settings.getSortBy(context, section))
                        );
                for (File file : list) {
                    files.add(new FileItem(context, file, false, true));
                }
            } finally {
                // The finally clears the storage-returned list even if sorting or wrapping throws.
                list.clear();
            }
        }
    }

    private static void addFile(Context context, List<Item> files, FileItem item) {
        // A FILE entry may name a directory, which is replaced by its listing instead of being
        // added itself.
        if (item.file.isDirectory()) {
            addDirectory(context, files, item.file);
        } else {
            files.add(item);
        }
    }

    private static void addDirectory(Context context, List<Item> files, File file) {
        SideMenu.Section section = SideMenu.getInstance().getCurrent();
        SettingsManager settings = SettingsManager.getInstance();
        // Hidden-file filtering and sorting are delegated to the listing call, so no separate sort
        // step follows.
        File[] list = FileUtils.listFilesAsArray(file, false, true, true,
                settings.getShowHiddenFiles(section), Comparators.fileComparator(
                        settings.isSortAscending(context, section),
                        settings.getSortBy(context, section))
        );
        for (File f : list)
            files.add(new FileItem(context, f, false, true));
    }

    private static void addMenu(Context context, List<Item> files, MenuItem2 menu) {
        // Only image, audio, video, document and download categories expand; any other menu entry
        // contributes nothing.
        switch (menu.menuItem) {
            case IMAGE:
            case AUDIO:
            case VIDEO:
            case DOCUMENT:
                SideMenu.Section section = SideMenu.getInstance().getCurrent();
                SettingsManager settings = SettingsManager.getInstance();
                StorageManager storage = StorageManager.getInstance();
                // Media categories become AlbumItems, one per album ordered by mediaComparator,
                // rather than individual files.
                List<MediaAlbum> list = storage.getMediaList(menu.menuItem, settings.getShowHiddenFiles(section));
                Collections.sort(list, Comparators.mediaComparator(
                        settings.isSortAscending(context, section),
                        settings.getSortBy(context, section))
                );
                for (MediaAlbum album : list) {
                    files.add(new AlbumItem(context, album, false, true));
                }
                break;
            case DOWNLOAD:
                addDirectory(context, files, FileUtils.downloadsDir);
                break;

        }
    }
}
