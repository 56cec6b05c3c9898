/*
 * Builds the home screen's sections: four category tiles (video, audio, image, document) that show
 * counts and open their path on tap, plus three grid sections for favourites, recent files and
 * recent apps. Data loading runs on AppLauncher handler 0, while every view change is posted to
 * mainHandler. refreshRecent, refreshApplications and refreshFavorites share one shape: show
 * progress, load on handler 0, then hide progress from a finally block. Each grid adapter is kept
 * in a field so notifyGridAdapters can repaint it, and each grid's collapsed state is stored in
 * PreferenceStore under a fixed id.
 */
package com.evletor.rfm.view.storage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.task.BackgroundTask;
import app.base.ui.ExpandableGridView;
import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.server.StorageManager;

import java.util.List;

class HomeStorageSections {
    private final View rootView;
    /**
     * Set by the first refreshAll; later calls skip the full binding.
     */
    private boolean loaded;
    private final MainActivity activity;
    /**
     * These adapters stay null until their posted binding has run on the main thread, hence the
     * null checks in notifyGridAdapters.
     */
    private StorageGridAdapter recentGrid;
    private StorageGridAdapter applicationGrid;
    private StorageGridAdapter favoriteGrid;

    HomeStorageSections(final MainActivity activity, View rootView, boolean homeView) {
        this.activity = activity;
        this.rootView = rootView;
        // homeView decides once whether the sections are shown; the three single-section refresh
        // methods and notifyGridAdapters do nothing while this root is not visible.
        rootView.setVisibility(homeView ? View.VISIBLE : View.GONE);
    }

    /**
     * refreshFavorites calls this from handler 0, and refreshAll from the main thread. Either way
     * the view changes are posted to mainHandler. The section is hidden when isHomeFavoritesShown
     * returns false.
     */
    private void loadFavorites() {
        final View section = rootView.findViewById(R.id.layoutHomeFavorite);

        // The preference is read on the calling thread, while the posted task reads the FAVORITE
        // menu and StorageManager's getApps() list only when it runs, and binds them under
        // collapse id "1".
        if (PreferenceStore.getInstance().isHomeFavoritesShown(activity)) {
            // Set section info
            AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    SideMenu.MenuItem2 menu = SideMenu.getMenu(SideMenu.Section.FAVORITE);
                    setSectionIcon(section, menu.iconActiveRes);
                    setSectionTitle(rootView.findViewById(R.id.layoutHomeFavorite), menu.titleRes);
                    favoriteGrid = bindGrid(StorageManager.getInstance().getApps().getItems(), section, "1");
                    section.setVisibility(View.VISIBLE);
                }
            });
        } else {
            AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    section.setVisibility(View.GONE);
                }
            });
        }
    }

    void refreshRecent() {
        // Progress is shown before posting, and the finally block posts the hide even when
        // updateRecent throws, so the indicator does not stay up.
        if (rootView.getVisibility() == View.VISIBLE) {
            activity.getProgressView().show();
            AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
                @Override
                protected void execute() {
                    try {
                        updateRecent(true);
                    } finally {
                        // Queued after the binding task that updateRecent posted to the same
                        // mainHandler, so the hide runs once the recent grid is bound.
                        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                            @Override
                            protected void execute() {
                                activity.getProgressView().hide();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Only repaints the existing adapters; no list is reloaded.
     */
    public void notifyGridAdapters() {
        if (rootView.getVisibility() == View.VISIBLE) {
            if (favoriteGrid != null)
                favoriteGrid.notifyDataSetChanged();
            if (recentGrid != null)
                recentGrid.notifyDataSetChanged();
            if (applicationGrid != null)
                applicationGrid.notifyDataSetChanged();
        }
    }

    void refreshApplications() {
        // Same shape as refreshRecent, with the downloads list refreshed before binding.
        if (rootView.getVisibility() == View.VISIBLE) {
            activity.getProgressView().show();
            AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
                @Override
                protected void execute() {
                    try {
                        updateApplications(true);
                    } finally {
                        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                            @Override
                            protected void execute() {
                                activity.getProgressView().hide();
                            }
                        });
                    }
                }
            });
        }
    }

    void refreshFavorites() {
        // loadFavorites refreshes nothing itself, so this only rebinds the favourites grid from
        // data already held.
        if (rootView.getVisibility() == View.VISIBLE) {
            activity.getProgressView().show();
            AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
                @Override
                protected void execute() {
                    try {
                        loadFavorites();
                    } finally {
                        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                            @Override
                            protected void execute() {
                                activity.getProgressView().hide();
                            }
                        });
                    }
                }
            });
        }
    }

    void refreshAll() {
        // After the first call, only the applications section is reloaded, and only while the
        // downloads list has no entries.
        if (loaded) {
            activity.doNothing();
            if (StorageManager.getInstance().getDownloads().getCount() == 0) {
                refreshApplications();
            }
        } else {
            loaded = true;
            activity.getProgressView().show();
            // First call: the category tiles and favourites are bound on the main thread, while
            // the recent and application grids are built on handler 0 with false, so they use
            // whatever history and downloads already hold.
            AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    bindCategory(SideMenu.Section.VIDEO);
                    bindCategory(SideMenu.Section.AUDIO);
                    bindCategory(SideMenu.Section.IMAGE);
                    bindCategory(SideMenu.Section.DOCUMENT);
                    loadFavorites();
                }
            });
            AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
                @Override
                protected void execute() {
                    try {
                        updateRecent(false);
                        updateApplications(false);
                    } finally {
                        // Posted from finally after the bindings that updateRecent and
                        // updateApplications queued, so progress is hidden only after both grids
                        // are set.
                        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                            @Override
                            protected void execute() {
                                activity.doNothing();
                                activity.getProgressView().hide();
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * With drawable true, the history is refreshed on the calling thread before binding is posted.
     * When isHomeRecentFilesShown returns false, the section is hidden and the history is not touched.
     */
    private void updateRecent(boolean drawable) {
        final View section = rootView.findViewById(R.id.layoutHomeRecent);
        if (PreferenceStore.getInstance().isHomeRecentFilesShown(activity)) {
            if (drawable) {
                StorageManager.getInstance().getHistory().refresh(activity, true);
            }
            // Set section info
            AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    setSectionIcon(section, R.drawable.ic_menu_recent_a);
                    setSectionTitle(rootView.findViewById(R.id.layoutHomeRecent), R.string.recent_file_update);
                    // Collapse id "2" keeps this section's stored state separate from favourites
                    // ("1") and applications ("3").
                    recentGrid = bindGrid(StorageManager.getInstance().getHistory().getItems(), section, "2");
                    section.setVisibility(View.VISIBLE);
                }
            });
        } else {
            AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    section.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Looks up textHomeName inside the given section and sets the string that LocaleManager
     * resolves for titleRes.
     */
    private void setSectionTitle(View findViewById, int titleRes) {
        TextView textHomeName = ((TextView) findViewById.findViewById(R.id.textHomeName));
        textHomeName.setText(LocaleManager.getInstance().getString(titleRes));
    }

    /**
     * Same pattern as updateRecent, for downloads, gated by isHomeRecentAppsShown.
     */
    private void updateApplications(boolean drawable) {
        final View section = rootView.findViewById(R.id.layoutHomeApplication);
        if (PreferenceStore.getInstance().isHomeRecentAppsShown(activity)) {
            if (drawable) {
                StorageManager.getInstance().getDownloads().refresh(activity, true);
            }
            // Set section info
            AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    setSectionIcon(section, R.drawable.ic_menu_application_a);
                    setSectionTitle(rootView.findViewById(R.id.layoutHomeApplication), R.string.recent_app_update);
                    applicationGrid = bindGrid(StorageManager.getInstance().getDownloads().getItems(), section, "3");
                    section.setVisibility(View.VISIBLE);
                }
            });
        } else {
            AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    section.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds an adapter over an array copy of entryList, sets the size label to its count,
     * attaches the adapter to the section's grid in EXPANDED mode and wires the expand button. For
     * example, a list of 3 items shows "3", and toArray returns a new 3-slot array because the
     * one-slot array passed in is too small.
     */
    private StorageGridAdapter bindGrid(List<Item> entryList, View section, final String sectionId) {
        setSectionSize(section, "" + entryList.size());
        final StorageGridAdapter adapter;
        // An empty list gets a zero-length array; toArray with the one-slot array would return
        // that array holding a single null.
        if (entryList.isEmpty()) {
            adapter = new StorageGridAdapter(activity, new Item[0]);
        } else {
            adapter = new StorageGridAdapter(activity,
                    entryList.toArray(new Item[1]));
        }

        // The cast requires the section's homeGrid view to be a HomeGridView.
        final HomeGridView grid = (HomeGridView) section.findViewById(R.id.homeGrid);
        grid.setMode(ExpandableGridView.GridMode.EXPANDED);
        grid.setAdapter(adapter);
        final ImageView expandButton = (ImageView) section.findViewById(R.id.imageHomeUp);
        // Tapping toggles the grid and the arrow icon and stores the new state under sectionId, so
        // the choice survives the next bind.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (grid.getVisibility() == View.VISIBLE) {
                    grid.setVisibility(View.GONE);
                    expandButton.setImageResource(R.drawable.ic_button_expand_more_a);
                    PreferenceStore.getInstance().setHomeSectionCollapsed(activity, sectionId, true);
                } else {
                    grid.setVisibility(View.VISIBLE);
                    expandButton.setImageResource(R.drawable.ic_button_expand_less_a);
                    PreferenceStore.getInstance().setHomeSectionCollapsed(activity, sectionId, false);
                }
            }
        });
        // Restores the stored collapsed state; expand_more marks a collapsed grid and expand_less
        // an open one.
        if (PreferenceStore.getInstance().getHomeSectionCollapsed(activity, sectionId)) {
            grid.setVisibility(View.GONE);
            expandButton.setImageResource(R.drawable.ic_button_expand_more_a);
        } else {
            grid.setVisibility(View.VISIBLE);
            expandButton.setImageResource(R.drawable.ic_button_expand_less_a);
        }

        return adapter;
    }

    /**
     * Binds one of the four category tiles: icon, tap target to the menu's path, title and visible
     * item count. Any other section matches no case and changes nothing.
     */
    private void bindCategory(SideMenu.Section sectionType) {
        switch (sectionType) {
            case VIDEO: {
                View section = rootView.findViewById(R.id.layoutHomeVideo);
                bindSectionIcon(section, R.drawable.ic_icon_video, SideMenu.getMenu(sectionType).path);
                setSectionTitle(rootView.findViewById(R.id.layoutHomeVideo), SideMenu.getMenu(SideMenu.Section.VIDEO).titleRes);
                setSectionSize(section, "" + StorageManager.getInstance().getVideos().getVisibleSize());
                break;
            }
            case AUDIO: {
                View section = rootView.findViewById(R.id.layoutHomeAudio);
                bindSectionIcon(section, R.drawable.ic_icon_audio, SideMenu.getMenu(sectionType).path);
                setSectionTitle(rootView.findViewById(R.id.layoutHomeAudio), SideMenu.getMenu(SideMenu.Section.AUDIO).titleRes);
                setSectionSize(section, "" + StorageManager.getInstance().getAudios().getVisibleSize());
                break;
            }
            case IMAGE: {
                View section = rootView.findViewById(R.id.layoutHomeImage);
                bindSectionIcon(section, R.drawable.ic_icon_image, SideMenu.getMenu(sectionType).path);
                setSectionTitle(rootView.findViewById(R.id.layoutHomeImage), SideMenu.getMenu(SideMenu.Section.IMAGE).titleRes);
                setSectionSize(section, "" + StorageManager.getInstance().getImages().getVisibleSize());
                break;
            }
            case DOCUMENT: {
                View section = rootView.findViewById(R.id.layoutHomeDocument);
                bindSectionIcon(section, R.drawable.ic_icon_document, SideMenu.getMenu(sectionType).path);
                setSectionTitle(rootView.findViewById(R.id.layoutHomeDocument), SideMenu.getMenu(SideMenu.Section.DOCUMENT).titleRes);
                setSectionSize(section, "" + StorageManager.getInstance().getDocuments().getVisibleSize());
                break;
            }
        }
    }

    private void setSectionIcon(View section, int image) {
        ImageView homeIcon = ((ImageView) section.findViewById(R.id.imageHomeIcon));
        homeIcon.setImageResource(image);
    }

    /**
     * The path is captured at bind time; a tap shows progress and asks the activity to navigate
     * there.
     */
    private void bindSectionIcon(View section, int image, final String path) {
        ImageView homeIcon = ((ImageView) section.findViewById(R.id.imageHomeIcon));
        homeIcon.setImageResource(image);
        View homeMedia = section.findViewById(R.id.layoutHomeMedia);
        homeMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getProgressView().show();
                activity.goToPath(path);
            }
        });
    }

    private void setSectionSize(View section, String value) {
        TextView textHomeSize = ((TextView) section.findViewById(R.id.textHomeSize));
        textHomeSize.setText(value);
    }
}
