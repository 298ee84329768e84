/*
 * A tile for a whole pack that reacts to its own pack's download starting and finishing. It
 * registers on the shared event bus, so every button receives every pack's events, and each
 * handler filters by packId. When a download begins, the corner badge becomes a download animation
 * and clicks are disabled. When it finishes, clicks are restored, the thumbnail is loaded with a
 * per-type fallback, and the badge is removed once the pack no longer needs it. The button
 * unregisters from the bus once no further events are expected.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.squareup.otto.Subscribe;

import java.io.File;

class PackButton extends ProgressButton {

    /**
     * Records that a download started for this pack. This lets onPackDownloaded unregister
     * afterwards even when the pack isn't auto-downloaded.
     */
    private boolean onPackBeginDownloadCalled = false;
    R1Logger logger = new R1Logger("Pack button");

    public PackButton(Context context, Pack pack, View.OnClickListener clickListener) {
        super(context, pack.name, pack.product_id, pack, clickListener);
        // Stores the Pack as the view tag so onPackDownloaded can read it back.
        setTag(pack);
        BusProvider.getInstance().register(this);
    }

    @Subscribe
    public void onPackDownloaded(Events.PackDownloaded event) {
        if (packId.equals(event.packId)) {
            // Restores the clicks that showProgressContainer or showDownloadContainer cleared.
            setOnClickListener(clickListener);

            if (buttonData.getThumbUrl() != null) {
                // Resolves the thumbnail URL to the locally stored asset file under this packId.
                File file = EffectsAssetManager.getInstance().assetFileFromUri(packId, Uri.parse(buttonData.getThumbUrl()));
                imageBitmap = ImageUtils.createBitmap(file.getAbsolutePath());

                // if bitmap is not found loading a default thumbnail for the pack type
                if (imageBitmap == null) {
                    // Each stage of this flag chain only runs when no earlier stage matched.
                    // FILTERS gives default_filter and STICKER gives default_thumb_dark. BORDER
                    // gives default_border for items and default_pack for packs. Every other type
                    // gives default_text: a DRAW pack, for example, passes all three stages and
                    // ends on default_text.
                    boolean packFlag = false;
                    if (buttonData instanceof Item) {
                        if ((((Item)buttonData).pack.type == Pack.TYPE.FILTERS)) {
                            imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_filter);
                            packFlag = true;
                        }
                    }

                    if ((buttonData instanceof Pack) && (((Pack)buttonData).type == Pack.TYPE.FILTERS)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_filter);
                        packFlag = true;
                    }

                    if (packFlag) {
                        packFlag = false;
                        // Do Nothing for filters
                    } else if ((buttonData instanceof Item) && (((Item)buttonData).pack.type == Pack.TYPE.STICKER)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);
                        packFlag = true;
                    } else if ((buttonData instanceof Pack) && (((Pack)buttonData).type == Pack.TYPE.STICKER)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);
                        packFlag = true;
                    }

                    if (packFlag) {
                        packFlag = false;
                        // do nothing for stickers
                    } else if ((buttonData instanceof Item) && (((Item)buttonData).pack.type == Pack.TYPE.BORDER)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_border);
                        packFlag = true;
                    } else if ((buttonData instanceof Pack) && (((Pack)buttonData).type == Pack.TYPE.BORDER)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_pack);
                        packFlag = true;
                    }

                    if (packFlag) {
                        packFlag = false;
                        // Do Nothing for Boarders
                    } else {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_text);
                    }
                }
                // Stops any progress spin started by showProgressContainer before the thumbnail is
                // shown.
                image.clearAnimation();
                image.setImageBitmap(imageBitmap);
            }

            // This is the Pack stored as the tag in the constructor.
            Pack pack = ((Pack) this.getTag());

            // the corner badge stays while a paid pack or a manual-download pack is not downloaded yet
            if (cornerBitmapView != null
                    && !(pack.paid && !pack.downloaded)
                    && !(!pack.paid && !pack.auto_download && !pack.downloaded)) {
                removeView(cornerBitmapView);
            }
            // A manual pack that finishes without a begin event stays registered, so it can still
            // receive later begin and finish events.
            if (pack.auto_download || onPackBeginDownloadCalled)
                BusProvider.getInstance().unregister(this);
        }
    }

    public void freeBitmap() {
        // Only drops this reference; the bitmap is not recycled here.
        this.imageBitmap = null;
    }

    @Subscribe
    public void onPackBeginDownload(Events.PackBeginDownload event) {
        // Clears the badge image so that only the download animation set as its background shows.
        // The flag set here lets the finish handler unregister.
        if (packId.equals(event.packId)) {
            if (cornerBitmapView != null) {
                cornerBitmapView.setImageDrawable(null);
            }
            showDownloadContainer();
            onPackBeginDownloadCalled = true;
        }
    }
}
