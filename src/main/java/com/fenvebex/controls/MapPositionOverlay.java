package com.fenvebex.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map overlay that marks positions with one marker image, its bottom centre on the point.
 */
public class MapPositionOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> _Items = new ArrayList<OverlayItem>();

	public MapPositionOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
	}

	public void addOverlay(OverlayItem item) {
		_Items.add(item);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return _Items.get(i);
	}

	@Override
	public int size() {
		return _Items.size();
	}
}
