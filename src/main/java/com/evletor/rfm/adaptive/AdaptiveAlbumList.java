/*
 * Wraps an array of media albums as a selectable list whose items are built only when first read.
 * The selection can become either a smaller album list or a flat file list. Copies come from the
 * private constructor, which either shares the albums array or compacts it to the selected albums.
 * Flattening lists each selected album's files through the storage manager, sorts them by the
 * current side-menu section's settings, and hands them to a new AdaptiveFileList.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.item.AlbumItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.item.SideMenu.Section;
import com.evletor.rfm.server.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <code>BaseSelectionList</code> which delegates to
 * paths of <code>MediaAlbum</code>s provided with the constructor.
 */
public class AdaptiveAlbumList extends BaseSelectionList {

	private final MediaAlbum[] albums;
	
	public AdaptiveAlbumList(Context context, MediaAlbum[] albums) {
		super(context, albums.length, false);
		this.albums = albums;
	}

	/**
	 * A deep copy shares the same albums array. A shallow copy keeps only the selected albums,
	 * packed in order: with selected {false, true, true}, copy.albums[1] and [2] become albums[0]
	 * and [1].
	 */
	private AdaptiveAlbumList(AdaptiveAlbumList copy, boolean deep) {
		super(copy, deep);
		if(deep) {
			albums = copy.albums;
		} else {
			albums = new MediaAlbum[count]; // count <= copy.count
			int j = 0;
			for(int i = 0; i < copy.count; i++) {
				if(copy.selected[i]) {
					albums[j] = copy.albums[i];
					j++;
				}
			}
		}
	}

	/**
	 * Each item must be an AlbumItem, otherwise the cast throws ClassCastException; every entry
	 * starts selected.
	 */
	public AdaptiveAlbumList(Context context, Item[] items) {
		super(context, items);
		albums = new MediaAlbum[count];
		for(int i = 0; i < count; i++) {
			albums[i] = ((AlbumItem)items[i]).bucket;
		}
		selectAll();
	}

	@Override
	public SelectionList copySelection(boolean flatten, boolean deep) {
		if(!flatten) {
			return new AdaptiveAlbumList(this, deep);
		} else {
			List<File> accumulator = new ArrayList<File>();
			File[] ret;
			try {
				// Files are appended album by album, so the result is grouped by album in
				// selection order, each group sorted on its own.
				for(int i = 0; i < count; i++) {
					if(selected[i]) {
						addAlbumFiles(accumulator, albums[i]);
					}
				}
			} finally {
				// An empty result gets a new zero-length array, because toArray with a one-slot
				// array would return that slot holding a single null.
				if(!accumulator.isEmpty()) {
					ret = accumulator.toArray(new File[1]);
					accumulator.clear();
				} else {
					ret = new File[0];
				}
			}
			return new AdaptiveFileList(context, ret, false);
		}
	}
	
	@Override
	public Item get(int i) {
		Item it = items[i];
		// Items are created on first access and cached in items, so later calls return the same
		// object.
		if(it == null) {
			it = new AlbumItem(context, albums[i], false, true);
			items[i] = it;
		}
		return it;
	}
	
	/**
	 * The hidden-file setting and sort order come from whichever side-menu section is current when
	 * this runs.
	 */
	private void addAlbumFiles(List<File> accumulator, MediaAlbum mediaAlbum) {
		Section section = SideMenu.getInstance().getCurrent();
		SettingsManager settings = SettingsManager.getInstance();
		List<File> sub = StorageManager.getInstance().listFilesOfType(context,
				mediaAlbum.id, mediaAlbum.type, settings.getShowHiddenFiles(section));
		if(!sub.isEmpty()) {
			try {
				Collections.sort(sub, Comparators.fileComparator(settings.isSortAscending(context, section),
						settings.getSortBy(context, section)));
				accumulator.addAll(sub);
			} finally {
				sub.clear();
			}
		}
	}
	
	@Override
	public String toString() {
		return "AdaptiveAlbumList" + super.toString();
	}
	
	public MediaAlbum[] getAlbums() {
		return albums;
	}
	
}
