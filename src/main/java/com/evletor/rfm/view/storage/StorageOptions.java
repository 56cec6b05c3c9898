/*
 * Builds and handles the storage screen's action-bar menu from the host's current section, its
 * selection, the shared clipboard and the per-section sort settings. The menu is rebuilt whenever
 * the host's refresh invalidates it, so each item appears only while its conditions hold.
 * onOptionsItemSelected fills the clipboard from the selection and hands file work to the
 * MessageBox, flips multi-select, grid mode or a setting, and then has the host refresh; settings
 * changes also make it reload. The only state kept here is the multi-select flag, which the
 * fragment reads on each tap.
 */
package com.evletor.rfm.view.storage;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import app.task.ClipCallback;
import com.evletor.android.rfm.R;
import com.evletor.rfm.adaptive.AdaptiveFileList;
import com.evletor.rfm.adaptive.DelegatingAlbumList;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.PopupList;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.message.MessageBox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The storage screen's options in the action bar: multi-select, select all, copy, move, paste,
 * remove, rename, zip, unzip, share, the play list and the list or grid view. File operations go
 * to the MessageBox through its clipboard.
 */
public class StorageOptions {
    /**
     * Menu item ids; each is unique, so one id maps back to exactly one case in
     * onOptionsItemSelected.
     */
    private static final int SELECT = 1;
    private static final int ALL = 2;
    private static final int COPY = 3;
    private static final int MOVE = 4;
    private static final int PASTE = 5;
    private static final int REMOVE = 6;
    private static final int RENAME = 7;
    private static final int ARCHIVE = 8;
    private static final int UNARCHIVE = 9;
    private static final int SHARE = 10;
    private static final int GRID = 11;
    private static final int SORT_NAME = 12;
    private static final int SORT_SIZE = 13;
    private static final int SORT_TIME = 14;
    private static final int ASCENDING = 15;
    private static final int HIDDEN = 16;
    private static final int POPUP_LIST = 17;

    /**
     * Provides the list, adapter, message box and refresh and reload callbacks; it is cast to
     * StorageFragment where an activity context is needed.
     */
    private final StorageHost host;
    /**
     * While true, a tap toggles an entry's selection instead of opening it.
     */
    private boolean multiSelect;

    StorageOptions(StorageHost host) {
        this.host = host;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * Items follow the section and the selection: copy, move, remove and rename need files only,
     * zip, unzip, paste need a storage folder, and unzip needs one selected zip file.
     */
    void onCreateOptionsMenu(Menu menu) {
        SideMenu.Section section = SideMenu.getInstance().getCurrent();
        // Home gets no items at all, not even select, grid or sort.
        if (section == SideMenu.Section.HOME) return;
        DelegatingAlbumList list = host.getListAdapter().getCurrentDirectory();
        MessageBox.Clipboard clipboard = host.getPathBar().getClipboard();
        boolean storage = section == SideMenu.Section.STORAGE;
        // Favorites, shares and applications are never treated as file sections, so file
        // operations and the play list stay off there.
        boolean fileSection = section != SideMenu.Section.FAVORITE && section != SideMenu.Section.SHARE && section != SideMenu.Section.APPLICATION;
        int selected = list.selectedCount();
        // Starts true only with a selection in a file section; the loop clears it when any
        // selected entry is not of kind FILE.
        boolean files = fileSection && 0 < selected;
        boolean playable = false;
        for (int i = 0; i < list.length(); i++) {
            if (list.isSelected(i) && list.get(i).kind != Item.ItemKind.FILE) files = false;
            // Playable looks at every entry, selected or not, so the play list appears whenever
            // the listing holds any plain file.
            if (list.get(i).kind == Item.ItemKind.FILE && !list.get(i).isDirectory()) playable = true;
        }

        // Paste is offered only in storage and only for a clipboard mode other than NONE and TEMP,
        // so the one-shot TEMP mode used by remove, zip, unzip and share never produces a paste.
        if (storage && clipboard.getMode() != MessageBox.Clipboard.Mode.NONE && clipboard.getMode() != MessageBox.Clipboard.Mode.TEMP) {
            add(menu, PASTE, R.string.word_paste, R.drawable.ic_option_copy_w);
        }
        if (files) {
            add(menu, COPY, R.string.word_copy, R.drawable.ic_option_copy_w);
            add(menu, MOVE, R.string.word_move, R.drawable.ic_option_cut_w);
            add(menu, REMOVE, R.string.word_remove, R.drawable.ic_option_delete_w);
            if (1 == selected) add(menu, RENAME, R.string.word_rename, R.drawable.ic_option_edit_w);
            if (storage) add(menu, ARCHIVE, R.string.archive, R.drawable.ic_option_archive_w);
            // The name is lowercased with Locale.ENGLISH so ".ZIP" matches regardless of the
            // device locale's casing rules.
            if (storage && 1 == selected && list.get(list.lastIndex()).getFile().getName().toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
                add(menu, UNARCHIVE, R.string.unarchive, R.drawable.ic_option_unarchive_w);
            }
        }
        // Share needs only a selection, in any section.
        if (0 < selected) add(menu, SHARE, R.string.word_share, R.drawable.ic_share_variant_white_24dp);
        if (fileSection && playable) menu.add(Menu.NONE, POPUP_LIST, Menu.NONE, LocaleManager.getInstance().getString(R.string.word_preview_popup_list));
        menu.add(Menu.NONE, SELECT, Menu.NONE, LocaleManager.getInstance().getString(R.string.word_select)).setCheckable(true).setChecked(multiSelect);
        if (multiSelect) menu.add(Menu.NONE, ALL, Menu.NONE, LocaleManager.getInstance().getString(R.string.word_all));
        menu.add(Menu.NONE, GRID, Menu.NONE, LocaleManager.getInstance().getString(R.string.word_grid)).setCheckable(true).setChecked(((EntryListAdapter) host.getListAdapter()).isGridMode());
        // The order and hidden entries are kept per section.
        SettingsManager settings = SettingsManager.getInstance();
        Context context = ((StorageFragment) host).getActivity();
        String sortBy = settings.getSortBy(context, section);
        // The sort key is stored as "n", "s" or "t", and exactly one of these three items is
        // checked when the key holds one of those values.
        menu.add(Menu.NONE, SORT_NAME, Menu.NONE, LocaleManager.getInstance().getString(R.string.word_sort_name)).setCheckable(true).setChecked("n".equals(sortBy));
        menu.add(Menu.NONE, SORT_SIZE, Menu.NONE, LocaleManager.getInstance().getString(R.string.word_sort_size)).setCheckable(true).setChecked("s".equals(sortBy));
        menu.add(Menu.NONE, SORT_TIME, Menu.NONE, LocaleManager.getInstance().getString(R.string.word_sort_time)).setCheckable(true).setChecked("t".equals(sortBy));
        menu.add(Menu.NONE, ASCENDING, Menu.NONE, LocaleManager.getInstance().getString(R.string.word_sort_up)).setCheckable(true).setChecked(settings.isSortAscending(context, section));
        menu.add(Menu.NONE, HIDDEN, Menu.NONE, LocaleManager.getInstance().getString(R.string.word_hidden)).setCheckable(true).setChecked(settings.getShowHiddenFiles(section));
    }

    private void add(Menu menu, int id, int title, int icon) {
        // Operation items show as action-bar icons when room allows; the other items are added as
        // plain text entries.
        menu.add(Menu.NONE, id, Menu.NONE, LocaleManager.getInstance().getString(title)).setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    boolean onOptionsItemSelected(MenuItem item) {
        SelectableAdapter adapter = host.getListAdapter();
        DelegatingAlbumList list = adapter.getCurrentDirectory();
        MessageBox messageBox = host.getPathBar();
        MessageBox.Clipboard clipboard = messageBox.getClipboard();
        File current = SideMenu.getInstance().getCurrentFile();
        switch (item.getItemId()) {
            case SELECT:
                // Leaving multi-select also clears the selection, so no hidden selection remains
                // in single mode.
                multiSelect = !multiSelect;
                if (!multiSelect) adapter.clearSelection();
                break;
            case ALL:
                adapter.selectAll();
                break;
            case COPY:
                // The clipboard takes the current folder and the selected entries; the selection
                // is cleared so the next paste starts from a clean list.
                clipboard.setFromSelection(current, list, MessageBox.Clipboard.Mode.COPY);
                adapter.clearSelection();
                break;
            case MOVE:
                clipboard.setFromSelection(current, list, MessageBox.Clipboard.Mode.MOVE);
                adapter.clearSelection();
                break;
            case PASTE:
                // Runs when the paste or move has finished, refreshing the host; it returns false.
                ClipCallback done = new ClipCallback() {
                    @Override
                    public boolean call(Object... params) {
                        host.refresh();
                        return false;
                    }
                };
                // A COPY clipboard pastes; any other mode that reaches here moves.
                if (clipboard.getMode() == MessageBox.Clipboard.Mode.COPY) messageBox.paste(done);
                else messageBox.move(done);
                break;
            case REMOVE:
                // TEMP mode passes the selection to a one-shot operation without enabling paste.
                clipboard.setFromSelection(current, list, MessageBox.Clipboard.Mode.TEMP);
                messageBox.delete();
                break;
            case RENAME:
                messageBox.renameSelected(list);
                break;
            case ARCHIVE:
                clipboard.setFromSelection(current, list, MessageBox.Clipboard.Mode.TEMP);
                messageBox.archive();
                break;
            case UNARCHIVE:
                clipboard.setFromSelection(current, list, MessageBox.Clipboard.Mode.TEMP);
                messageBox.unarchive();
                break;
            case SHARE:
                clipboard.setFromSelection(current, list, MessageBox.Clipboard.Mode.TEMP);
                messageBox.share(SideMenu.getInstance().getCurrent());
                break;
            case POPUP_LIST:
                playList(((StorageFragment) host).getActivity(), list, current);
                break;
            case GRID:
                // Flips between list and grid from the adapter's current mode.
                host.setViewMode(((EntryListAdapter) adapter).isGridMode() ? 0 : 1);
                break;
            case SORT_NAME:
            case SORT_SIZE:
            case SORT_TIME:
            case ASCENDING:
            case HIDDEN:
                SettingsManager settings = SettingsManager.getInstance();
                SideMenu.Section section = SideMenu.getInstance().getCurrent();
                Context context = ((StorageFragment) host).getActivity();
                // Ascending and hidden flip their stored value; the three sort items set the key
                // for the current section.
                if (item.getItemId() == ASCENDING) settings.setSortAscending(context, section, !settings.isSortAscending(context, section));
                else if (item.getItemId() == HIDDEN) settings.setShowHiddenFiles(section, !settings.getShowHiddenFiles(section));
                else settings.setSortBy(context, section, item.getItemId() == SORT_NAME ? "n" : item.getItemId() == SORT_SIZE ? "s" : "t");
                // Reload rebuilds the listing, since order and hidden entries are applied when a
                // list is created.
                host.reload();
                break;
            default:
                // Unknown ids return false so the fragment can pass the item on.
                return false;
        }
        // Every handled item ends with a refresh so rows, footer and menu match the new state.
        host.refresh();
        return true;
    }

    /**
     * The listing's files play in the popup viewer in the listing's order, from the selected file
     * or else the first; "open in app" there comes back to this folder.
     */
    private static void playList(Context context, DelegatingAlbumList list, File folder) {
        // Only plain files of kind FILE are collected, in listing order. For entries [folder, f1,
        // f2 selected, f3] the list is [f1, f2, f3] and pos is 1.
        List<File> files = new ArrayList<>();
        int pos = 0;
        for (int i = 0; i < list.length(); i++) {
            Item entry = list.get(i);
            if (entry.kind != Item.ItemKind.FILE || entry.isDirectory()) continue;
            // The index is taken before the file is added, so it points at that file; with several
            // selected files the last one sets pos.
            if (list.isSelected(i)) pos = files.size();
            files.add(entry.getFile());
        }
        PopupList popup = new PopupList(context, folder.getPath(), new AdaptiveFileList(context, files.toArray(new File[0]), false), folder.getName());
        popup.pos = pos;
        // The popup list goes to the popup activity as the "extra_list" extra.
        context.startActivity(new Intent(context, Navigator.getPopupActivityClass()).putExtra("extra_list", popup));
    }
}
