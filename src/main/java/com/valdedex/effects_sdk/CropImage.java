/*
 * Lets the user pick a region of a cached source image with a draggable crop square over a
 * darkened covering, then passes the cropped pixels to an effects chooser activity. onCreate
 * builds an image layer below an overlay layer, wires the crop-mode buttons and schedules
 * setupScreen, which measures the container, scales the source through loadScaledPhoto and centres
 * the image, covering and square on one rectangle. The button listeners read the sizes that
 * setupScreen stores in fields, so they only give sensible geometry after it has run. save maps
 * the square back to source pixels, caches the crop and starts the chooser, whose result either
 * finishes this activity or restores the crop controls.
 */
package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.valdedex.effects_sdk.CropSquare.SCALE_TYPE;

/**
 * The activity can crop specific region of interest from an image.
 */
@TargetApi(11) public class CropImage extends Activity{

	/**
	 * Static, so the last loaded source size outlives this instance; when the cache lookup fails,
	 * onCreate asks the reusable set for a bitmap of this size. Both stay 0 until a source bitmap
	 * has been read once in the process.
	 */
	private static int SOURCE_BITMAP_HEIGHT;
	private static int SOURCE_BITMAP_WIDTH;
	/**
	 * Guards setupScreen so its layout work runs once per layout. onConfigurationChanged resets it
	 * so the next delayed call lays the screen out again.
	 */
	private boolean initializedDisplay = false;
	/**
	 * Shared by every instance because it is static.
	 */
	static R1Logger logger = new R1Logger("CropImage");

	private DragLayout dragLayout;
	private Layer topLevel;
	private Layer imageLayer;

	private DragImage mImageView;
	private ViewGroup dragLayoutParent;

	private Bitmap mSourceBitmap; // Original Bitmap
	private Bitmap mDisplayBitmap; // Shrinked and best suited to the layout
								   // view
	private Bitmap mCroppedBitmap;

	/**
	 * These two fields change meaning. loadScaledPhoto sets them to layout size over source size,
	 * and save sets them to source size over displayed size.
	 */
	private float widthRatio;
	private float heightRatio;
	/**
	 * Source width divided by source height: above 1 for wide images, below 1 for tall ones.
	 */
	private float imageRatio;

	/**
	 * Pixel size at which the image is drawn in the layout. Each mode listener builds the crop
	 * square from this size plus one corner size.
	 */
	private int scaledImageWidth;
	private int scaledImageHeight;
	private int originalBitmapWidth;
	private int originalBitmapHeight;
	/**
	 * Full content size of the container, used to centre the image. setupScreen holds the padded
	 * size here only while loadScaledPhoto runs.
	 */
	private int dragLayoutWidth;
	private int dragLayoutHeight;

	private CropSquare cropSquare;
	private OpaqueLayer darkCovering;

	/**
	 * The crop-mode button and label currently highlighted. The next listener to run unhighlights
	 * them.
	 */
	private CropSizeButton previouslySelectedButton;
	private TextView previouslySelectedTextView;
	/**
	 * Geometry of the square saved when the user leaves custom mode, and restored when custom is
	 * picked again after its first use.
	 */
	private boolean customButtonSelectedAtLeastOnce = false;
	private int customLeft;
	private int customTop;
	private int customWidth;
	private int customHeight;
	/**
	 * Set by save so a second tap cannot start a second save. It is cleared in onPostExecute, and
	 * again in onActivityResult when the chooser does not return OK.
	 */
	boolean mSaving;

	/**
	 * Padding in pixels kept on each side between the container and the image.
	 */
	public static final int BORDER = 5;
	/**
	 * Layer levels for the drag layout: the crop overlay sits on TOP_LEVEL, above the image on
	 * IMAGE_LEVEL.
	 */
	public static final int IMAGE_LEVEL = 1;
	public static final int TOP_LEVEL = 2;

	/**
	 * Request code for the effects chooser, matched in onActivityResult.
	 */
	public static final int REQUEST_APPLY_FILTER = 200;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Window features must be requested before setContentView, so this call has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.cropimage);

		// Phones are locked to portrait. Tablets may rotate, and onConfigurationChanged then lays
		// the screen out again.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		dragLayoutParent = (ViewGroup) findViewById(R.id.dragLayoutParent);
		dragLayout = (DragLayout) findViewById(R.id.imageLayout);

		imageLayer = dragLayout.createLayer("image", IMAGE_LEVEL);
		topLevel = dragLayout.createLayer("topLevel", TOP_LEVEL);

		// The image is fixed in place: it cannot be moved, scaled or rotated. Only the crop square
		// responds to drags.
		mImageView = new DragImage(this);
		mImageView.setName("mImageView");
		mImageView.setShowBorder(false);
		mImageView.setRotatable(false);
		mImageView.setMovable(false);
		mImageView.setScalable(false);

		// The caller hands the image over through the shared cache under "source_bitmap". If the
		// entry is gone, a reusable bitmap of the last known size is tried. If that also fails,
		// the activity finishes before any views are wired.
		mSourceBitmap = BitmapLruCache.getInstance().getBitmap(
				"source_bitmap");
		if (null == mSourceBitmap) {
			logger.error("Source bitmap is null. Try freeing some memory");
			mSourceBitmap = BitmapLruCache.getInstance().getBitmapFromReusableSet(SOURCE_BITMAP_WIDTH, SOURCE_BITMAP_HEIGHT);
			if (null==mSourceBitmap){
				finish();
				return;
			}
		} else{
			// Record the size so a later instance can use it in the fallback above.
			SOURCE_BITMAP_HEIGHT = mSourceBitmap.getHeight();
			SOURCE_BITMAP_WIDTH = mSourceBitmap.getWidth();
		}

		if (mSourceBitmap != null){
			// 96 pixels is also the smallest crop interior setupScreen allows, so a smaller image
			// cannot hold a full-size minimum crop.
			if (mSourceBitmap.getWidth() < 96 || mSourceBitmap.getHeight() < 96) {
				Toast.makeText(this.getApplicationContext(),
						R.string.image_crop_size_problem, Toast.LENGTH_SHORT)
						.show();
			}
		}

		dragLayout.addView(mImageView, imageLayer);

		darkCovering = new OpaqueLayer(this);
		darkCovering.setName("darkCovering");
		dragLayout.addView(darkCovering, topLevel);

		cropSquare = new CropSquare(this);
		cropSquare.setName("cropSquare");
		Resources resource = getResources();
		cropSquare.setTopLeftIcon(resource.getDrawable(R.drawable.crop_handle));
		cropSquare.setTopRightIcon(resource
				.getDrawable(R.drawable.crop_handle));
		cropSquare.setBottomLeftIcon(resource
				.getDrawable(R.drawable.crop_handle));
		cropSquare.setBottomRightIcon(resource
				.getDrawable(R.drawable.crop_handle));

		// The crop square is drawn with a software layer on API 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			cropSquare.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		darkCovering.setCropSquare(cropSquare);
		dragLayout.addView(cropSquare, topLevel);
		dragLayout.setActiveLayer(topLevel);

		// Tapping the title area cancels: postCancelFlow broadcasts the cancel and frees the
		// bitmaps, then the caller gets RESULT_CANCELED.
		findViewById(R.id.title_layout)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						postCancelFlow();
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				});

		findViewById(R.id.nextButton)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Disabled so repeated taps do nothing while saving. onPostExecute
						// re-enables it, and so does onActivityResult when the chooser cancels.
						v.setEnabled(false);
						save();
					}
				});

		findViewById(R.id.normal).setOnClickListener(new View.OnClickListener() {
            
            // The mode listeners share a pattern: unhighlight the previous button and its parent,
            // save the square's geometry if custom mode is being left, highlight the new button
            // and label, then shape the square.
            public void onClick(View v) {
                CropSizeButton newlySelectedButton = (CropSizeButton)v;
                if(null != previouslySelectedButton && previouslySelectedButton != newlySelectedButton){
                    previouslySelectedButton.setSelected(false);
                    ((View)previouslySelectedButton.getParent()).setSelected(false);
                    if(cropSquare.getScaleType() == SCALE_TYPE.CUSTOM){
                        customWidth  = cropSquare.getDragWidth(); 
                        customHeight = cropSquare.getDragHeight();
                        customLeft   = cropSquare.getLeftPosition();
                        customTop    = cropSquare.getTopPosition();
                    }
                }
                
                if(null != previouslySelectedTextView){
                    previouslySelectedTextView.setTextColor(getResources().getColor(R.color.textColor));
                }
                
                TextView newTextView = (TextView)findViewById(R.id.normal_text);
	            previouslySelectedTextView = newTextView;
	            previouslySelectedTextView.setTextColor(getResources().getColor(R.color.textColorSelected));
                
                previouslySelectedButton = newlySelectedButton; 
	            ((View)previouslySelectedButton.getParent()).setSelected(true);
                previouslySelectedButton.setSelected(true);
                
                
                // ORIGINAL mode frames the whole image. The square is the image plus one corner
                // size, shifted up and left by half a corner so the handles sit on the image
                // edges. Example: a 600x400 image in a 720x500 layout with corner 40 gives left
                // 60, top 50, and a square at (40,30) sized 640x440.
                int brdWidth = cropSquare.getCornerSize();
                int brdHeight = cropSquare.getCornerSize();
                
                int dragWidth = scaledImageWidth + brdWidth;
                int dragHeight = scaledImageHeight + brdHeight;
                
                int left = (dragLayoutWidth - scaledImageWidth)/2;
                int top = (dragLayoutHeight - scaledImageHeight)/2;
                
                cropSquare.setScaleType(SCALE_TYPE.ORIGINAL);
                cropSquare.forcePosition(left - brdWidth/2, top - brdHeight/2, dragWidth, dragHeight);
                cropSquare.setScale(imageRatio);
            }
        });
		
		findViewById(R.id.square).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                CropSizeButton newlySelectedButton = (CropSizeButton)v;
                if(null != previouslySelectedButton && previouslySelectedButton != newlySelectedButton){
                    previouslySelectedButton.setSelected(false);
                    ((View)previouslySelectedButton.getParent()).setSelected(false);
                    if(cropSquare.getScaleType() == SCALE_TYPE.CUSTOM){
                        customWidth  = cropSquare.getDragWidth(); 
                        customHeight = cropSquare.getDragHeight();
                        customLeft   = cropSquare.getLeftPosition();
                        customTop    = cropSquare.getTopPosition();
                    }
                }
                
                if(null != previouslySelectedTextView){
                    previouslySelectedTextView.setTextColor(getResources().getColor(R.color.textColor));
                }
                
                TextView newTextView = (TextView)findViewById(R.id.square_text);
	            previouslySelectedTextView = newTextView;
	            previouslySelectedTextView.setTextColor(getResources().getColor(R.color.textColorSelected));
	            
                previouslySelectedButton = newlySelectedButton; 
	            ((View)previouslySelectedButton.getParent()).setSelected(true);
                previouslySelectedButton.setSelected(true);
                
                int brdWidth = cropSquare.getCornerSize();
                int brdHeight = cropSquare.getCornerSize();
                
                int dragWidth = scaledImageWidth + brdWidth;
                int dragHeight = scaledImageHeight + brdHeight;
                
                // The side of the square is the smaller padded dimension. Example: 640x440 padded
                // gives a 440x440 square.
                int squareSide = Math.min(dragWidth, dragHeight);
                // The square is sized within the full layout size, so reSize receives the bounds
                // for placing it.
                cropSquare.reSize(SCALE_TYPE.SQUARE, dragLayoutWidth, dragLayoutHeight, squareSide, squareSide);
            }
        });
		
		findViewById(R.id.custom).setOnClickListener(new View.OnClickListener() {
            
            // Unlike the other listeners, this one does not save the custom geometry, because it
            // is the mode being entered, not left.
            public void onClick(View v) {
                CropSizeButton newlySelectedButton = (CropSizeButton)v;
                if(null != previouslySelectedButton && previouslySelectedButton != newlySelectedButton){
                    previouslySelectedButton.setSelected(false);
                    ((View)previouslySelectedButton.getParent()).setSelected(false);
                }
                
                if(null != previouslySelectedTextView){
                    previouslySelectedTextView.setTextColor(getResources().getColor(R.color.textColor));
                }
                
                TextView newTextView = (TextView)findViewById(R.id.custom_text);
	            previouslySelectedTextView = newTextView;
	            previouslySelectedTextView.setTextColor(getResources().getColor(R.color.textColorSelected));
	            
                previouslySelectedButton = newlySelectedButton; 
	            ((View)previouslySelectedButton.getParent()).setSelected(true);
                previouslySelectedButton.setSelected(true);
                
                // The first time custom is chosen, the square covers the whole image. After that
                // it returns to the geometry the other listeners saved when custom was left.
                if(!customButtonSelectedAtLeastOnce){
                    int brdWidth = cropSquare.getCornerSize();
                    int brdHeight = cropSquare.getCornerSize();
                    
                    int dragWidth = scaledImageWidth + brdWidth;
                    int dragHeight = scaledImageHeight + brdHeight;
                    cropSquare.reSize(SCALE_TYPE.CUSTOM, dragLayoutWidth, dragLayoutHeight, dragWidth, dragHeight);
                    customButtonSelectedAtLeastOnce = true;
                }else{
                    cropSquare.setScaleType(SCALE_TYPE.CUSTOM);
                    cropSquare.forcePosition(customLeft, customTop, customWidth, customHeight);
                }
            }
        });

		// The ratio buttons get their two width:height orders swapped depending on whether the
		// source is wider than tall. Wide sources get (2,3) and (3,5) as primary.
		CropSizeButton button1 = (CropSizeButton)findViewById(R.id.TwoThree);
		button1.setCropTextView((TextView)findViewById(R.id.TwothreeText));
		
		//TODO: Ideally, should i consider the source bitmap here 
		// or the scaled bitmap?
		//  How will i determine the orientation of the selected image if
		// it is rotated exactly 90 degrees from source image.
		if(mSourceBitmap.getWidth() > mSourceBitmap.getHeight()){
			button1.setPrimary(2, 3);
			button1.setSecondary(3, 2);
		}else{
			button1.setPrimary(3, 2);
			button1.setSecondary(2, 3);
		}
		
		// One listener serves both ratio buttons. The view id picks which label to highlight.
		View.OnClickListener listener = new View.OnClickListener() {            
            public void onClick(View v) {
                CropSizeButton newlySelectedButton = (CropSizeButton)v;
                if(null != previouslySelectedButton && previouslySelectedButton != newlySelectedButton){
                    previouslySelectedButton.setSelected(false);
                    ((View)previouslySelectedButton.getParent()).setSelected(false);
                    if(cropSquare.getScaleType() == SCALE_TYPE.CUSTOM){
                        customWidth  = cropSquare.getDragWidth(); 
                        customHeight = cropSquare.getDragHeight();
                        customLeft   = cropSquare.getLeftPosition();
                        customTop    = cropSquare.getTopPosition();
                    }
                }
                
                if(null != previouslySelectedTextView){
                    previouslySelectedTextView.setTextColor(getResources().getColor(R.color.textColor));
                }
                
                TextView newTextView = null;
                if(v.getId() == R.id.TwoThree)
                    newTextView = (TextView)findViewById(R.id.TwothreeText);
                else
                    newTextView = (TextView)findViewById(R.id.ThreeFiveText);
	            previouslySelectedTextView = newTextView;
	            previouslySelectedTextView.setTextColor(getResources().getColor(R.color.textColorSelected));
                
                previouslySelectedButton = newlySelectedButton; 
	            ((View)previouslySelectedButton.getParent()).setSelected(true);
                previouslySelectedButton.setSelected(true);
                
                int brdWidth = cropSquare.getCornerSize();
                int brdHeight = cropSquare.getCornerSize();
                
                int dragWidth = scaledImageWidth + brdWidth;
                int dragHeight = scaledImageHeight + brdHeight;
                // The aspect ratio comes from the clicked button's current width and height
                // values. The square is fitted to the padded image size within the full layout.
                cropSquare.reScale(SCALE_TYPE.RATIO, dragLayoutWidth, dragLayoutHeight, dragWidth, dragHeight, newlySelectedButton.getCurrentWidth(), newlySelectedButton.getCurrentHeight());
                
            }
        };
        button1.setOnClickListener(listener);
		
		button1 = (CropSizeButton)findViewById(R.id.ThreeFive);
		button1.setCropTextView((TextView)findViewById(R.id.ThreeFiveText));
		//TODO: Ideally, should i consider the source bitmap here 
        // or the scaled bitmap?
        //  How will i determine the orientation of the selected image if
        // it is rotated exactly 90 degrees from source image.
        if(mSourceBitmap.getWidth() > mSourceBitmap.getHeight()){
			button1.setPrimary(3, 5);
			button1.setSecondary(5, 3);
		}else{
			button1.setPrimary(5, 3);
			button1.setSecondary(3, 5);
		}

        button1.setOnClickListener(listener);
		// setTitle is overridden below to write into the layout's own title view, because the
		// window title is turned off.
		setTitle(getString(R.string.cropImageTitle));

		// Make sure that this runnable is executed with some delay so that we
		// will be sure to
		// have the dragLayoutParent proper width and height.
		mImageView.postDelayed(new Runnable() {
			@Override
			public void run() {
				setupScreen(getResources().getConfiguration());
			}
		}, 300);
		
		dragLayout.invalidate();

		View layoutButtons = findViewById(R.id.layoutTextButtons);
		// The mode row stays hidden until setupScreen applies the configured crop mode.
		layoutButtons.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * If the parent has not been measured yet (content width 0), the call returns without setting
	 * initializedDisplay, so a later call can still lay out the screen.
	 */
	private void setupScreen(Configuration newConfiguration){
		int containerWidth = dragLayoutParent.getMeasuredWidth()
				- dragLayoutParent.getPaddingRight()
				- dragLayoutParent.getPaddingLeft();

		if (!initializedDisplay && containerWidth != 0) {
			initializedDisplay = true;
			if (mSourceBitmap != null) {

				int containerHeight = dragLayoutParent.getMeasuredHeight()
						- dragLayoutParent.getPaddingTop()
						- dragLayoutParent.getPaddingBottom();


				// Half a corner size is the amount by which the square's handles stick out past
				// the crop edge on each side.
				int brdLength = cropSquare.getCornerSize();
				int dLrgOffset = brdLength / 2;

				// leave a padding so that the container and the drag layout
				// gives
				// enough space for users to play with corners of crop square.
				// These adjustments are neeeded because the outside most lines
				// of the rectangle
				// needs to visible.
				int correctedWidth = containerWidth - brdLength - BORDER * 2;
				// Example: a 720x1000 container with corner 40 gives a corrected area of 720-40-10
				// = 670 by 950.
				int correctedHeight = containerHeight - brdLength - BORDER * 2;

				// The square's drag size includes one corner size, so this minimum keeps the crop
				// interior at least 96x96.
				int destMaxWidth = 96 + brdLength;
				int destMaxHeight = 96 + brdLength;

				cropSquare.setMinWidth(destMaxWidth);
				cropSquare.setMinHeight(destMaxHeight);

				// loadScaledPhoto reads these fields, so they briefly hold the padded size for
				// scaling. They are then set back to the full container size, which is used for
				// centring.
				dragLayoutWidth = correctedWidth;
				dragLayoutHeight = correctedHeight;

				loadScaledPhoto();

				dragLayoutWidth = containerWidth;
				dragLayoutHeight = containerHeight;
				// If scaling produced no bitmap, there is nothing to crop, so the activity closes.
				if (null == mDisplayBitmap) {
					finish();
				} else {

					// Check whether the image is landscape orientation.
					if (originalBitmapWidth > originalBitmapHeight) {
						((CropSizeButton)findViewById(R.id.TwoThree)).setChecked(true);
						((CropSizeButton)findViewById(R.id.ThreeFive)).setChecked(true);
					}

					logger.info("Image Ratio is " + imageRatio);

					// Picks the drawn size. In landscape the image fills the corrected height. In
					// portrait, wide images fill the width and tall ones fill the height. Example,
					// portrait: 670x950 corrected with a 3000x2000 source (ratio 1.5) gives
					// 670x446.
					if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (imageRatio <= 1) {
							scaledImageHeight = correctedHeight;
							scaledImageWidth  = (int) (scaledImageHeight * imageRatio);
						} else {
							scaledImageHeight = correctedHeight;
							scaledImageWidth  = (int) (scaledImageHeight * imageRatio);
						}
					} else if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (imageRatio >= 1) {
							scaledImageWidth  = correctedWidth;
							scaledImageHeight = (int)(scaledImageWidth * (1/imageRatio));
						} else {
							scaledImageHeight = correctedHeight;
							scaledImageWidth  = (int) (scaledImageHeight* imageRatio);
						}
					}


					// Caps each side at the padded area. A side that would overflow is cut to the
					// limit; the other side is left as it is.
					scaledImageWidth = Math.min(scaledImageWidth, correctedWidth);
					scaledImageHeight = Math.min(scaledImageHeight, correctedHeight);
					mImageView.setImageBitmap(mDisplayBitmap);
					mImageView.setDragWidth(scaledImageWidth);
					mImageView.setDragHeight(scaledImageHeight);
					
					// Centred in the full container. Example: 720x1000 with a 670x446 image gives
					// left 25 and top 277.
					int left = (dragLayoutWidth - scaledImageWidth)/2;
					int top = (dragLayoutHeight - scaledImageHeight)/2;
					
					mImageView.setPosition(left, top);
                    
					// The layout is given the full container size. The change takes effect at the
					// requestLayout call further down.
					ViewGroup.MarginLayoutParams layoutParams = (android.view.ViewGroup.MarginLayoutParams) dragLayout
							.getLayoutParams();

					layoutParams.width = dragLayoutWidth;
					layoutParams.height = dragLayoutHeight;
					
					darkCovering.setDragWidth(scaledImageWidth);
					darkCovering.setDragHeight(scaledImageHeight);
					
					// The square starts over the whole image. Its bounding rect reaches half a
					// corner plus 1 pixel past each image edge, so the handles can touch the
					// edges. Example: left 25 with an offset of 20 gives a bound at 4.
					cropSquare.setDragWidth(scaledImageWidth + brdLength);
					cropSquare.setDragHeight(scaledImageHeight + brdLength);
					cropSquare.setBoundingRect(new RectF(left - dLrgOffset  - 1,
														 top - dLrgOffset    - 1,
														 left + scaledImageWidth + dLrgOffset + 1,
														 top + scaledImageHeight + dLrgOffset + 1));
					logger.info("Bounding Rect left " + (left - dLrgOffset ) + "Top " + (top - dLrgOffset ));
					logger.info("Bounding Rect Right " + (left + scaledImageWidth + dLrgOffset ) + "Bottom " + (top + scaledImageHeight + dLrgOffset ));
					darkCovering.setPosition(left, top);
					cropSquare.setPosition(left - dLrgOffset , top - dLrgOffset);
					cropSquare.invalidate();
					dragLayout.invalidate();
					
					// Seeds the custom geometry with the full image, in case custom is restored
					// before it has been saved.
					customLeft = left;
					customTop = top;
					customWidth = scaledImageWidth;
					customHeight = scaledImageHeight;

					dragLayoutParent.requestLayout();

		    		// The SDK manager's crop mode picks the starting mode by simulating a button
		    		// click. CROP_MODE_ALL shows the mode row; the exclusive modes remove it. Some
		    		// modes click their ratio button twice. An unmatched mode selects nothing and
		    		// leaves the row invisible.
		    		switch(R1PhotoEffectsSDK.getManager().getCropMode()){
		    		case R1PhotoEffectsSDK.CROP_MODE_ALL:
		    			findViewById(R.id.custom).performClick();
		    			View layoutButtons = findViewById(R.id.layoutTextButtons);
		    			layoutButtons.setVisibility(View.VISIBLE);
		    			break;
		    		case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_FREEFORM:
		    			findViewById(R.id.custom).performClick();
		    			layoutButtons = findViewById(R.id.layoutTextButtons);
		    			layoutButtons.setVisibility(View.GONE);
		    			break;
		    		case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_SQUARE:
			    		findViewById(R.id.square).performClick();
		    			layoutButtons = findViewById(R.id.layoutTextButtons);
		    			layoutButtons.setVisibility(View.GONE);
		    			break;
		    		case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_2X3:
		    			findViewById(R.id.TwoThree).performClick();
		    			findViewById(R.id.TwoThree).performClick();
		    			layoutButtons = findViewById(R.id.layoutTextButtons);
		    			layoutButtons.setVisibility(View.GONE);
		    			break;
		    		case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_3X2:
		    			findViewById(R.id.TwoThree).performClick();
		    			layoutButtons = findViewById(R.id.layoutTextButtons);
		    			layoutButtons.setVisibility(View.GONE);
		    			break;
		    		case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_5X3:
		    			findViewById(R.id.ThreeFive).performClick();
		    			layoutButtons = findViewById(R.id.layoutTextButtons);
		    			layoutButtons.setVisibility(View.GONE);
		    			break;
		    		case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_3X5:
		    			findViewById(R.id.ThreeFive).performClick();
		    			findViewById(R.id.ThreeFive).performClick();
		    			layoutButtons = findViewById(R.id.layoutTextButtons);
		    			layoutButtons.setVisibility(View.GONE);
		    			break;
		    		}
				}
			}
		}
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.info("On Destroy is called");

		// On API 11 and later the bitmaps are kept when the destroy is part of a configuration
		// change. Older versions always free them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!isChangingConfigurations()) {
				clearBitmaps();
			}
		} else {
			clearBitmaps();
		}

		System.gc();
		System.gc();
	}

	public void clearBitmaps() {
		logger.info("Clearing bitmap from Crop Image");
		// The source bitmap is dropped here, and on API 11+ its "source_bitmap" cache entry is
		// removed, before the views free theirs: after a save the image view shows the source
		// bitmap and recycles it, and a recycled bitmap still in the cache breaks its size count.
		if (mSourceBitmap != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				BitmapLruCache.getInstance().removeBitmap("source_bitmap");
			} 
			mSourceBitmap = null;
		}
		// Each reference is nulled after it is freed. postCancelFlow calls this method and
		// onDestroy then calls it again, and the second call skips every part already released.
		if (dragLayout != null) {
			dragLayout.removeAllViews();
			dragLayout.freeBitmaps();
			dragLayout = null;
		}

		if (mImageView != null) {
			mImageView.freeBitmap();
			mImageView.removeAllViews();
			mImageView = null;
		}

		if (mDisplayBitmap != null) {
			mDisplayBitmap.recycle();
			mDisplayBitmap = null;
		}

		if (mCroppedBitmap != null) {
			mCroppedBitmap.recycle();
			mCroppedBitmap = null;
		}

		if (cropSquare != null) {
			cropSquare.freeBitmaps();
			cropSquare.removeAllViews();
			cropSquare = null;
		}
	}

	/**
	 * Called by both cancel paths, the title tap and back. It broadcasts "bitmapeditcanceled"
	 * locally, frees the bitmaps and logs a "flow_cancel" event with no parameters. Each caller
	 * then finishes the activity.
	 */
	private void postCancelFlow() {
		LocalBroadcastManager lbm = LocalBroadcastManager
				.getInstance(CropImage.this);
		Intent intent = new Intent(
				"bitmapeditcanceled");
		lbm.sendBroadcast(intent);

		clearBitmaps();

		// log cancellation
		final R1Net r1Net = R1Net.getInstance();
		r1Net.logevent("flow_cancel", null);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		// Clearing the flag lets setupScreen lay the screen out again. It runs after 200 ms so the
		// parent can be measured with the new size.
		initializedDisplay = false;
		// Wait till the new empty layout fills up again.
		dragLayoutParent.invalidate();
		dragLayoutParent.requestLayout();
		dragLayoutParent.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                setupScreen(newConfig);
                
            }
        }, 200);
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(title);
	}

	/**
	 * Fills mDisplayBitmap from mSourceBitmap at a size based on dragLayoutWidth and
	 * dragLayoutHeight. setupScreen must set those fields to the padded area before calling this.
	 */
	private void loadScaledPhoto() {
		// Clean up the old display bitmap.
		if (mDisplayBitmap != null && mDisplayBitmap != mSourceBitmap) {
			mDisplayBitmap.recycle();
			mDisplayBitmap = null;
		}

		originalBitmapWidth = mSourceBitmap.getWidth();
		originalBitmapHeight = mSourceBitmap.getHeight();

		int scaledImageWidth = dragLayoutWidth;
		int scaledImageHeight = dragLayoutHeight;

		widthRatio = (float) dragLayoutWidth / (float) originalBitmapWidth;
		heightRatio = (float) dragLayoutHeight / (float) originalBitmapHeight;

		imageRatio = (float) originalBitmapWidth / (float) originalBitmapHeight;
		
		logger.info("Width ratio " + widthRatio + "Height Ratio " + heightRatio
				+ "imageRatio " + imageRatio);

		// Example: a 670x950 target with a 3000x2000 source gives a widthRatio of 0.223 and a
		// heightRatio of 0.475, so the else branch asks for 670x950. When widthRatio is larger,
		// the target height is passed for both sizes.
		if (widthRatio > heightRatio) {
			mDisplayBitmap = ImageUtils.createScaledBitmap(mSourceBitmap,
					scaledImageHeight, scaledImageHeight);
		} else {
			mDisplayBitmap = ImageUtils.createScaledBitmap(mSourceBitmap,
					scaledImageWidth, scaledImageHeight);
		}
	}


	private void save() {
		// mSaving blocks a second save until this one completes or the chooser returns without OK.
		if (mSaving) return;
		mSaving = true;
		new AbstractAsync() {
			ProgressDialog dialog;
			Rect srcRect;
			boolean error = false;
			@Override
			protected void onPreExecute() {
				// The crop overlay is hidden and a progress dialog is shown while the crop is
				// computed.
				darkCovering.setVisibility(View.GONE);
				cropSquare.setVisibility(View.GONE);
				dialog = new ProgressDialog(CropImage.this);
			    dialog.setMessage(getString(R.string.saving));
			    dialog.show();
			}

			@Override
			protected void doBackground() {
				
				mDisplayBitmap = null;
				// The source replaces the display bitmap, so the crop is cut at full resolution.
				// The ratios below turn displayed pixels into source pixels. Example: a 3000x2000
				// source drawn at 670x446 gives about 4.478 and 4.484.
				mDisplayBitmap = mSourceBitmap;


				if (mDisplayBitmap != null) {
					widthRatio = (float)mDisplayBitmap.getWidth()/(float)scaledImageWidth;
					heightRatio = (float)mDisplayBitmap.getHeight()/(float)scaledImageHeight;
				}

				int brdLength = cropSquare.getCornerSize();
				int dLrgOffset = brdLength / 2;

				Rect gizmoRect = new Rect();
				cropSquare.setRect(gizmoRect);
				// The square's drag size includes one corner size, so subtracting it leaves the
				// crop interior.
				int cropWidth  = cropSquare.getDragWidth() - brdLength;
				int cropHeight = cropSquare.getDragHeight() - brdLength;

				// Crop origin relative to the displayed image.
				int scaleX = Math.max(0, gizmoRect.left - mImageView.getLeftPosition() + dLrgOffset);
				int scaleY = Math.max(0, gizmoRect.top - mImageView.getTopPosition() + dLrgOffset);
				
				
				srcRect = new Rect();
				// Map the crop rectangle onto the source bitmap.
				scaleX = (int) (scaleX * widthRatio);
				scaleY = (int) (scaleY * heightRatio);
				cropWidth = (int) (cropWidth * widthRatio);
				cropHeight = (int) (cropHeight * heightRatio);
				// srcRect is in source-bitmap pixels and is the region copied in onPostExecute.
				srcRect.set(scaleX, scaleY, scaleX + cropWidth, scaleY + cropHeight);
				
			}

			@Override
			protected void onPostExecute(Void result) {
				if (mDisplayBitmap != null) {
					// The image view now shows the full-resolution source, which is why
					// clearBitmaps removes the cache entry before the views free their bitmaps.
					mImageView.setImageBitmap(mDisplayBitmap);
				}
				if(error) return;
				mSaving = false;
				findViewById(R.id.nextButton).setEnabled(true);
				// The result bitmap is exactly the size of srcRect, so drawBitmap copies the
				// source region at 1:1 scale.
				mCroppedBitmap = dragLayout.createLayoutBitmap(srcRect
						.width(), srcRect.height());
			    Canvas canvas = new Canvas(mCroppedBitmap);
			    Rect dstRect = new Rect(0, 0, srcRect.width(), srcRect.height());		   
				canvas.drawBitmap(mDisplayBitmap, srcRect, dstRect, null);
				saveOutput();
				dialog.dismiss();
			}
		}.execute();
	}

	/**
	 * The crop goes into the shared cache under "cropped_bitmap" before the chooser starts, so the
	 * chooser can read it from there. Nothing is sent if the source has already been cleared.
	 */
	private void saveOutput() {
		if (mSourceBitmap != null) {
			Intent effectsChooser = new Intent(this, EffectsChooserActivity.class);			
			BitmapLruCache.getInstance().putBitmap("cropped_bitmap", mCroppedBitmap);		
            startActivityForResult(effectsChooser, REQUEST_APPLY_FILTER);
		} 
	}

	
	@TargetApi(5)
	@Override
	public void onBackPressed() {
		// Runs the cancel flow first; the default back handling then finishes the activity.
		postCancelFlow();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On OK, the chooser's data is passed through to this activity's caller and the activity
		// closes. Otherwise the crop overlay and the next button come back so the user can crop
		// again. Other request codes are ignored.
		switch (requestCode) {
		case REQUEST_APPLY_FILTER:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			} else {
				mSaving = false;
				cropSquare.setVisibility(View.VISIBLE);
				darkCovering.setVisibility(View.VISIBLE);
				findViewById(R.id.nextButton).setEnabled(true);
			}
			break;
		}
	}
}
