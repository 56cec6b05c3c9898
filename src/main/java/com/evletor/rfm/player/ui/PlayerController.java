/*
 * Owns one JsMediaPlayer for the host's current item and moves it through create, prepare, play,
 * pause and stop. Commands enter through executeCommand, directly or decoded by handleIntent.
 * Player callbacks and audio-focus events go back out through sendCommand, which hands actions to
 * Host.dispatch instead of running them. onStateChanged reports every state to the host and,
 * unless the host marks the item busy, advances on its own: CREATED prepares at once and PREPARED
 * dispatches PLAY. currentItem and a non-null player together mark the active item, and the
 * accessors check this before touching the player.
 */
package com.evletor.rfm.player.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.view.SurfaceHolder;
import android.view.View;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.util.DeviceInfo;

import com.evletor.media.AudioFocusManager;
import com.evletor.media.JsMediaPlayer;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.prompts.PromptManager;

import java.io.File;
import java.io.IOException;

/**
 * Low level class to control the player object.
 */
public class PlayerController implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener
{
    private final String tag = "PlayManager@" + Integer.toHexString(hashCode());
    private final Context context;
    private final Host host;
    private final AudioFocusManager audioFocus = new AudioFocusManager();

    /**
     * The last item a player was created for. stopPlayer clears only player, so this can outlive
     * its player; isCurrent therefore also requires player to be non-null.
     */
    private Item currentItem;
    
    private JsMediaPlayer player;

    PlayerController(Context context, Host host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Abandon audio focus.
     */
    private void abandonAudioFocus() {
        // Focus work is posted to the main handler, so it runs after this method returns and not
        // in call order with the player changes.
        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
            @Override
            protected void execute() {
                audioFocus.abandonFocus(context);
                if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "abandon focus");
            }
        });
    }

    /**
     * Create a new instance of the player object.
     */
    private void createPlayer() {
        Item item = host.getItem();

        // Compared before stopping, while currentItem still refers to the old item.
        boolean itemChanged = !isSameItem(item);

        if (currentItem != null) {
            currentItem.checked = itemChanged;
        }

        // Releases any running player, and reports the state change only when switching to a
        // different item. The result is true only if a player existed.
        boolean stopped = stopPlayer(itemChanged);
        // isSupported has already dispatched the host's pending command for a rejected item. Focus
        // is abandoned only if a player was actually stopped here.
        if (!isSupported(item) || item.uri == null) {
            if (stopped) {
                abandonAudioFocus();
            }
            return;
        }
        // Focus is requested only when no player was running, so switching from one item to
        // another keeps the focus already held.
        if (!stopped) {
            requestAudioFocus();
        }
        // Set only after the checks pass, so a rejected item leaves currentItem on the previous
        // item with player null.
        currentItem = item;

        player = new JsMediaPlayer();

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnSeekCompleteListener(this);
        if (DeviceInfo.isApi16OrLater()) {
            player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(MediaPlayer mp, TimedText text) {
                }
            });
        }

        try {
            player.setDataSource(context, item.uri);
            // If the reported state is CREATED, onStateChanged prepares the player immediately.
            onStateChanged(getState());

        } catch (IOException ex) {
            if (RemoteLogger.isActive()) RemoteLogger.error(tag, ex);
            // The new player is released and reported as stopped, focus is given back, and the
            // failure is tracked with getDebugInfo.
            if (stopPlayer(true)) {
                abandonAudioFocus();
            }
            PromptManager.getInstance().trackEvent("play", "error_create",
                    "play_error_create=" + getDebugInfo(), null);
        }
    }

    /**
     * Get info about the current object for tracking.
     */
    private String getDebugInfo() {
        // Builds "mime:scheme:title", for example "audio/mpeg:http:Song", with "null" in the
        // scheme slot when the uri is null. Returns an empty string when there is no current item.
        String text = "";
        if (currentItem != null) {
            text = currentItem.mimeType + ":";
            if (currentItem.uri == null) {
                text += "null";
            } else {
                text += currentItem.uri.getScheme();
            }
            text += ":" + currentItem.getTitle();
        }
        return text;
    }

    /**
     * Request audio focus.
     */
    private void requestAudioFocus() {
        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
            @Override
            protected void execute() {
                boolean result = audioFocus.requestFocus(context, new AudioFocusManager.AudioFocusCallback() {
                    @Override
                    public void onGain(int flags) {
                        if (RemoteLogger.isActive()) {
                            RemoteLogger.verbose(tag, "focus gain: " + flags);
                        }
                        if (isCurrent(currentItem)) {
                            int volumeLevel = PreferenceStore.getInstance().getVolumeLevel(context);
                            // A stored level below 10 becomes tenths, for example 7 gives 0.7f; 10
                            // or more gives full volume 1f.
                            float volume = volumeLevel < 10 ? volumeLevel / 10f : 1f;
                            player.setVolume(volume, volume);
                        }
                    }

                    @Override
                    public void onLoss(int flags) {
                        if (RemoteLogger.isActive()) {
                            RemoteLogger.verbose(tag, "focus loss: " + flags);
                        }
                        // A permanent loss dispatches STOP through the host rather than stopping
                        // directly.
                        sendCommand(JsMediaPlayer.PlayerAction.STOP);
                    }

                    @Override
                    public void onTransientLoss(int flags) {
                        if (RemoteLogger.isActive()) {
                            RemoteLogger.verbose(tag, "focus tran: " + flags);
                        }
                        if (isCurrent(currentItem)) {
                            // A transient loss mutes the player. Volume comes back only when
                            // onGain resets it from the stored level.
                            player.setVolume(0, 0);
                        }
                    }

                    @Override
                    public void onDuck(int flags) {
                        if (RemoteLogger.isActive()) {
                            RemoteLogger.verbose(tag, "focus duck: " + flags);
                        }
                        if (isCurrent(currentItem)) {
                            // Ducking drops the volume to one tenth until the next gain.
                            player.setVolume(.1f, .1f);
                        }
                    }
                });
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(tag, "request focus " + result);
                }
            }
        });
    }

    public boolean hasActivePlayer() {
        return isCurrent(currentItem);
    }

    public boolean isCurrentPlaying() {
        return isPlayingItem(currentItem);
    }

    public void notifyState() {
        onStateChanged(getState());
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no pending command, the completion is only reported as a state change.
        JsMediaPlayer.PlayerAction nextAction = host.getPendingCommand();
        if (nextAction == null) {
            notifyState();
        } else if (currentItem != null) {
            // only act when the completed player plays the current item's source
            if (mp instanceof JsMediaPlayer &&
                    ((JsMediaPlayer) mp).isCurrentSource(currentItem.uri)) {
                sendCommand(nextAction);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onError: " + what + " " + extra);
        }
        // Returning false makes MediaPlayer also call onCompletion, so a pending command can still
        // run after the error.
        sendCommand(JsMediaPlayer.PlayerAction.STOP);
        PromptManager.getInstance().trackEvent("play", "error_play",
                "play_error_play=" + getDebugInfo(), null);
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onInfo: " + what + " " + extra);
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reported first, so the host may dispatch PLAY before the saved position, looping and
        // volume are applied below.
        onStateChanged(getState());

        int position = host.getSavedPosition();
        if (position > 0) {
            seekTo(position);
        }

        //looping
        boolean loop = host.getRepeatMode() == SettingsManager.PlayMode.SINGLE_REPEAT;
        setLooping(loop);

        int volumeLevel = PreferenceStore.getInstance().getVolumeLevel(context);
        // At level 10 or above the player keeps its default volume.
        if (volumeLevel < 10) {
            setVolume(volumeLevel / 10f);
        }

        PromptManager.getInstance().trackEvent("play", "prepared",
                "play_prepared=" + getDebugInfo(), null);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "onSeekComplete");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onVideoSizeChanged: " + width + "x" + height +
                    " " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean isCurrent(Item item) {
        return isSameItem(item) && player != null;
    }

    boolean isPlayingItem(Item item) {
        return isCurrent(item) && player.isPlaying();
    }

    public Item getCurrentItem() {
        return currentItem;
    }

    /**
     * With no player the state is STOPPED, which also covers the time after stopPlayer cleared it.
     */
    public JsMediaPlayer.PlayerState getState() {
        if (player == null) {
            return JsMediaPlayer.PlayerState.STOPPED;
        }
        return player.getState();
    }

    /**
     * Check if the item can be played: its file, if any, exists and it is audio or video.
     * Otherwise the pending command is sent.
     */
    private boolean isSupported(Item item) {
        // A null file (no local file) passes the file check, and so does an existing file. Then
        // the description must be "audio" or "video". On rejection the host's pending command is
        // dispatched, so the caller must not send it again.
        File file = item.getFile();
        if (file == null || file.exists()) {
            switch (item.getDescription()) {
                case "audio":
                case "video":
                    return true;
                default:
                    break;
            }
        }
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "check: file=" + file + " " + item);
        }
        sendCommand(host.getPendingCommand());
        return false;
    }

    /**
     * Items match by uri, and also by extras when the current item has any. If the current item's
     * extras are null, any extras on the new item match. A current item without a uri never
     * matches.
     */
    public boolean isSameItem(Item item) {
        return currentItem != null && item != null &&
                currentItem.uri != null && currentItem.uri.equals(item.uri) &&
                (currentItem.extras == null || currentItem.extras.isSameAs(item.extras));
    }

    /**
     * Both getPosition and getDuration return 0 when there is no active player.
     */
    int getPosition() {
        return hasActivePlayer() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return hasActivePlayer() ? player.getDuration() : 0;
    }

    void seekTo(int position) {
        if (hasActivePlayer()) {
            player.seekTo(position);
        }
    }

    /**
     * The host is told first; then the player is stopped and released. The state is read from the
     * released player before the field is cleared, so the reported state comes from the player
     * object and not from the null-player STOPPED default.
     */
    private boolean stopPlayer(boolean stateChanged) {
        if (player != null) {
            if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "stop " + stateChanged);
            host.onPlayStopped();
            player.stop();
            player.release();
            if (stateChanged) {
                onStateChanged(getState());
            }
            player = null;
            return true;
        }
        return false;
    }

    public void setLooping(boolean loop) {
        if (hasActivePlayer()) {
            player.setLooping(loop);
        }
    }

    public void setVolume(float volume) {
        if (hasActivePlayer()) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * Returns whatever seekRelative gives for the offset, or 0 with no active player.
     */
    int getTrack(int offset) {
        return hasActivePlayer() ? player.seekRelative(offset) : 0;
    }

    void setDisplay(Item item, SurfaceHolder surfaceHolder) {
        if (isCurrent(item)) {
            player.setDisplay(surfaceHolder);
            // The screen stays on during playback only while a surface is attached.
            player.setScreenOnWhilePlaying(surfaceHolder != null);
        }
    }

    void fitVideoToView(Item item, SurfaceHolder surfaceHolder, View view) {
        if (surfaceHolder != null && isCurrent(item)) {
            JsMediaPlayer.fitSurface(surfaceHolder, view, player.getVideoWidth(), player.getVideoHeight());
        }
    }

    /**
     * A null action, such as an empty pending command, is ignored.
     */
    public void sendCommand(JsMediaPlayer.PlayerAction action) {
        if (action != null) {
            host.dispatch(action);
        }
    }

    public void handleIntent(Intent intent) {
        JsMediaPlayer.PlayerAction action = JsMediaPlayer.PlayerAction.fromIntent(intent);
        executeCommand(action);
    }

    /**
     * PREPARE, PLAY and PAUSE do nothing when no player exists. PLAY and PAUSE notify the host
     * before reporting the new state.
     */
    public void executeCommand(JsMediaPlayer.PlayerAction action) {
        if (action == null) {
            return;
        }

        if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "onCommand: " + action);
        switch (action) {
            case CREATE:
                createPlayer();
                break;

            case PREPARE:
                if (player != null) {
                    player.prepareAsync();
                    onStateChanged(getState());
                }
                break;

            case PLAY:
                if (player != null) {
                    player.start();
                    host.onPlayStarted();
                    onStateChanged(getState());
                }
                break;

            case PAUSE:
                if (player != null) {
                    player.pause();
                    host.onPlayStopped();
                    onStateChanged(getState());
                }
                break;

            case STOP:
                if (stopPlayer(true)) {
                    // Focus is abandoned only when a player was actually stopped.
                    abandonAudioFocus();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The host always receives the state, even when it marks the item busy; only the automatic
     * advancing is skipped.
     */
    public void onStateChanged(JsMediaPlayer.PlayerState playerState) {
        host.onItemStateChanged(currentItem, playerState);

        //advance the player unless the host is busy with the item.
        if (host.isItemBusy(currentItem)) {
            return;
        }
        switch (playerState) {
            case CREATED:
                // Preparing runs synchronously here, while PLAY goes through the host's dispatch.
                executeCommand(JsMediaPlayer.PlayerAction.PREPARE);
                break;
            case PREPARED:
                sendCommand(JsMediaPlayer.PlayerAction.PLAY);
                break;
            default:
                break;
        }
    }

    /**
     * Supplies the item and the playback settings, receives dispatched commands and state reports,
     * and decides through isItemBusy whether onStateChanged may advance the player.
     */
    public interface Host {
        Item getItem();
        JsMediaPlayer.PlayerAction getPendingCommand();
        SettingsManager.PlayMode getRepeatMode();
        int getSavedPosition();
        boolean isItemBusy(Item item);
        void dispatch(JsMediaPlayer.PlayerAction command);
        void onPlayStarted();
        void onPlayStopped();
        void onItemStateChanged(Item item, JsMediaPlayer.PlayerState state);
    }
}
