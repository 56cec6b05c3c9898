/*
 * Holds installed apps as a selectable list whose ApkItems are created on first access. Shallow
 * copies keep only the selected apps in their original order, and deep copies share the same
 * array. Flattening returns this same list, since an app has nothing to expand.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import app.util.PackageUtils.InstalledApp;
import com.evletor.rfm.item.ApkItem;
import com.evletor.rfm.item.Item;

/**
 * <code>BaseSelectionList</code> which delegates to
 * an array of <code>InstalledApp</code>s provided with the constructor.
 */
public class AdaptiveApkList extends BaseSelectionList {

    private final InstalledApp[] apks;

    public AdaptiveApkList(Context context, InstalledApp[] apps) {
		super(context, apps.length, false);
		this.apks = apps;
	}

	public AdaptiveApkList(AdaptiveApkList copy, boolean deep) {
        super(copy, deep);
        if(deep) {
			apks = copy.apks;
        } else {
			apks = new InstalledApp[count]; // count <= copy.count
			int j = 0;
			for(int i = 0; i < copy.count; i++) {
				if(copy.selected[i]) {
					apks[j] = copy.apks[i];
					j++;
				}
			}
        }
    }

    /**
     * Each item must be an ApkItem, otherwise the cast throws ClassCastException; every entry
     * starts selected.
     */
    public AdaptiveApkList(Context context, Item[] items) {
        super(context, items);
		apks = new InstalledApp[count];
		for(int i = 0; i < count; i++) {
			apks[i] = ((ApkItem)items[i]).info;
		}
        selectAll();
    }

    @Override
    public SelectionList copySelection(boolean flatten, boolean deep) {
        if(flatten) {
            // The caller gets this list itself, so selection changes made through the result also
            // change this list.
            return this;
        } else {
			return new AdaptiveApkList(this, deep);
        }
    }
 

	public InstalledApp[] getApks() {
		return apks;
	}

    @Override
    public Item get(int i) {
		Item it = items[i];
		if(it == null) {
			it = new ApkItem(apks[i], false, true);
			items[i] = it;
		}
		return it;
    }

	@Override
	public String toString() {
		return "AdaptiveApkList" + super.toString();
	}
}
