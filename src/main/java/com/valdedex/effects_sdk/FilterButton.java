/*
 * A filter thumbnail button that stays hidden until the filter has rendered its preview. The first
 * onDraw starts the filter on the given bitmap, and the success callback puts the result into the
 * image, wires up the click listener and makes the button visible. If the filter fails, the
 * failure is logged and the button stays gone.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

class FilterButton extends ProgressButton {

    static R1Logger logger = new R1Logger("FilterButton");


    protected ImageFilter mFilter;
    protected Item mFilterItem;

    public FilterButton (final Context context, final Bitmap bm, final Item filterItem,
                         final ImageFilter filter, final OnClickListener clickListener)
    {
        super(context, filter.mName, filterItem.pack.product_id, filterItem,clickListener);

        selectedFrameLayout.setVisibility(View.INVISIBLE);
        // Source image for the preview; freeBitmap drops this reference.
        imageBitmap = bm;
        mFilterItem = filterItem;
        mFilter = filter;
        // Ensures onDraw runs, since that is where the preview render starts.
        setWillNotDraw(false);
    }

    /**
     * Guards onDraw so the filter is applied once, not on every redraw.
     */
    private boolean mRenderStarted;

    @Override
    public void onDraw(Canvas canvas) {
        if (!mRenderStarted) {
            // Hidden until the preview exists; on failure it never becomes visible again.
            setVisibility(View.GONE);
            // Renders at the source width; the null is passed as the passback object, which the
            // callback ignores.
            mFilter.apply(imageBitmap, null, imageBitmap.getWidth(), new ImageFilter.Callback() {
                @Override
                public void onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE type) {
                    logger.warn("Filter failed for " + mFilterItem.name + " removing button" + "with type " + type);
                }

                @Override
                public void onFilterDone(Bitmap bm, Object passback) {
                    // The click listener is attached only after a successful render.
                    setOnClickListener(clickListener);
                    image.clearAnimation();
                    image.setImageBitmap(bm);
                    selectedFrameLayout.setVisibility(View.VISIBLE);
                    FilterButton.this.setVisibility(View.VISIBLE);
                }
            });
            // Set right after queuing, so the redraws caused by the visibility changes do not
            // apply the filter again.
            mRenderStarted = true;
        }
        super.onDraw(canvas);
    }


    public void freeBitmap() {
        imageBitmap = null;
    }

    public void setFilterSelected(boolean select) {
        this.setSelected(select);
    }

}
