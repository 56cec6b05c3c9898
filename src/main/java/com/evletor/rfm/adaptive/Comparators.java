/*
 * Turns a direction flag and a one-letter column code into a prebuilt comparator from the util
 * comparator classes. There is one factory per entry type: media albums, database entries, files,
 * list items and installed apps. Each recognizes "t", "n" and "s", and any other code falls back
 * to the same pair as "n". A null column throws NullPointerException from the string switch.
 */
package com.evletor.rfm.adaptive;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.item.Item;

import app.usage.DbEntity;
import app.util.FileComparators;
import app.util.MediaComparators;
import app.util.MediaEntryComparators;
import app.util.PackageUtils;
import app.util.SortComparators;

import java.io.File;
import java.util.Comparator;

public class Comparators {

    /**
     * Here column "s" selects the BY_DATE pair; for example, (false, "s") returns
     * MediaComparators.BY_DATE_DESC.
     */
    public static Comparator<MediaAlbum> mediaComparator(boolean ascending, String column) {
        switch (column) {
            case "t":
                return ascending ? MediaComparators.BY_ADDED_ASC : MediaComparators.BY_ADDED_DESC;
            case "n":
                return ascending ? MediaComparators.BY_TITLE_ASC : MediaComparators.BY_TITLE_DESC;
            case "s":
                return ascending ? MediaComparators.BY_DATE_ASC : MediaComparators.BY_DATE_DESC;
            default:
                return ascending ? MediaComparators.BY_TITLE_ASC : MediaComparators.BY_TITLE_DESC;
        }
    }

    /**
     * For DbEntity rows; for example, (true, "t") returns MediaEntryComparators.BY_TIMESTAMP_ASC.
     */
    public static Comparator<DbEntity> entryComparator(boolean ascending, String column) {
        switch (column) {
            case "t":
                return ascending ? MediaEntryComparators.BY_TIMESTAMP_ASC : MediaEntryComparators.BY_TIMESTAMP_DESC;
            case "n":
                return ascending ? MediaEntryComparators.BY_NAME_ASC : MediaEntryComparators.BY_NAME_DESC;
            case "s":
                return ascending ? MediaEntryComparators.BY_SIZE_ASC : MediaEntryComparators.BY_SIZE_DESC;
            default:
                return ascending ? MediaEntryComparators.BY_NAME_ASC : MediaEntryComparators.BY_NAME_DESC;
        }
    }

    /**
     * AdaptiveItemList uses this for album and directory contents; for example, (false, "n")
     * returns FileComparators.BY_PATH_DESC.
     */
    public static Comparator<File> fileComparator(boolean ascending, String column) {
        switch (column) {
            case "t":
                return ascending ? FileComparators.BY_MODIFIED_ASC : FileComparators.BY_MODIFIED_DESC;
            case "n":
                return ascending ? FileComparators.BY_PATH_ASC : FileComparators.BY_PATH_DESC;
            case "s":
                return ascending ? FileComparators.BY_SIZE_ASC : FileComparators.BY_SIZE_DESC;
            default:
                return ascending ? FileComparators.BY_PATH_ASC : FileComparators.BY_PATH_DESC;
        }
    }

    /**
     * The ascending side uses Item's unsuffixed constants, the descending side the _DESC ones.
     */
    public static Comparator<Item> listItemComparator(boolean ascending, String column) {
        switch(column) {
            case "t":
                return ascending ? Item.BY_DATE : Item.BY_DATE_DESC;
            case "n":
                return ascending ? Item.BY_NAME : Item.BY_NAME_DESC;
            case "s":
                return ascending ? Item.BY_SIZE : Item.BY_SIZE_DESC;
            default:
                return ascending ? Item.BY_NAME : Item.BY_NAME_DESC;
        }
    }

    /**
     * Orders PackageUtils.InstalledApp values using the SortComparators fields.
     */
    public static Comparator<PackageUtils.InstalledApp> shareComparator(boolean ascending, String column) {
        switch (column) {
            case "t":
                return ascending ? SortComparators.byTimeAscending : SortComparators.byTimeDescending;
            case "n":
                return ascending ? SortComparators.byNameAscending : SortComparators.byNameDescending;
            case "s":
                return ascending ? SortComparators.bySizeAscending: SortComparators.bySizeDescending;
            default:
                return ascending ? SortComparators.byNameAscending : SortComparators.byNameDescending;
        }
    }
}
