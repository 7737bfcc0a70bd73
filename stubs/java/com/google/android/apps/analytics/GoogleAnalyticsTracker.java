package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics v1 tracker of the Android SDK (not served by any registry),
 * used by com.ixvatro.common.util.StateManager. It has only the members StateManager calls and
 * sends nothing anywhere: between start and stop it writes each page view and event to the
 * Android log, and dispatch does nothing.
 */
public class GoogleAnalyticsTracker {
	private static final String LOG_TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	private String account = null;

	public void start(String accountId, Context context) {
		account = accountId;
	}

	public void stop() {
		account = null;
	}

	public void trackPageView(String page) {
		if (account != null)
			Log.d(LOG_TAG, "page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		if (account != null)
			Log.d(LOG_TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		return account != null;
	}

	public boolean dispatch() {
		return false;
	}
}
