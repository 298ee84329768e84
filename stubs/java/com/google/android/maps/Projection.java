// Stand-in for Google Maps v1's Projection (com.google.android.maps, not served): between view pixels and positions.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	GeoPoint fromPixels(int x, int y);

	Point toPixels(GeoPoint in, Point out);
}
