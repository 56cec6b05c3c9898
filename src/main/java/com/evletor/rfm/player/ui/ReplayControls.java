/*
 * Binds the replay-option widgets to a PlayerHost and to PreferenceStore: timer level, repeat
 * order, replay toggle, volume buttons and seek bar, speaker panel, and the panel's own show/hide
 * button. Volume is an integer level from 0 to 10. It is saved in preferences, shown inverted on
 * the seek bar and sent to the player as level/10. The speaker panel hides itself through
 * hideSpeakerTask, posted 5000 ms ahead on the main handler, and each volume change or panel open
 * restarts that delay. Whether the options panel is shown is saved in preferences and forced off
 * at start when the player is disabled.
 */
package com.evletor.rfm.player.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.SettingsManager;
import app.task.BackgroundTask;

public class ReplayControls {

	/**
	 * This field initializer refers to speakerLayout, which the constructor assigns later. That
	 * works because the task body runs only when posted, which happens after construction.
	 */
	private BackgroundTask hideSpeakerTask = new BackgroundTask() {
		@Override protected void execute() {
			speakerLayout.setVisibility(View.GONE);
		}
	};

	private final Context context;
	private final View replayOptionsLayout;
	private final View replayBackgroundLayout;
	private final View speakerLayout;
	private final SeekBar volumeBar;
	private final ImageView timerButton;
	private final ImageView repeatButton;
	private final ImageView replayToggleButton;
	private final ImageView speakerButton;
	private final PlayControl.PlayerHost player;

	/**
	 * When playerDisabled is set, the panel-toggle button is hidden and the options start hidden
	 * whatever the preference says.
	 */
	ReplayControls(final Context context, View rootView, final PlayControl.PlayerHost player, final boolean playerDisabled) {
		this.context = context;
		this.player = player;
		replayOptionsLayout = rootView.findViewById(R.id.layoutReplayOptions);
		replayBackgroundLayout = rootView.findViewById(R.id.layoutReplayBG);
		speakerLayout = rootView.findViewById(R.id.layoutSpeaker);
		volumeBar = (SeekBar) rootView.findViewById(R.id.volume);
		timerButton = (ImageView) rootView.findViewById(R.id.image6);
		repeatButton = (ImageView) rootView.findViewById(R.id.image4);
		replayToggleButton = (ImageView) rootView.findViewById(R.id.image5);
		ImageView volumeUpButton = (ImageView) rootView.findViewById(R.id.image10);
		ImageView volumeDownButton = (ImageView) rootView.findViewById(R.id.image9);
		speakerButton = (ImageView) rootView.findViewById(R.id.image7);
		ImageView replayEnableButton = (ImageView) rootView.findViewById(R.id.image8);

		if (playerDisabled) replayEnableButton.setVisibility(View.GONE);

		timerButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				setTimerIcon(player.cycleRepeatLevel(false));
			}
		});
		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// The repeat order moves to its next value. Looping is turned on only for
				// SINGLE_REPEAT, so the player repeats the one item itself.
				SettingsManager.PlayMode repeatMode = player.nextPlayOrder();
				setRepeatIcon(repeatMode);
				player.setLooping(SettingsManager.PlayMode.SINGLE_REPEAT == repeatMode);
				player.setAutoPlay(true, false);
			}
		});
		replayToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// toggleFlag returns the new state, and that value drives both the icons and the
				// auto-play setting.
				boolean enabled = player.toggleFlag();
				setReplayEnabled(enabled);
				player.setAutoPlay(enabled, true);
			}
		});
		volumeUpButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				int level = PreferenceStore.getInstance().getVolumeLevel(ReplayControls.this.context);
				// At level 10 the click is ignored entirely, so it does not restart the hide timer
				// either.
				if (level < 10) setVolumeLevel(level + 1, true);
			}
		});
		volumeDownButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				int level = PreferenceStore.getInstance().getVolumeLevel(ReplayControls.this.context);
				// At level 0 the click is ignored in the same way.
				if (level > 0) setVolumeLevel(level - 1, true);
			}
		});
		// the seek bar runs opposite to the volume level (0..10)
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags count. setVolumeLevel sets the progress itself, and those calls
				// arrive with fromUser false, which avoids a feedback loop. For example, progress
				// 3 gives level 7.
				if (fromUser) setVolumeLevel(10 - progress, true);
			}
		});

		// The initial sync passes changed=false. This sets the bar and icon without saving,
		// changing the player volume or scheduling the hide.
		setVolumeLevel(PreferenceStore.getInstance().getVolumeLevel(this.context), false);

		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Any pending hide is removed first. Closing then leaves no stale task, and
				// opening gets a full 5 s.
				AppLauncher.getInstance().mainHandler.removeCallbacks(hideSpeakerTask);
				if (speakerLayout.getVisibility() == View.VISIBLE) {
					speakerLayout.setVisibility(View.GONE);
				} else {
					speakerLayout.setVisibility(View.VISIBLE);
					AppLauncher.getInstance().mainHandler.postDelayed(hideSpeakerTask, 5000);
				}
			}
		});
		replayEnableButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Toggle replay control panel
				boolean replayEnabled = !PreferenceStore.getInstance().isReplayOptionsShown(ReplayControls.this.context);
				PreferenceStore.getInstance().setReplayOptionsShown(ReplayControls.this.context, replayEnabled);
				setReplayOptionsVisible(replayEnabled);
			}
		});

		setReplayOptionsVisible(!playerDisabled && PreferenceStore.getInstance().isReplayOptionsShown(this.context));
	}

	/**
	 * The background layout is shown only when the player's auto-hide flag is set. Hiding the
	 * options also closes the speaker panel.
	 */
	private void setReplayOptionsVisible(boolean replayEnabled) {
		if (replayEnabled) {
			replayOptionsLayout.setVisibility(View.VISIBLE);
			if (player.isAutoHide()) replayBackgroundLayout.setVisibility(View.VISIBLE);
		} else {
			replayOptionsLayout.setVisibility(View.GONE);
			speakerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Expects a level from 0 to 10; the bar is inverted, so level 7 sets progress 3. When changed,
	 * it restarts the hide delay, saves the level and sets volume 7/10f = 0.7. The float cast
	 * avoids integer division, which would give 0.
	 */
	private void setVolumeLevel(int level, boolean changed) {
		volumeBar.setProgress(10 - level);
		if (changed) {
			AppLauncher.getInstance().mainHandler.removeCallbacks(hideSpeakerTask);
			AppLauncher.getInstance().mainHandler.postDelayed(hideSpeakerTask, 5000);
			PreferenceStore.getInstance().setVolumeLevel(context, level);
			player.setVolume(level / (float) 10);
		}
		// Icon by level: 6 to 10 shows volume up, 1 to 5 volume down, and 0 mute.
		if (5 < level) {
			speakerButton.setImageResource(R.drawable.ic_volume_up);
		} else if (level > 0) {
			speakerButton.setImageResource(R.drawable.ic_volume_down);
		} else {
			speakerButton.setImageResource(R.drawable.ic_volume_mute);
		}
	}

	private void setRepeatIcon(SettingsManager.PlayMode playMode) {
		repeatButton.setImageResource(repeatIconResource(playMode));
	}

	/**
	 * Maps each timer level to its icon. Any other value returns 0.
	 */
	public static int timerIconResource(SettingsManager.Level timerLevel) {
		switch (timerLevel) {
		case LEVEL_0: return R.drawable.ic_timer0_no;
		case LEVEL_1: return R.drawable.ic_timer1_no;
		case LEVEL_2: return R.drawable.ic_timer2_no;
		case LEVEL_3: return R.drawable.ic_timer3_no;
		case LEVEL_4: return R.drawable.ic_timer4_no;
		default: return 0;
		}
	}

	void setTimerIcon(SettingsManager.Level timerLevel) {
		timerButton.setImageResource(timerIconResource(timerLevel));
	}

	/**
	 * With replay on, the repeat button appears only when the player auto-advances, and the timer
	 * button only when it holds audio focus. With replay off, both are hidden.
	 */
	void setReplayEnabled(boolean replayEnabled) {
		if (replayEnabled) {
			replayToggleButton.setImageResource(R.drawable.ic_replay_bg_on);
			if (player.isAutoAdvance()) {
				repeatButton.setVisibility(View.VISIBLE);
				setRepeatIcon(player.getRepeatMode());
			} else {
				repeatButton.setVisibility(View.GONE);
			}
			if (player.hasAudioFocus()) {
				timerButton.setVisibility(View.VISIBLE);
				setTimerIcon(player.getRepeatLevel());
			} else {
				timerButton.setVisibility(View.GONE);
			}
		} else {
			replayToggleButton.setImageResource(R.drawable.ic_replay_bg_off);
			repeatButton.setVisibility(View.GONE);
			timerButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps each play order to its repeat icon. Any other value returns 0.
	 */
	public static int repeatIconResource(SettingsManager.PlayMode playMode) {
		switch (playMode) {
		case SINGLE: return R.drawable.ic_repeat_0;
		case SINGLE_REPEAT: return R.drawable.ic_repeat_1;
		case LIST: return R.drawable.ic_repeat_list_1;
		case LIST_REPEAT: return R.drawable.ic_repeat_list_10;
		case LIST_BACK: return R.drawable.ic_repeat_list_back_1;
		case LIST_BACK_REPEAT: return R.drawable.ic_repeat_list_back_10;
		case LIST_RANDOM: return R.drawable.ic_repeat_list_random;
		default: return 0;
		}
	}
}
