package com.valdedex.effects_sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The tray that slides up over the tabs with a pack's items. The layout gives its handle and content.
 */
class ViaSlidingDrawer extends SlidingDrawer {

    public ViaSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
