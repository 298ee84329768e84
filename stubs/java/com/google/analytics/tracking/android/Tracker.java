// Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android, not on Maven Central). Analytics
// is not rebuilt: the tracker keeps the values set on it and sends no hit anywhere.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> mValues = new HashMap<String, String>();

	/** Sets a value that the following hits would carry, e.g. "&cd" the screen name. */
	public void set(String key, String value) {
		mValues.put(key, value);
	}

	/** Takes a hit built by MapBuilder; no analytics service receives it. */
	public void send(Map<String, String> hit) {
	}
}
