/*
 * Provides the application-wide single-item player on top of PlaybackInstance. It turns player
 * actions into a service start or local broadcasts, broadcasts each state change together with its
 * uri, and keeps a single resume bookmark in PreferenceStore. The busy state it reports is whether
 * an event receiver is currently registered through it. The current item's readOnly flag serves as
 * the replay switch, flipped by toggleFlag and read by canReplay.
 */
package com.evletor.rfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import app.logging.RemoteLogger;

import com.evletor.media.JsMediaPlayer;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.player.ui.PlaybackInstance;

/**
 * プレーヤー。標準をベースに再開情報を保存する実装。
 */
public class PlayerInstance extends PlaybackInstance {
    private final String logTag = "PlayerInstance@" + Integer.toHexString(hashCode());
    private static PlayerInstance INSTANCE;
    /**
     * A single flag, not a count: registering two receivers and unregistering one already makes it
     * false.
     */
    private boolean receiverRegistered;

    private PlayerInstance(Context context) {
        super(context, true);
    }

    @Override
    public boolean isAutoHide() {
        return true;
    }

    public void unregisterEventReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        receiverRegistered = false;
    }

    @Override
    public boolean isItemBusy(Item item) {
        // Ignores the item. It reports true for every item while any receiver registered through
        // this instance is still registered.
        return receiverRegistered;
    }

    /**
     * Requires a loaded current item. It flips the item's readOnly flag, which canReplay then
     * reports.
     */
    @Override
    public boolean toggleFlag() {
        currentItem.readOnly = !currentItem.readOnly;
        return currentItem.readOnly;
    }

    @Override
    public boolean canReplay() {
        return currentItem.readOnly;
    }

    /**
     * wait is not used. show chooses between the show and hide notification broadcasts.
     */
    @Override
    public void setAutoPlay(boolean show, boolean wait) {
        Context context = getEngine().getContext();
        if (show) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.evletor.android.rfm.SHOW_PLAYER_NOTIFICATION"));
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.evletor.android.rfm.HIDE_PLAYER_NOTIFICATION"));
        }
    }

    /**
     * Stores the application context rather than the caller's, because the instance lives for the
     * whole process. The synchronized check creates it only once.
     */
    public static synchronized PlayerInstance getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PlayerInstance(context.getApplicationContext());
        }
        return INSTANCE;
    }

    @Override
    public void sendCommand(JsMediaPlayer.PlayerAction action) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose("PlayerInstance", "sendCommand: " + action);
        }
        Context context = getEngine().getContext();
        // CREATE starts the player service from Navigator's class with the action as an extra.
        // Every other action goes out as a local broadcast under the same action string and extra
        // key, and that reaches only receivers registered in this process.
        switch (action) {
            case CREATE:
                context.startService(
                        new Intent(context, Navigator.getPlayerServiceClass())
                                .setAction("com.evletor.android.rfm.PLAYER_COMMAND")
                                .putExtra(JsMediaPlayer.PlayerAction.class.getSimpleName(), action));
                break;
            default:
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("com.evletor.android.rfm.PLAYER_COMMAND")
                                .putExtra(JsMediaPlayer.PlayerAction.class.getSimpleName(), action));
                break;
        }
    }

    @Override
    public void onItemStateChanged(Item item, JsMediaPlayer.PlayerState state) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag,
                    "sendEvent: " + state + " " + item.uri + " " + isItemBusy(item));
        }
        // Receivers match events to their item through the "uri" extra.
        LocalBroadcastManager.getInstance(getEngine().getContext()).sendBroadcast(
                new Intent("com.evletor.android.rfm.PLAYER_EVENT")
                        .putExtra("uri", item.uri)
                        .putExtra(JsMediaPlayer.PlayerState.getExtraKey(), state));

        if (listener != null) {
            listener.onChanged();
        }
    }

    @Override
    public void loadItem(Item item, boolean notPlaying) {
        // For the same item this returns before super.loadItem, so neither the item nor the
        // itemCount default is applied again.
        if (item.isSameAs(this.currentItem)) {
            return;
        }
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "old item: " + currentItem);
            RemoteLogger.verbose(logTag, "new item: " + item);
        }
        super.loadItem(item, notPlaying);
        // 0 is treated as unset. The field then takes the value SettingsManager returns when asked
        // for 3 notification ids for this context.
        if (currentItem.itemCount == 0) {
            currentItem.itemCount =
                    SettingsManager.getInstance().allocateNotificationIds(getEngine().getContext(), 3);
        }
    }

    public void registerEventReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("com.evletor.android.rfm.PLAYER_EVENT"));
        receiverRegistered = true;
    }

    @Override
    protected int getBookmark(Context context, Item item) {
        // Returns the saved position only when this item's path equals the saved path. For
        // example, with /a.mp3 saved at 5000, asking for /b.mp3 returns 0.
        if (item.uri != null && item.uri.getPath() != null) {
            PreferenceStore pref = PreferenceStore.getInstance();
            if (item.uri.getPath().equals(pref.getBookmarkPath(context))) {
                return pref.getBookmarkPosition(context);
            }
        }
        return 0;
    }

    /**
     * Overwrites the single saved slot. Items without a uri path are not saved and leave the
     * previous bookmark in place.
     */
    @Override
    protected void saveBookmark(Context context, Item item, int position) {
        if (item.uri != null && item.uri.getPath() != null) {
            PreferenceStore pref = PreferenceStore.getInstance();
            pref.setBookmarkPath(context, item.uri.getPath());
            pref.setBookmarkPosition(context, position);
        }
    }
}
