// Stand-in for the emojicon library's EmojiconTextView (com.rockerhieu.emojicon, not served): a TextView; the
// platform draws emoji characters itself.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

	public EmojiconTextView(Context context) {
		super(context);
	}

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
