/*
 * Holds process-wide mutable flags as static fields, a cached package name, a Base64 wrap/unwrap
 * pair, and the enums that carry commands and events between components as Intent extras. Each
 * enum that has getExtraName uses its own simple class name as the extra key, and its fromIntent
 * reads that same key back. Sender and receiver must therefore use the same enum type, even where
 * constants share a name such as TOGGLE_LOCALHOST or START_PLAYING. The flags are plain static
 * fields that any code in the process can read or overwrite directly.
 */
package com.evletor.rfm.core;

import android.content.Intent;

import app.util.CryptoUtils;

public class IntentActions {
	public static boolean playing = false;
	public static boolean serverRunning = false;
	public static boolean adsEnabled=false;
	public static boolean vibrateEnabled=true;
	public static boolean decodeEnabled=true;
	public static boolean debugMode = false;
	public static boolean loggingEnabled = false;
	/**
	 * Cached by getPackageName and null until its first call.
	 */
	private static String packageName;

	public static String getPackageName()
	{
		// The name is built once from a char array and then reused. Two threads making the first
		// call at once may each build it, but both produce an equal string.
		if (packageName == null) {
			packageName = new String(new char[] { 'c', 'o', 'm', '.', 'e', 'x',
					'a', 'm', 'p', 'l', 'e', '.', 'a', 'n', 'd', 'r', 'o',
					'i', 'd', '.', 'r', 'f', 'm' });
		}
		return packageName;
	}

	/**
	 * Returns the Base64 encoding of text when decodeEnabled is true, and text unchanged
	 * otherwise.
	 */
	public static String decodeIfEnabled(String text)
	{
		return decodeEnabled? CryptoUtils.encodeBase64(text):text;
	}

	/**
	 * Text that starts with "{" is returned as it is, and anything else goes through
	 * CryptoUtils.decodeBase64. Null text throws NullPointerException from startsWith.
	 */
	public static String decodeIfEncoded(String text)
	{
		return text.startsWith("{")? text:CryptoUtils.decodeBase64(text);
	}

	public enum LifecycleEvent {
		ACTIVITY_CREATED,ACTIVITY_STARTED,ACTIVITY_STOPPED,ACTIVITY_DESTROYED;

		public static String getExtraName() {
			return LifecycleEvent.class.getSimpleName();
		}
	}

	public enum ServerColorAction {
		TOGGLE_LOCALHOST, UPDATE_COLOR;

		public static String getExtraName() {
			return ServerColorAction.class.getSimpleName();
		}

		public static ServerColorAction fromIntent(Intent intent) {
			// Returns null when the Intent has no extra under this key. A value of another type
			// stored under the key makes the cast throw ClassCastException. Every fromIntent below
			// follows the same pattern.
			return (ServerColorAction) intent.getSerializableExtra(getExtraName());
		}
	}

	public enum ColorUpdateAction {
		UPDATE_COLOR;

		public static String getExtraName() {
			return ColorUpdateAction.class.getSimpleName();
		}

		public static ColorUpdateAction fromIntent(Intent intent) {
			return (ColorUpdateAction) intent.getSerializableExtra(getExtraName());
		}
	}

	public enum UiEvent {
		AD_INTERSTITIAL,BILLING_CONSUME,BILLING_PURCHASE,POWER_OFF,PROGRESS_HIDE,PROGRESS_SHOW,TEST_MESSAGES;

		public static String getExtraName() {
			return UiEvent.class.getSimpleName();
		}

		public static UiEvent fromIntent(Intent intent) {
			return (UiEvent) intent.getSerializableExtra(getExtraName());
		}
	}

	/**
	 * Unlike the other enums here, this one has no extra-name or fromIntent helpers.
	 */
	public enum ComponentType {
		MAIN_ACTIVITY, MAIN_BROADCAST, SERVER_BACKGROUND, SERVER_FOREGROUND, WIDGET_ACTIVITY, WIDGET_BROADCAST, PLAYER_ACTIVITY
	}

	public enum MainToggleAction {
		TOGGLE_LOCALHOST;

		public static String getExtraName() {
			return MainToggleAction.class.getSimpleName();
		}

		public static MainToggleAction fromIntent(Intent intent) {
			return (MainToggleAction) intent.getSerializableExtra(getExtraName());
		}
	}

	public enum PopupToggleAction {
		TOGGLE_LOCALHOST;

		public static String getExtraName() {
			return PopupToggleAction.class.getSimpleName();
		}

		public static PopupToggleAction fromIntent(Intent intent) {
			return (PopupToggleAction) intent.getSerializableExtra(getExtraName());
		}
	}

	public enum ServerEvent {
		LOCALHOST_OPEN, LOCALHOST_CLOSED, LOCALHOST_ERROR, LOCALHOST_INFO, STORAGE_UPDATED;

		public static String getExtraName() {
			return ServerEvent.class.getSimpleName();
		}

		public static ServerEvent fromIntent(Intent intent) {
			return (ServerEvent) intent.getSerializableExtra(getExtraName());
		}
	}
	
	public enum WidgetToggleAction {
		TOGGLE_LOCALHOST;

		public static String getExtraName() {
			return WidgetToggleAction.class.getSimpleName();
		}
		
		public static WidgetToggleAction fromIntent(Intent intent) {
			return (WidgetToggleAction) intent.getSerializableExtra(getExtraName());
		}
	}
	
	public enum PlayerControlAction {
		START_PLAYING, STOP_PLAYING, PLAY_NEXT, PLAY_PREVIOUS, REPEAT, TIMER;

		public static String getExtraName() {
			return PlayerControlAction.class.getSimpleName();
		}
		
		public static PlayerControlAction fromIntent(Intent intent) {
			return (PlayerControlAction) intent.getSerializableExtra(getExtraName());
		}
	}
	
	public enum ServiceAction {
		START_PLAYING, STOP_PLAYING;

		public static String getExtraName() {
			return ServiceAction.class.getSimpleName();
		}
		
		public static ServiceAction fromIntent(Intent intent) {
			return (ServiceAction) intent.getSerializableExtra(getExtraName());
		}
	}
}
