/*
 * Provides ready-made File orderings by path, size and modification time, each in ascending and
 * descending form. Every descending comparator swaps the two operands of its ascending twin.
 */
package app.util;

import java.io.File;
import java.util.Comparator;

public class FileComparators {
    public static final Comparator<File> BY_PATH_ASC = new Comparator<File>() {
        public int compare(File o1, File o2) {
            // String.compareTo is case-sensitive and compares char values, so "B.txt" sorts before
            // "a.txt".
            return o1.getPath().compareTo(o2.getPath());
        }
    };
    public static final Comparator<File> BY_PATH_DESC = new Comparator<File>() {
        public int compare(File o1, File o2) {
            return o2.getPath().compareTo(o1.getPath());
        }
    };
    public static final Comparator<File> BY_SIZE_ASC = new Comparator<File>() {
        public int compare(File o1, File o2) {
            // Directories count as size 0, so they sort together with empty files instead of by
            // the File.length of the directory.
            return Long.valueOf(o1.isDirectory() ? 0 : o1.length()).compareTo(o2.isDirectory() ? 0 : o2.length());
        }
    };
    public static final Comparator<File> BY_SIZE_DESC = new Comparator<File>() {
        public int compare(File o1, File o2) {
            return Long.valueOf(o2.isDirectory() ? 0 : o2.length()).compareTo(o1.isDirectory() ? 0 : o1.length());
        }
    };
    public static final Comparator<File> BY_MODIFIED_ASC = new Comparator<File>() {
        public int compare(File o1, File o2) {
            // File.lastModified returns 0 for a missing file, so such files sort first in
            // ascending order.
            return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
        }
    };
    public static final Comparator<File> BY_MODIFIED_DESC = new Comparator<File>() {
        public int compare(File o1, File o2) {
            return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
        }
    };
}
