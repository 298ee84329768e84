/*
 * Adapts profile photos to a ViewPager in one of two modes: a strip of thumbnail pages each a
 * quarter of the pager wide, or full-width pages. The constructor derives the page count from the
 * payload string, and instantiateItem builds one ImageView per page with an id of 2000 plus
 * position for thumbnails or 3000 plus position for full pages. SetActive, LoadHighResolution,
 * LoadMidResolution and destroyItem find views again by those ids, inside the container remembered
 * by the last instantiateItem call, so they only act once pages exist.
 */
package com.fenvebex.controls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvebex.activities.ProfileImages;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

import java.util.ArrayList;

public class ProfileImagesViewPagerAdapter extends PagerAdapter
{
	private ViewGroup _ContainerPreview = null;
	private ViewGroup _Container = null;
	public int _Active = 0;
	public boolean PreviewMode = false;
	private ProfileImages  _Parent = null;
	
	private String _ProfileId  = null;
	private String _ProfilePayloads = null;

	/**
	 * Only the size of this list is used, as the page count.
	 */
	private ArrayList<String[]> _Positions = null;

	public ProfileImagesViewPagerAdapter(boolean previewMode, ProfileImages parent, String profileId, String profilePayload)
	{
		PreviewMode = previewMode;
		_Parent = parent;

		try
		{
			// With no profile id the list stays null, so getCount returns 0 and the pager shows
			// nothing.
			if(profileId == null)
				return;
			
			_ProfileId = profileId;
			_ProfilePayloads = profilePayload;
			
			_Positions = new ArrayList<String[]>();
			// For example, a part "imagefull,5,7" adds {"5","7"} and requests the full image for
			// index 5 ahead of display. A second field that is not a number throws, and parsing
			// stops with the entries read so far.
			String[] parts = _ProfilePayloads.split(";");
			
			for(String part:parts)
			{
				if(part.contains("imagefull"))
				{
					String[] subPart = part.split(",");
					_Positions.add(new String[] { subPart[1], subPart[2] });
					
					CommonBase.ImageLoader_2.loadImage(CommonBase.GetProfileImageUrl(_ProfileId, _ProfilePayloads, Integer.parseInt(subPart[1]), "imagefull"), null);
				}
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("ProfileImagesViewPagerAdapter", ex);
		}
	}

	@Override
	public int getCount()
	{
		return _Positions == null ? 0 : _Positions.size();
	}

	/**
	 * Every thumbnail is reset to black and then the one with id 2000 plus active is highlighted.
	 * If that thumbnail has not been created yet, the lookup yields null. The failure is caught
	 * and logged, with _Active already updated.
	 */
	public void SetActive(int active)
	{
		try
		{
			if(_ContainerPreview != null)
			{
				_Active = active;
				
				for(int i = 0; i < _ContainerPreview.getChildCount(); i++)
				{
					ImageView v = ((ImageView)_ContainerPreview.getChildAt(i));
					v.setBackgroundColor(Color.parseColor("#000000"));
					v.setPadding(4, 4, 4, 4);
				}
				
				ImageView v2 = ((ImageView)_ContainerPreview.findViewById(2000 + active));
				v2.setBackgroundColor(_ContainerPreview.getContext().getResources().getColor(R.color.defaultText));
				v2.setPadding(4, 4, 4, 4);
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("ProfileImagesViewPagerAdapter", ex);
		}
	}
	
	@Override
	public View instantiateItem(ViewGroup container, final int position)
	{
		try
		{
			ImageView photoView = null;
			if(PreviewMode)
			{
				_ContainerPreview = container;
				photoView = new ImageView(container.getContext(), null);
				photoView.setPadding(4, 4, 4, 4);
				
				// Pages the pager creates later pick up the current highlight from _Active.
				if(position == _Active)
					photoView.setBackgroundColor(container.getContext().getResources().getColor(R.color.defaultText));
				else
					photoView.setBackgroundColor(Color.parseColor("#000000"));
				
				photoView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						// Subtracting the id offset gives back the page position.
						_Parent.SetActivePage(arg0.getId() - 2000);
					}
				});
				
				// Thumbnail views use ids offset by 2000, full views by 3000
				photoView.setId(position + 2000);
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, _ProfilePayloads, position, "imagethumb"), photoView);
			}
			else
			{
				_Container = container;
				photoView = new ImageView(container.getContext());
				photoView.setId(position + 3000);
				
				photoView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						_Parent.finish();
					}});
				
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// Only the active page starts at full resolution and the others show thumbnails.
				// LoadHighResolution and LoadMidResolution replace them later.
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, _ProfilePayloads, position, (_Active == position) ? "imagefull" : "imagethumb"), photoView, CommonBase.NoPreloadImageLoaderOptions);
			}
			
			return photoView;
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("ProfileImagesViewPageAdapter", ex);

			return null;
		}
	}

	/**
	 * Nothing happens until a full-width page has been instantiated and _Container is set.
	 */
	public void LoadHighResolution(int page)
	{
		try
		{
			if(_Container != null)
			{
				ImageView photoView = (ImageView)_Container.findViewById(page + 3000);
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, _ProfilePayloads, page, "imagefull"), photoView, CommonBase.NoPreloadImageLoaderOptions);
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("ProfileImagesViewPagerAdapter", ex);
		}
	}
	
	public void LoadMidResolution(int page)
	{
		try
		{
			if(_Container != null)
			{
				ImageView photoView = (ImageView)_Container.findViewById(page + 3000);
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, _ProfilePayloads, page, "image"), photoView, CommonBase.NoPreloadImageLoaderOptions);
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("ProfileImagesViewPagerAdapter", ex);
		}
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		View view = (View) object;

		try
		{
			// In preview mode the ids are 2000-based, so this finds nothing and the view is only
			// removed. A missing or non-bitmap drawable makes the cast throw, and that is caught
			// so removal still happens.
			ImageView photoView = (ImageView) container.findViewById(position + 3000);

			if(photoView != null)
			{
				Bitmap bitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
				bitmap.recycle();
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("ProfileImageViewPagerAdapter", ex);
		}

		container.removeView(view);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the view itself as the page key.
		return view == object;
	}

	@Override
    public float getPageWidth(int position)
	{
		// 0.25 fits four thumbnails across the pager.
		if(PreviewMode)
			return 0.25f;
		else
			return 1f;
    }
}
