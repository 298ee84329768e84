/*
 * Lets a caller follow the vertical scroll offset. Each onScrollChanged call is handed, with this
 * view and the new and old positions, to the single listener set, if any; setting null stops the
 * reports.
 */
package com.fenvebex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to its ScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener _ScrollViewListener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener listener) {
		_ScrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base scroll handling runs first, then the listener is told.
		super.onScrollChanged(x, y, oldx, oldy);
		if (_ScrollViewListener != null) {
			_ScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
