/*
 * Holds the calls that MessageBox.describeSelection makes to fill in a selection summary: one
 * entry, icon buttons carrying a thumbnail or a count, and a text.
 */
package com.evletor.rfm.message;

import android.graphics.Bitmap;
import android.view.View;

import com.evletor.rfm.item.Item;

public interface MessageActions
{

	void setText2(String less);

	void addIconButton(Bitmap thumbnail, String n, View.OnClickListener onOpenWithClickListener);

	void addIconTabButton(Bitmap thumbnail, String m, View.OnClickListener onOpenWithClickListener);

	void setEntry(Item item);
}
