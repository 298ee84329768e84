package com.fenvebex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, used in layouts and built in code. No font file is named anywhere, so it
 * keeps the TextView's own typeface.
 */
public class TTFTextView extends TextView {

	public TTFTextView(Context context) {
		super(context);
	}

	public TTFTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TTFTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
