/*
 * Abstract adapter contract for lists with selectable positions: count and query the selection,
 * change it per item or in bulk, and expose the current directory and entry count. How selection
 * is stored is left to subclasses.
 */
package com.evletor.rfm.view.storage;

import android.widget.BaseAdapter;

import com.evletor.rfm.adaptive.DelegatingAlbumList;

public abstract class SelectableAdapter extends BaseAdapter {
    public abstract int getSelectedCount();
    public abstract boolean hasSelection();
    public abstract boolean isItemSelected(int position);
    public abstract void selectAll();
    public abstract void toggleItem(int position);
    public abstract void setSelectedPosition(int position);
    public abstract void setItemSelected(int position, boolean selected);
    public abstract void clearSelection();
    public abstract DelegatingAlbumList getCurrentDirectory();

    public abstract int getEntryCount();
}
