/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader, keyed by URL. The cache holds up to a
 * quarter of the VM's maximum heap, and each entry is weighed by its byte count in kilobytes. When
 * the LRU cache evicts, removes or replaces a bitmap, that bitmap is added to a set of soft
 * references. Decoders can later take a bitmap of matching size from that set, and it is removed
 * from the set when handed out. getInstance lazily creates one shared instance, and only getBitmap
 * and putBitmap are synchronized.
 */
package com.valdedex.effects_sdk;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class BitmapLruCache implements ImageLoader.ImageCache {
	/**
	 * Maximum heap in kilobytes. For example, a 64 MB heap gives 65536 here and 16384 for
	 * cacheSize.
	 */
	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	int cacheSize;
	private static BitmapLruCache sInstance;
	
	static R1Logger logger = new R1Logger("BitmapLruCache");


	public BitmapLruCache() {
		// Field initializers run before this body, so maxMemory and mReusableBitmaps are already
		// set when the cache is built. cacheSize and sizeOf both use kilobytes, so the limit is a
		// quarter of the heap.
		cacheSize = maxMemory / 4;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Integer division, so a bitmap under 1024 bytes weighs 0 and does not count
				// toward the limit.
				return getBitmapSize(value) / 1024;
			}
			
			@Override
			protected void entryRemoved( boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				logger.info("Entry removed. Adding to Reusable set " + oldValue + "new " + newValue);
				// Removed bitmaps are kept for reuse only above API 11; on older devices they are
				// simply dropped.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
					if (oldValue != null)
						mReusableBitmaps.add(new SoftReference<Bitmap>(oldValue));
				}
			}
		};
	}
	
	/**
	 * Synchronized, so callers racing on first use still share one instance.
	 */
	public synchronized static BitmapLruCache getInstance() {
		if (sInstance == null) {
			sInstance = new BitmapLruCache();
		}
		
		return sInstance;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public int getBitmapSize(Bitmap bitmap) {
		// getByteCount exists from API 12 on. Before that, row bytes times height gives the same
		// total.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			return bitmap.getByteCount();
		}
		
		// Before API 12.
		return bitmap.getRowBytes() * bitmap.getHeight();
		
	}
	// Find a reusable bitmap that matches the decode options
	protected Bitmap getBitmapFromReusableSet(BitmapFactory.Options opt) {
		Bitmap bitmap = null;
		if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
			final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps
					.iterator();
			Bitmap item;

			while (iterator.hasNext()) {
				item = iterator.next().get();
				// Cleared references and immutable bitmaps are pruned from the set during the
				// scan, so the set shrinks as it is searched.
				if (null != item && item.isMutable()) {
					// Check to see it the item can be used for inBitmap
					if (canUseForInBitmap(item, opt)) {
						bitmap = item;

						// Remove from reusable set so it can't be used again
						iterator.remove();
						break;
					}
				} else {
					// Remove from the set if the reference has been cleared.
					iterator.remove();
				}
			}
		}
		
		// The match has already been taken out of the set, so a recycled bitmap is discarded and
		// the caller gets null.
		if (bitmap != null && bitmap.isRecycled()) return null;
		return bitmap;
	}
	
	protected Bitmap getBitmapFromReusableSet(int width, int height) {
		Bitmap bitmap = null;
		if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
			final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps
					.iterator();
			Bitmap item;

			while (iterator.hasNext()) {
				item = iterator.next().get();
				if (null != item && item.isMutable()) {
					// Check to see it the item can be used for inBitmap
					if (canUseForInBitmap(item, height, width)) {
						bitmap = item;

						// Remove from reusable set so it can't be used again
						iterator.remove();
						break;
					}
				} else {
					// Remove from the set if the reference has been cleared.
					iterator.remove();
				}
			}
		}
		
		if (bitmap != null && bitmap.isRecycled()) return null;
		return bitmap;
	}

	private static boolean canUseForInBitmap(Bitmap candidate, int height, int width) {
		return candidate.getWidth() == width
				&& candidate.getHeight() == height;
	}
	
	private static boolean canUseForInBitmap(
			Bitmap candidate, BitmapFactory.Options targetOptions) {
		// Target size after subsampling. For example, 4000x3000 with inSampleSize 4 needs a
		// 1000x750 candidate. outWidth, outHeight and a nonzero inSampleSize must be filled in
		// first.
		int width = targetOptions.outWidth / targetOptions.inSampleSize;
		int height = targetOptions.outHeight / targetOptions.inSampleSize;

		return candidate.getWidth() == width
				&& candidate.getHeight() == height;
	}

	/**
	 * Soft references let the garbage collector reclaim pooled bitmaps under memory pressure.
	 */
	HashSet<SoftReference<Bitmap>> mReusableBitmaps = new HashSet<SoftReference<Bitmap>>();
	private volatile android.support.v4.util.LruCache<String, Bitmap> mMemoryCache;

	@Override
	public synchronized Bitmap getBitmap(String url) {
		return mMemoryCache.get(url);
	}

	@Override
	public synchronized void putBitmap(String url, Bitmap bitmap) {
		// Removing first calls entryRemoved, which moves the old bitmap into the reusable set
		// before the new one is stored.
		if (mMemoryCache.get(url) != null) {
			// bitmap already in cache
			mMemoryCache.remove(url);
		}
		mMemoryCache.put(url, bitmap);
	}
	
	public void clearCache() {
		logger.info("Clearing cache " + mMemoryCache.size());
		// evictAll calls entryRemoved for each entry, so every cached bitmap moves to the reusable
		// set above API 11.
		mMemoryCache.evictAll();
	}
	
	public int getMemoryCacheSize() {
		return mMemoryCache.size();
	}
	
	public void removeBitmap(String url) {
		if (url != null) {
			mMemoryCache.remove(url);
		}
	}

}
