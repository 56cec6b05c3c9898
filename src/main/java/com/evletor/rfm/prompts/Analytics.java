/*
 * Wraps Firebase Analytics behind an eagerly created singleton. init must run first, since it
 * fetches the library instance and applies the opt-out flag; until then trackScreen and trackEvent
 * drop every call because the field is still null. Events are named by joining category and action
 * with an underscore. Any Throwable from the library call is caught and sent to RemoteLogger
 * instead of reaching the caller.
 */
package com.evletor.rfm.prompts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.logging.RemoteLogger;

import com.google.firebase.analytics.FirebaseAnalytics;

class Analytics {
    private static Analytics instance = new Analytics();

    private FirebaseAnalytics analytics;

    private Analytics() {
    }

    public static Analytics getInstance() {
        return instance;
    }

    void init(Context context, int trackerId, boolean optOut) {
        analytics = FirebaseAnalytics.getInstance(context);
        // Collection is enabled exactly when optOut is false.
        analytics.setAnalyticsCollectionEnabled(!optOut);
    }

    void trackScreen(Activity activity, String stage, boolean isFull) {
        if (analytics != null) {
            try {
                analytics.setCurrentScreen(activity, "screen_" + stage, "screen_" + stage);
            } catch (Throwable error) {
                RemoteLogger.error("GAnalytics", error);
            }
        }
    }

    void trackEvent(String category, String action, String label, Long value) {
        if (analytics != null) {
            if (category != null && action != null) {
                try {
                    Bundle params = new Bundle();
                    if (label != null) {
                        // Labels longer than 36 characters keep only their first 36. For example,
                        // a 40-character label keeps indices 0 to 35.
                        if (label.length() > 36) {
                            label = label.substring(0, 36);
                        }
                        params.putString("label", label);
                    }
                    if (value != null) {
                        params.putLong("value", value);
                    }
                    // For example, category "rate" with action "yes" logs an event named
                    // "rate_yes".
                    analytics.logEvent(category + "_" + action, params);
                } catch (Throwable error) {
                    RemoteLogger.error("GAnalytics", error);
                }
            }
        }
    }

    void setLoggingEnabled(String log, boolean exception) {

    }
}
