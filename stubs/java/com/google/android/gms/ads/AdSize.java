package com.google.android.gms.ads;

/**
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, 2018 API): the size of a
 * banner in dp.
 */
public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
