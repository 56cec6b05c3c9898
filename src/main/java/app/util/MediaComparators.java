/*
 * Provides MediaAlbum orderings in ascending and descending form: the TITLE pair by name, the DATE
 * pair by totalSize and the ADDED pair by lastModified. The descending versions swap the operands.
 */
package app.util;

import com.evletor.media.MediaAlbum;

import java.util.Comparator;

public class MediaComparators {
    public static final Comparator<MediaAlbum> BY_TITLE_ASC = new Comparator<MediaAlbum>() {
        public int compare(MediaAlbum o1, MediaAlbum o2) {
            // A case-sensitive comparison of the name fields; a null name throws
            // NullPointerException.
            return o1.name.compareTo(o2.name);
        }
    };
    public static final Comparator<MediaAlbum> BY_TITLE_DESC = new Comparator<MediaAlbum>() {
        public int compare(MediaAlbum o1, MediaAlbum o2) {
            return o2.name.compareTo(o1.name);
        }
    };
    public static final Comparator<MediaAlbum> BY_DATE_ASC = new Comparator<MediaAlbum>() {
        public int compare(MediaAlbum o1, MediaAlbum o2) {
            // Compares the totalSize field. Long.compareTo avoids the overflow that subtracting
            // two long values and narrowing the result to int could cause.
            return Long.valueOf(o1.totalSize).compareTo(o2.totalSize);
        }
    };
    public static final Comparator<MediaAlbum> BY_DATE_DESC = new Comparator<MediaAlbum>() {
        public int compare(MediaAlbum o1, MediaAlbum o2) {
            return Long.valueOf(o2.totalSize).compareTo(o1.totalSize);
        }
    };
    public static final Comparator<MediaAlbum> BY_ADDED_ASC = new Comparator<MediaAlbum>() {
        public int compare(MediaAlbum o1, MediaAlbum o2) {
            // Compares the lastModified field, so larger values sort last here and first in
            // BY_ADDED_DESC.
            return Long.valueOf(o1.lastModified).compareTo(o2.lastModified);
        }
    };
    public static final Comparator<MediaAlbum> BY_ADDED_DESC = new Comparator<MediaAlbum>() {
        public int compare(MediaAlbum o1, MediaAlbum o2) {
            return Long.valueOf(o2.lastModified).compareTo(o1.lastModified);
        }
    };
}
