/*
 * Selection list backed by share records, whose Item for each position is opened from storage on
 * first get and then cached in items. The item-based constructor reads each item's details record
 * and starts fully selected. The record-based constructor starts with nothing selected and every
 * item unset. copySelection either expands the selected entries into a flat AdaptiveItemList or
 * builds a copy that keeps records aligned with the copied items.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.server.StorageManager;

public class AdaptiveShareList extends BaseSelectionList {

    /**
     * Parallel to items: shares[i] is the record for position i, read by get whenever items[i] is
     * still null.
     */
    private final ShareRecord[] shares;

    public AdaptiveShareList(Context context, Item[] values) {
        super(context, values);
        this.shares = new ShareRecord[count];
        for (int i = 0; i < count; i++) {
            this.shares[i] = values[i].details;
        }
        selectAll();
    }

    public AdaptiveShareList(Context context, ShareRecord[] shares) {
        super(context, shares.length, false);
        this.shares = shares;
    }

    /**
     * In distinct mode the record array is shared; otherwise the selected records are packed to
     * the front in order, matching the base constructor's packing of items so each position still
     * pairs record and item.
     */
    private AdaptiveShareList(AdaptiveShareList values, boolean distinct) {
        super(values, distinct);
        if (distinct) {
            this.shares = values.shares;
        } else {
            this.shares = new ShareRecord[count];
            int offset = 0;
            for (int i = 0; i < values.count; i++) {
                if (values.selected[i]) {
                    shares[offset++] = values.shares[i];
                }
            }
        }
    }

    @Override
    public SelectionList copySelection(boolean selected, boolean distinct) {
        if (selected) {
            // With selected true the distinct flag has no effect.
            return new AdaptiveItemList(context, AdaptiveItemList.collectSelected(context, this, this.selected));
        } else {
            return new AdaptiveShareList(this, distinct);
        }
    }

    // Items are created lazily from their share records on first access.
    @Override
    public Item get(int position) {
        Item item = items[position];
        if (item == null) {
            ShareRecord share = shares[position];
            // The record's path opens the entry; its password and options become sourcePath and
            // thumbnailKey, and the record is kept in details, which the item-based constructor
            // reads back.
            item = StorageManager.getInstance().openEntry(context, share.item.path, false, true);
            item.sourcePath = share.item.password;
            item.thumbnailKey = share.item.options;
            item.details = share;
            items[position] = item;
        }
        return item;
    }

    @Override
    public String toString() {
        return "AdaptiveShareList" + super.toString();
    }
}
