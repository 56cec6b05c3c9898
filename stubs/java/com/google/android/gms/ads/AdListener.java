package com.google.android.gms.ads;

/**
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, 2018 API): the
 * callbacks an ad reports to. Every method does nothing unless overridden.
 */
public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
