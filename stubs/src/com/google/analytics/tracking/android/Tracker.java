// Stand-in for Google Analytics' Tracker (not served by any registry): only logs.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	public void trackView(String screen) {
		// Only logs; the Google Analytics Tracker sends each hit.
		Log.i("Tracker", "view " + screen);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		trackEvent(category, action, label, value);
	}

	public void trackTiming(String category, long millis, String name, String label) {
		Log.i("Tracker", "timing " + category + "/" + name + " " + millis + "ms");
	}

	public void trackException(String description, Throwable t, boolean fatal) {
		Log.i("Tracker", "exception " + description, t);
	}
}
