/*
 * Wraps the platform media player with its own state machine, so calls made in the wrong state are
 * ignored or answered with zero instead of reaching the native player. Each overridden control or
 * query method switches on the tracked state before delegating to the superclass, and the mutating
 * ones then record the new state. The listener wrappers update the same state from player
 * callbacks before passing them on. Callers must set a data source while STOPPED, prepare from
 * CREATED, and only then start, seek or pause. A static helper sizes a surface to the video's
 * aspect ratio.
 */
package com.evletor.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;

import app.logging.RemoteLogger;

import java.io.IOException;

public class JsMediaPlayer extends MediaPlayer {
    /**
     * The hex identity hash in the tag tells log lines of separate player instances apart.
     */
    private final String logTag = "JSMediaPlayer@" + Integer.toHexString(hashCode());

    /**
     * Commands that can be carried in an Intent extra; the extra key is the enum's simple class
     * name.
     */
    public enum PlayerAction {
        CREATE, PREPARE, PLAY, PAUSE, STOP;

        public static String getExtraKey() {
            return PlayerAction.class.getSimpleName();
        }

        /**
         * Returns null when the Intent carries no extra under that key.
         */
        public static PlayerAction fromIntent(Intent intent) {
            return (PlayerAction) intent.getSerializableExtra(getExtraKey());
        }
    }

    /**
     * Lifecycle states tracked by this wrapper; they are sent in Intents the same way as the
     * actions.
     */
    public enum PlayerState {
        CREATED, PREPARING, PREPARED, PLAYING, PAUSED, COMPLETED, ERROR, STOPPED;

        public static String getExtraKey() {
            return PlayerState.class.getSimpleName();
        }

        public static PlayerState fromIntent(Intent intent) {
            return (PlayerState) intent.getSerializableExtra(getExtraKey());
        }
    }

    /**
     * STOPPED is the only state that accepts a data source, so a new player starts there.
     */
    private PlayerState state = PlayerState.STOPPED;
    /**
     * Remembered so that isCurrentSource can compare a requested URI against the loaded one.
     */
    private Uri dataSource;

    @Override
    public int getCurrentPosition() {
        // Position is read from the native player only once media is prepared; in every other
        // state the method returns 0.
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
                return super.getCurrentPosition();
            default:
                return 0;
        }
    }

    @Override
    public int getDuration() {
        // COMPLETED is allowed as well, since finished media still has a known length.
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
                return super.getDuration();
            default:
                return 0;
        }
    }

    @Override
    public int getVideoHeight() {
        // Dimensions are also read before preparation finishes; only STOPPED and ERROR return 0.
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case CREATED:
            case PREPARING:
            case COMPLETED:
                return super.getVideoHeight();
            default:
                return 0;
        }
    }

    @Override
    public int getVideoWidth() {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case CREATED:
            case PREPARING:
            case COMPLETED:
                return super.getVideoWidth();
            default:
                return 0;
        }
    }

    @Override
    public boolean isPlaying() {
        // In PLAYING the tracked state answers true without asking the native player; STOPPED,
        // COMPLETED and ERROR answer false.
        switch (getState()) {
            case PREPARED:
            case PAUSED:
            case CREATED:
            case PREPARING:
                return super.isPlaying();
            case PLAYING:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void pause() {
        // Pausing while already PAUSED is passed through again and leaves the state as PAUSED.
        switch (getState()) {
            case PLAYING:
            case PAUSED:
                super.pause();
                setState(PlayerState.PAUSED);
                break;
            default:
                break;
        }
    }

    @Override
    public void prepare() throws IOException {
        // Synchronous prepare runs only from CREATED and moves straight to PREPARED.
        switch (getState()) {
            case CREATED:
                super.prepare();
                setState(PlayerState.PREPARED);
                break;
            default:
                break;
        }
    }

    @Override
    public void prepareAsync() {
        // Moves to PREPARING; PREPARED is set later by the wrapped prepared listener.
        switch (getState()) {
            case CREATED:
                super.prepareAsync();
                setState(PlayerState.PREPARING);
                break;
            default:
                break;
        }
    }

    @Override
    public void seekTo(int msec) {
        // Seeking is allowed from COMPLETED, so a finished track can be rewound before start.
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose("JSMediaPlayer", "seekTo: " + msec);
                }
                super.seekTo(msec);
                break;
            default:
                break;
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        // The URI is stored before the native call, so it stays recorded even when that call
        // throws. A failing native call moves the state to ERROR and rethrows the exception.
        switch (getState()) {
            case STOPPED:
                try {
                    dataSource = uri;
                    super.setDataSource(context, uri);
                    setState(PlayerState.CREATED);
                    // Leaves the switch after success; the catch block exits by rethrowing, so no
                    // fall-through reaches the default.
                    break;
                } catch (Exception e) {
                    setState(PlayerState.ERROR);
                    throw e;
                }
            default:
                break;
        }
    }

    @Override
    public void setLooping(boolean looping) {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case CREATED:
            case PREPARING:
            case COMPLETED:
                super.setLooping(looping);
                break;
            default:
                break;
        }
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        // Wraps the caller's listener so the state is updated before the listener runs.
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A looping player keeps PLAYING after a completion callback instead of becoming
                // COMPLETED.
                if (isLooping()) {
                    setState(PlayerState.PLAYING);
                } else {
                    setState(PlayerState.COMPLETED);
                }
                listener.onCompletion(mediaPlayer);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Any reported error puts the wrapper into ERROR, from which no guarded method
                // reaches the native player again.
                setState(PlayerState.ERROR);
                return listener.onError(mediaPlayer, what, extra);
            }
        });
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                setState(PlayerState.PREPARED);
                listener.onPrepared(mediaPlayer);
            }
        });
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case CREATED:
            case PREPARING:
            case COMPLETED:
                super.setVolume(leftVolume, rightVolume);
                break;
            default:
                break;
        }
    }

    @Override
    public void start() {
        // Restarting from COMPLETED or PAUSED is allowed; calls from CREATED or PREPARING are
        // ignored.
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
                super.start();
                setState(PlayerState.PLAYING);
                break;
            default:
                break;
        }
    }

    @Override
    public void stop() {
        // Prepared states stop the native player and then fall through to CREATED and PREPARING,
        // which only reset the state to STOPPED.
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
                super.stop();
            case CREATED:
            case PREPARING:
                setState(PlayerState.STOPPED);
                break;
            default:
                break;
        }
    }

    public PlayerState getState() {
        // A null field is treated as STOPPED and replaced by it, so the switches above always see
        // a value.
        if (state == null) {
            state = PlayerState.STOPPED;
        }
        return state;
    }

    /**
     * Every transition goes through here so it can be logged as old->new.
     */
    private void setState(PlayerState newState) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "setState: " + state + "->" + newState);
        }
        state = newState;
    }

    /**
     * @return The actual new position.
     */
    public int seekRelative(int offsetDelta) {
        // Clamps the target into 0..duration; for example, at 5000 ms of 8000 ms with an offset of
        // +4000, the target of 9000 becomes 8000. A zero offset or an unknown duration falls
        // through to the default and returns 0 without seeking.
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
                if (0 != offsetDelta) {
                    int duration = getDuration();
                    if (0 < duration) {
                        int newPosition = getCurrentPosition() + offsetDelta;
                        if (duration < newPosition) {
                            newPosition = duration;
                        } else if (newPosition < 0) {
                            newPosition = 0;
                        }
                        seekTo(newPosition);
                        return newPosition;
                    }
                }
            default:
                break;
        }
        return 0;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        switch (getState()) {
            case STOPPED:
                try {
                    dataSource = Uri.parse(path);
                    super.setDataSource(path);
                    setState(PlayerState.CREATED);
                    break;
                } catch (Exception e) {
                    setState(PlayerState.ERROR);
                    throw e;
                }
            default:
                break;
        }
    }

    public boolean isCurrentSource(Uri uri) {
        return (null != dataSource) && dataSource.equals(uri);
    }

    /**
     * Fits the video into the surface frame, or into the control panel minus 8 px when that panel
     * has a size. The dimension with more room is shrunk to keep the aspect ratio: area 1000x600
     * with video 1920x1080 gives scaleHeight 0.556 and scaleWidth 0.521, so height becomes
     * 1000/1.778 = 562 and the size is 1000x562.
     */
    public static void fitSurface(final SurfaceHolder surfaceHolder, View controlPanel, float videoWidth, float videoHeight) {
        if (0.0f < videoWidth && 0.0f < videoHeight) {
            int width = surfaceHolder.getSurfaceFrame().width();
            int height = surfaceHolder.getSurfaceFrame().height();
            if (null != controlPanel && 0 < controlPanel.getWidth() && 0 < controlPanel.getHeight()) {
                width = controlPanel.getWidth() - 8;
                height = controlPanel.getHeight() - 8;
            }
            float areaWidth = width;
            float areaHeight = height;
            float scaleHeight = areaHeight / videoHeight;
            float scaleWidth = areaWidth / videoWidth;
            float scaleVideo = videoWidth / videoHeight;
            if (scaleHeight < scaleWidth) {
                width = (int) (scaleVideo * areaHeight);
            } else {
                height = (int) (areaWidth / scaleVideo);
            }
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose("JSMediaPlayer",
                        "screen=" + areaWidth + "x" + areaHeight + " video=" + videoWidth + "x" + videoHeight + " adjust=" + width + "x" + height);
            }
            // A fixed size is applied only when both results are positive, so a zero-sized frame
            // leaves the holder unchanged.
            if ((0 < width) && (0 < height)) {
                surfaceHolder.setFixedSize(width, height);
            }
        }
    }

}
