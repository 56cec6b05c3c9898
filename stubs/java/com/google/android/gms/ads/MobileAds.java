package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, 2018 API). Not
 * rebuilt: initialisation only logs, and every ad request ends in "no fill".
 */
public class MobileAds {

	private MobileAds() {
	}

	public static void initialize(Context context, String applicationCode) {
		Log.i("MobileAds", "initialize " + applicationCode);
	}

	/**
	 * Reports "no fill" to the listener on the main looper, as a request that found no ad does.
	 */
	static void postNoFill(final AdListener listener) {
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (null != listener) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}
}
