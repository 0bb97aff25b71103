// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): plain and in memory,
// it sends nothing over the network. One Tracker is kept per tracking id.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics _instance;
	private final Map<String, Tracker> _trackers = new HashMap<String, Tracker>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (_instance == null) {
			_instance = new GoogleAnalytics();
		}
		return _instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = _trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			_trackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
