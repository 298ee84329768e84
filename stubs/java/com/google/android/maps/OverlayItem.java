// Stand-in for Google Maps v1's OverlayItem (com.google.android.maps, not served): a marked position. The stand-in map
// draws markers only, so the item's title and snippet are not kept.
package com.google.android.maps;

public class OverlayItem {

	private final GeoPoint mPoint;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
