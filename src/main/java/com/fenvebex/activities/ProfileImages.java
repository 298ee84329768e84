/*
 * Shows a profile's photos in a large paging viewer with a strip of previews, both built from the
 * profile id and payload string passed in the intent. Selecting a photo moves the preview strip
 * and marks that preview active, then loads the photo in high resolution when full sizes are on,
 * or mid resolution otherwise. Full sizes start on when CommonBase reports a fast connection, and
 * a tap on the low-speed overlay turns them on for the rest of the visit. SetActivePage moves both
 * pagers to one page.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.OnSingleTapListener;
import com.fenvebex.controls.DepthPageTransformer;
import com.fenvebex.controls.ProfileImagesViewPagerAdapter;
import com.fenvebex.views.R;

public class ProfileImages extends BaseActivity implements OnSingleTapListener, ViewPager.OnPageChangeListener
{
	private ViewPager _PhotoViewPager, _PreviewViewPager;
	private Activity ActivityInstance = null;
	private int _OffsetPosition = 0;
	private String _ProfileId = null, _ProfilePayloads = null;
	private ProfileImagesViewPagerAdapter _PhotoAdapter, _PreviewAdapter;
	private boolean _LoadFullsizes = false;
	
	/**
	 * GONE hides the image progress indicator and also frees its layout space.
	 */
	public void SetSpinner(boolean state)
	{
		final FrameLayout pgr_image = (FrameLayout) findViewById(R.id.pgr_image);
		pgr_image.setVisibility(state ? View.VISIBLE : View.GONE);
	}
	
	public void SetActivePage(int page)
	{
		// The photo pager scrolls smoothly to the page; the preview strip follows and its adapter
		// is told which page to mark.
		_PhotoViewPager.setCurrentItem(page, true);
		_PreviewViewPager.setCurrentItem(page);
		_PreviewAdapter.SetActive(page);
		_PreviewAdapter.notifyDataSetChanged();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profileimages);
		ActivityInstance = this;
		CommonBase.CheckRestart(this);
		_LoadFullsizes = CommonBase.FastConnectionSpeed;
        
		try
        {
            Bundle extras = getIntent().getExtras();
    		if(extras != null) 
    		{	
    			if(extras.containsKey("profileId")) {
    				_ProfileId = extras.getString("profileId");
    				// The payload is read only when a profile id is present.
    				_ProfilePayloads = extras.getString("payload");
    			}
	        }
        } catch (Exception ex) {
		    CommonBase.DebugLog(null, ex);
		}
        
        final FrameLayout flo_lowspeed = (FrameLayout) findViewById(R.id.flo_lowspeed);
        if(_LoadFullsizes) flo_lowspeed.setVisibility(View.GONE);
        else
        {
        	flo_lowspeed.setVisibility(View.VISIBLE);
        	flo_lowspeed.setOnClickListener(new View.OnClickListener() 
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				// Hides the overlay, switches later selections to full sizes and upgrades the
    				// current photo at once.
    				v.setVisibility(View.GONE);
    				_LoadFullsizes = true;
    				_PhotoAdapter.LoadHighResolution(_PhotoAdapter._Active);
    			}
    		});
        }
        
        try
        {
        	// With no payload there are no photos to show, so the activity closes.
        	if(_ProfilePayloads == null || _ProfilePayloads.equals(""))
				finish();
        	
        	// The two adapters differ only in their first argument, false for the photo pager and
        	// true for the preview strip.
        	_PhotoAdapter = new ProfileImagesViewPagerAdapter(false, this, _ProfileId, _ProfilePayloads);
        	_PreviewAdapter = new ProfileImagesViewPagerAdapter(true, this, _ProfileId, _ProfilePayloads);
    	    
        	/** Photo ViewPager **/
        	_PhotoViewPager = (ViewPager) findViewById(R.id.vp_photos);
	        _PhotoViewPager.setPageTransformer(true, new DepthPageTransformer());
	        // Keeps up to 10 pages on each side of the current one alive.
	        _PhotoViewPager.setOffscreenPageLimit(10);
	        _PhotoViewPager.setOnPageChangeListener(this);
	        _PhotoViewPager.setAdapter(_PhotoAdapter);
	        _PhotoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
			{
				public void onPageScrollStateChanged(int position) 
				{
					
				}
				public void onPageScrolled(int arg0, float arg1, int arg2) 
				{
					
				}
				public void onPageSelected(int position) 
				{
					_PreviewViewPager.setCurrentItem(position);
					_PreviewAdapter.SetActive(position);
					_PreviewAdapter.notifyDataSetChanged();
					// Without full sizes the overlay is shown again on each new page, offering the
					// upgrade for that photo.
					if(_LoadFullsizes) _PhotoAdapter.LoadHighResolution(position);
					else
					{
						flo_lowspeed.setVisibility(View.VISIBLE);
						_PhotoAdapter.LoadMidResolution(position);
					}
				}
			});
	        
	        /** Preview ViewPager **/
	        _PreviewViewPager = (ViewPager) findViewById(R.id.vp_previews);
	        _PreviewViewPager.setOffscreenPageLimit(2);
	        _PreviewViewPager.setOnPageChangeListener(this);
	        _PreviewViewPager.setAdapter(_PreviewAdapter);
	        _PreviewViewPager.setPageMargin(CommonBase.DisplayPixel(5));
	        
	        // The first page is marked and loaded here, since onPageSelected does not fire for the
	        // initial page.
	        _PreviewAdapter.SetActive(0);
	        _PreviewAdapter.notifyDataSetChanged();
	        if(_LoadFullsizes) _PhotoAdapter.LoadHighResolution(0);
	        else _PhotoAdapter.LoadMidResolution(0);
        } catch (Exception ex) { CommonBase.DebugLog(null, ex); }
    }
	
	@Override
    protected void onResume()
    {
    	CommonBase.HandleResume(ProfileImages.this);
    	super.onResume();
    }
	
	@Override
	protected void onPause()
	{
		CommonBase.HandlePause(ProfileImages.this);
		super.onPause();
	}

	public void onPageScrollStateChanged(int state) 
	{
		
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
		
	}

	public void onPageSelected(int position) 
	{
		
	}

	/**
	 * Returning false leaves the tap unhandled here.
	 */
	public boolean onSingleTap() 
	{
		return false;
	}
}
