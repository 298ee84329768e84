package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.squareup.otto.Subscribe;

import java.io.File;

/** A button representing an item in a pack such as a filter name or sticker */
class ItemButton extends ProgressButton{

    public ItemButton(Context context,
                      Item item,
                      View.OnClickListener changeListener) {
        // Only filter, border and text items show their name as a label. Other types get an empty
        // one.
        super(context,
              (item.pack.type == Pack.TYPE.FILTERS ||
               item.pack.type == Pack.TYPE.BORDER  ||
               item.pack.type == Pack.TYPE.TEXT) ? item.name : "", 
              item.pack.product_id,
              item, changeListener);
        /* 0. Set tag to keep item reference */
        setTag(item);
        /* 1. Its the text backed by a font file, querry the file uri and check if its there already */
        if(item.font_file != null) {
        	File maybe = EffectsAssetManager.getInstance().assetFileFromUri(packId, Uri.parse(((Item)buttonData).font_file));
        	// File.length() is 0 for a missing file as well as an empty one, so either case marks
        	// the pack as not downloaded, before the hasAllAssets check below.
        	if(maybe.length() == 0) {
        		// Does not exist yet, mark the pack assets as not downloaded
        		logger.info("Font file to be downloaded" + item.font_file);
        		((Item)buttonData).pack.assetsDownloaded = false;
        	}
        }
        
        // If this item has not already had its assets downloaded
        // we need a way to update the image when that is done
        if(!item.hasAllAssets()) {
        	// Stays registered until a download event for this pack arrives.
        	BusProvider.getInstance().register(this);
        }
    }
    /** Listens for a pack download event and updates the button */
    @Subscribe 
    public void onPackDownloaded(Events.PackDownloaded event) {
        if(packId.equals(event.packId)){
        	setOnClickListener(clickListener);
            if (buttonData.getThumbUrl() != null) {
      	    	File localFile = EffectsAssetManager.getInstance().assetFileFromUri(packId, Uri.parse(buttonData.getThumbUrl()));
      	    	imageBitmap = ImageUtils.createBitmap(localFile.getAbsolutePath());
    				// A missing or undecodable thumbnail falls back to a default for the pack
    				// type. Unlisted types use default_draw.
    				if(imageBitmap == null) {
    					if(((Item)buttonData).pack.type == Pack.TYPE.FILTERS) {
	    					imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_filter);
    					} else if(((Item)buttonData).pack.type == Pack.TYPE.STICKER) {
    						imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);
	    				} else if(((Item)buttonData).pack.type == Pack.TYPE.BORDER) {
	    					imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_border);
	    				} else if(((Item)buttonData).pack.type == Pack.TYPE.TEXT) {
	    					imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_text);
	    				} else {
	    					imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_draw);
	    				}
    				}
      	    	image.clearAnimation();
      	    	image.setImageBitmap(imageBitmap);
            }

            // avoid receiving other downloaded events for this packid
            BusProvider.getInstance().unregister(this);
        }
    }

    /**
     * Nulling the field after recycle makes a second call do nothing.
     */
    public void freeBitmap() {
      if(imageBitmap != null) {
        imageBitmap.recycle();
      }
      imageBitmap = null;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }
}
