package com.fenvebex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's edit text, used in layouts. No font file is named anywhere, so it keeps the
 * EditText's own typeface.
 */
public class TTFEditText extends EditText {

	public TTFEditText(Context context) {
		super(context);
	}

	public TTFEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TTFEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
