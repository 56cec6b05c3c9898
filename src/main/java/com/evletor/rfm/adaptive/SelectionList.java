/*
 * Contract for entries with per-position selection flags, which BaseSelectionList implements;
 * length counts selectable positions, and size counts the backing capacity.
 */
package com.evletor.rfm.adaptive;

import com.evletor.rfm.item.Item;

public interface SelectionList {

    Item get(int position);

    int selectedCount();

    int length();

    int size();

    boolean isAllSelected();

    boolean isSelected(int position);

    void setSelected(int position, boolean selected);

    void selectAll();

    void deselect(int position);

    void toggle(int position);

    int lastIndex();

    void clear();

    SelectionList copySelection(boolean selected, boolean distinct);
}
