/*
 * Provides DbEntity orderings by itemName, updateTime and itemSize, ascending and descending; each
 * descending form swaps the operands of its ascending twin.
 */
package app.util;

import app.usage.DbEntity;

import java.util.Comparator;

public class MediaEntryComparators {
    public static final Comparator<DbEntity> BY_NAME_ASC = new Comparator<DbEntity>() {
        public int compare(DbEntity o1, DbEntity o2) {
            // A case-sensitive String.compareTo on itemName, so uppercase names sort before
            // lowercase ones.
            return o1.itemName.compareTo(o2.itemName);
        }
    };

    public static final Comparator<DbEntity> BY_NAME_DESC = new Comparator<DbEntity>() {
        public int compare(DbEntity o1, DbEntity o2) {
            return o2.itemName.compareTo(o1.itemName);
        }
    };
    public static final Comparator<DbEntity> BY_TIMESTAMP_ASC = new Comparator<DbEntity>() {
        public int compare(DbEntity o1, DbEntity o2) {
            // Long.compareTo gives the sign directly, avoiding the overflow that subtracting two
            // long values and casting to int could cause.
            return Long.valueOf(o1.updateTime).compareTo(o2.updateTime);
        }
    };
    public static final Comparator<DbEntity> BY_TIMESTAMP_DESC = new Comparator<DbEntity>() {
        public int compare(DbEntity o1, DbEntity o2) {
            return Long.valueOf(o2.updateTime).compareTo(o1.updateTime);
        }
    };
    public static final Comparator<DbEntity> BY_SIZE_ASC = new Comparator<DbEntity>() {
        public int compare(DbEntity o1, DbEntity o2) {
            // Orders by itemSize, so an entry of size 10 sorts before one of size 200 here and
            // after it in BY_SIZE_DESC.
            return Long.valueOf(o1.itemSize).compareTo(o2.itemSize);
        }
    };
    public static final Comparator<DbEntity> BY_SIZE_DESC = new Comparator<DbEntity>() {
        public int compare(DbEntity o1, DbEntity o2) {
            return Long.valueOf(o2.itemSize).compareTo(o1.itemSize);
        }
    };
}
