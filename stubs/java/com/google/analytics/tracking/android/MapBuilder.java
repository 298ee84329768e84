// Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android, not on Maven Central): builds
// the parameter map of a hit (an event or a screen view) for Tracker.send.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mParameters = new HashMap<String, String>();

	private MapBuilder set(String key, String value) {
		if (value != null) mParameters.put(key, value);
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label).set("&ev", value != null ? value.toString() : null);
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mParameters);
	}
}
