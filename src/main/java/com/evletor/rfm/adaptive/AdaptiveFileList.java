/*
 * Keeps an array of files as a selectable list of FileItems built on first read, with one extra
 * index past the end that yields a NullItem. Files can come from File objects, path strings or
 * existing items, and only the item constructors can preselect. Flattening replaces each selected
 * directory with its listing, sorted by the current side-menu section's hidden-file and sort
 * settings. Selected plain files are kept as they are, and the result is wrapped in a new,
 * unselected AdaptiveFileList.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import app.util.FileUtils;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.NullItem;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.item.SideMenu.Section;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <code>BaseSelectionList</code> which delegates to
 * an array of <code>File</code>s provided with the constructor.
 */
public class AdaptiveFileList extends BaseSelectionList {

    private final File[] files;

    public AdaptiveFileList(Context context, File[] files, boolean selectAll) {
		super(context, files.length, selectAll);
		this.files = files;
	}

	/**
	 * Deep copies share the files array; shallow ones keep the selected files packed in their
	 * original order.
	 */
	private AdaptiveFileList(AdaptiveFileList copy, boolean deep) {
        super(copy, deep);
        if(deep) {
            files = copy.files;
        } else {
            files = new File[count]; // count <= copy.count
            int j = 0;
            for(int i = 0; i < copy.count; i++) {
                if(copy.selected[i]) {
                    files[j] = copy.files[i];
                    j++;
                }
            }
        }
    }

    /**
     * Paths are wrapped without checking that they exist, and nothing starts selected.
     */
    public AdaptiveFileList(Context context, String[] paths) {
        super(context, paths.length, false);
        files = new File[count];
        for(int i = 0; i < count; i++) {
            files[i] = new File(paths[i]);
        }
    }

    public AdaptiveFileList(Context context, Item[] items) {
        this(context, items, true);
    }

    public AdaptiveFileList(Context context, Item[] items, boolean select) {
        super(context, items);
        files = new File[count];
        for(int i = 0; i < count; i++) {
            files[i] = items[i].getFile();
        }
        if(select) selectAll();
    }

    @Override
    public SelectionList copySelection(boolean flatten, boolean deep) {
        if(!flatten) {
            return new AdaptiveFileList(this, deep);
        } else {
			List<File> accumulator = new ArrayList<File>();
			File[] ret;
            try {
                // Each selected entry contributes in order, so a selected directory's children
                // appear where the directory stood.
                for(int i = 0; i < count; i++) {
                	if(selected[i]) {
						addFiles(accumulator, files[i]);
					}
				}
            } finally {
                // An empty result gets a zero-length array, because toArray with a one-slot array
                // would return it holding a single null.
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

	public File[] getFiles() {
		return files;
	}

    @Override
    public Item get(int i) {
        Item it = items[i];
        if(it == null) {
            // An index equal to files.length gives a NullItem placeholder; higher indexes build
            // nothing and return whatever is cached.
            if(i < files.length) {
                it = new FileItem(context, files[i], false, true);
				items[i] = it;
            } else if(i == files.length) {
				it = new NullItem(false, true);
            	items[i] = it;
			}
        }
        return it;
    }

	@Override
	public String toString() {
		return "AdaptiveFileList" + super.toString();
	}
	
	private void addFiles(List<File> accumulator, File source) {
		// Only the directory's own listing is added; this method does not recurse into it.
		if(source.isDirectory()) {
			Section section = SideMenu.getInstance().getCurrent();
			SettingsManager settings = SettingsManager.getInstance();
			File[] children = FileUtils.listFilesAsArray(source, false, true, true,
					SettingsManager.getInstance().getShowHiddenFiles(section), Comparators.fileComparator(settings.isSortAscending(context, section),
							settings.getSortBy(context, section)));
			if(children.length > 0) {
				accumulator.addAll(Arrays.asList(children));
			}
		} else {
			// Plain files, and paths that are not existing directories, go in unchanged.
			accumulator.add(source);
		}
	}
	
}
