/*
 * Gives other code one place to get the concrete activity, service and receiver classes, a new
 * MainReceiver, and a pass-through to AppFlags.apply.
 */
package com.evletor.rfm.core;

import android.content.Context;

import com.evletor.rfm.AppFlags;
import com.evletor.rfm.IntroActivity;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.MainReceiver;
import com.evletor.rfm.PlayerActivity;
import com.evletor.rfm.PlayerService;
import com.evletor.rfm.PopupActivity;
import com.evletor.rfm.PopupService;
import com.evletor.rfm.ServerService;

public class Navigator {

	public static Class<?> getMainReceiverClass() {
		return MainReceiver.class;
	}

	public static Class<?> getMainActivityClass() {
		return MainActivity.class;
	}

	/**
	 * Creates a new receiver on every call; nothing is cached here.
	 */
	public static MainReceiver newMainReceiver() {
		return new MainReceiver();
	}

	/**
	 * Forwards both arguments unchanged to AppFlags.apply.
	 */
	public static void applyFlag(Context context, boolean checked) {
		AppFlags.apply(context, checked);
	}

	public static Class<?> getPlayerServiceClass() {
		return PlayerService.class;
	}

	public static Class<?> getServerServiceClass() {
		return ServerService.class;
	}

	public static Class<?> getPlayerActivityClass() {
		return PlayerActivity.class;
	}

	public static Class<?> getPopupActivityClass() {
		return PopupActivity.class;
	}

	public static Class<?> getPopupServiceClass() {
		return PopupService.class;
	}

	public static Class<?> getIntroActivityClass() {
		return IntroActivity.class;
	}
}
