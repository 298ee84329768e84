/*
 * Static helpers that decode, size and allocate Android bitmaps while keeping memory use down. A
 * caller first reads the image's bounds into BitmapFactory.Options, then getScale or
 * calculateInSampleSize picks a power-of-two sample size, and decodeStream performs the real
 * decode with it. The createBitmap overloads catch OutOfMemoryError, request garbage collection
 * and fall back to a bitmap from the shared BitmapLruCache or the SDK manager, so they can return
 * null. createScaledBitmap uses calculateDstRect to fit an image inside a target box while keeping
 * its aspect ratio.
 */
package com.valdedex.effects_sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

class ImageUtils {

	/* Maximum size to use when decoding bitmaps from files */
	public static final int MAX_IMAGE_SIZE = 1024;
	public static final int MIN_IMAGE_SIZE = 96;
	
	public static final String SOURCE_BITMAP = "source_bitmap";
	public static final String CROPPED_BITMAP = "cropped_bitmap";
	public static final String EFFECTED_BITMAP = "effected_bitmap";
	
	/**
	 * Halves each dimension until it fits and doubles a per-axis factor each time, then returns
	 * the smaller factor; e.g. 3000x2000 into 1024x1024 gives widthScale 4 (3000→1500→750) and
	 * heightScale 2 (2000→1000), so 2, and the width after sampling (1500) can still exceed its
	 * bound.
	 */
	public static int getScale(int original_width, int original_height, int max_width, int max_height) {
		int scale;
		int width_tmp = original_width;
        int height_tmp = original_height;
        if (height_tmp <= max_height && width_tmp <= max_width) {
        	// Image already fits within the bounds
        	scale = 2;
        } else {
        	int widthScale = 1, heightScale = 1;

            // Compute actual scale needed
            while (width_tmp > max_width){
                width_tmp /= 2;
                widthScale *= 2;
            }

            while (height_tmp > max_height){
                height_tmp /= 2;
                heightScale *= 2;
            }
	
	        // Use the smallest scaling needed
        	scale = Math.min(widthScale, heightScale);
        }
		return scale;
	}
	
	// Calculates the sample size needed to fit within MAX_IMAGE_SIZE
	public static int calculateInSampleSize(BitmapFactory.Options options) {
		// Stays 1, meaning no subsampling, unless a side exceeds MAX_IMAGE_SIZE; options must
		// already hold outWidth and outHeight from a bounds-only decode.
		int scale = 1;
		
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > MAX_IMAGE_SIZE || width > MAX_IMAGE_SIZE) {
        	// Scale by two each iteration so sample size is power of two
        	scale = getScale(options.outWidth, options.outHeight, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
        }
	    return scale;
	}
	
	/**
     * Try and add a bitmap to be used in inBitmap
     *
     * @param options BitmapFactory.Options with out* options populated (eg. by inJustDecodeBounds)
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void addInBitmapOptions(BitmapFactory.Options options, BitmapLruCache cache) {
        // inBitmap only works with mutable bitmaps so force the decoder to
        // return mutable bitmaps.
        options.inMutable = true;

        // Without a cache the options are only made mutable and the decoder allocates a new
        // bitmap.
        if (cache != null) {
            // Try and find a bitmap to use for inBitmap
            Bitmap inBitmap = cache.getBitmapFromReusableSet(options);
            
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }
    }
	
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight) {
	    try {
	    	Rect srcRect = new Rect(0, 0, unscaledBitmap.getWidth(),
	          unscaledBitmap.getHeight());
	        Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(),
	          unscaledBitmap.getHeight(), dstWidth, dstHeight);
          
	        Bitmap scaledBitmap = Bitmap.createBitmap(
	                dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(scaledBitmap);
	        // FILTER_BITMAP_FLAG applies bilinear filtering, which smooths the downscaled result.
	        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
	        // If allocation or drawing runs out of memory, this swap is skipped and the caller
	        // gets the unscaled input back.
	        unscaledBitmap = scaledBitmap;
	    } catch(OutOfMemoryError e) {
	    }

	    return unscaledBitmap;
	}
	
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap bitmap = null;
	    try {
	      bitmap = Bitmap.createBitmap(width, height, config);
	    } catch(OutOfMemoryError e) {
	      // Asks the VM to collect garbage before reusing a cached bitmap of the same size, which
	      // may also be null.
	      System.gc();
	      bitmap = BitmapLruCache.getInstance()
	            .getBitmapFromReusableSet(width, height);
	    }
	    return bitmap;
	}
	
	public static Bitmap createBitmap(String path) {
		Bitmap bitmap = null;
		
	    try {
	      bitmap = BitmapFactory.decodeFile(path);
	    } catch(OutOfMemoryError e) {
	      System.gc();
	      // The fallback loads a scaled-down copy from the SDK manager instead of the full-size
	      // file.
	      bitmap = R1PhotoEffectsSDK.getManager().getScaledBitmap(path);
	    }
	    return bitmap;
	}
	
	public static Bitmap createBitmap(String path, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		
	    try {
	      bitmap = BitmapFactory.decodeFile(path, options);
	    } catch(OutOfMemoryError e) {
	      System.gc();
	      bitmap = BitmapLruCache.getInstance()
	            .getBitmapFromReusableSet(options);
	    }
	    return bitmap;
	}
	
	public static Rect calculateDstRect(int srcWidth, int srcHeight,
	    int dstWidth, int dstHeight) {
	    float srcAspect = (float)srcWidth / (float)srcHeight;
	    float dstAspect = (float)dstWidth / (float)dstHeight;

	    // A wider source is fitted to the full target width, otherwise to the full height; e.g.
	    // 400x200 (aspect 2.0) into 100x100 (aspect 1.0) gives 100x50.
	    if (srcAspect > dstAspect) {
	      return new Rect(0, 0, dstWidth, (int)(dstWidth / srcAspect));
	    } else {
	      return new Rect(0, 0, (int)(dstHeight * srcAspect), dstHeight);
	    }
	  }
	
	public static Bitmap decodeStream(InputStream is, BitmapFactory.Options options, int width, int height)
			throws OutOfMemoryError, IOException {
		
		int scale = 1;
		
		// If target image is larger than maximum size then downscale
        if (options.outHeight > height || options.outWidth > width) {
        	scale = ImageUtils.getScale(options.outWidth, options.outHeight, width, height);
        }
        
        Bitmap bitmap = null;

        // Switching off bounds-only mode makes this call decode pixels rather than just fill in
        // the dimensions.
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        
        bitmap = BitmapFactory.decodeStream(is, null, options);
        
        return bitmap;
	}
	
	public static int convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = metrics.density * dp;
		
		// Adding 0.5 before truncating rounds positive values to the nearest pixel; e.g. density
		// 2.0 and 10.3dp give 20.6, then 21.1, then 21.
		return (int)(px + 0.5f);
	}
}
