/*
 * A custom view that draws a swatch of the current color at the top-left and a gradient strip
 * below it. Tapping the swatch cycles the strip through four modes: the full hue spectrum, the
 * selected color fading to white, to black, and to transparent. Pressing or dragging over the
 * strip maps the touch's vertical position to a color interpolated between the gradient stops and
 * shows it in the swatch. Lifting the finger commits that color to selectedColor.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

	private Paint mPaint;
	private Paint mRectPaint;
	private Rect mSelectedRect;
	private Rect mChooserRect;
	private int[] mColors;
	private int selectedColor = 0xFFFF0000;
	private int colorPickerWidth;
	private int colorSelectorWidth;
	private int colorPickerHeight;
	private int pickerSelectorSpace;
	private int HORIZONTAL_PADDING = 10;
	private boolean isHueSelected;
	private boolean isLightColorSelected;
	private boolean isDarkColorSelected;
	private boolean isTransparentColorSelected;

	public ColorPicker(Context context) {
		super(context);

		// Only this constructor skips init inside the layout editor; the other two always run it.
		if (!this.isInEditMode()) {
			init();
		}
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Scales by densityDpi/160 and truncates; for example, 20 at 480 dpi gives 60 px.
	 */
	public int convertDpToPixel(float dp) {
		float density = getResources().getDisplayMetrics().densityDpi;
		float px = dp * (density / 160f);
		return (int) px;
	}

	public void init() {
		mColors = new int[] { 0xFFFF0000, // red
				0xFFFF00FF, // magenta
				0xFF0000FF, // blue
				0xFF00FFFF, // cyan
				0xFF00FF00, // green
				0xFFFFFF00, // yellow
				0xFFFF0000 // red
		};

		// Intetialize the width and height for the views

		colorPickerWidth = convertDpToPixel(getResources().getDimension(
				R.dimen.color_picker_width));
		colorPickerHeight = convertDpToPixel(getResources().getDimension(
				R.dimen.color_picker_height));
		colorSelectorWidth = convertDpToPixel(getResources().getDimension(
				R.dimen.color_selector_width));
		pickerSelectorSpace = convertDpToPixel(getResources().getDimension(
				R.dimen.picker_selector_spacing));

		/**
		 * Try to put mSelectedRect on top and pallete below
		 */

		Shader s = new LinearGradient(0, colorPickerWidth + pickerSelectorSpace, colorPickerWidth,
				colorPickerWidth + pickerSelectorSpace + colorPickerHeight, mColors, null, Shader.TileMode.CLAMP);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(s);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(32);

		mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRectPaint.setColor(selectedColor);
		mRectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mRectPaint.setStrokeWidth(32);

		// Swatch is a square at the origin; the strip starts below it after the spacing and is
		// colorPickerHeight tall.
		mSelectedRect = new Rect(0, 0, colorSelectorWidth, colorSelectorWidth);
		mChooserRect = new Rect(0, colorSelectorWidth + pickerSelectorSpace, colorPickerWidth, colorSelectorWidth
				+ pickerSelectorSpace + colorPickerHeight);

		isHueSelected = true;
	}

	public void setShadeOnPicker(int[] colors) {
		Shader s = new LinearGradient(0, colorPickerWidth + pickerSelectorSpace, colorPickerWidth,
				colorPickerWidth + pickerSelectorSpace + colorPickerHeight, colors, null, Shader.TileMode.CLAMP);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(s);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(32);

		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the incoming measure specs and always reports a fixed size built from the same
		// dimension resources.
		setMeasuredDimension(
				HORIZONTAL_PADDING
						+ convertDpToPixel(getResources()
								.getDimension(R.dimen.color_picker_width)),
				convertDpToPixel(getResources().getDimension(R.dimen.picker_selector_spacing)) +
						convertDpToPixel(getResources().getDimension(R.dimen.color_picker_width))
						+ convertDpToPixel(getResources().getDimension(
				R.dimen.color_picker_height)));

	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(mSelectedRect, mRectPaint);
		canvas.drawRect(mChooserRect, mPaint);
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	private void switchSelectionFlags() {
		// Cycles hue, light, dark, transparent, then back to hue. init sets hue, so exactly one
		// flag is true at a time.
		if (isHueSelected) {
			isHueSelected = false;
			isLightColorSelected = true;
		} else if (isLightColorSelected) {
			isLightColorSelected = false;
			isDarkColorSelected = true;
		} else if (isDarkColorSelected) {
			isDarkColorSelected = false;
			isTransparentColorSelected = true;
		} else if (isTransparentColorSelected) {
			isTransparentColorSelected = false;
			isHueSelected = true;
		}
	}

	public void fillRectWithColors() {
		if (isHueSelected) {
			mColors = new int[] { 0xFFFF0000, // red
					0xFFFF00FF, // magenta
					0xFF0000FF, // blue
					0xFF00FFFF, // cyan
					0xFF00FF00, // green
					0xFFFFFF00, // yellow
					0xFFFF0000 // red
			};

		} else if (isLightColorSelected) {
			// The two-stop modes start from the last committed color, so the shades follow
			// whatever was picked on ACTION_UP.
			mColors = new int[] { selectedColor, 0xFFFFFFFF //white
			};

		} else if (isDarkColorSelected) {
			mColors = new int[] { selectedColor, 0xFF000000 //black
			};
		} else if (isTransparentColorSelected) {
			mColors = new int[] { selectedColor, 0x00FFFFFF //transparent
			};
		} else {
			mColors = new int[] { 0xFFFF0000, // red
					0xFFFF00FF, // magenta
					0xFF0000FF, // blue
					0xFF00FFFF, // cyan
					0xFF00FF00, // green
					0xFFFFFF00, // yellow
					0xFFFF0000 // red
			};
		}

		setShadeOnPicker(mColors);

	}

	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}

	private int mapPositionToColor(int y) {
		// Segment height is the strip height divided by the number of gradient intervals. With the
		// 7 hue stops and a 300 px strip, that is 6 segments of 50 px. A two-stop mode has a
		// single segment.
		int segment =  colorPickerHeight / (mColors.length - 1);
		// Touches outside the strip, such as on the swatch, keep the current committed color.
		if(y < mChooserRect.top || y > mChooserRect.bottom) {
			return selectedColor;
		}
		
		// Defaults to the last interval so that the rows left over by the integer division, and
		// the bottom edge, still map to a color.
		int n = mColors.length - 2;
		for (int i = 0; i < mColors.length - 1; i++) {
			if (y < mChooserRect.top + (i + 1) * segment) {
				n = i;
				break;
			}
		}
		
		// Fraction through the segment, capped at 1. With top 100, segment 50 and y 175, n is 1
		// and p is 0.5, giving the midpoint of magenta and blue, argb(255,128,0,255).
		float p = Math.min(1f, (float) (y - mChooserRect.top - n * segment) / segment);
		int c0 = mColors[n];
		int c1 = mColors[n + 1];
		
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);
		
		return Color.argb(a, r, g, b);
	}
	
	private int ave (int s, int d, float p){
		// Linear interpolation of one channel, rounded to the nearest integer.
		return s + Math.round(p * (d-s));
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event){
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_DOWN:
			// After the mode switch, the mapping below uses the new stops. The swatch sits above
			// the strip, so the preview shows the committed color.
			if(mSelectedRect.contains(x, y)) {
				switchSelectionFlags();
				fillRectWithColors();
			}
		
			// Preview only; selectedColor changes on ACTION_UP.
			mRectPaint.setColor(mapPositionToColor(y));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			setSelectedColor(mapPositionToColor(y));
			break;

		case MotionEvent.ACTION_MOVE:
			mRectPaint.setColor(mapPositionToColor(y));
			invalidate();
			break;
		}
		
		// Always consumes the event so the view keeps receiving the MOVE and UP that follow a
		// DOWN.
		return true;
	}
}
