/*
 * Shared selection state: a fixed count of positions, one flag per position, a running
 * selectedCount, and lastIndex, the latest selected position or -1. Subclasses decide how entries
 * in items are produced. Mutators ignore positions at or beyond count, while a negative position
 * reaches the array and throws ArrayIndexOutOfBoundsException.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.rfm.item.Item;

public abstract class BaseSelectionList implements SelectionList {

    protected final Context context;
    protected final int count;
    private int selectedCount;
    private int lastIndex = -1;
    protected final Item[] items;
    protected final boolean[] selected;

    BaseSelectionList(Context context, int count, boolean toAppend) {
        this.context = context;
        this.count = count;
        // toAppend adds one slot beyond count, so size() is then length()+1 and that slot has no
        // flag.
        this.items = new Item[count + (toAppend ? 1 : 0)];
        this.selected = new boolean[count];
    }

    BaseSelectionList(Context context, Item[] values) {
        this.context = context;
        this.count = values.length;
        // Adopts the caller's array without copying, so writes to items are visible to the caller.
        this.items = values;
        this.selected = new boolean[count];
    }

    /**
     * Either branch starts the copy with nothing selected; distinct keeps every position and
     * shares the item array.
     */
    BaseSelectionList(BaseSelectionList values, boolean distinct) {
        this.context = values.context;
        if (distinct) {
            this.count = values.count;
            this.selected = new boolean[count];
            this.items = values.items;
        } else {
            // Only selected items are kept, packed in order; flags [true,false,true] give a
            // two-item list, which relies on selectedCount matching the flags.
            this.count = values.selectedCount;
            this.selected = new boolean[count];
            this.items = new Item[count];
            int offset = 0;
            for (int i = 0; i < values.count; i++) {
                if (values.selected[i]) {
                    items[offset++] = values.items[i];
                }
            }
        }
    }

    @Override
    public void clear() {
        for (int i = 0; i < count; i++) selected[i] = false;
        lastIndex = -1;
        selectedCount = 0;
    }

    @Override
    public int lastIndex() {
        return lastIndex;
    }

    @Override
    public void selectAll() {
        for (int i = 0; i < count; i++) {
            selected[i] = true;
        }
        selectedCount = count;
        // With count 0 this sets lastIndex to -1.
        lastIndex = count - 1;
    }

    @Override
    public boolean isAllSelected() {
        // An empty list counts as all selected, since 0 equals 0.
        return selectedCount() == count;
    }

    @Override
    public int selectedCount() {
        return selectedCount;
    }

    @Override
    public int length() {
        return count;
    }

    @Override
    public int size() {
        return items.length;
    }

    @Override
    public boolean isSelected(int position) {
        return position < count && selected[position];
    }

    @Override
    public void setSelected(int position, boolean deselectOthers) {
        if (deselectOthers) {
            clear();
        }

        if (position < count) {
            // Only a false-to-true change is counted, so reselecting a position doesn't inflate
            // selectedCount.
            if (!selected[position]) selectedCount++;
            selected[position] = true;
            lastIndex = position;
        }
    }

    @Override
    public void deselect(int position) {
        if (position < count && selected[position]) {
            selected[position] = false;
            // lastIndex is recomputed only when exactly one selection remains, pointing at it;
            // otherwise it keeps its previous value, even when none remain.
            if (--selectedCount == 1) {
                for (int i = 0; i < count; i++) {
                    if (selected[i]) {
                        lastIndex = i;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void toggle(int position) {
        if (position < count) {
            if (selected[position])
                deselect(position);
            else
                setSelected(position, false);
        }
    }

    @Override
    public String toString() {
        return "{" +
                "length=" + count +
                ", num=" + selectedCount +
                ", last=" + lastIndex +
                '}';
    }
}
