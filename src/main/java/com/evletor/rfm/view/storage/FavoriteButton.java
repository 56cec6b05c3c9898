/*
 * Shows a favorite toggle for the current path in the path bar and flips that path in or out of
 * the favorite store when tapped. The constructor reads the side menu's favorite status once. GONE
 * hides the image, while INACTIVE and ACTIVE show it with the matching icon and a click listener.
 * The static toggle picks its direction by asking the store whether the path is already present,
 * then updates the store, swaps the icon and tracks an event.
 */
package com.evletor.rfm.view.storage;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.prompts.PromptManager;

/**
 * Manages the path bar favorite toggle.
 */
class FavoriteButton {

    private final Context context;
    private final ImageView favoriteView;

    FavoriteButton(Context context, View rootView) {
        this.context = context;
        this.favoriteView = rootView.findViewById(R.id.imagePathFavorite);

        // Init favorite button based on current state
        switch (SideMenu.getInstance().getFavoriteStatus(context)) {
            // GONE hides the view and attaches no listener, so there is nothing to tap in that
            // state.
            case GONE:
                favoriteView.setVisibility(View.GONE);
                break;
            case INACTIVE:
                favoriteView.setVisibility(View.VISIBLE);
                favoriteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The path is read when the click happens, not at construction, so the
                        // toggle acts on whichever folder is current at tap time.
                        toggleFavorite(context, favoriteView, SideMenu.getInstance().getCurrentPath());
                    }
                });
                favoriteView.setImageResource(SideMenu.getMenu(SideMenu.Section.FAVORITE).iconInactiveRes);
                break;
            case ACTIVE:
                favoriteView.setVisibility(View.VISIBLE);
                favoriteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFavorite(context, favoriteView, SideMenu.getInstance().getCurrentPath());
                    }
                });
                favoriteView.setImageResource(SideMenu.getMenu(SideMenu.Section.FAVORITE).iconActiveRes);
                break;
        }
    }

    /**
     * Needs no instance state. Afterwards the icon mirrors the store's new state, whatever icon
     * was showing before.
     */
    public static void toggleFavorite(Context context, ImageView favoriteView, String newPath) {

        // Membership decides the direction: a stored path is removed and gets the inactive icon; a
        // new path is added and gets the active icon.
        if (FavoriteManager.getInstance().contains(context, newPath)) {
            FavoriteManager.getInstance().removeByPath(context, newPath);
            favoriteView.setImageResource(SideMenu.getMenu(SideMenu.Section.FAVORITE).iconInactiveRes);
            PromptManager.getInstance().trackEvent("file", "app_sub_favor", null, null);
        } else {
            FavoriteManager.getInstance().add(context, newPath);
            favoriteView.setImageResource(SideMenu.getMenu(SideMenu.Section.FAVORITE).iconActiveRes);
            PromptManager.getInstance().trackEvent("file", "app_add_favor", null, null);
        }
    }
}
