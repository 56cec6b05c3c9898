/*
 * Drives the storage screen for whichever side-menu section is current. onCreateView builds the
 * helpers (capture, footer, path bar, preview, options, home sections and the list adapter) and
 * then calls reload, which updates the header views on the main thread, builds the section's
 * SelectionList on handler 0 and posts it back to be swapped into the one DelegatingAlbumList
 * shared with the adapter. Clicks, long presses and back change the selection or path and then
 * call refresh, which repaints rows, footer, preview and the options menu. A local broadcast
 * receiver, registered in onCreateView and removed in onDestroyView, rebuilds home sections on
 * request.
 */
package com.evletor.rfm.view.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.util.FileUtils;
import app.util.PackageUtils;
import com.evletor.android.rfm.R;
import com.evletor.media.MediaAlbum;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.adaptive.AdaptiveAlbumList;
import com.evletor.rfm.adaptive.AdaptiveApkList;
import com.evletor.rfm.adaptive.AdaptiveFavoriteList;
import com.evletor.rfm.adaptive.AdaptiveFileList;
import com.evletor.rfm.adaptive.AdaptiveShareList;
import com.evletor.rfm.adaptive.Comparators;
import com.evletor.rfm.adaptive.DelegatingAlbumList;
import com.evletor.rfm.adaptive.SelectionList;
import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.item.FavoriteTable;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.message.MessageBox;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.view.dialog.AddFolderDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The storage screen: the path bar, the home sections, the listing of the current side-menu
 * section with its selection, the preview panel and the footer. Listings are built on handler 0
 * and shown on the main thread.
 */
public class StorageFragment extends Fragment implements StorageHost, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private final String logTag = "StorageFragment@" + Integer.toHexString(hashCode());
    /**
     * One list object for the fragment's life; reload swaps its delegate instead of replacing it,
     * so the adapter, options and host callers keep a valid reference.
     */
    private final DelegatingAlbumList storage = new DelegatingAlbumList();

    private MainActivity activity;
    private View rootView;
    private View homeView;
    private GridView gridView;
    private EntryListAdapter adapter;
    private StorageOptions options;
    private StoragePreview preview;
    private PathBar pathBar;
    private StorageFooter footer;
    private StorageCapture capture;
    private HomeStorageSections homeSections;
    /**
     * False until home has been shown once in this fragment; reload uses it to refresh favorites
     * and recent files on every later visit.
     */
    private boolean homeShown;
    /**
     * Starts false, so listings open as a single column until setViewMode picks grid.
     */
    private boolean gridMode;
    /**
     * Counts of the whole listing, shown while nothing is selected.
     */
    private StorageFooter.Info listInfo = new StorageFooter.Info();

    /**
     * The settings dialog asks for these home sections to be rebuilt when their options change.
     */
    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored; only the three actions registered in onCreateView reach
            // this receiver.
            switch (intent.getAction()) {
                case "com.evletor.android.rfm.UPDATE_HOME_FAVORITES":
                    homeSections.refreshFavorites();
                    break;
                case "com.evletor.android.rfm.UPDATE_HOME_RECENT_FILES":
                    homeSections.refreshRecent();
                    break;
                case "com.evletor.android.rfm.UPDATE_HOME_RECENT_APPS":
                    homeSections.refreshApplications();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_storage, container, false);
        // The saved state is passed so capture can restore what onSaveInstanceState stored through
        // saveState.
        capture = new StorageCapture(activity, rootView, this, activity, savedInstanceState);
        footer = new StorageFooter(activity, rootView);
        pathBar = new PathBar(activity, rootView);
        preview = new StoragePreview(activity, rootView);
        // Options must exist before the adapter, which takes it in its constructor.
        options = new StorageOptions(this);
        homeView = rootView.findViewById(R.id.layoutHome);
        // The last argument tells the home sections whether home is the section showing at
        // creation.
        homeSections = new HomeStorageSections(activity, homeView, SideMenu.getInstance().getCurrent() == SideMenu.Section.HOME);
        gridView = rootView.findViewById(R.id.gridEntries);
        adapter = new EntryListAdapter(activity, this, options, storage, SideMenu.getInstance().getCurrent(), gridMode);
        gridView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evletor.android.rfm.UPDATE_HOME_FAVORITES");
        filter.addAction("com.evletor.android.rfm.UPDATE_HOME_RECENT_FILES");
        filter.addAction("com.evletor.android.rfm.UPDATE_HOME_RECENT_APPS");
        // Registered with the activity's local broadcast manager; onDestroyView unregisters the
        // same receiver, so each view creation pairs with one removal.
        LocalBroadcastManager.getInstance(activity).registerReceiver(homeReceiver, filter);

        // Called last because reload uses every view and helper assigned above.
        reload();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(homeReceiver);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // capture is null when the state is saved before onCreateView has run.
        if (capture != null) capture.saveState(outState);
    }

    /**
     * Capture results arrive here when the host activity passes its results on to its fragments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        capture.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // options is null until onCreateView, so an early menu build adds nothing.
        if (options != null) options.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options handle the item first; only an unhandled id falls through to the default
        // handling.
        return options.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Moves the side menu to the path and lists it.
     */
    public void goToPath(String path) {
        // The side menu holds the path; reload then reads it back through getCurrentPath.
        SideMenu.getInstance().setPath(getActivity(), path);
        reload();
    }

    /**
     * Back clears a selection first, then goes up one level. Returns false when there is nothing
     * to go back to.
     */
    public boolean onBackPressed() {
        // With a selection, back only clears it and stays on the same path.
        if (0 < storage.selectedCount()) {
            adapter.clearSelection();
            refresh();
            return true;
        }
        // Home is never left by back even when the side menu could go up; that case returns false
        // to the caller.
        if (SideMenu.getInstance().getCurrent() != SideMenu.Section.HOME && SideMenu.getInstance().canGoUp()) {
            goToPath(SideMenu.getInstance().getParentPath());
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Item item = storage.get(position);
        // An entry of kind NULL opens the add-folder dialog instead of being opened itself.
        if (item.kind == Item.ItemKind.NULL) {
            final AddFolderDialog dialog = new AddFolderDialog(activity);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // The listing is rebuilt only when the dialog reports that a folder was added.
                    if (dialog.isAdded()) reload();
                }
            });
            dialog.show();
        } else if (options.isMultiSelect()) {
            adapter.toggleItem(position);
            refresh();
        } else if (item.kind == Item.ItemKind.APK || (item.kind == Item.ItemKind.FILE && !item.isDirectory())) {
            // APKs and plain files open in the preview; folders and every other kind navigate
            // instead.
            StoragePreview.run(activity, item);
        } else {
            // Navigation goes through the activity rather than this fragment's goToPath.
            activity.goToPath(item.getPath());
        }
    }

    /**
     * A long press selects the entry alone, or clears it when it is the only one selected; in
     * multi-select it toggles the entry.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press on the new-folder entry unconsumed.
        if (storage.get(position).kind == Item.ItemKind.NULL) return false;
        if (options.isMultiSelect()) {
            adapter.toggleItem(position);
        } else if (1 == storage.selectedCount() && storage.isSelected(position)) {
            adapter.clearSelection();
        } else {
            adapter.setSelectedPosition(position);
        }
        refresh();
        return true;
    }

    @Override
    public void setViewMode(int mode) {
        // Mode 1 means grid; any other value means list.
        gridMode = mode == 1;
        // The adapter is rebuilt because grid mode is fixed when an EntryListAdapter is
        // constructed.
        showList(SideMenu.getInstance().getCurrent());
    }

    @Override
    public StoragePreview getMenuHandler() {
        return preview;
    }

    /**
     * Rebuilds the listing of the current section and path.
     */
    @Override
    public void reload() {
        // Calls that come before the view exists are left to onCreateView, which reloads.
        if (rootView == null) return;
        final SideMenu.Section section = SideMenu.getInstance().getCurrent();
        final String path = SideMenu.getInstance().getCurrentPath();
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "reload " + section + " " + path);
        boolean home = section == SideMenu.Section.HOME;
        homeView.setVisibility(home ? View.VISIBLE : View.GONE);
        gridView.setVisibility(home ? View.GONE : View.VISIBLE);
        pathBar.update();
        // New button objects are built on every reload; they wire themselves to views in rootView,
        // and the instances are not kept.
        new FavoriteButton(activity, rootView);
        new ShareButton(activity, rootView);
        // Capture controls are shown or hidden for the section before the listing arrives.
        capture.showFor(section);
        if (home) {
            homeSections.refreshAll();
            // refreshAll rebuilds only the applications after the first time; favorites and
            // recent files may have changed while another section was shown.
            if (homeShown) {
                homeSections.refreshFavorites();
                homeSections.refreshRecent();
            }
            homeShown = true;
        }
        // Shown before the work is posted; the main-thread task below hides it whether or not its
        // result is used.
        activity.getProgressView().show();
        AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
            @Override
            protected void execute() {
                // Runs on handler 0, so file listing and sorting stay off the main thread.
                final SelectionList list = createList(section, path);
                // Home and unknown sections give a null list, and the footer then shows an empty
                // count.
                final StorageFooter.Info info = list == null ? new StorageFooter.Info() : countItems(list, false);
                // The result is handed back to the main thread, where the views and the shared
                // list may be touched.
                AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                    @Override
                    protected void execute() {
                        // A listing finished after the user moved on is dropped.
                        if (isAdded() && SideMenu.getInstance().isCurrentPath(path)) {
                            // The delegate is swapped only on the main thread, so the adapter
                            // never sees a list change during a layout pass.
                            storage.setDelegate(list);
                            listInfo = info;
                            showList(section);
                        }
                        activity.getProgressView().hide();
                    }
                });
            }
        });
    }

    @Override
    public SelectionList getStorage() {
        return storage;
    }

    @Override
    public MessageBox getPathBar() {
        return activity.getMessageBox();
    }

    @Override
    public SelectableAdapter getListAdapter() {
        return adapter;
    }

    @Override
    public PathBar getLabels() {
        return pathBar;
    }

    @Override
    public StorageOptions getSettings() {
        return options;
    }

    /**
     * Repaints the rows, the footer, the preview panel and the options after a selection change.
     */
    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
        int selected = storage.selectedCount();
        // With a selection the footer counts only the selected entries; otherwise it shows the
        // counts computed for the whole listing in reload.
        footer.bind(0 < selected ? countItems(storage, true) : listInfo);
        // The preview shows the last selected entry, and only when exactly one is selected outside
        // multi-select.
        if (1 == selected && !options.isMultiSelect()) preview.show(storage.get(storage.lastIndex()));
        else preview.hide();
        // Asks the activity to rebuild the options menu, because its items depend on the selection
        // just changed.
        activity.supportInvalidateOptionsMenu();
    }

    public PathBar getStampSource() {
        return pathBar;
    }

    public PathBar getStampTarget() {
        return pathBar;
    }

    private void showList(SideMenu.Section section) {
        // A fresh adapter is made because both the section and grid mode are constructor
        // arguments.
        adapter = new EntryListAdapter(activity, this, options, storage, section, gridMode);
        gridView.setNumColumns(gridMode ? GridView.AUTO_FIT : 1);
        // 96 dp turned into pixels; at a density of 2.0 a column is 192 px wide.
        gridView.setColumnWidth((int) (96 * getResources().getDisplayMetrics().density));
        gridView.setAdapter(adapter);
        refresh();
    }

    /**
     * Counts entries by kind and sums size and duration over all entries, or over selected ones
     * only when selectedOnly is set. A size below zero adds nothing, so sizes 100 and -1 total
     * 100. The selected count is taken from the list in both cases.
     */
    private static StorageFooter.Info countItems(SelectionList list, boolean selectedOnly) {
        StorageFooter.Info info = new StorageFooter.Info();
        for (int i = 0; i < list.length(); i++) {
            if (selectedOnly && !list.isSelected(i)) continue;
            Item item = list.get(i);
            switch (item.kind) {
                case MENU:
                    info.menus++;
                    break;
                case ALBUM:
                    info.albums++;
                    break;
                case APK:
                    info.apps++;
                    break;
                case FILE:
                    if (item.isDirectory()) info.folders++;
                    else info.files++;
                    break;
            }
            info.size += Math.max(0, item.getSize());
            info.duration += item.getDuration();
        }
        info.selected = list.selectedCount();
        return info;
    }

    /**
     * Storage lists the folder with a new-folder tile; media sections list their albums, and an
     * album its files; the other sections list their own records. Home has no listing. Hidden
     * entries and the order follow the section's settings.
     */
    private SelectionList createList(SideMenu.Section section, String path) {
        // Hidden entries, direction and sort key are read per section, so each section keeps its
        // own ordering.
        SettingsManager settings = SettingsManager.getInstance();
        StorageManager manager = StorageManager.getInstance();
        boolean hidden = settings.getShowHiddenFiles(section);
        boolean ascending = settings.isSortAscending(activity, section);
        String sortBy = settings.getSortBy(activity, section);
        switch (section) {
            case STORAGE: {
                // A folder that cannot be listed gives null, which becomes an empty listing rather
                // than a failure.
                File[] files = FileUtils.listFilesAsArray(new File(path), false, true, true, hidden, Comparators.fileComparator(ascending, sortBy));
                // Only the storage listing passes true here, so only it gets the extra new-folder
                // entry.
                return new AdaptiveFileList(activity, files == null ? new File[0] : files, true);
            }
            case DOWNLOAD: {
                File[] files = FileUtils.listFilesAsArray(FileUtils.downloadsDir, false, true, true, hidden, Comparators.fileComparator(ascending, sortBy));
                return new AdaptiveFileList(activity, files == null ? new File[0] : files, false);
            }
            case VIDEO:
            case AUDIO:
            case IMAGE:
            case DOCUMENT: {
                // At the section's menu path the albums are listed; below it, the files of the
                // album named by the first path segment.
                if (SideMenu.isMenuPath(section, path)) {
                    List<MediaAlbum> albums = manager.getMediaList(section, hidden);
                    MediaAlbum[] array = albums.toArray(new MediaAlbum[0]);
                    Arrays.sort(array, Comparators.mediaComparator(ascending, sortBy));
                    return new AdaptiveAlbumList(activity, array);
                }
                List<File> files = manager.listFiles(activity, section, StorageManager.getFirstSegment(path), false);
                Collections.sort(files, Comparators.fileComparator(ascending, sortBy));
                return new AdaptiveFileList(activity, files.toArray(new File[0]), false);
            }
            case APPLICATION: {
                List<PackageUtils.InstalledApp> apps = PackageUtils.listInstalledApps(activity, hidden);
                Collections.sort(apps, Comparators.shareComparator(ascending, sortBy));
                return new AdaptiveApkList(activity, apps.toArray(new PackageUtils.InstalledApp[0]));
            }
            case RECENT: {
                List<Item> items = manager.getHistory().getSortedItems(hidden, ascending, sortBy);
                return new AdaptiveFileList(activity, items.toArray(new Item[0]), false);
            }
            case FAVORITE: {
                List<FavoriteTable> favorites = FavoriteManager.getInstance().getFavorites(activity, hidden, ascending, sortBy);
                return new AdaptiveFavoriteList(activity, favorites.toArray(new FavoriteTable[0]));
            }
            case SHARE: {
                List<ShareRecord> records = ShareRepository.getInstance().listRecords(activity, hidden, ascending, sortBy);
                return new AdaptiveShareList(activity, records.toArray(new ShareRecord[0]));
            }
            default:
                // Home and any section not handled above have no listing.
                return null;
        }
    }
}
