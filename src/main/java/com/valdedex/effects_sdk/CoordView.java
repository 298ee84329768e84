/*
 * A debug overlay view that draws red crosshair lines through its center. It also labels pixel
 * positions every 40 px along the top edge and down the left edge.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

class CoordView extends View {

	protected Paint mBluePaint, mRedPaint, mWhitePaint, mRedTextPaint;
	public static final int INCREMENT = 40;

	public CoordView(Context context) {
		super(context);
		init();
	}

	public CoordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CoordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mRedPaint = new Paint();
		mRedPaint.setStrokeWidth(UIHelper.toPx(getContext(), 2.0f));
		mRedPaint.setColor(Color.RED);
		mRedPaint.setStyle(Paint.Style.STROKE);

		mBluePaint = new Paint();
		mBluePaint.setColor(Color.BLUE);

		mWhitePaint = new Paint();
		mWhitePaint.setColor(Color.WHITE);
		
		mRedTextPaint = new Paint();
		mRedTextPaint.setColor(Color.RED);
		mRedTextPaint.setTextSize(18);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// Integer halves, so a width of 1081 puts the vertical line at x 540.
		canvas.drawLine(width / 2, 0, width / 2, height, mRedPaint);
		canvas.drawLine(0, height / 2, width, height / 2, mRedPaint);

		for (int i = INCREMENT; i <= width; i += INCREMENT) {
			// Baseline 18 equals the text size, so the labels sit just inside the top edge. They
			// start at 40 and include the width itself when it is a multiple of 40.
			canvas.drawText(String.valueOf(i), i, 18, mRedTextPaint);
		}
		
		for (int i = INCREMENT; i <= height; i += INCREMENT) {
			// Labels are 8 px from the left edge with their baseline at each multiple of 40.
			canvas.drawText(String.valueOf(i), 8, i, mRedTextPaint);
		}
	}
}
