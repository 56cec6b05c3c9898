package com.google.android.gms.ads;

/**
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, 2018 API): the
 * request an ad loads with, and the error code a load that found no ad reports.
 */
public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
