/*
 * Ties a playback Service's lifecycle to the player and to system audio broadcasts. onCreate adds
 * a listener to the receiver, registers it for headset-plug and audio-becoming-noisy broadcasts,
 * then acquires the Wi-Fi and wake locks. onDestroy releases both locks and unregisters the
 * receiver, so the two calls must come as a pair. Each broadcast is handled in a BackgroundTask
 * posted to the AppLauncher handler 0. A noisy broadcast stops an active player, while headset
 * plugs are only logged.
 */
package com.evletor.rfm.player.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.util.DeviceInfo;
import app.util.WakeLockHolder;

import com.evletor.media.JsMediaPlayer.PlayerAction;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainReceiver;
import com.evletor.rfm.MainReceiver.ReceiverCallback;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.item.BitmapCache;

public class PlayServiceController {

	private final MainReceiver receiver = Navigator.newMainReceiver();
	/**
	 * The identity hash in hex tells apart log lines from different instances.
	 */
	private final String tag = "PlayService@" + Integer.toHexString(hashCode());
	private final Service service;
	private final PlayerController player;

	/**
	 * The engine is taken from the playback instance once and kept for the controller's lifetime.
	 */
	public PlayServiceController(Service service, PlaybackInstance playback) {
		this.service = service;
		player = playback.getEngine();
		BitmapCache.getInstance().initDiskCache(this.service);
	}

	/**
	 * Undoes what onCreate set up: both locks, then the receiver registration.
	 */
	public void onDestroy() {
		if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "onDestroy");
		WakeLockHolder.getInstance(this.service).releaseWifi();
		WakeLockHolder.getInstance(this.service).releaseWakeLock();
		receiver.unregister(this.service);
	}

	/**
	 * The playing state is read here only for the log line; stopServiceIfIdle reads it again.
	 */
	public void onRestart() {
		boolean playing = player.isCurrentPlaying();
		if (RemoteLogger.isActive()) RemoteLogger.warn(tag, "restarted player=" + playing);
		stopServiceIfIdle();
	}

	/**
	 * While the current item is playing the service keeps running; otherwise it stops itself.
	 */
	public void stopServiceIfIdle() {
		if (!player.isCurrentPlaying()) service.stopSelf();
	}

	public PlayerController getPlayer() {
		return player;
	}

	public void onCreate() {
		if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "onCreate");
		receiver.addListener(new ReceiverCallback() {
			@Override public void onReceive(final Context context, final Intent intent) {
				AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
					@Override protected void execute() {
						String action = intent.getAction();
						// A switch on a null String throws NullPointerException, so a null action
						// becomes "", which matches no case and is ignored.
						if (action == null) action = "";
						switch (action) {
						case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
							if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "received: " + intent);
							// The platform sends the noisy broadcast when audio output is about to
							// move to the device speaker; STOP is sent only when a player exists.
							if (player.hasActivePlayer()) player.executeCommand(PlayerAction.STOP);
							break;
						case Intent.ACTION_HEADSET_PLUG:
							// -1 is the fallback when the extra is absent; the value is used only
							// in the log.
							int state = intent.getIntExtra("state", -1);
							if (RemoteLogger.isActive()) {
								String name = intent.getStringExtra("name");
								int microphone = intent.getIntExtra("microphone", -1);
								RemoteLogger.verbose(tag, "received: " + intent + " " + state + " " + name + " " + microphone + " " + context);
							}
							break;
						}
					}
				});
			}
		});
		if (DeviceInfo.isApi21OrLater()) {
			receiver.register(service, Intent.ACTION_HEADSET_PLUG);
		} else {
			receiver.register(service, Intent.ACTION_HEADSET_PLUG);
		}
		receiver.register(service, AudioManager.ACTION_AUDIO_BECOMING_NOISY);

		WakeLockHolder.getInstance(this.service).acquireWifi();
		WakeLockHolder.getInstance(this.service).acquireWakeLock();
	}
}
