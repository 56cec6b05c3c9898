package com.evletor.rfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import app.logging.AppInfo;
import app.logging.RemoteLogger;
import app.task.ClipCallback;
import lib.common.widget.ProgressIndicator;

import com.evletor.android.rfm.R;
import com.evletor.rfm.ads.ConnectionManager;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.RemoteConfig;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.menu.SourceSelector;
import com.evletor.rfm.menu.TopMenuController;
import com.evletor.rfm.message.MessageBox;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.view.drawer.SideMenuFragment;
import com.evletor.rfm.view.storage.StorageFragment;

/**
 * The main screen: the storage screen with the side menu, the source selector in the action bar,
 * the top-menu overlay, the message box of file operations and the banner. IntroActivity opens it,
 * with "extra_path" naming a path to show.
 */
public class MainActivity extends AppCompatActivity implements SideMenuFragment.NavigationDrawerCallbacks {
    private final String logTag = "MainActivity@" + Integer.toHexString(hashCode());

    private BannerController bannerController;
    private TopMenuController topMenu;
    private MessageBox messageBox;
    private SideMenuFragment sideMenu;
    private StorageFragment storageFragment;
    private ProgressIndicator progressView;

    /**
     * UI commands for the banner controller; an interstitial that is due is shown here.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bannerController.handleCommand(intent);
            if (IntentActions.UiEvent.fromIntent(intent) == IntentActions.UiEvent.AD_INTERSTITIAL) {
                ConnectionManager.getInstance().showIfReady(MainActivity.this);
            }
        }
    };

    /**
     * The top menu and the action bar follow the server and its clients; a new theme colour
     * recolours the screen.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.evletor.android.rfm.SERVER_EVENT".equals(intent.getAction())) {
                IntentActions.ServerEvent event = IntentActions.ServerEvent.fromIntent(intent);
                if (event == IntentActions.ServerEvent.LOCALHOST_INFO) {
                    topMenu.refreshStatus();
                } else if (event != IntentActions.ServerEvent.STORAGE_UPDATED) {
                    topMenu.refreshAll();
                }
                sideMenu.getActionBarView().updateServerLabel();
                sideMenu.getActionBarView().updateClientLabel();
            } else if (IntentActions.ColorUpdateAction.fromIntent(intent) != null
                    || IntentActions.ServerColorAction.fromIntent(intent) == IntentActions.ServerColorAction.UPDATE_COLOR) {
                sideMenu.updateTheme();
                sideMenu.getActionBarView().updateBackground();
                messageBox.updateTheme();
                storageFragment.refresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppInfo.getPackageInfo() == null) {
            AppInfo.init(getApplicationContext(), AppInfo.getLogTag(), false, false);
        }
        PromptManager.getInstance().init(this);
        RemoteLogger.start(this);
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onCreate: " + savedInstanceState);
        // New values apply from the next start.
        RemoteConfig.getInstance().fetchRemoteConfig();

        setContentView(R.layout.activity_main);
        SideMenu.getInstance().restoreLastPath(this);
        // The storage screen lists the side menu's path once its view exists.
        String path = getIntent().getStringExtra("extra_path");
        if (path != null) {
            SideMenu.getInstance().setPath(this, path);
        }

        // The storage screen uses the progress view and the message box as soon as its view exists.
        progressView = new ProgressIndicator(findViewById(R.id.jsLayoutProgress), true);
        bannerController = new BannerController();
        bannerController.attach(this);
        View root = findViewById(R.id.layoutMain);
        topMenu = new TopMenuController(this, findViewById(R.id.layoutTopMenu));
        messageBox = new MessageBox(this, root, findViewById(R.id.layoutMessageContent), findViewById(R.id.layoutMessageBar));

        if (savedInstanceState == null) {
            storageFragment = new StorageFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, storageFragment).commitNow();
        } else {
            storageFragment = (StorageFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        sideMenu = (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        sideMenu.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), messageBox, null, null);
        // The action bar starts on the storage source, with its use gauge drawn.
        sideMenu.getActionBarView().select(SourceSelector.SourceType.MEMORY);

        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
                new IntentFilter("com.evletor.android.rfm.COMMAND"));
        IntentFilter stateFilter = new IntentFilter("com.evletor.android.rfm.SERVER_EVENT");
        stateFilter.addAction("com.evletor.android.rfm.COLOR_EVENT");
        stateFilter.addAction("com.evletor.android.rfm.CHECK_EVENT");
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, stateFilter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onNewIntent: " + intent);
        setIntent(intent);
        String path = intent.getStringExtra("extra_path");
        if (path != null) {
            goToPath(path);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        sideMenu.syncDrawerState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a viewer or the share chooser, which leave the progress view up when they start.
        progressView.hide();
        bannerController.start(new ClipCallback() {
            @Override
            public boolean call(Object... params) {
                PromptManager.getInstance().promptRateBanner(MainActivity.this, findViewById(R.id.layoutMain),
                        findViewById(R.id.layoutBannerBottom), findViewById(R.id.layoutSnackbar), null);
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        bannerController.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        bannerController.detach();
        RemoteLogger.stop(this);
    }

    /**
     * Billing results go to the banner controller, the logo picker (100) to the top menu and
     * capture results (1001-1003) to the storage screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (bannerController.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        switch (requestCode) {
            case 100:
                topMenu.onActivityResult(requestCode, resultCode, data);
                break;
            case 1001:
            case 1002:
            case 1003:
                storageFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Back closes the top menu, the drawer or the message box first, then goes back in the storage
     * screen, and leaves the app last.
     */
    @Override
    public void onBackPressed() {
        if (topMenu.isVisible()) {
            sideMenu.getActionBarView().select(SourceSelector.SourceType.MEMORY);
            topMenu.setShown(false);
        } else if (sideMenu.isDrawerOpen()) {
            sideMenu.closeDrawer();
        } else if (messageBox.handleBack() && !storageFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(SideMenu.Section section) {
        SideMenu.getInstance().setSection(this, section);
        // Before its view exists the storage screen lists the current section by itself.
        if (storageFragment.getView() != null) {
            storageFragment.reload();
        }
    }

    /**
     * The server and client sources show the top menu; the memory source shows the storage screen.
     */
    public void onNavigationDrawerItemSelected(SourceSelector.SourceType type) {
        topMenu.setShown(type != SourceSelector.SourceType.MEMORY);
    }

    public void goToPath(String path) {
        storageFragment.goToPath(path);
    }

    public ProgressIndicator getProgressView() {
        return progressView;
    }

    public MessageBox getMessageBox() {
        return messageBox;
    }

    public void reload() {
        storageFragment.reload();
    }

    public void doNothing() {
    }

    public void closeOrExit() {
        finish();
    }

    /**
     * Hides a shown banner while a dialog covers the screen; showBanner brings it back. A banner
     * that is off stays off.
     */
    public void hideBanner() {
        ViewGroup banner = bannerController.getBannerContainer();
        if (banner.getVisibility() == View.VISIBLE) {
            banner.setVisibility(View.INVISIBLE);
        }
    }

    public void showBanner() {
        ViewGroup banner = bannerController.getBannerContainer();
        if (banner.getVisibility() == View.INVISIBLE) {
            banner.setVisibility(View.VISIBLE);
        }
    }

    public TopMenuController getInfoWindow() {
        return topMenu;
    }

    public StorageFragment getStorageFragment() {
        return storageFragment;
    }
}
