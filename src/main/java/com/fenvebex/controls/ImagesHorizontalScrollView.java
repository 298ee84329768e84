package com.fenvebex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvebex.common.CommonBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Horizontal pager. Each item gets one page as wide as the screen, and a fling moves exactly one
 * page, clamped to the first and last item.
 */
public class ImagesHorizontalScrollView extends HorizontalScrollView
{
    private Context _Context = null;
	private ArrayList mItems = null;
    private GestureDetector mGestureDetector;
    /**
     * Index of the page shown. Flings keep it between 0 and mItems.size()-1, but the start index
     * is stored as given.
     */
    private int mActiveFeature = 0;
    private OnPageChangedListener pageChangedListener = null;
    private OnPageClickedListener pageClickedListener = null;

    //Constructor
    //--------------------------------------------------------------------------
    public ImagesHorizontalScrollView(Context context)
    {
        super(context);
        
        this._Context = context;
    }
    
    //Constructor
    //--------------------------------------------------------------------------
    public ImagesHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
         
        this._Context = context;
    }
 
    //Constructor
    //--------------------------------------------------------------------------
    public ImagesHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        this._Context = context;
    }
   
    //Index of the currently shown item
    //--------------------------------------------------------------------------
    public int ActiveFeature() {
        return mActiveFeature;
    }
    
    //Attach a listener for page changes
    //--------------------------------------------------------------------------
    public void setOnPageChangedListener(OnPageChangedListener listener) {
        pageChangedListener = listener;
    }
 
    //Attach a listener for page clicks
    //--------------------------------------------------------------------------
    public void setOnPageClickedListener(OnPageClickedListener listener) {
        pageClickedListener = listener;
    }
   
    /**
     * HorizontalScrollView accepts only one direct child, so a second call throws when adding the
     * row. Each item id must parse as an int, or NumberFormatException is thrown. Every image gets
     * the same tag, data_set's "identifier".
     */
    @SuppressWarnings({ "deprecation" })
    public void setFeatureItems(ArrayList item_ids, HashMap<String, Object> data_set, boolean portrait_mode, int start_index)
    {
        //Get the size of the screen
        int width = CommonBase.DevicePixelWidth;
        
        //Create the wrapper layout to hold the bulk items
        //----------------------------------------------------------------------
        
        //Create the view lp
        FrameLayout.LayoutParams vp_llo = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        //Create the layout
        LinearLayout llo = new LinearLayout(getContext());
        llo.setLayoutParams(vp_llo);
        llo.setOrientation(LinearLayout.HORIZONTAL);

        //Add the wrapper view layout
        addView(llo);
 
        //Store the items
        mItems = item_ids;
        
        //Loop through each item and create a control
        for (int i = 0; i < item_ids.size(); i++)
        {
            
            //Create the frame layout
            //------------------------------------------------------------------
            FrameLayout flo = new FrameLayout(getContext());
            
            //Create the view layout
            FrameLayout.LayoutParams vp_flo = new FrameLayout.LayoutParams(width, LayoutParams.FILL_PARENT);
            
            //Set the view params
            flo.setLayoutParams(vp_flo);
            
            //Create the image
            //------------------------------------------------------------------
            
            //Create the view item
            FrameLayout.LayoutParams vp_img = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // The image fills the page, and CENTER_CROP makes it cover the whole page, cropping
            // whatever overflows.
            vp_img.gravity = Gravity.CENTER_VERTICAL;

            //Create the image instance
            ImageView img = new ImageView(getContext());

            //Set the view params
            img.setLayoutParams(vp_img);
            
            //Set the scale type to fill
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            //Tag with profile id
            img.setTag(data_set.get("identifier").toString());
            
            //Load the profile image
            CommonBase.CurrentCache.LoadProfileImage("imagefull", Integer.parseInt(item_ids.get(i).toString()), data_set, img, null);
            
            //Add the imageview to the flo
            flo.addView(img);

            //Add the flo to parent llo
            llo.addView(flo);
           
        }
 
        //Add gesture listening
        this.setOnTouchListener(new View.OnTouchListener() 
        {
            // The gesture detector sees every event first, and a tap or fling it handles ends
            // processing here. Any other ACTION_UP is passed on to the scroll view and the view
            // then snaps back to the current page.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                }
                else {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        post(new Runnable() {
                            public void run() {
                                smoothScrollTo(mActiveFeature*getMeasuredWidth(), 0);
                            }
                        });
                    }
                    return false;
                }
            }
        });
 
        Log.v("HSV", "StartIndex: " + String.valueOf(start_index));

        //Set the start index
        mActiveFeature = start_index;
        
        //Move to start index
        post(new Runnable() {
            // Posted so it runs after layout, when the measured width is known. For example, start
            // index 2 on a view 720 pixels wide scrolls to x = 1440. The listener is then told the
            // start page.
            public void run() {
                // The offset uses this view's width. It lines up with the pages only when the view
                // is as wide as DevicePixelWidth.
                int featureWidth = getMeasuredWidth();
                smoothScrollTo(mActiveFeature*featureWidth, 0);
                if (pageChangedListener != null)
                {
                   pageChangedListener.OnPageChanged(mActiveFeature);
                }
            }
        });

        //Setup the gesture detector
        mGestureDetector = new GestureDetector(new MyGestureDetector());
        // A held tap still counts as a click.
        mGestureDetector.setIsLongpressEnabled(false);
    }
   
    // Gesture detection
    //--------------------------------------------------------------------------
    
    //Class for managing the gesture detection
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            if (pageClickedListener != null) {
                pageClickedListener.OnPageClicked(mActiveFeature);
            }
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
            
            try 
            {
                // A fling counts when the finger travelled more than SWIPE_MIN_DISTANCE and the
                // horizontal speed exceeds SWIPE_THRESHOLD_VELOCITY. Moving leftwards goes to the
                // next page.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Swipe left (next)
                    int featureWidth = getMeasuredWidth();
                    // Clamped to the last index, so with 3 items a fling on page 2 stays on page
                    // 2. With an empty list the index becomes -1.
                    mActiveFeature = (mActiveFeature < (mItems.size() - 1))? mActiveFeature + 1:mItems.size() -1;
                    smoothScrollTo(mActiveFeature*featureWidth, 0);
                    if (pageChangedListener != null) {
                        pageChangedListener.OnPageChanged(mActiveFeature);
                    }
                    return true;
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Swipe right (previous)
                    int featureWidth = getMeasuredWidth();
                    // Clamped so the index never goes below 0.
                    mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
                    smoothScrollTo(mActiveFeature*featureWidth, 0);
                    if (pageChangedListener != null) {
                        pageChangedListener.OnPageChanged(mActiveFeature);
                    }
                    return true;
                }
            }
            catch (Exception e) {
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            // An unhandled or failed fling returns false, so its ACTION_UP then falls through to
            // the snap back to the current page.
            return false;
        }
 
    }
   
    //Distances used to detect gesture swipes
    private static final int SWIPE_MIN_DISTANCE = 5;
    /**
     * Distance is in pixels and velocity in pixels per second, the units GestureDetector reports.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    //Interface to handle the page changed event
    public interface OnPageChangedListener
    {

        //Page has changed
        public void OnPageChanged(int index);
    }
    
    //Interface to handle the page clicked event
    public interface OnPageClickedListener
    {

        //Page has been clicked
        public void OnPageClicked(int index);
    }
    
}
