/*
 * Drives one page of playback controls for a single Item: a play/pause button, a seek bar,
 * position and duration text, and skip buttons. User actions go to a PlayerHost, and player states
 * come back through dispatchEvent, which updates the views on the main handler. When play is true,
 * dispatchEvent chains the next command: CREATED sends PREPARE and PREPARED sends PLAY. While the
 * controls are visible, progressTask refreshes the bar once a second, and updateTask reports the
 * page to PagerListener three seconds after PLAYING. The seeking flag is shared by the seek bar
 * listener and updateProgress, so that periodic updates leave the bar alone during a drag.
 */
package com.evletor.rfm.player.ui;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.logging.RemoteLogger;
import app.util.DateUtils;
import app.util.DeviceInfo;
import app.task.BackgroundTask;

import com.evletor.android.rfm.R;
import com.evletor.media.JsMediaPlayer.PlayerAction;
import com.evletor.media.JsMediaPlayer.PlayerState;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SettingsManager.Level;
import com.evletor.rfm.item.SettingsManager.PlayMode;

public class PlayControl {
    /**
     * The identity hash in hex lets log lines from several instances be told apart.
     */
    private final String logTag = "PlayControl@" + Integer.toHexString(hashCode());

    private final Item item;
    private final PlayerHost host;
    private final ReplayControls overlay;
    private final ImageView playButton;
    private final SeekBar seekBar;
    private final TextView durationText;
    private final TextView positionText;
    private final View rootView;
    private final View ghostView1;
    private final View ghostView2;
    private final StateCallbacks stateCallbacks;

    /**
     * Handed to PagerListener so it can show, hide or toggle this page; each method first drops
     * any pending updateTask, so an outside request is not followed by a late onPageChanged.
     */
    private final PageHolder controlListener = new PageHolder() {
        @Override
        public void onShow() {
            cancelAutoHide();
            showControls();
        }

        @Override
        public void onHide() {
            cancelAutoHide();
            hideControls();
        }

        @Override
        public void toggle() {
            cancelAutoHide();
            toggleControls();
        }
    };

    /**
     * Posted by scheduleAutoHide with a 3000 ms delay; it reports controlListener together with
     * the item's position.
     */
    private final BackgroundTask updateTask = new BackgroundTask() {
        @Override
        protected void execute() {
            callbacks.onPageChanged(controlListener, getItem().position);
        }
    };

    /**
     * updateProgress reposts this task, so once started it runs every 1000 ms until
     * cancelProgressUpdates removes it.
     */
    private final BackgroundTask progressTask = new BackgroundTask() {
        @Override
        protected void execute() {
            updateProgress();
        }
    };

    private final PagerListener callbacks;
    /**
     * Target of the current drag, sent to host.seekTo when the touch ends.
     */
    private int seekPosition;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, updateProgress leaves
     * the bar and text alone.
     */
    private boolean seeking;

    /**
     * Has the same item.loaded guard as scheduleAutoHide, so for a loaded item updateTask is
     * neither posted nor removed.
     */
    private void cancelAutoHide() {
        if (item.loaded) {
            return;
        }
        AppLauncher.getInstance().mainHandler.removeCallbacks(updateTask);
    }

    private void scheduleAutoHide() {
        if (item.loaded) {
            return;
        }

        AppLauncher.getInstance().mainHandler.postDelayed(updateTask, 3000);
    }

    /**
     * Stops the one-second loop as well, so a hidden page does not keep polling the host.
     */
    private void hideControls() {
        rootView.setVisibility(View.GONE);
        cancelProgressUpdates();
    }

    private void cancelProgressUpdates() {
        AppLauncher.getInstance().mainHandler.removeCallbacks(progressTask);
    }

    /**
     * The reschedule runs even while seeking, so the loop survives a drag and resumes showing the
     * position once the touch ends.
     */
    private void updateProgress() {
        if (!seeking) {
            int position = host.getPosition();

            seekBar.setProgress(position);
            positionText.setText(DateUtils.formatDuration(position));
        }

        // Removing before posting keeps at most one progressTask queued, even when PLAYING,
        // showControls and the task itself all call this method.
        cancelProgressUpdates();
        AppLauncher.getInstance().mainHandler.postDelayed(progressTask, 1000);
    }

    private void showControls() {
        rootView.setVisibility(View.VISIBLE);
        updateProgress();
    }

    /**
     * Only flips visibility on the main handler; unlike showControls and hideControls, it neither
     * starts nor stops the progress loop.
     */
    private void toggleControls() {
        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
            @Override
            protected void execute() {
                if (rootView.getVisibility() == View.VISIBLE) {
                    rootView.setVisibility(View.GONE);
                } else {
                    rootView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Wires all views and listeners first, then either replays the player states for an item that
     * is already current or hides the controls.
     */
    PlayControl(Context context, View rootView, Item item, PlayerHost host, boolean allowReplay, PagerListener callbacks, StateCallbacks stateCallbacks) {
        this.rootView = rootView;
        ghostView1 = rootView.findViewById(R.id.layoutGhost1);
        ghostView2 = rootView.findViewById(R.id.layoutGhost2);
        this.item = item;
        this.host = host;
        this.callbacks = callbacks;
        this.stateCallbacks = stateCallbacks;

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume click
            }
        });

        positionText = (TextView) rootView.findViewById(R.id.text1);
        durationText = (TextView) rootView.findViewById(R.id.text2);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags set seekPosition; progress set by updateProgress changes the
                // text but not the seek target. onStopTrackingTouch seeks to the last dragged
                // value. A touch without movement seeks to the progress held when the touch began.
                if (fromUser) {
                    seekPosition = progress;
                }
                positionText.setText(DateUtils.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                seekPosition = seekBar.getProgress();
                // Keeps a pending updateTask from firing while the user drags.
                cancelAutoHide();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                host.seekTo(seekPosition);
            }
        });

        // API 21 and later take the two-argument getDrawable with a null theme. The thumb is
        // ic_seek_video when item.loaded is false and ic_seek_audio when it is true.
        if (DeviceInfo.isApi21OrLater()) {
            seekBar.setThumb(
                    rootView.getResources().getDrawable(!item.loaded ?
                            R.drawable.ic_seek_video :
                            R.drawable.ic_seek_audio, null));
        } else {
            seekBar.setThumb(
                    rootView.getResources().getDrawable(!item.loaded ?
                            R.drawable.ic_seek_video :
                            R.drawable.ic_seek_audio));
        }

        playButton = (ImageView) rootView.findViewById(R.id.image2);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the host instead of reading the button icon, so the command matches the
                // real player state.
                if (host.isPlayingItem(item)) {
                    sendCommand(PlayerAction.PAUSE);
                } else {
                    sendCommand(PlayerAction.PLAY);
                }
            }
        });

        ImageView rew = (ImageView) rootView.findViewById(R.id.image1);
        // The skip buttons show only if the host allows them. Each moves by 20000 ms and writes
        // the value returned by seekRelative into the position text.
        if (host.canSeekBack()) {
            rew.setVisibility(View.VISIBLE);
            rew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAutoHide();
                    positionText.setText(DateUtils.formatDuration(host.seekRelative(-20000)));
                }
            });
        } else {
            rew.setVisibility(View.GONE);
        }

        ImageView forward = (ImageView) rootView.findViewById(R.id.image3);
        if (host.canSeekForward()) {
            forward.setVisibility(View.VISIBLE);
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAutoHide();
                    positionText.setText(DateUtils.formatDuration(host.seekRelative(20000)));
                }
            });
        } else {
            forward.setVisibility(View.GONE);
        }

        overlay = new ReplayControls(context, rootView, host, allowReplay);

        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "create: " + item);
        }

        // Passing play=false means CREATED sends no PREPARE, PREPARED sends no PLAY, and
        // createIfNeeded sends nothing. The sequence then only sets up the duration, the pause
        // icon and the progress loop. PREPARING has no case in dispatchEvent.
        if (item.loaded && host.isCurrent(item)) {
            createIfNeeded(false);
            dispatchEvent(PlayerState.CREATED, false);
            dispatchEvent(PlayerState.PREPARING, false);
            dispatchEvent(PlayerState.PREPARED, false);
            dispatchEvent(PlayerState.PLAYING, false);
        } else {
            hideControls();
        }
    }

    public Item getItem() {
        return item;
    }

    /**
     * Sends CREATE only when play is true; with false it does nothing.
     */
    void createIfNeeded(boolean play) {
        if (play) {
            sendCommand(PlayerAction.CREATE);
        }
    }

    /**
     * Values 1 to 479 make the ghost views INVISIBLE, which keeps their layout space; any other
     * value makes them GONE. For example, 270 gives INVISIBLE, while 0 or 480 give GONE.
     */
    void updateGhostViews(int rotation) {
        if ((rotation > 0) && (rotation < 480)) {
            ghostView1.setVisibility(View.INVISIBLE);
            ghostView2.setVisibility(View.INVISIBLE);
        } else {
            ghostView1.setVisibility(View.GONE);
            ghostView2.setVisibility(View.GONE);
        }
    }

    void onUriEvent(Uri uri, PlayerState state) {
        // Events for any other uri are ignored; an item with a null uri matches none.
        if ((item.uri != null) && item.uri.equals(uri)) {
            dispatchEvent(state, true);
        }
    }

    /**
     * All view changes and callbacks run inside the posted task, so calls from other threads are
     * safe for the views. The timer icon is refreshed after each state.
     */
    void dispatchEvent(final PlayerState state, final boolean play) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "onEvent: " + state + " " + play);
        }

        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
            @Override
            protected void execute() {
                switch (state) {
                    case CREATED:
                        cancelProgressUpdates();
                        stateCallbacks.onCreated();

                        if (play) {
                            sendCommand(PlayerAction.PREPARE);
                        }
                        break;
                    case PREPARED:
                        cancelProgressUpdates();
                        int duration = host.getDuration();
                        // The duration is used as both max and secondary progress, so the
                        // secondary track spans the whole bar.
                        seekBar.setMax(duration);
                        seekBar.setSecondaryProgress(duration);
                        durationText.setText(DateUtils.formatDuration(duration));
                        callbacks.onPageReady(controlListener, item.position);
                        stateCallbacks.onPrepared();

                        if (play) {
                            sendCommand(PlayerAction.PLAY);
                        }
                        break;
                    case PLAYING:
                        updateProgress();
                        playButton.setImageResource(R.drawable.ic_button_pause);
                        // Replay is only updated when the host reports an active player.
                        if (host.hasActivePlayer()) {
                            overlay.setReplayEnabled(host.canReplay());
                        }
                        scheduleAutoHide();
                        stateCallbacks.onPlaying();
                        break;
                    case PAUSED:
                        cancelProgressUpdates();
                        playButton.setImageResource(R.drawable.ic_button_play_arrow);
                        cancelAutoHide();
                        stateCallbacks.onPaused();
                        break;
                    case ERROR:
                        cancelProgressUpdates();
                        callbacks.onPageStopped(controlListener, item.position);
                        stateCallbacks.onError();
                        break;
                    case STOPPED:
                        cancelProgressUpdates();
                        callbacks.onPageStopped(controlListener, item.position);
                        stateCallbacks.onStopped();
                        break;
                }
                // Runs for every state, including ones that have no case above.
                if (host.hasAudioFocus()) {
                    overlay.setTimerIcon(host.getRepeatLevel());
                }
            }
        });
    }

    private void sendCommand(PlayerAction action) {
        host.sendCommand(action);
    }

    /**
     * Handle a PagerListener uses to show, hide or toggle this page.
     */
    public static interface PageHolder {
        void onShow();
        void onHide();
        void toggle();
    }

    /**
     * Receives page lifecycle events, each carrying the page's PageHolder and item.position.
     */
    public static interface PagerListener {
        void onPageChanged(PageHolder control, int position);
        void onPageReady(PageHolder control, int position);
        void onPageStopped(PageHolder control, int position);
    }

    /**
     * Everything PlayControl needs from the player: state queries, commands, seeking and repeat
     * settings.
     */
    public static interface PlayerHost {
        boolean hasActivePlayer();
        boolean isCurrent(Item item);
        void setDisplay(Item item, SurfaceHolder holder);
        boolean isCurrentPlaying();
        boolean hasAudioFocus();
        Level getRepeatLevel();
        PlayMode getRepeatMode();
        Level cycleRepeatLevel(boolean reversed);
        void sendCommand(PlayerAction playerAction);
        PlayMode nextPlayOrder();
        boolean isPlayingItem(Item item);
        void loadItem(Item item, boolean load);
        boolean isPreparing();
        void setLooping(boolean looping);
        void setVolume(float volume);
        void fitVideoToView(Item item, SurfaceHolder holder, View videoView);
        boolean canReplay();
        boolean isAutoHide();
        boolean toggleFlag();
        boolean isAutoAdvance();
        int getPosition();
        int seekRelative(int msecs);
        int getDuration();
        void seekTo(int msecs);
        void setAutoPlay(boolean next, boolean playing);
        boolean canSeekBack();
        boolean canSeekForward();
    }

    /**
     * Called on the main handler after the views have been updated for the matching state.
     */
    public static interface StateCallbacks {
        void onCreated();
        void onPrepared();
        void onPlaying();
        void onPaused();
        void onError();
        void onStopped();
    }
}
