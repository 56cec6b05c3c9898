/*
 * Plays a PopupList of file paths as one run, on top of PlaybackInstance. It keeps two lists:
 * currentList, which is playing, and viewList, which is shown. loadItem with notPlaying set
 * switches playback to the view list. When a track ends, getPendingCommand moves currentList.pos
 * according to the play mode, through advanceIndex, retreatIndex or pickRandomIndex, and loads the
 * next file through playCurrentItem. The nested PopupTimer holds a repeat level that tickTimer
 * steps; each step reposts an hourly timeout, and at LEVEL_0 playback stops. The keys of
 * registered receivers in skippedKeys decide isItemBusy. State events go out as local broadcasts
 * that carry the position and whether the item belongs to the view list.
 */
package com.evletor.rfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;

import com.evletor.media.JsMediaPlayer;
import com.evletor.rfm.adaptive.SelectionList;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.PopupList;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.player.ui.PlaybackInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * まとめて再生を行うポップアップの機能提供インスタンス。標準をベースに再開情報の保存、自動リピートの
 * 実装を含む。表示用、再生用メニューの 2 つのリストを保持してメニュー間の表示状態を同期させる。
 */
public class PopupInstance extends PlaybackInstance {
    private final String logTag = "PopupInstance@" + Integer.toHexString(hashCode());
    private static PopupInstance INSTANCE;
    /**
     * Starts null. canReplay, toggleFlag, getRepeatMode, nextPlayOrder and loadItem dereference
     * it, so a list must come in through playList, or through loadItem with a view list set,
     * before they run.
     */
    private PopupList currentList;
    private PopupList viewList;
    private SelectionList mediaSource;
    /**
     * Keys are tag joined to the uri text. Duplicates are kept and each remove drops one
     * occurrence, so a key registered twice needs two unregisters.
     */
    private final List<String> skippedKeys = new ArrayList<>();
    /**
     * Tracks the repeat level for the list that is playing. It is reset whenever loadItem passes
     * it a different list.
     */
    private final PopupTimer timer = new PopupTimer();
    /**
     * Posted on handler 0 with a one-hour delay by tickTimer, and cancelled by tickTimer and
     * PopupTimer.reset. Running it calls tickTimer with opAlive true, the case in which reaching
     * LEVEL_0 sends STOP.
     */
    private final BackgroundTask timeoutTask = new BackgroundTask() {

        @Override
        protected void execute() {
            tickTimer(true);
        }
    };

    private PopupInstance(Context context) {
        super(context, true);
    }

    public void unregisterEventReceiver(BroadcastReceiver receiver, Item item) {
        LocalBroadcastManager.getInstance(getEngine().getContext()).unregisterReceiver(receiver);
        // Mirrors registerEventReceiver, which adds only items with a positive count and a
        // tag.
        if (0L < item.getDuration()) {
            if (item.extras != null && item.extras.tag != null) {
                skippedKeys.remove(item.extras.tag + item.uri);
            }
        }
    }

    @Override
    public boolean isAutoHide() {
        return true;
    }

    @Override
    public boolean hasAudioFocus() {
        return true;
    }

    @Override
    public SettingsManager.PlayMode getRepeatMode() {
        // With the background flag off, the mode is always SINGLE, whatever the list stores.
        if (canReplay()) {
            return currentList.repeat;
        }
        return SettingsManager.PlayMode.SINGLE;
    }

    /**
     * The flag lives on the PopupList, so it follows the list. playList with the same list keeps
     * the old object and its flag.
     */
    @Override
    public boolean toggleFlag() {
        currentList.background = !currentList.background;
        return currentList.background;
    }

    @Override
    public boolean canReplay() {
        return currentList.background;
    }

    @Override
    public void setAutoPlay(boolean show, boolean wait) {
        Context context = getEngine().getContext();
        if (show) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.evletor.android.rfm.SHOW_POPUP_NOTIFICATION"));
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.evletor.android.rfm.HIDE_POPUP_NOTIFICATION"));
        }
    }

    /**
     * loadItem here is this class's override, so the new FileItem also gets currentList as its
     * extras and the timer checks for a list change.
     */
    private void playCurrentItem() {
        // Requires currentList.pos to lie within paths. position is set to the index because
        // loadItem copies it back to currentList.pos.
        Item newItem = new FileItem(getEngine().getContext(),
                new File(currentList.paths[currentList.pos]), true, false);
        newItem.position = currentList.pos;
        loadItem(newItem, false);
    }

    public static synchronized PopupInstance getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PopupInstance(context.getApplicationContext());
        }
        return INSTANCE;
    }

    @Override
    public void sendCommand(JsMediaPlayer.PlayerAction action) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose("PopupInstance", "sendCommand: " + action);
        }
        Context context = getEngine().getContext();
        // CREATE starts the popup service. Other actions are local broadcasts under the same
        // action string.
        switch (action) {
            case CREATE:
                context.startService(
                        new Intent(context, Navigator.getPopupServiceClass())
                                .setAction("com.evletor.android.rfm.POPUP_COMMAND")
                                .putExtra(JsMediaPlayer.PlayerAction.class.getSimpleName(), action));
                break;
            default:
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("com.evletor.android.rfm.POPUP_COMMAND")
                                .putExtra(JsMediaPlayer.PlayerAction.class.getSimpleName(), action));
                break;
        }
    }

    @Override
    public void onItemStateChanged(Item item, JsMediaPlayer.PlayerState state) {
        // item.extras must be non-null, since it is dereferenced here. It is set by loadItem.
        boolean extrasSame = item.extras.isSameAs(currentItem.extras);
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "sendEvent: " + state + " " + item.position + " " +
                    item.uri + " controller=" + isItemBusy(item) + " skip=" + item.checked + " list=" +
                    extrasSame);
        }
        LocalBroadcastManager.getInstance(getEngine().getContext()).sendBroadcast(
                new Intent("com.evletor.android.rfm.POPUP_EVENT")
                        .putExtra("uri", item.uri)
                        .putExtra("position", item.position)
                        .putExtra("this", item.extras.isSameAs(viewList))
                        .putExtra(JsMediaPlayer.PlayerState.getExtraKey(), state));

        if (listener != null) {
            // Listeners miss only a STOPPED event for the current list whose item has checked set.
            // checked is cleared below, so each mark suppresses at most one notification.
            if (!(
                    state == JsMediaPlayer.PlayerState.STOPPED && extrasSame &&
                            item.checked)) {
                listener.onChanged();
            }
        }
        item.checked = false;
    }

    @Override
    public void loadItem(Item item, boolean notPlaying) {
        super.loadItem(item, notPlaying);
        // Example: while list A plays and list B is shown, loadItem(x, true) makes B current, sets
        // B.pos to x.position and resets the timer, because B differs from A.
        if (notPlaying && !viewList.isSameAs(currentList)) {
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, "play: " + currentList);
                RemoteLogger.verbose(logTag, "view: " + viewList);
            }
            currentList = viewList;
        }
        currentList.pos = item.position;
        item.extras = currentList;
        timer.updateList(currentList);
    }

    PopupList getCurrentList() {
        return currentList;
    }

    @Override
    public boolean isItemBusy(Item item) {
        // True only while a receiver registered for this tag and uri has not yet been
        // unregistered.
        return item.extras != null && item.extras.tag != null &&
                skippedKeys.contains(item.extras.tag + item.uri);
    }

    /**
     * Returns its argument so that callers can chain the assignment.
     */
    PopupList setViewList(PopupList viewList) {
        this.viewList = viewList;
        return viewList;
    }

    @Override
    public SettingsManager.Level getRepeatLevel() {
        return timer.level;
    }

    /**
     * The new mode is kept on the current list and also saved through SettingsManager as the
     * stored play mode.
     */
    @Override
    public SettingsManager.PlayMode nextPlayOrder() {
        currentList.repeat = super.nextPlayOrder();
        SettingsManager.getInstance().setPlayMode(getEngine().getContext(), currentList.repeat);
        return currentList.repeat;
    }

    /**
     * The receiver is always registered. Each call with a positive duration and a tag adds another
     * copy of the key.
     */
    public void registerEventReceiver(BroadcastReceiver receiver, Item item) {
        Context context = getEngine().getContext();
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("com.evletor.android.rfm.POPUP_EVENT"));
        if (0L < item.getDuration()) {
            if (item.extras != null && item.extras.tag != null) {
                skippedKeys.add(item.extras.tag + item.uri);
            }
        }
    }

    /**
     * Starts playback at once at the list's pos. pos must index into paths.
     */
    void playList(PopupList list) {
        // For the same list the current object is kept and only its pos is taken.
        if (list.isSameAs(currentList)) {
            currentList.pos = list.pos;
        } else {
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, "play: " + currentList);
                RemoteLogger.verbose(logTag, "list: " + list);
            }
            currentList = list;
        }
        playCurrentItem();
    }

    public SelectionList getMediaSource() {
        return mediaSource;
    }

    /**
     * Stores the copy returned by copySelection, not the list passed in.
     */
    public void setMediaSource(SelectionList mSelectionList) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "set: " + mSelectionList);
        }
        this.mediaSource = mSelectionList.copySelection(true, false);
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "ext: " + mediaSource);
        }
    }

    public PopupList getViewList() {
        return viewList;
    }

    /**
     * The button path passes ignoreRepeat true, so it wraps: pos 0 of 5 becomes 4. It only moves
     * pos and does not start playback.
     */
    boolean stepBack(PopupList pListItem) {
        // シャッフル時のボタンはランダムに移動しなければならない
        if (pListItem.background && pListItem.repeat == SettingsManager.PlayMode.LIST_RANDOM) {
            return pickRandomItem(pListItem, true);
        } else {
            return retreatIndex(pListItem, true);
        }
    }

    /**
     * Makes isItemBusy false for every item until receivers are registered again.
     */
    void clearSkipped() {
        skippedKeys.clear();
    }

    /**
     * Wraps like stepBack: pos 4 of 5 becomes 0.
     */
    boolean stepForward(PopupList pListItem) {
        // シャッフル時のボタンはランダムに移動しなければならない
        if (pListItem.background && pListItem.repeat == SettingsManager.PlayMode.LIST_RANDOM) {
            return pickRandomItem(pListItem, true);
        } else {
            return advanceIndex(pListItem, true);
        }
    }

    /**
     * Moves back when pos is at least 1. At pos 0, without wrapping it returns false and leaves
     * pos unchanged; with wrapping it jumps to the last index.
     */
    private boolean retreatIndex(PopupList list, boolean ignoreRepeat) {
        if (-1 < list.pos - 1) {
            list.pos--;
            return true;
        } else if (ignoreRepeat) {
            list.pos = list.paths.length - 1;
            return true;
        }
        return false;
    }

    /**
     * Example with 3 paths: pos 1 becomes 2. At pos 2, without wrapping it returns false; with
     * wrapping pos becomes 0.
     */
    private boolean advanceIndex(PopupList list, boolean ignoreRepeat) {
        if (list.pos + 1 < list.paths.length) {
            list.pos++;
            return true;
        } else if (ignoreRepeat) {
            list.pos = 0;
            return true;
        }
        return false;
    }

    void resetTimer() {
        timer.reset();
    }

    @Override
    public SettingsManager.Level cycleRepeatLevel(boolean activityRequest) {
        return tickTimer(activityRequest);
    }

    /**
     * level starts at LEVEL_0. lastLevel keeps the level set by a tick whose opAlive was false.
     * list is the list the level belongs to, compared with isSameAs.
     */
    private class PopupTimer {
        SettingsManager.Level level = SettingsManager.Level.LEVEL_0;
        SettingsManager.Level lastLevel;
        PopupList list;

        void updateList(PopupList item) {
            if (!item.isSameAs(list)) {
                reset();
                list = item;
            }
        }

        /**
         * Cancels any pending timeout and drops to LEVEL_0 without broadcasting. lastLevel is
         * kept.
         */
        void reset() {
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, "reset timer");
            }
            AppLauncher.getInstance().getHandler(0).removeCallbacks(
                    timeoutTask);
            level = SettingsManager.Level.LEVEL_0;
        }
    }

    /**
     * Each tick asks the base class for the next level, broadcasts the notification and cancels
     * the pending timeout before deciding, so at most one timeout is pending.
     */
    private SettingsManager.Level tickTimer(boolean opAlive) {
        Context context = getEngine().getContext();
        timer.level = super.cycleRepeatLevel(opAlive);
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "timer: " + timer.level + " " + opAlive);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.evletor.android.rfm.SHOW_POPUP_NOTIFICATION"));
        AppLauncher.getInstance().getHandler(0).removeCallbacks(
                timeoutTask);
        switch (timer.level) {
            case LEVEL_0:
                // At LEVEL_0, playback is stopped only when opAlive is set. A tick without it just
                // leaves the level at zero.
                if (opAlive) {
                    sendCommand(JsMediaPlayer.PlayerAction.STOP);
                }
                break;
            case LEVEL_1:
            case LEVEL_2:
            case LEVEL_3:
            case LEVEL_4:
                if (!opAlive) {
                    timer.lastLevel = timer.level;
                }
                // Re-check the timer after one hour
                AppLauncher.getInstance().getHandler(0).postDelayed(
                        timeoutTask, 3600000L);
                // Re-sends the current item's state so that receivers and the listener pick up the
                // new level. It requires a loaded item with extras.
                onItemStateChanged(getItem(), getEngine().getState());
                break;
            default:
                break;
        }
        return timer.level;
    }

    @Override
    public JsMediaPlayer.PlayerAction getPendingCommand() {
        JsMediaPlayer.PlayerAction action = JsMediaPlayer.PlayerAction.STOP;
        SettingsManager.PlayMode playMode = getRepeatMode();
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "checkRepeat: " + playMode + " " + currentList);
        }
        switch (playMode) {
            case SINGLE_REPEAT:
                action = null;
                break;
            case LIST:
                if (advanceIndex(currentList, false)) {
                    action = JsMediaPlayer.PlayerAction.CREATE;
                }
                break;
            case LIST_REPEAT:
                if (advanceIndex(currentList, true)) {
                    action = JsMediaPlayer.PlayerAction.CREATE;
                }
                break;
            case LIST_BACK:
                if (retreatIndex(currentList, false)) {
                    action = JsMediaPlayer.PlayerAction.CREATE;
                }
                break;
            case LIST_BACK_REPEAT:
                if (retreatIndex(currentList, true)) {
                    action = JsMediaPlayer.PlayerAction.CREATE;
                }
                break;
            case LIST_RANDOM:
                if (pickRandomItem(currentList, false)) {
                    action = JsMediaPlayer.PlayerAction.CREATE;
                }
                break;
            default:
                break;
        }
        if (action == JsMediaPlayer.PlayerAction.CREATE) {
            playCurrentItem();
        }
        return action;
    }

    /**
     * Passes the current pos in, so the item that just played is marked done before the next pick.
     */
    private boolean pickRandomItem(PopupList list, boolean ignoreRepeat) {
        return pickRandomIndex(list, ignoreRepeat, list.pos);
    }

    /**
     * An index of -1 marks nothing. A null from pendingIndices means every item was done,
     * so done is cleared. With ignoreRepeat a new round starts at once and may pick the item
     * just played; without it, false ends auto play and leaves a fresh round ready.
     */
    private boolean pickRandomIndex(PopupList list, boolean ignoreRepeat, int index) {
        if (-1 < index) {
            list.done[index] = true;
        }
        int[] candidates = list.pendingIndices();
        if (candidates == null) // 全曲一巡ストップ
        {
            list.resetDone();
            if (ignoreRepeat) {
                return pickRandomIndex(list, ignoreRepeat, -1);
            } else {
                return false;
            }
        }
        // pos becomes an element of the pendingIndices array, chosen uniformly by a new Random on
        // each call. The chosen index is marked done only when a later call passes it in.
        Random random = new Random();
        list.pos = candidates[random.nextInt(candidates.length)];
        return true;
    }

    @Override
    public boolean isAutoAdvance() {
        return true;
    }
}
