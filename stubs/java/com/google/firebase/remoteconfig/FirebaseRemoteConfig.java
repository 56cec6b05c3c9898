package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config,
 * pre-v20 API). There is no server: values are the defaults the app sets (setDefaults parses the
 * app's XML defaults map), and a fetch completes successfully with nothing new. It needs no
 * FirebaseApp initialisation. Tests may set a value with setValue.
 */
public class FirebaseRemoteConfig {
	private static final String TAG = "FirebaseRemoteConfig";
	private static final Pattern TRUE_VALUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
	private static FirebaseRemoteConfig instance;

	private final Map<String, String> defaults = new HashMap<String, String>();
	private final Map<String, String> values = new HashMap<String, String>();
	private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

	private FirebaseRemoteConfig() {
	}

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (null == instance) instance = new FirebaseRemoteConfig();
		return instance;
	}

	public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
		this.settings = settings;
	}

	public FirebaseRemoteConfigInfo getInfo() {
		return new FirebaseRemoteConfigInfo(settings);
	}

	/**
	 * Reads a defaults map resource: entry elements, each with a key and a value element.
	 */
	public synchronized void setDefaults(int resourceId) {
		Context context = ActivityThread.currentApplication();
		if (null == context) {
			Log.w(TAG, "no application: defaults not read");
			return;
		}
		defaults.clear();
		XmlResourceParser parser = context.getResources().getXml(resourceId);
		try {
			String tag = null;
			String key = null;
			String value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (event == XmlPullParser.END_TAG) {
					if ("entry".equals(parser.getName())) {
						if (null != key && null != value) defaults.put(key, value);
						key = null;
						value = null;
					}
					tag = null;
				} else if (event == XmlPullParser.TEXT) {
					if ("key".equals(tag)) key = parser.getText();
					else if ("value".equals(tag)) value = parser.getText();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "defaults not read", e);
		} finally {
			parser.close();
		}
	}

	/**
	 * Completes successfully; there is never anything new to fetch.
	 */
	public Task<Void> fetch(long cacheExpirationSeconds) {
		return new Task<Void>() {
			@Override
			public Task<Void> addOnCompleteListener(final OnCompleteListener<Void> listener) {
				final Task<Void> task = this;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onComplete(task);
					}
				});
				return this;
			}

			@Override
			public boolean isSuccessful() {
				return true;
			}
		};
	}

	/**
	 * Returns false: no fetched values are waiting.
	 */
	public boolean activateFetched() {
		return false;
	}

	public boolean getBoolean(String key) {
		String value = getValue(key);
		return null != value && TRUE_VALUE.matcher(value).matches();
	}

	public long getLong(String key) {
		String value = getValue(key);
		try {
			return null == value ? 0L : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public String getString(String key) {
		String value = getValue(key);
		return null == value ? "" : value;
	}

	/**
	 * For tests: sets a value that takes the place of the default; null takes it away again.
	 */
	public synchronized void setValue(String key, String value) {
		if (null == value) values.remove(key);
		else values.put(key, value);
	}

	private synchronized String getValue(String key) {
		return values.containsKey(key) ? values.get(key) : defaults.get(key);
	}
}
