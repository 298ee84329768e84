/*
 * Shows one profile picture at a time for rating and pages through pictures fetched from the
 * server. AsyncLoadNext appends one entry per picture to _Profiles and sets _MaxPosition to the
 * list size. ShowProfile renders the entry at _CurrentPosition. The thumb, skip and back buttons
 * move that index, and thumb and skip also send a score through AppService. When the index reaches
 * the last loaded entry, another batch is fetched and appended; every show also starts a load, and
 * NotifyMe selects the action bar's left button.
 */
package com.fenvebex.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.ActionBarSettings.ActionBarButtonPressListener;
import com.fenvebex.common.ActionBarSettings.ActionBarSetting;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RankMe extends BaseFragment
{

	/**
	 * Action id handled by NotifyMe; its bundle must carry a REFERENCE string.
	 */
	public static final int ACTION_REFERENCE_UPDATE = 1;
	private View _View = null;
    private FenvebexCustomer _LastProfile = null;
    /**
     * Pictures to rate, in server order. Shown entries are set to null instead of removed, so
     * indices stay stable and _CurrentPosition keeps pointing at the same entry across loads.
     */
    private ArrayList<FenvebexCustomer> _Profiles = null;
    /**
     * Index into _Profiles of the shown picture. It can run past the end until the next batch
     * arrives; ShowProfile then throws and logs.
     */
    private int _CurrentPosition = 0;
    /**
     * Size of _Profiles after the last load, also sent to the server as the offset for the next
     * batch.
     */
    private int _MaxPosition = 0;
    private FrameLayout _Progress = null;
    /**
     * True when the screen was reached from PublicWall; selects a back button instead of the slide
     * menu.
     */
    private boolean _BackMode = false;
    
    @Override
    public void NotifyMe(int action_id, Bundle info)
    {
    	try
    	{
    		switch(action_id)
    		{
    			case ACTION_REFERENCE_UPDATE:
    				if(info.containsKey("REFERENCE"))
    				{
    					// A null REFERENCE throws here and is only logged; any value other than
    					// PublicWall turns back mode off.
    					_BackMode = (info.getString("REFERENCE").equals("PublicWall"));

    					// The action bar is rebuilt at once so the left button matches the new
    					// mode; under any other host only the flag changes.
    					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
    						((SlidingWrapper)getActivity()).UpdateActionBar(GetActionBarSettings());
    				}
    				break;
    		}
    	}
    	catch (Exception e)
    	{
    		CommonBase.DebugLog("MyProfilePositions", e);
    	}
		
	}
    
    /**
     * Cross-fades an image: the bitmap is swapped only in the fade-out's end callback, and the
     * fade-in starts after the swap.
     */
    private void ImageViewAnimatedChange(ImageView imageView, Bitmap new_image) 
    {
    	 final Animation anim_out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out); 
    	 final Animation anim_in  = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in); 
    	 anim_out.setAnimationListener(new Animation.AnimationListener() 
    	 { 
   	          @Override 
   	          public void onAnimationStart(Animation animation) {
   	        	  
   	         } 
   	          @Override 
   	          public void onAnimationRepeat(Animation animation) {} 
   	          @Override 
   	          public void onAnimationEnd(Animation animation) 
   	          { 
	   	             imageView.setImageBitmap(new_image);
	   	             anim_in.setAnimationListener(new Animation.AnimationListener() 
	   	             { 
	   	                 @Override 
	   	                 public void onAnimationStart(Animation animation) {} 
	   	                 @Override 
	   	                 public void onAnimationRepeat(Animation animation) {} 
	   	                 @Override 
	   	                 public void onAnimationEnd(Animation animation) 
	   	                 {} 
	   	             }); 
	   	             imageView.startAnimation(anim_in); 
   	          } 
    	       }); 
    	       imageView.startAnimation(anim_out); 
    	 }
	
    /**
     * Renders the entry at _CurrentPosition: picture, click tag, idle button icons and caption. An
     * index past the end or a released null entry throws at the first list access, is logged, and
     * leaves the previous picture on screen.
     */
    private void ShowProfile()
    {
    	try
    	{
    		ImageView imv = (ImageView)_View.findViewById(R.id.profileimage);
    		
    		// Missing or failing URLs show the placeholder; RGB_565 and sampled scaling keep
    		// decoded bitmaps small.
    		DisplayImageOptions rankmeOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.noimage)
			.showImageOnFail(R.drawable.noimage)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
    		
    		// show the thumbnail first, then swap in the full image after a short delay
    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).payload, Integer.parseInt(_Profiles.get(_CurrentPosition).RankMe_Position), "imagethumb"), imv, rankmeOptions, new SimpleImageLoadingListener() {
    			// Runs once the thumbnail is decoded; the full image is requested 500 ms later
    			// from a worker thread that only sleeps and then posts back to the UI thread.
    			@Override
    			 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    			{
    				((ImageView)view).setImageBitmap(loadedImage);
    				Thread loadthread = new Thread(new Runnable()
    				{
						@Override
						public void run() 
						{
							try
							{
								Thread.sleep(500);
								
								// getActivity() is null once the fragment is detached; the
								// exception this raises is caught below and logged.
								getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run() 
									{
									try
									{
										// _CurrentPosition is read again here, so if the user
										// moved on during the delay this loads the full image of
										// whatever entry is current now.
										CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).payload, Integer.parseInt(_Profiles.get(_CurrentPosition).RankMe_Position), "imagefull"), imv, rankmeOptions);
									}
									catch(Exception ex)
									{
										CommonBase.DebugLog("RankMe", ex);
									}
									}
								});
								
							}
							catch(Exception ex)
							{
								CommonBase.DebugLog("RankMe", ex);
							}
						}
    				});
    				loadthread.start();
    			}
    		});
    		
    		// The tag lets the image's click handler open the profile actually shown, independent
    		// of later index changes.
    		imv.setTag(_Profiles.get(_CurrentPosition));
    		
    		ImageView imv_thumb = (ImageView)_View.findViewById(R.id.imv_thumb); 
    		// Both button icons are put back to their idle state for the new picture.
    		imv_thumb.setImageResource(R.drawable.rankme_thumb);
    		
    		ImageView imv_skip = (ImageView)_View.findViewById(R.id.imv_skip); 
    		imv_skip.setImageResource(R.drawable.rankme_x);
    		
    		FenvebexCustomer profile = _Profiles.get(_CurrentPosition);
    		
    		// Caption is the nickname plus city, then a second line with age, height and weight,
    		// each left out when null or "0" and joined by ", ". Example: nickname A, city B, age
    		// 30, height 0 gives "A, B" and "30J" followed by the formatted weight.
    		String info = _Profiles.get(_CurrentPosition).nickname;
    		if(profile.city != null && !profile.city.equals(""))
    			info += ", " + profile.city;
    		
    		//age, height, weight
    		String info2 = "";
    		if(profile != null && profile.age != null && !profile.age.equals("0") )
    		{
    			info2 += (info2.length() > 0 ? ", " : "") + (profile.age != null ? profile.age + "J" : "");
    		}
    		
    		if(profile != null && profile.height != null && !profile.height.equals("0") )
    		{
    			info2 += (info2.length() > 0 ? ", " : "") + (profile.height != null ? CommonBase.GetCountryHeight(profile.height) : "");
    		}
    		
    		if(profile != null && profile.weight != null && !profile.weight.equals("0") )
    		{
    			info2 += (info2.length() > 0 ? ", " : "") + (profile.weight != null ? CommonBase.GetCountryWeight(profile.weight) : "");
    		}
    		
    		// The line break is added only when at least one of the three values was present.
    		if(!info2.equals(""))
    			info +=  "\r\n" + info2;
    		
    		TextView txv_info = (TextView)_View.findViewById(R.id.txv_info);
    		txv_info.setText(info);
    		txv_info.setVisibility(View.VISIBLE);
    	}
    	catch(Exception ex)
    	{
    		CommonBase.DebugLog("RankMe", ex);
    	}
    }
    
    /**
     * Records a score for the current picture and moves on; result is the score string the buttons
     * pass, "3" for thumb and "0" for skip.
     */
    private void Next(String result)
    {
    	try
    	{
			ImageView imv_thumb = (ImageView)_View.findViewById(R.id.imv_thumb); 
			imv_thumb.setImageResource(R.drawable.rankme_thumb_active);
			
			Bundle bundle = new Bundle();
			bundle.putString("profile", _Profiles.get(_CurrentPosition).identifier);
			bundle.putString("position", _Profiles.get(_CurrentPosition).RankMe_Position);
			bundle.putString("score", result);
			
			// Scoring is handed to the app service with profile id, picture position and score;
			// this method does not wait for it.
			AppService.NotifyService(AppService.CMD_RANKPROFILE, bundle);
    	
			_CurrentPosition++;
			ShowProfile();
    	
			// Fetches the next batch once the index reaches the last loaded entry: with 10 loaded,
			// index 9 gives 11 > 10 and loads, index 8 gives 10 > 10 and does not.
			if(_CurrentPosition + 2 > _MaxPosition)
			{
				AsyncLoadNext loader = new AsyncLoadNext();
				loader.execute();
			}
    	}
    	catch(Exception ex)
    	{
    		CommonBase.DebugLog("RankMe", ex);
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _View = inflater.inflate(R.layout.rankme, container, false);
        _Progress = (FrameLayout)_View.findViewById(R.id.flo_progress);
        
        FrameLayout flo_thumb = (FrameLayout)_View.findViewById(R.id.flo_thumb);
        flo_thumb.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				Next("3");
			}
        });
        
        FrameLayout flo_skip = (FrameLayout)_View.findViewById(R.id.flo_skip);
        flo_skip.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v)
			{
				Next("0");
			}
        });
        
        FrameLayout flo_back = (FrameLayout)_View.findViewById(R.id.flo_back);
        flo_back.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) 
			{
				try
				{
					// Steps back only if the previous entry still exists. Each load clears entries
					// below _CurrentPosition - 1, so right after a load only one step back is
					// possible.
					if(_CurrentPosition > 0 && _Profiles != null && _Profiles.size() > _CurrentPosition - 1 && _Profiles.get(_CurrentPosition - 1) != null)
					{
						_CurrentPosition--;
						ShowProfile();
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("RankMe", ex);
				}
			}
        });
        
        ImageView imv = (ImageView)_View.findViewById(R.id.profileimage); 
        imv.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				if(_Profiles != null)
				{
					try
					{
						// The tag set by ShowProfile tells which profile this picture belongs to.
						final FenvebexCustomer profile = (FenvebexCustomer)view.getTag();
						
						if (profile != null)
	                	{
							// Opens the full profile, passing the host activity's class name as
							// the reference.
							Intent i = new Intent(getActivity(),ProfileHost.class);
		                	i.putExtra("REFERENCE", getActivity().getLocalClassName());
		                	i.putExtra("profileId", profile.identifier); 
							i.putExtra("position", "0");
		                	i.putExtra("source", "none");
		                	getActivity().startActivity(i);
	                	}
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("RankMe", ex);
					}
				}
			}
        });
        
        return _View;
    }
    
    
    
    /**
     * Every show starts a load; on later shows it appends a further batch rather than restarting
     * the list.
     */
    @Override
    public void onFirstShow()
    {
    	AsyncLoadNext loader = new AsyncLoadNext();
		loader.execute();
    }
    
    @Override
    public void onShow()
    {
    	AsyncLoadNext loader = new AsyncLoadNext();
		loader.execute();
    	
    }
    
    @Override
    public void onHide()
    {
    	
    }
	
	/**
	 * Posts a score directly through NearoxApi: args[0] "one", "two", "three" or "skip" maps to
	 * scores 1, 2, 3 and 0; anything else yields false and an exception yields null.
	 */
	private class AsyncExcecuter extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... args)
		{
			Boolean b;
			try
			{
				if(args[0].toString().equals("one"))
				{
					b = NearoxApi.PostRankMeScore(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).RankMe_Position, "1");
				}
				else if(args[0].toString().equals("two"))
				{
					b = NearoxApi.PostRankMeScore(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).RankMe_Position, "2");
				}
				else if(args[0].toString().equals("three"))
				{
					b = NearoxApi.PostRankMeScore(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).RankMe_Position, "3");
				}
				else if(args[0].toString().equals("skip"))
				{
					b = NearoxApi.PostRankMeScore(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).RankMe_Position, "0");
				}
				else
				{
					b = false;
				}
			}
			catch (Exception e)
			{
            	b = null;
				Log.e("Nearox -> RankMe", "Error: " + e.getMessage());
			}

			return (Object)b;
		}
		
		
		protected void onPreExecute() 
		{
			
		}
		
		/**
		 * Advances and may fetch more exactly as Next does, whatever the post returned.
		 */
		protected void onPostExecute(Object result) 
		{
			try
			{
				_CurrentPosition = _CurrentPosition + 1;
				ShowProfile();
				if(_CurrentPosition + 2 > _MaxPosition)
				{
					AsyncLoadNext loader = new AsyncLoadNext();
					loader.execute();
				}
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}
	
	/**
	 * Fetches up to 10 more pictures and their profiles on a background thread and appends them to
	 * _Profiles.
	 */
	private class AsyncLoadNext extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set when this run created the list.
		 */
		private boolean _FirstLoad = false;

		@Override
		protected Object doInBackground(Object... args)
		{
			try
			{
				if(_Profiles == null)
				{
					_Profiles = new ArrayList<FenvebexCustomer>();
					_FirstLoad = true;
				}
				else
				{
					// release already shown profiles
					for(int i = 0; i < _CurrentPosition - 1; i++)
					{
						// Keeps the entry just before the current one for the back button; with
						// _CurrentPosition 5, indices 0 to 3 are cleared.
						_Profiles.set(i, null);
					}
				}
			
						// Requests 10 pictures starting at offset _MaxPosition, both passed as
						// strings.
						ArrayList<HashMap<String, Object>> newPics = NearoxApi.GetLatestProfilePics("10", String.valueOf(_MaxPosition));

						if (newPics != null)
						{
							String profileToLoad = "";
							for (HashMap<String, Object> pic : newPics)
							{
								// Builds a comma-separated list of distinct customer ids. Wrapping
								// the id in commas and prefixing the list with one stops id 12
								// matching inside 112. Pictures from customers 12, 5, 12 give
								// "12,5".
								if (!("," + profileToLoad).contains("," + pic.get("ICustomer").toString() + ","))
									profileToLoad += pic.get("ICustomer").toString() + ",";
							}

							if (profileToLoad.endsWith(","))
								profileToLoad = profileToLoad.substring(0, profileToLoad.length() - 1);

							// One request loads every profile named in the list.
							ArrayList<FenvebexCustomer> profiles = NearoxApi.ExtendedProfile(profileToLoad);
							// Profiles are appended in picture order. A picture with no matching
							// profile is dropped, and Position and Score come from the picture. A
							// second picture of the same customer gets its own copy of the profile.
							for (HashMap<String, Object> pic : newPics)
							{
								for (FenvebexCustomer p : profiles)
								{
									if (p.identifier.equals(pic.get("ICustomer").toString()))
									{
										if (_Profiles.contains(p))
											p = p.clone();
										p.RankMe_Position = pic.get("Position").toString();
										p.RankMe_Score = pic.get("Score").toString();
										_Profiles.add(p);
										break;
									}
								}
							}

							// Taken from the list size, which also counts released null entries,
							// so it stays in step with the indices.
							_MaxPosition = _Profiles.size();
						}
			}
			catch(Exception e)
			{
				CommonBase.DebugLog("RankMe", e);
			}
		
			return null;
		}
		
		@Override
		protected void onPreExecute() 
		{
			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper)getActivity()).ShowProgressBar();
			}
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{
			try
			{
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper)getActivity()).HideProgressBar();
				}
			
				// Redraws the entry at the current index, which may only now exist if the index
				// had run past the end.
				ShowProfile();
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}
	
    /**
     * Builds the action bar: title, a back or slide-menu button depending on _BackMode, and a
     * highlights button. Back returns to PublicWall; any other button opens CommunityHighlights
     * with RankMe as reference.
     */
    public ActionBarSettings GetActionBarSettings()
	{
    	ActionBarSettings abs = new ActionBarSettings(ActionBarSetting.DEFAULT,getActivity().getResources().getString(R.string.nearby_rankme), null);
    	if(_BackMode)
			abs.LeftButton = ActionBarButton.BACK;
		else
			abs.LeftButton = ActionBarButton.SLIDEMENU;

		abs.RightButtons = new ArrayList<ActionBarButton>();
		abs.RightButtons.add(ActionBarButton.HIGHLIGHTS);
		abs.setActionBarButtonPressListener(new	ActionBarButtonPressListener()
		{
			@Override
			public void onActionBarButtonPressed(ActionBarButton b)
			{
				try
				{
					if(b == ActionBarButton.BACK)
					{
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
							((SlidingWrapper)getActivity()).LoadContent("PublicWall");
					}
					else 
					{
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("REFERENCE", "RankMe");
						
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
							((SlidingWrapper)getActivity()).LoadContent("CommunityHighlights", params);
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("RankMe", ex);
				}
			}
		});
		return abs;
	}
    
}
