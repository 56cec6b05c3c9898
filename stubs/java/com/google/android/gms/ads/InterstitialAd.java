package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK, 2018 API): a
 * full-screen ad. Every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main looper, so it
 * is never loaded and show() does nothing.
 */
public final class InterstitialAd {
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		MobileAds.postNoFill(adListener);
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
