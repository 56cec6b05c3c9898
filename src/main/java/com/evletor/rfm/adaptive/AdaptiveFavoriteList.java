/*
 * Presents saved favorites as a selectable list, opening each favorite's path through the storage
 * manager only when an index is first read. Copying either compacts the selected favorites or
 * shares the array. Flattening collects the selected items into an AdaptiveItemList. Every item
 * built here carries its FavoriteTable in meta, which the Item-array constructor reads back.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.rfm.item.FavoriteTable;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.MenuItem2;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.item.SideMenu.Section;
import com.evletor.rfm.server.StorageManager;

/**
 * <code>BaseSelectionList</code> which delegates to
 * paths of <code>FavoriteTable</code>s provided with the constructor.
 */
public class AdaptiveFavoriteList extends BaseSelectionList {

	private final FavoriteTable[] favorites;

	public AdaptiveFavoriteList(Context context, FavoriteTable[] favorites) {
		super(context, favorites.length, false);
		this.favorites = favorites;
	}

	private AdaptiveFavoriteList(AdaptiveFavoriteList copy, boolean deep) {
		super(copy, deep);
		if(deep) {
			favorites = copy.favorites;
		} else {
			favorites = new FavoriteTable[count]; // count <= copy.count
			int j = 0;
			for(int i = 0; i < copy.count; i++) {
				if(copy.selected[i]) {
					favorites[j] = copy.favorites[i];
					j++;
				}
			}
		}
	}

    public AdaptiveFavoriteList(Context context, Item[] items) {
        super(context, items);
        favorites = new FavoriteTable[count];
        for(int i = 0; i < count; i++) {
            // Items are expected to carry their favorite in meta, as get sets it.
            favorites[i] = items[i].meta;
        }
        selectAll();
    }

    @Override
    public SelectionList copySelection(boolean flatten, boolean deep) {
        if(!flatten) {
			return new AdaptiveFavoriteList(this, deep);
        } else {
			Item[] selectedFiles = AdaptiveItemList.collectSelected(context, this, selected);
			return new AdaptiveItemList(context, selectedFiles);
        }
    }
    
    @Override
    public Item get(int i) {
        Item it = items[i];
        if(it == null) {
            FavoriteTable ft = favorites[i];
            it = StorageManager.getInstance().openEntry(context, ft.item.path, false, true);
			// A favorite that points at the storage menu's own path is shown as the STORAGE menu
			// entry instead of as a plain file.
			if(it.kind == Item.ItemKind.FILE && SideMenu.isMenuPath(Section.STORAGE, ft.item.path)) {
				it = new MenuItem2(Section.STORAGE, false, true);
			}
			// Meta is attached after the possible swap, so the menu entry keeps its favorite too.
			it.meta = ft;
            items[i] = it;
        }
        return it;
    }

	@Override
	public String toString() {
		return "AdaptiveFavoriteList" + super.toString();
	}
	
}
