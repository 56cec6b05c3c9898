package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, 2018 API).
 * Nothing is sent anywhere: while collection is enabled, each event and screen goes to
 * android.util.Log under the tag "FirebaseAnalytics", with its parameters.
 */
public final class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	private boolean collectionEnabled = true;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (null == instance) instance = new FirebaseAnalytics();
		return instance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
		if (collectionEnabled) Log.i(TAG, "screen " + screenName + " (" + screenClassOverride + ")");
	}

	public void logEvent(String name, Bundle params) {
		if (!collectionEnabled) return;
		StringBuilder text = new StringBuilder("event ").append(name);
		if (null != params) {
			for (String key : params.keySet()) {
				text.append(' ').append(key).append('=').append(params.get(key));
			}
		}
		Log.i(TAG, text.toString());
	}
}
