// Stand-in for the Google Analytics v3 Tracker: each hit sent is kept in memory, with the fields
// set on the tracker at that moment, so a caller can read the hits back.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final Map<String, String> _fields = new HashMap<String, String>();
	private final List<Map<String, String>> _hits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		_fields.put("&tid", trackingId);
	}

	/**
	 * A null value clears the field.
	 */
	public synchronized void set(String key, String value) {
		if (value == null) {
			_fields.remove(key);
		} else {
			_fields.put(key, value);
		}
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(_fields);
		hit.putAll(params);
		_hits.add(hit);
	}

	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(_hits);
	}
}
