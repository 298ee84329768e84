// Stand-in for Google Maps v1's MapView (com.google.android.maps, not served): the map renderer is not rebuilt, so this
// view keeps the centre, zoom level and overlays, draws a plain tile grid (Web Mercator, 256-pixel tiles) with the
// overlays over it, offers touches to the overlays (topmost first) and pans the map with a drag the overlays leave.
// Built-in zoom controls are a ZoomControls child view.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final long ZOOM_CONTROLS_TIMEOUT = 3000;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Paint mGridPaint = new Paint();
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private boolean mSatellite = false;
	private boolean mBuiltInZoomControls = false;
	private ZoomButtonsController mZoomButtons;
	private ZoomControls mZoomControls;
	private float mLastX;
	private float mLastY;

	private final Projection mProjection = new Projection() {
		@Override
		public GeoPoint fromPixels(int x, int y) {
			return pointAt(longitudeToX(mCenter) + x - getWidth() / 2.0, latitudeToY(mCenter) + y - getHeight() / 2.0);
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) out = new Point();
			out.x = (int) Math.round(longitudeToX(in) - longitudeToX(mCenter) + getWidth() / 2.0);
			out.y = (int) Math.round(latitudeToY(in) - latitudeToY(mCenter) + getHeight() / 2.0);
			return out;
		}
	};

	private final Runnable mHideZoomControls = new Runnable() {
		@Override
		public void run() {
			mZoomControls.setVisibility(View.GONE);
		}
	};

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mGridPaint.setColor(Color.GRAY);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	/** Built-in zoom controls (at the bottom centre) appear when the map is touched. */
	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
		if (on && mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomTo(mZoom + 1);
				}
			});
			mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomTo(mZoom - 1);
				}
			});
			addView(mZoomControls);
		}
		if (mZoomControls != null) mZoomControls.setVisibility(View.GONE);
	}

	/** Shows the built-in zoom controls now, if they are on; they hide again after a while if the controller auto-dismisses. */
	public void displayZoomControls(boolean takeFocus) {
		if (!mBuiltInZoomControls) return;
		mZoomControls.setVisibility(View.VISIBLE);
		if (takeFocus) mZoomControls.requestFocus();
		removeCallbacks(mHideZoomControls);
		if (mZoomButtons == null || mZoomButtons.isAutoDismissed()) postDelayed(mHideZoomControls, ZOOM_CONTROLS_TIMEOUT);
	}

	/** The zoom controller: zooms the map, and its auto-dismiss setting decides whether the built-in controls hide again. */
	public ZoomButtonsController getZoomButtonsController() {
		if (mZoomButtons == null) {
			mZoomButtons = new ZoomButtonsController(this);
			mZoomButtons.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
				@Override
				public void onZoom(boolean zoomIn) {
					zoomTo(mZoom + (zoomIn ? 1 : -1));
				}

				@Override
				public void onVisibilityChanged(boolean visible) {
				}
			});
		}
		return mZoomButtons;
	}

	void moveTo(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	int zoomTo(int zoomLevel) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return mZoom;
	}

	private double worldSize() {
		return (double) TILE_SIZE * (1L << mZoom);
	}

	private double longitudeToX(GeoPoint point) {
		return (point.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
	}

	private double latitudeToY(GeoPoint point) {
		double latitude = Math.toRadians(point.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2 * worldSize();
	}

	/** The position at a point of the world map (pixels at the current zoom). */
	private GeoPoint pointAt(double worldX, double worldY) {
		double size = worldSize();
		double longitude = ((worldX % size + size) % size) / size * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.max(0, Math.min(size, worldY)) / size))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? Color.rgb(60, 80, 60) : Color.rgb(235, 230, 215));
		float startX = (float) ((getWidth() / 2.0 - longitudeToX(mCenter)) % TILE_SIZE);
		float startY = (float) ((getHeight() / 2.0 - latitudeToY(mCenter)) % TILE_SIZE);
		for (float x = startX; x < getWidth(); x += TILE_SIZE) canvas.drawLine(x, 0, x, getHeight(), mGridPaint);
		for (float y = startY; y < getHeight(); y += TILE_SIZE) canvas.drawLine(0, y, getWidth(), y, mGridPaint);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> topFirst = new ArrayList<Overlay>(mOverlays);
		Collections.reverse(topFirst);
		for (Overlay overlay : topFirst) {
			if (overlay.onTouchEvent(event, this)) return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			displayZoomControls(false);
			break;
		case MotionEvent.ACTION_MOVE:
			// The centre moves opposite to the drag, so the map follows the finger.
			moveTo(pointAt(longitudeToX(mCenter) - (event.getX() - mLastX), latitudeToY(mCenter) - (event.getY() - mLastY)));
			break;
		}
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mZoomControls == null) return;
		int left = (r - l - mZoomControls.getMeasuredWidth()) / 2;
		mZoomControls.layout(left, b - t - mZoomControls.getMeasuredHeight(), left + mZoomControls.getMeasuredWidth(), b - t);
	}
}
