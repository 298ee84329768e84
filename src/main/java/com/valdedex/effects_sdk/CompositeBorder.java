/*
 * A lazily created singleton that owns an ARGB_8888 overlay bitmap and a canvas drawing into it.
 * init builds a dashed yellow outline paint and a red stroke paint, then allocates the overlay.
 * The draw methods paint bitmaps onto the overlay with the outline paint, at the origin or at an
 * offset. init or createOverlayBitmap must run before any draw, because the canvas is null until
 * then.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

public class CompositeBorder {

	private static CompositeBorder border;
	private Bitmap overlayBitmap;
	Canvas canvas;
	R1Logger logger = new R1Logger("Composite bitmap");

	/**
	 * Multipurpose paint class
	 */
	protected Paint mOutlinePaint;
	protected Paint mRedPaint;



	private CompositeBorder() {
	}

	public synchronized static CompositeBorder getBorder() {
		if (border == null) {
			border = new CompositeBorder();
		}
		return border;
	}

	public void init(int w, int h) 
	{
		mOutlinePaint = new Paint();
		mRedPaint = new Paint();
		mOutlinePaint.setColor(Color.parseColor("#f7d80a"));
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		
		// Dash pattern of 10 px drawn, then 5 px gap, starting at phase 0.
		DashPathEffect dashPathEffect = new DashPathEffect(new float[]{10,5}, 0);
		mOutlinePaint.setPathEffect(dashPathEffect);
		
		mRedPaint.setColor(Color.RED);
		mRedPaint.setStyle(Paint.Style.STROKE);
		createOverlayBitmap(w, h);

	}

	public void createOverlayBitmap(int w, int h) {
		// The old overlay is recycled before it is replaced, freeing its pixels right away.
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		overlayBitmap = ImageUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(overlayBitmap);
	}

	public void draw(Bitmap bm) {
		canvas.drawBitmap(bm, 0, 0, mOutlinePaint);
	}

	public void draw(Bitmap bm, int left, int top) {
		canvas.drawBitmap(bm, left, top, mOutlinePaint);
	}

	public Bitmap getCompositeBitmap() {
		return overlayBitmap;
	}

	/**
	 * The canvas still wraps the recycled bitmap, so createOverlayBitmap must run again before the
	 * next draw.
	 */
	public void clearBorderBitmap() {
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
	}

}
