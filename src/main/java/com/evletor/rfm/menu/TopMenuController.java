/*
 * Builds the top menu panel and passes lifecycle and state calls on to the network, connect,
 * server and client items it creates. The panel starts invisible. setShown toggles it and hands
 * the flag to each item, so the network and client items skip refreshing while it is hidden and
 * the connect countdown stops. refreshAll, refreshStatus and reload offer callers heavier or
 * lighter sets of refreshes. The settings and exit icons are wired here.
 */
package com.evletor.rfm.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.NetworkMenuBinder;
import com.evletor.rfm.view.dialog.SettingsDialog;

public class TopMenuController {

    private final MainActivity activity;
    private final View root;

    private final NetworkMenu networkMenu;
    private final ConnectMenu connectMenu;
    private final ServerMenu storageMenu;
    private final ClientMenu clientMenu;

    public TopMenuController(MainActivity activity, View root) {
        this.activity = activity;
        this.root = root;

        // The panel stays hidden until setShown(true). A tap on the bare panel behaves like Back.
        root.setVisibility(View.INVISIBLE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopMenuController.this.activity.onBackPressed();
            }
        });

        // create individual menu controllers
        this.networkMenu = new NetworkMenu(this.activity, root);
        this.connectMenu = new ConnectMenu(this.activity, root);
        // ServerMenu receives connectMenu, so connectMenu has to be built first.
        this.storageMenu = new ServerMenu(this.activity, root, connectMenu);
        this.clientMenu = new ClientMenu(this.activity, root);

        ImageView settings = root.findViewById(R.id.imageMenuSetting);
        settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final SettingsDialog dialog = new SettingsDialog(TopMenuController.this.activity);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        // After settings close, the connect icon is redrawn, because it depends on
                        // the stored password hash and the network state.
                        dialog.reportSnapshot();

                        connectMenu.updateIcon();
                    }
                });
                dialog.show();
            }
        });

        ImageView exit = root.findViewById(R.id.imageMenuExit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TopMenuController.this.activity.closeOrExit();
            }
        });

        // Runs once at construction so the items show the current state before the panel is first
        // shown.
        reload();

        new NetworkMenuBinder(root, this.activity);
    }

    ServerMenu getStorageMenu()
    {
        return this.storageMenu;
    }

    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

    /**
     * Lighter than refreshAll: it closes the guide dialog if due, updates the connect label
     * through dismissDialog and refreshes the client badge.
     */
    public void refreshStatus() {
        connectMenu.dismissDialog();

        clientMenu.refresh();
    }

    public void refreshAll() {
        networkMenu.updateStatus() ;
        connectMenu.updateIcon();
        storageMenu.updateView();
        clientMenu.refresh();
    }

    public void reload()
    {
        networkMenu.onResume();
        storageMenu.refresh();
        clientMenu.onStateChanged();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        storageMenu.onActivityResult(requestCode, resultCode, data);
    }

    ClientMenu getClientMenu()
    {
        return clientMenu;
    }

    public void onStart(final int startId) {
    }

    public void setShown(boolean show) {
        root.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        // Each item receives the flag. false skips the network and client refresh and stops the
        // connect countdown.
        networkMenu.refreshIfChanged(show);
        connectMenu.setActive(show);
        storageMenu.refreshIf(show);
        clientMenu.refreshIfChanged(show);
    }

    public void refreshVisibility() {

        connectMenu.updateVisibility();
    }

}
