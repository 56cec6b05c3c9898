package com.evletor.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

/**
 * Forwards system audio focus changes for the music stream to one callback at a time.
 */
public class AudioFocusManager {

	public interface AudioFocusCallback {
		/** The duck invocation. */
		void onDuck(int duckId);

		/** The loss invocation. */
		void onLoss(int lossId);

		/** The transient loss invocation. */
		void onTransientLoss(int transientLossId);

		/** The gain invocation. */
		void onGain(int gainId);
	}

	private AudioFocusCallback listener;

	/**
	 * Invoked when the audio focus of the system is updated.
	 */
	@SuppressWarnings("incomplete-switch")
	private final OnAudioFocusChangeListener m_audioFocusListener = new OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focus) {
			// Every gain variant goes to onGain, and the raw focus code is passed on so callers
			// can tell them apart. Codes not listed here are ignored.
			switch (focus) {
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
				if (listener != null) {
					listener.onGain(focus);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				if (listener != null) {
					listener.onLoss(focus);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (listener != null) {
					listener.onTransientLoss(focus);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (listener != null) {
					listener.onDuck(focus);
				}
				break;
			}
		}
	};

	/**
	 * Requests audio focus for the music stream from the system.
	 * 
	 * @param context
	 *            Current context.
	 * @param listener
	 *            Receives the focus changes.
	 * @return Whether the audio focus was granted.
	 */
	public boolean requestFocus(Context context, AudioFocusCallback listener) {
		// Replaces any earlier callback. The same system listener object is used for every
		// request, and abandonFocus depends on that to release the request.
		this.listener = listener;
		final AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == manager.requestAudioFocus(m_audioFocusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
	}

	/**
	 * Abandons the audio focus held by this manager.
	 * 
	 * @param context
	 *            Current context.
	 */
	public void abandonFocus(Context context) {
		// Cleared first so that focus changes arriving during or after abandoning are dropped.
		listener = null;
		final AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		manager.abandonAudioFocus(m_audioFocusListener);
	}

}
