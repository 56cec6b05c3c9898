/*
 * Adapts a PlayerController to the PlayerHost interface that PlayControl uses, and also acts as
 * that controller's Host. Most queries and commands go straight to the engine, while the repeat,
 * replay, focus and auto-advance queries return fixed values. getBookmark and saveBookmark are
 * protected and return 0 or do nothing unless overridden. Engine state changes go to the attached
 * PlayControl with play set to true, so it answers CREATED with PREPARE and PREPARED with PLAY.
 * With autoHide set, the position is saved every 20 seconds while playing and once more on stop,
 * and getSavedPosition reads it back.
 */
package com.evletor.rfm.player.ui;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.View;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;

import com.evletor.media.JsMediaPlayer.PlayerAction;
import com.evletor.media.JsMediaPlayer.PlayerState;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SettingsManager.Level;
import com.evletor.rfm.item.SettingsManager.PlayMode;
import com.evletor.rfm.server.StorageManager;

public class PlaybackInstance implements PlayControl.PlayerHost, PlayerController.Host {
    private final String logTag = "PlayInstance@" + Integer.toHexString(hashCode());

    /**
     * Gates bookmark saving in onPlayStarted and onPlayStopped, and bookmark reading in
     * getSavedPosition.
     */
    private final boolean autoHide;
    private final PlayerController engine;
    /**
     * While null, onItemStateChanged drops engine events.
     */
    private PlayControl control;
    protected Item currentItem;
    protected PlayerChangeListener listener;

    public PlaybackInstance(Context context, boolean autoHide) {
        this.autoHide = autoHide;
        engine = new PlayerController(context, this);
    }

    public PlayerController getEngine() {
        return engine;
    }

    public void setListener(PlayerChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isItemBusy(Item item) {
        // Ignores the item argument; the result is true whenever any control is attached.
        return control != null;
    }

    public void setControl(PlayControl control) {
        this.control = control;
    }

    @Override
    public boolean hasActivePlayer() {
        return engine.hasActivePlayer();
    }

    @Override
    public boolean isCurrent(Item item) {
        return engine.isCurrent(item);
    }

    @Override
    public boolean isPlayingItem(Item item) {
        return engine.isPlayingItem(item);
    }

    @Override
    public boolean isCurrentPlaying() {
        return false;
    }

    @Override
    public boolean hasAudioFocus() {
        return false;
    }

    @Override
    public Level getRepeatLevel() {
        return Level.LEVEL_0;
    }

    @Override
    public PlayMode getRepeatMode() {
        return PlayMode.SINGLE;
    }

    /**
     * With true, the level steps down and stops at LEVEL_0; with false, it steps up and wraps from
     * LEVEL_4 to LEVEL_0. Because getRepeatLevel here returns LEVEL_0, the results are LEVEL_0 and
     * LEVEL_1 unless getRepeatLevel is overridden.
     */
    @Override
    public Level cycleRepeatLevel(boolean repeatFolder) {
        Level current = getRepeatLevel();
        if (repeatFolder) {
            switch (current) {
                case LEVEL_0:
                    return Level.LEVEL_0;
                case LEVEL_1:
                    return Level.LEVEL_0;
                case LEVEL_2:
                    return Level.LEVEL_1;
                case LEVEL_3:
                    return Level.LEVEL_2;
                case LEVEL_4:
                    return Level.LEVEL_3;
            }
        } else {
            switch (current) {
                case LEVEL_0:
                    return Level.LEVEL_1;
                case LEVEL_1:
                    return Level.LEVEL_2;
                case LEVEL_2:
                    return Level.LEVEL_3;
                case LEVEL_3:
                    return Level.LEVEL_4;
                case LEVEL_4:
                    return Level.LEVEL_0;
            }
        }

        return current;
    }

    @Override
    public void sendCommand(PlayerAction action) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "sendCommand: " + action);
        }
        engine.executeCommand(action);
    }

    @Override
    public void dispatch(PlayerAction command) {
        sendCommand(command);
    }

    /**
     * Cycles SINGLE, SINGLE_REPEAT, LIST, LIST_REPEAT, LIST_BACK, LIST_BACK_REPEAT, LIST_RANDOM
     * and back to SINGLE. Since getRepeatMode returns SINGLE here, the result is SINGLE_REPEAT.
     */
    @Override
    public PlayMode nextPlayOrder() {
        PlayMode current = getRepeatMode();

        switch (current) {
            case SINGLE_REPEAT:
                return PlayMode.LIST;
            case LIST:
                return PlayMode.LIST_REPEAT;
            case LIST_REPEAT:
                return PlayMode.LIST_BACK;
            case LIST_BACK:
                return PlayMode.LIST_BACK_REPEAT;
            case LIST_BACK_REPEAT:
                return PlayMode.LIST_RANDOM;
            case LIST_RANDOM:
                return PlayMode.SINGLE;
            case SINGLE:
                return PlayMode.SINGLE_REPEAT;
        }

        return current;
    }

    @Override
    public void loadItem(Item item, boolean play) {
        // The play flag is not used. The cast means a non-null item that is not a FileItem throws
        // ClassCastException before currentItem is set.
        FileItem.loadThumbnail(engine.getContext(), (FileItem) item, AppLauncher.getInstance().getHandler(0));
        currentItem = item;
    }

    @Override
    public void onItemStateChanged(Item item, PlayerState state) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "sendEvent: " + state + " " + item.uri + " " + isItemBusy(item));
        }

        // The item is used only for logging; every engine event reaches the attached control with
        // play=true.
        if (control != null) {
            control.dispatchEvent(state, true);
        }
    }

    @Override
    public boolean isPreparing() {
        return false;
    }

    @Override
    public int getPosition() {
        return engine.getPosition();
    }

    @Override
    public int getDuration() {
        return engine.getDuration();
    }

    @Override
    public void seekTo(int msecs) {
        engine.seekTo(msecs);
    }

    @Override
    public int seekRelative(int msecs) {
        // Delegates to engine.getTrack; PlayControl shows the returned value as the new position.
        return engine.getTrack(msecs);
    }

    @Override
    public void setLooping(boolean looping) {
        engine.setLooping(looping);
    }

    @Override
    public void setVolume(float volume) {
        engine.setVolume(volume);
    }

    @Override
    public void setDisplay(Item item, SurfaceHolder holder) {
        engine.setDisplay(item, holder);
    }

    @Override
    public void fitVideoToView(Item item, SurfaceHolder holder, View videoView) {
        engine.fitVideoToView(item, holder, videoView);
    }

    /**
     * Any failure, including a null current item, is logged and swallowed, so saving never
     * interrupts playback.
     */
    private void setBookmark(int position, boolean logging) {
        int count = -1;

        try {
            // A position at or past the end is stored as 0. For example, with a duration of 60000,
            // a position of 60000 is saved as 0, so finished media restarts from the start.
            if (getDuration() <= position) {
                position = 0;
            }

            Item item = engine.getCurrentItem();
            // Items with a positive duration go to StorageManager, and the returned count is
            // logged as rows; others use the saveBookmark hook, leaving count at -1.
            if (0 < item.getDuration()) {
                count = StorageManager.getInstance().countMediaRange(engine.getContext(), item.getDescription(),
                        item.getMediaId(), position);
            } else {
                saveBookmark(engine.getContext(), item, position);
            }

            if (RemoteLogger.isActive()) {
                if (logging) {
                    RemoteLogger.verbose(logTag, "setBookmark: " +
                            "rows=" + count + " " +
                            "bookmark=" + position + " " + item.uri);
                }
            }
        } catch (Exception ex) {
            RemoteLogger.warn(logTag, ex);
        }
    }

    @Override
    public int getSavedPosition() {
        long position = 0;

        try {
            // Without autoHide, nothing is restored and playback starts at 0.
            if (!autoHide) {
                return 0;
            }

            Item item = engine.getCurrentItem();
            long bookmark;

            if (0 < item.getDuration()) {
                bookmark = StorageManager.getInstance().getMediaMetric(engine.getContext(),
                        item.getDescription(),
                        item.getMediaId());
            } else {
                bookmark = getBookmark(engine.getContext(), item);
            }

            // if the duration cannot be read, the bookmark is returned unchecked
            position = bookmark;
            // For example, with a duration of 90000, a bookmark of 30000 is returned as is, while
            // 90000 or more gives 0.
            if (getDuration() <= bookmark) {
                position = 0;
            }

            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, "getBookmark: " +
                        "bookmark=" + position + " " + item.uri);
            }
        } catch (Exception ex) {
            RemoteLogger.warn(logTag, ex);
        }

        return (int) position;
    }

    protected int getBookmark(Context context, Item item) {
        return 0;
    }

    protected void saveBookmark(Context context, Item item, int pos) {

    }

    @Override
    public boolean canReplay() {
        return false;
    }

    @Override
    public boolean isAutoHide() {
        return autoHide;
    }

    @Override
    public boolean toggleFlag() {
        return false;
    }

    @Override
    public boolean isAutoAdvance() {
        return false;
    }

    @Override
    public void setAutoPlay(boolean first, boolean playing) {

    }

    // saves the current position and reschedules itself while playing
    private BackgroundTask hideTask = new BackgroundTask() {
        @Override
        protected void execute() {
            // Periodic saves pass logging=false; only the save in onPlayStopped is logged.
            setBookmark(getPosition(), false);
            onPlayStarted();
        }
    };

    /**
     * Removing before posting keeps one pending save task, however often playback restarts; each
     * run reposts it 20000 ms later.
     */
    @Override
    public void onPlayStarted() {
        if (autoHide) {
            AppLauncher.getInstance().getHandler(0).removeCallbacks(hideTask);
            AppLauncher.getInstance().getHandler(0).postDelayed(hideTask, 20000);
        }
    }

    @Override
    public void onPlayStopped() {
        // Stops the periodic saves and stores the final position once.
        if (autoHide) {
            AppLauncher.getInstance().getHandler(0).removeCallbacks(hideTask);
            setBookmark(getPosition(), true);
        }
    }

    @Override
    public boolean canSeekBack() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public Item getItem() {
        return currentItem;
    }

    @Override
    public PlayerAction getPendingCommand() {
        // Always reports STOP to the engine.
        return PlayerAction.STOP;
    }

    public interface PlayerChangeListener {
        void onChanged();
    }
}
