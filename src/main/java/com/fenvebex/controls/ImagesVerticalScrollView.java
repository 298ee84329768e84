/*
 * Shows a profile's images as a vertical stack of full-height pages inside a ScrollView and moves
 * one page at a time on vertical flings. setFeatureItems must run before any loading or gesture
 * handling, because it sets the items, the profile, the view ids and the gesture detector. Each
 * image view's id is its page index and its wrapper's id is that index plus 1000, while blur
 * overlays are keyed by the item value. A fling moves mActiveFeature, scrolls to it, reloads that
 * page through LoadHighResolution and notifies the page-change listener. Taps the detector does
 * not consume are sorted into single and double clicks by timing.
 */
package com.fenvebex.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ImagesVerticalScrollView extends ScrollView {
	/**
	 * Minimum vertical travel in pixels between the fling's down and up points for onFling to turn
	 * a page.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	/**
	 * Minimum vertical fling speed, in pixels per second as GestureDetector reports it; slower
	 * flings fall through and return false.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	private Context _Context = null;
	private ArrayList mItems = null;
	private GestureDetector mGestureDetector;
	/**
	 * Index of the page shown; only onFling changes it, and it is passed to the click and
	 * page-change listeners.
	 */
	private int mActiveFeature = 0;
	/**
	 * Page for which a change was last handled, so a fling that stays on the same page (as at
	 * either end) triggers no reload or callback.
	 */
	private int mLastFeature = 0;

	/**
	 * Time in milliseconds of the previous unconsumed ACTION_UP, compared with the next one to
	 * spot a double click.
	 */
	private long lastPressTime = 0;
	private final long DOUBLE_PRESS_INTERVAL = 300;
	/**
	 * Set by a second tap within the interval and read later by the delayed single-click message.
	 */
	boolean mHasDoubleClicked = false;
	/**
	 * Number of pages built by setFeatureItems and the id for the next image view, so image ids
	 * run from 0 to this value less 1.
	 */
	private int ImageViewCounter = 0;

	private HashMap<String, Object> _Profile = null;
	private boolean IsInHighMode = false;

	/**
	 * The page that shows the high-resolution image. Pages are found by view id and their images
	 * by their mItems value.
	 */
	private int _CurrentHighresolutionImage = 0;

	/**
	 * Passed to the cache loaders with each load; setProgressView casts its argument, so a view
	 * that is not a ProgressBar throws ClassCastException there.
	 */
	private ProgressBar _ProgressView = null;
	private OnPageChangedListener pageChangedListener = null;
	private OnPageClickedListener pageClickedListener = null;
	private OnImageLoadedListener imageLoadedListener = null;

	public ImagesVerticalScrollView(Context context) {
		super(context);
		_Context = context;
	}

	public ImagesVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_Context = context;
	}

	public ImagesVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_Context = context;
	}

	public int ActiveFeature() {
		return mActiveFeature;
	}

	public void setProgressView(View v) {
		_ProgressView = (ProgressBar) v;
	}

	public void setOnPageChangedListener(OnPageChangedListener l) {
		pageChangedListener = l;
	}

	public void setOnPageClickedListener(OnPageClickedListener l) {
		pageClickedListener = l;
	}

	public void setOnImageLoadedListener(OnImageLoadedListener l) {
		imageLoadedListener = l;
	}

	public void Destroy() {
		LinearLayout internalWrapper = new LinearLayout(getContext());
		internalWrapper.removeAllViews();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops every page, so setFeatureItems must run again before the view can show images
		// anew.
		removeAllViews();
	}

	// Blur overlays use the image id + 2000, their message text the image id + 2100.
	private void UnBlur(int pos) {
		try {
			// Nothing is done while the counter is zero or below; any failure, such as no overlay
			// with this id, is logged by the catch and swallowed.
			if (CommonBase.GetUnblurCounter() > 0) {
				FrameLayout floMessage = (FrameLayout) findViewById(pos + 2000);
				floMessage.setVisibility(View.GONE);
				floMessage.getTag().toString();
				CommonBase.CurrentCache.UnblurSave(floMessage.getTag().toString());
				// The image view's id is its page index: its wrapper's id less 1000.
				ImageView imv = (ImageView) findViewById(((View) floMessage.getParent()).getId() - 1000);
				CommonBase.CurrentCache.LoadProfileImage("imagefull", pos, _Profile, imv, null);
				pageChangedListener.OnPageChanged(mActiveFeature);
			}

		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}


	/**
	 * Reloads the previously recorded page as a thumbnail, then loads page pos with the two-step
	 * loader. Page pos is blurred only when blurring is on, pos is past CommonBase.BLURINDEX and
	 * the cache reports that it needs a blur. Both views are emptied before their loads start.
	 */
	public void LoadHighResolution(int pos) {
		try {
			Log.i("IMAGEVERTICALSCROLL", "LoadHighResolution at " + String.valueOf(pos));
			ImageView cimv = (ImageView) findViewById(_CurrentHighresolutionImage);
			if (cimv != null) {
				cimv.destroyDrawingCache();
				cimv.setImageDrawable(null);
			}
			CommonBase.CurrentCache.LoadProfileImage("imagethumb", Integer.parseInt(mItems.get(_CurrentHighresolutionImage).toString()), _Profile, cimv, _ProgressView);
			ImageView imv = (ImageView) findViewById(pos);
			imv.destroyDrawingCache();
			imv.setImageDrawable(null);
			boolean z = CommonBase.BLURRING && pos > CommonBase.BLURINDEX && CommonBase.CurrentCache.NeedsBlur(imv.getTag().toString(), Integer.parseInt(mItems.get(pos).toString()));
			CommonBase.CurrentCache.LoadTwoStepProfileImage("imagethumb", Integer.parseInt(mItems.get(pos).toString()), _Profile, imv, _ProgressView, z);
			// Recorded last, so if any step above throws, the previous page stays recorded for the
			// next call.
			_CurrentHighresolutionImage = pos;
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	/**
	 * Starts at 1 because setFeatureItems already loads the first item; the first exception ends
	 * the loop and is logged.
	 */
	public void StartLoadingHighResolutions() {
		try {
			if (mItems != null) {
				ImageView imv;
				for (int i = 1; i < mItems.size(); i++) {
					int pos = Integer.parseInt(mItems.get(i).toString());
					imv = (ImageView) findViewById(pos);
					boolean z = CommonBase.BLURRING && pos > CommonBase.BLURINDEX && CommonBase.CurrentCache.NeedsBlur(imv.getTag().toString(), Integer.parseInt(mItems.get(pos).toString()));
					CommonBase.CurrentCache.PreloadProfileImage("imagefull", Integer.parseInt(mItems.get(pos).toString()), _Profile);
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog("ImagesVerticalScrollView", e);
		}
	}


	public void UpdateBlurMessages() {
		try {
			for (int i = 1; i < ImageViewCounter; i++) {
				TextView view = (TextView) findViewById(Integer.parseInt(mItems.get(i).toString()) + 2100);
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}


	public void RemoveImages() {
		// Empties pages 1 onward; page 0 keeps its image, and an id with no view is skipped.
		for (int i = 1; i < ImageViewCounter; i++) {
			ImageView imv = (ImageView) findViewById(i);
			if (imv != null) {
				imv.destroyDrawingCache();
				imv.setImageDrawable(null);
			}
		}
	}


	private void LoadImage(int pos) {
		for (int i = 1; i < ImageViewCounter; i++) {
			if (i != pos) {
				ImageView imv = (ImageView) findViewById(i);
				imv.destroyDrawingCache();
				imv.setImageDrawable(null);
			}
		}
		ImageView imv = (ImageView) findViewById(pos);
		boolean z = CommonBase.BLURRING && pos > CommonBase.BLURINDEX && CommonBase.CurrentCache.NeedsBlur(imv.getTag().toString(), pos);
		CommonBase.CurrentCache.LoadTwoStepProfileImage("imagethumb", Integer.parseInt(mItems.get(pos).toString()), _Profile, imv, _ProgressView, z);
	}


	/**
	 * Builds one page per element of items, each parsed from its string form as an integer, so a
	 * non-numeric element throws NumberFormatException to the caller. The profile must map
	 * "identifier" to a value, which becomes each image's tag.
	 */
	public void setFeatureItems(ArrayList items, HashMap<String, Object> profile, boolean vertical) {
		// Page height is the screen height less 71 times the density; for a 1920-pixel screen at
		// density 3 that is 1920 - 213 = 1707 pixels.
		float totalHeight = CommonBase.DevicePixelHeight - (46 * CommonBase.DevicePixelDensity + 25 * CommonBase.DevicePixelDensity);
		_Profile = profile;
		// A ScrollView accepts only one direct child, so old pages are cleared before the new
		// wrapper is added, and the ids count from the first page again.
		removeAllViews();
		ImageViewCounter = 0;
		LinearLayout internalWrapper = new LinearLayout(getContext());
		internalWrapper.setId(999);
		internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		internalWrapper.setOrientation(LinearLayout.VERTICAL);
		addView(internalWrapper);
		mItems = items;
		// With no items a single placeholder page with id 0 is built, so ImageViewCounter ends at
		// 1 and the loops that start at 1 do nothing.
		if (mItems.size() == 0) {
			FrameLayout flo = new FrameLayout(getContext());
			FrameLayout.LayoutParams vp_flo = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, Math.round(totalHeight));
			flo.setLayoutParams(vp_flo);
			FrameLayout.LayoutParams vp_img = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			vp_img.gravity = Gravity.CENTER_VERTICAL;
			ImageView imageView = new ImageView(getContext());
			imageView.setLayoutParams(vp_img);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setTag(profile.get("identifier").toString());
			imageView.setImageResource(R.drawable.noimage_high);
			imageView.setId(ImageViewCounter);
			ImageViewCounter++;
			flo.addView(imageView);
			internalWrapper.addView(flo);
		} else {
			for (int i = 0; i < items.size(); i++) {
				FrameLayout floWrapper = new FrameLayout(getContext());
				floWrapper.setId(ImageViewCounter + 1000);
				FrameLayout floInner = new FrameLayout(getContext());
				FrameLayout.LayoutParams vp_flo = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, Math.round(totalHeight));
				floWrapper.setLayoutParams(vp_flo);
				floInner.setLayoutParams(vp_flo);
				FrameLayout.LayoutParams vp_img = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				vp_img.gravity = Gravity.CENTER_VERTICAL;
				ImageView imageView = new ImageView(getContext());
				imageView.setLayoutParams(vp_img);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setTag(profile.get("identifier").toString());
				imageView.setId(ImageViewCounter);
				ImageViewCounter++;
				boolean needsBlur = false;
				// Pages up to CommonBase.BLURINDEX are never blurred, whatever the cache reports.
				if (CommonBase.BLURRING && i > CommonBase.BLURINDEX && CommonBase.CurrentCache.NeedsBlur(profile.get("identifier").toString(), Integer.parseInt(items.get(i).toString())))
					needsBlur = true;
				// Only the first page uses the two-step loader and may be blurred; later pages
				// load unblurred as thumbnails until LoadHighResolution reaches them.
				if (i == 0)
					CommonBase.CurrentCache.LoadTwoStepProfileImage("imagethumb", Integer.parseInt(items.get(i).toString()), profile, imageView, _ProgressView, needsBlur);
				else
					CommonBase.CurrentCache.LoadProfileImage("imagethumb", Integer.parseInt(items.get(i).toString()), profile, imageView, _ProgressView, false);
				floInner.addView(imageView);
				floWrapper.addView(floInner);
				if (needsBlur) {
					FrameLayout floMessage = new FrameLayout(getContext());
					// The overlay is keyed by the item value, not the page index, and its tag
					// holds "identifier:item" so the click handler can recover that value.
					floMessage.setId(Integer.parseInt(items.get(i).toString()) + 2000);
					FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					llp.gravity = Gravity.CENTER;
					floMessage.setLayoutParams(llp);
					floMessage.setBackgroundResource(R.drawable.dialog_round);
					floMessage.setTag(profile.get("identifier").toString() + ":" + items.get(i).toString());
					TextView txv = new TextView(getContext());
					txv.setGravity(Gravity.CENTER);
					txv.setPadding(10, 10, 10, 10);
					txv.setId(Integer.parseInt(items.get(i).toString()) + 2100);
					floMessage.addView(txv);
					floMessage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String blurTag = v.getTag().toString();
							// For a tag "abc:7" the text after the colon gives 7, the item value
							// to which UnBlur adds 2000 to find this overlay.
							ImagesVerticalScrollView.this.UnBlur(Integer.parseInt(blurTag.substring(blurTag.indexOf(':') + 1)));
							ImagesVerticalScrollView.this.UpdateBlurMessages();
						}
					});
					floWrapper.addView(floMessage);
				}
				internalWrapper.addView(floWrapper);
			}
		}
		OnTouchListener gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean z = true;

				// The gesture detector sees each event first, and only events it does not consume
				// reach the tap timing below. Other unconsumed actions return false, so the
				// ScrollView still handles them itself.
				if (!mGestureDetector.onTouchEvent(event)) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						long pressTime = System.currentTimeMillis();
						Log.v("IVSV", "Presstime: " + String.valueOf(pressTime - lastPressTime));
						// Example: an UP at 1000 ms after one at 800 ms gives 200 <= 300, a double
						// click; the message scheduled by the first tap then finds the flag set
						// and reports no single click.
						if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {
							mHasDoubleClicked = true;
							if (pageClickedListener != null) pageClickedListener.OnPageDoubleClicked(mActiveFeature);
						}
						else {
							mHasDoubleClicked = false;
							// Report a single click only if no second tap follows within the interval
							Handler myHandler = new Handler() {
								public void handleMessage(Message m) {
									if (!mHasDoubleClicked) {
										if (pageClickedListener != null) pageClickedListener.OnPageClicked(mActiveFeature);
									}
								}
							};

							Message m = new Message();
							myHandler.sendMessageDelayed(m, 300);

						}
						// Updated after every unconsumed UP, so three taps 200 ms apart report two
						// double clicks.
						lastPressTime = pressTime;
					} else {
						z = false;
					}
				}
				return z;
			}
		};
		setOnTouchListener(gestureListener);
		// Created after the listener is set; the listener reads this field only when a touch
		// arrives.
		mGestureDetector = new GestureDetector(new MyGestureDetector());
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				Log.v("ImagesVerticalScrollView", e2.getY() + " / " + String.valueOf(velocityY));
				// Start Y exceeding end Y by more than 5 pixels, a finger moving up, goes to the
				// next page.
				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					int featureHeight = getMeasuredHeight();
					// Steps one page on, clamped to the last page; with 3 items an active page of
					// 2 stays 2, and with no items the result is 0.
					mActiveFeature = (mActiveFeature < (mItems.size() - 1)) ? mActiveFeature + 1 : Math.max(mItems.size() - 1, 0);
					// The scroll offset is the page index times this view's measured height.
					smoothScrollTo(0, mActiveFeature * featureHeight);

					if (pageChangedListener != null && mLastFeature != mActiveFeature) {

						mLastFeature = mActiveFeature;
						// Runs only when the page really changes and a page-change listener is
						// set; the high-resolution load comes before the callback.
						LoadHighResolution(mActiveFeature);
						pageChangedListener.OnPageChanged(mActiveFeature);
					}

					return true;
				} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					int featureHeight = getMeasuredHeight();
					// Steps one page back, never below 0.
					mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
					smoothScrollTo(0, mActiveFeature * featureHeight);

					if (pageChangedListener != null && mLastFeature != mActiveFeature) {

						mLastFeature = mActiveFeature;
						LoadHighResolution(mActiveFeature);
						pageChangedListener.OnPageChanged(mActiveFeature);

					}

					return true;
				}
			} catch (Exception e) {
				// Any exception is logged and the fling is reported as unconsumed.
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			return false;
		}

	}

	public interface OnPageChangedListener {
		void OnPageChanged(int page);
	}

	public interface OnPageClickedListener {
		void OnPageClicked(int page);

		void OnPageDoubleClicked(int page);
	}

	public interface OnImageLoadedListener {
		void OnImageLoaded(int page);
	}
}
