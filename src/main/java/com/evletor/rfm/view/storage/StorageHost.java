/*
 * Contract for the host of a storage view, exposing the objects its getters return plus
 * setViewMode, reload and refresh.
 */
package com.evletor.rfm.view.storage;

import com.evletor.rfm.adaptive.SelectionList;
import com.evletor.rfm.message.MessageBox;

public interface StorageHost {
    void setViewMode(int mode);

    StoragePreview getMenuHandler();

    void reload();

    SelectionList getStorage();

    MessageBox getPathBar();

    SelectableAdapter getListAdapter();

    PathBar getLabels();

    StorageOptions getSettings();

    void refresh();
}
