// Stand-in for Google Maps v1's MapController (com.google.android.maps, not served): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Centres the map on the point; the stand-in map moves there at once. */
	public void animateTo(GeoPoint point) {
		mMapView.moveTo(point);
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point);
	}

	/** Returns the zoom level set, kept within the map's levels. */
	public int setZoom(int zoomLevel) {
		return mMapView.zoomTo(zoomLevel);
	}
}
