/*
 * A draw-item button that tags itself with its item and clears its image reference when freed. It
 * hands a pack-download event to the base handler only when the event's pack id equals its own.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.squareup.otto.Subscribe;

class DrawButton extends ItemButton {

    public DrawButton(Context context, Item drawItem, View.OnClickListener onClickListener, Bitmap blankBitmap) {
        super(context, drawItem, onClickListener);
        // The item is kept as the view tag so it can be read back from the view.
        setTag(drawItem);
    }



    @Override
    public void freeBitmap() {
        this.imageBitmap = null;
    }

    @Override
    @Subscribe
    public void onPackDownloaded(Events.PackDownloaded event) {

        // Events for other packs are ignored.
        if (event.packId.equals(this.packId)) {
            logger.info(" Draw: Draw Pack Id is " + this.packId + "Thumb " + this.buttonData.getThumbUrl()
                    + "event pack id " + event.packId);
            super.onPackDownloaded(event);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }
}
