/*
 * Shows server-supplied banner images in registered ImageViews and handles taps on them. Callers
 * register views per ProximityOrigin through AttachBannerView or LoadProximityBanner, and both
 * start one shared background thread. That thread fetches banners from NearoxApi, resolves a
 * cached image path for each, and posts ProximityBannerRunnable to the UI thread to set the bitmap
 * and tag. The worker thread and the UI thread share the current-banner maps and image-path fields
 * with no locking. A tap reads the banner map back from the view tag and either hands it to a
 * BannerClickListener or starts an activity chosen by its BannerAction value.
 */
package com.fenvebex.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.fenvebex.slider.SlidingWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uses two contexts: _Ctx from the constructor for the loop's foreground check, and CurrentContext
 * from SetContext for starting activities on click.
 */
public class NearoxBannerManager {

	/**
	 * Only _Ctx is set here, so CurrentContext stays null until SetContext is called, and until
	 * then any click without an external listener is only logged.
	 */
	public NearoxBannerManager(Context RuntimeContext)
	{
		_Ctx = RuntimeContext;
	}
	
	/**
	 * Callback type that takes a total height value and is held in onSpringboardLoadedListener by
	 * setOnSpringboardLoadedListener.
	 */
	public interface OnSpringboardLoadedListener {
		void onSpringboardLoaded(float totalheight);
	}
	
	private Context _Ctx = null;
	
	/**
	 * Raw lists of ImageView, created lazily by the attach and load methods; the worker thread
	 * iterates over copies of them while the UI thread adds and removes entries.
	 */
	private ArrayList _UserBannerViews = null;
	private ArrayList _LocationBannerViews = null;
	private ArrayList _EventBannerViews = null;
	private ArrayList _PublicWallBannerViews = null;
	public Context CurrentContext = null;
	private LinearLayout _SpringboardBannerViews = null;
	private OnSpringboardLoadedListener onSpringboardLoadedListener;
	
	/**
	 * Cached image file paths, written by the worker thread and read on the UI thread by
	 * ProximityBannerRunnable; while a path is null that runnable leaves the view's image and tag
	 * alone.
	 */
	private String _UserBannerImage = null;
	private String _LocationBannerImage = null;
	private String _EventBannerImage = null;
	private String _PublicWallBannerImage = null;
	
	/**
	 * Banner maps that become view tags, so the click handler reads BannerAction and ActionInfo
	 * from whichever map is current when a runnable ran.
	 */
	private HashMap<String, Object> _CurrentUserBanner = null;
	private HashMap<String, Object> _CurrentLocationBanner = null;
	private HashMap<String, Object> _CurrentEventBanner = null;
	private HashMap<String, Object> _CurrentPublicWallBanner = null;
	
	/**
	 * Image paths for the springboard rows; SpringboardBannerRunnable decodes them and then sets
	 * them back to null.
	 */
	private String _RowFullImage = null;
	private String _RowDoubleImage1 = null;
	private String _RowDoubleImage2 = null;
	private String _Row1Image = null;
	private String _Row2Image = null;
	private String _Row3Image = null;
	private String _Row4Image = null;
	private String _Row5Image = null;
	
	/**
	 * Banner maps tagged onto the springboard row images so taps on them go through
	 * handleBannerClick like proximity banners.
	 */
	private HashMap<String, Object> _CurrentRowFull = null;
	private HashMap<String, Object> _CurrentRowDouble1 = null;
	private HashMap<String, Object> _CurrentRowDouble2 = null;
	private HashMap<String, Object> _CurrentRow1 = null;
	private HashMap<String, Object> _CurrentRow2 = null;
	private HashMap<String, Object> _CurrentRow3 = null;
	private HashMap<String, Object> _CurrentRow4 = null;
	private HashMap<String, Object> _CurrentRow5 = null;
	
	/**
	 * _Dispose set to true ends the refresh loop after its current sleep; _Running keeps StartLoop
	 * from starting a second thread while one is alive.
	 */
	private boolean _Dispose = false;
	private boolean _Running = false;
	private HashMap<String, Object> _CurrentBanner = null;
	private byte[] _CurrentBannerImage = null;
	private BannerClickListener _BannerClickListener = null;
	
	/**
	 * When set, this listener receives every tapped banner map, and the built-in action dispatch
	 * is skipped.
	 */
	public interface BannerClickListener { 
        public void onClicked(HashMap<String, Object> banner); 
	}
	
	public void setOnBannerClickListener(BannerClickListener listener) {
		_BannerClickListener = listener;
	}

	/**
	 * Context used for startActivity in the click handler; while it is null, every action without
	 * an external listener falls into the no-action branch.
	 */
	public void SetContext(Context ctx) {
		CurrentContext = ctx;
	}
	
	
	/**
	 * Starts the refresh thread only if none is running, so repeated attach calls share one loop;
	 * the flag is cleared when the thread ends for any reason.
	 */
	private void StartLoop()
	{
	if(_Running == false)
	{
		_Running = true;	
		new Thread(new Runnable() {
            public void run() {
            	try
            	{
            		// The first fetch runs only for slots still empty, so when the loop is
            		// restarted after ending, banners fetched earlier are kept and not requested
            		// again before the loop begins.
            		if(_CurrentUserBanner == null) {
            			ArrayList res = NearoxApi.GetBanners(1, null, "userproximity");
            			if(res != null && res.size() > 0)
            			{
            				_CurrentUserBanner = (HashMap<String,Object>) res.get(0);
            				_UserBannerImage = CommonBase.CurrentCache.GetBannerImagePath(0, _CurrentUserBanner);
            			}
            		}
            		
            		if(_CurrentLocationBanner == null) {
	            		ArrayList res = NearoxApi.GetBanners(1, null, "locationproximity");
		        		if(res != null && res.size() > 0)
		        		{
		        			_CurrentLocationBanner = (HashMap<String,Object>) res.get(0);
		        			_LocationBannerImage = CommonBase.CurrentCache.GetBannerImagePath(0, _CurrentLocationBanner);	        			
		        		}
            		}
            		
            		
            		if(_CurrentEventBanner == null) {
	            		ArrayList res2 = NearoxApi.GetBanners(1, null, "eventproximity");
		        		if(res2 != null && res2.size() > 0)
		        		{
		        			_CurrentEventBanner = (HashMap<String,Object>) res2.get(0);
		        			_EventBannerImage = CommonBase.CurrentCache.GetBannerImagePath(0, _CurrentEventBanner);	        			
		        		}
            		}
            		
            		// Each pass refreshes at most one banner per origin and then sleeps, until
            		// _Dispose becomes true.
            		while(_Dispose == false)
            		{
            			// While the app is in the background or the current activity does not show
            			// banners, a pass fetches nothing and only sleeps.
            			if(CommonBase.IsAppRunningAndInFront(_Ctx) && CommonBase.IsBannerActivity())
            			{
	            			CommonBase.DebugLog("BannerManager", "Reloading Banners");
	            			// An origin refreshes only when it has registered views and its
	            			// fragment name matches CommonBase.CurrentSlidingFragment, so only the
	            			// visible section makes network calls.
	            			if(_UserBannerViews != null && _UserBannerViews.size() > 0  && CommonBase.CurrentSlidingFragment != null && CommonBase.CurrentSlidingFragment.equals("CommunityUsers"))
	            			{
			            		ArrayList res = NearoxApi.GetBanners(1, null, "userproximity");
			            		if(res != null && res.size() > 0)
			            		{
			            			_CurrentUserBanner = (HashMap<String,Object>) res.get(0);
			            			_UserBannerImage = CommonBase.CurrentCache.GetBannerImagePath(0, _CurrentUserBanner);
		            		
			            			// Iterates over a copy so that attach or detach calls on the
			            			// UI thread cannot raise ConcurrentModificationException
			            			// during the loop.
			            			for(Object vv : new ArrayList(_UserBannerViews))
			            			{
			            				ImageView UserBannerView = ((ImageView)vv);		            				
	    	                			// The tag is set here on the worker thread and set again
	    	                			// from the same field inside the runnable, so the tap
	    	                			// target matches the image even if the field changes in
	    	                			// between.
	    	                			UserBannerView.setTag(_CurrentUserBanner);
	    	                			CommonBase.CurrentActivity.runOnUiThread(new ProximityBannerRunnable(UserBannerView, ProximityOrigin.USER));
			            			}
			            		}
	            			}
	            		
            				if(_LocationBannerViews != null && _LocationBannerViews.size() > 0  && CommonBase.CurrentSlidingFragment != null && CommonBase.CurrentSlidingFragment.equals("Locations"))
	            			{
			            		ArrayList res = NearoxApi.GetBanners(1, null, "locationproximity");
			            		if(res != null && res.size() > 0)
			            		{
			            			_CurrentLocationBanner = (HashMap<String,Object>) res.get(0);
			            			_LocationBannerImage = CommonBase.CurrentCache.GetBannerImagePath(0, _CurrentLocationBanner);		            		
			            			for(Object vv : new ArrayList(_LocationBannerViews))
			            			{
			            				ImageView LocationView = ((ImageView)vv);		            				
	    	                			LocationView.setTag(_CurrentLocationBanner);
	    	                			CommonBase.CurrentActivity.runOnUiThread(new ProximityBannerRunnable(LocationView, ProximityOrigin.LOCATION));
			            			}
			            		}
	            			}
	            			
	            			if(_EventBannerViews != null && _EventBannerViews.size() > 0  && CommonBase.CurrentSlidingFragment != null && CommonBase.CurrentSlidingFragment.equals("Events"))
	            			{
			            		ArrayList res2 = NearoxApi.GetBanners(1, null, "eventproximity");
			            		if(res2 != null && res2.size() > 0)
			            		{
			            			_CurrentEventBanner = (HashMap<String,Object>) res2.get(0);
			            			_EventBannerImage = CommonBase.CurrentCache.GetBannerImagePath(0, _CurrentEventBanner);	
			            			for(Object vv : new ArrayList(_EventBannerViews))
			            			{
			            				ImageView EventView = ((ImageView)vv);		            				
	    	                			EventView.setTag(_CurrentEventBanner);
	    	                			CommonBase.CurrentActivity.runOnUiThread(new ProximityBannerRunnable(EventView, ProximityOrigin.EVENT));		
			            			}
			            		}
	            			}
	            			if(_PublicWallBannerViews != null && _PublicWallBannerViews.size() > 0  && CommonBase.CurrentSlidingFragment != null && CommonBase.CurrentSlidingFragment.equals("PublicWall"))
	            			{
	            				// Up to four social-wall banners are requested, but views are
	            				// updated only when exactly one comes back; any other count leaves
	            				// the old public-wall banner in place.
	            				ArrayList res = NearoxApi.GetBanners(4, null, "socialwall");
			            		if(res != null && res.size() == 1)
			            		{
			            			_CurrentPublicWallBanner = (HashMap<String,Object>) res.get(0);
			            			_PublicWallBannerImage = CommonBase.CurrentCache.GetBannerImagePath(0, _CurrentPublicWallBanner);
			            			for(Object vv2 : new ArrayList(_PublicWallBannerViews))
			            			{
			            				ImageView PublicWallView = ((ImageView)vv2);		            				
	    	                			PublicWallView.setTag(_CurrentPublicWallBanner);
	    	                			CommonBase.CurrentActivity.runOnUiThread(new ProximityBannerRunnable(PublicWallView, ProximityOrigin.PUBLICWALL));
			            			}
			            			
			            		}
	            			}
	            		}
            			
            			// The interval defaults to 5 seconds; a missing InHouseAdRefreshInterval
            			// key or a non-numeric value throws inside the try and keeps the default.
            			// For example, "30" gives Thread.sleep(30000).
            			int sleepy = 5;
            			try
	            		{
	            			sleepy = Integer.parseInt(CommonBase.ClientSettings.get("InHouseAdRefreshInterval").toString());
	            		} catch(Exception ex) {
	            			CommonBase.DebugLog(null, ex);
	            		}
	            		// A negative product makes Thread.sleep throw IllegalArgumentException,
	            		// which reaches the outer catch and ends the loop.
	            		Thread.sleep(sleepy * 1000);
            		}
            	} catch(Exception ex) {
            		// Any exception leaves the while loop, so the thread stops; the flag reset
            		// below lets the next attach or load call start a fresh thread.
            		CommonBase.DebugLog(null, ex);
            	}
            	_Running = false;
            }
		}).start();
	}
	}
	
	/**
	 * Appends the view without clearing, so the same view can be listed twice. SPECIAL shares the
	 * event list, and PUBLICWALL views are not recorded here. No runnable is posted, so the view
	 * gets an image only on a later refresh pass.
	 */
	public void LoadProximityBanner(ImageView BannerView, ProximityOrigin origin)
	{
		try
		{
			if(_UserBannerViews == null) { _UserBannerViews = new ArrayList(); }
			if(_LocationBannerViews == null) { _LocationBannerViews = new ArrayList(); }
			if(_EventBannerViews == null) { _EventBannerViews = new ArrayList(); }
			
			if(origin == ProximityOrigin.USER) { _UserBannerViews.add(BannerView); }
			if(origin == ProximityOrigin.LOCATION) { _LocationBannerViews.add(BannerView); }
			if(origin == ProximityOrigin.EVENT) { _EventBannerViews.add(BannerView);  }
			if(origin == ProximityOrigin.SPECIAL) { _EventBannerViews.add(BannerView);  }
			StartLoop();
		} catch(Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Stores the layout that SpringboardBannerRunnable clears and fills, then makes sure the
	 * refresh thread is running.
	 */
	public void LoadSpringboardBanner(LinearLayout BannerLayout)
	{
		try
		{
			
			_SpringboardBannerViews = BannerLayout;
			StartLoop();
		} catch(Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	public void setOnSpringboardLoadedListener(OnSpringboardLoadedListener listener) {
		onSpringboardLoadedListener = listener;
	}
	
	
	/**
	 * Removes the view from the list for its origin by equals, so one call removes one occurrence;
	 * lists that were never created are skipped.
	 */
	public void DetachBannerView(ImageView BannerView, ProximityOrigin origin)
	{
		try
		{
			if(origin == ProximityOrigin.USER) { if(_UserBannerViews != null) { _UserBannerViews.remove(BannerView); } }
			else if(origin == ProximityOrigin.EVENT) { if(_EventBannerViews != null) { _EventBannerViews.remove(BannerView); } }
			else if(origin == ProximityOrigin.LOCATION) { if(_LocationBannerViews != null) { _LocationBannerViews.remove(BannerView); } }
			else if(origin == ProximityOrigin.SPECIAL) { if(_EventBannerViews != null) { _EventBannerViews.remove(BannerView); } }
			else if(origin == ProximityOrigin.PUBLICWALL) { if(_PublicWallBannerViews != null) { _PublicWallBannerViews.remove(BannerView); } }
		} catch(Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	public void AttachBannerView(ImageView BannerView, ProximityOrigin origin)
	{
		try
		{
			// USER keeps a single view: the list is cleared first, so attaching a new user banner
			// drops the previous one. The other origins append.
			if(origin == ProximityOrigin.USER)
			{
				if(_UserBannerViews == null) { _UserBannerViews = new ArrayList(); }
				_UserBannerViews.clear();
				_UserBannerViews.add(BannerView);
				Log.v("BannerManager", "Current Banner Count: " + _UserBannerViews.size());
			} else if(origin == ProximityOrigin.EVENT) {
				if(_EventBannerViews == null) { _EventBannerViews = new ArrayList(); }
				_EventBannerViews.add(BannerView);
			} else if(origin == ProximityOrigin.LOCATION) {
				if(_LocationBannerViews == null) { _LocationBannerViews = new ArrayList(); }
				_LocationBannerViews.add(BannerView);
			} else if(origin == ProximityOrigin.SPECIAL) {
				if(_EventBannerViews == null) { _EventBannerViews = new ArrayList(); }
				_EventBannerViews.add(BannerView);
			} else if(origin == ProximityOrigin.PUBLICWALL) {
				if(_PublicWallBannerViews == null) { _PublicWallBannerViews = new ArrayList(); }
				_PublicWallBannerViews.add(BannerView);
			}
			
			// Posts a runnable at once so the view shows any banner already cached; if
			// CommonBase.CurrentActivity is null the call throws, is logged, and StartLoop is not
			// reached.
			CommonBase.CurrentActivity.runOnUiThread(new ProximityBannerRunnable(BannerView, origin));
			StartLoop();
		} catch(Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}

	
	/**
	 * Shared by every banner view; the tag must be the banner map that the runnables set.
	 */
	private View.OnClickListener handleBannerClick = new View.OnClickListener() {
        public void onClick(View vw) { 
            Intent intent;
        	try
            {
				HashMap<String, Object> clickedBanner = (HashMap<String,Object>)vw.getTag();
	            // Views with no tag or no BannerAction ignore taps silently.
	            if(clickedBanner != null && clickedBanner.get("BannerAction") != null) {
	        	    String bannerAction = clickedBanner.get("BannerAction").toString();
	        	    // ActionInfo must also be present: a null value throws here before the
	        	    // listener check, so the tap is only logged even when an external listener is
	        	    // set.
	        	    String actionInfo = clickedBanner.get("ActionInfo").toString();
		             
	        	    // Listen to banner click externally
	        	    if(_BannerClickListener != null) {
	        	    	_BannerClickListener.onClicked(clickedBanner);
	        	    } 
	        	    // No action, just log.
	        	    else if(bannerAction.equals("noAction") == true || CurrentContext == null) { 
	        		    CommonBase.DebugLog("BannerManager", "Banner NoAction");
	        	    }
	        	    else if(bannerAction.equals("openUrl")) {
	        		    // openUrl opens the WebViewer activity with ActionInfo as its url extra.
	        		    intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, CommonBase.ACTIVITIESNAMESPACE + ".WebViewer"));
	                	intent.putExtra("url", actionInfo);
	                	CurrentContext.startActivity(intent);
	        	    } else if(bannerAction.equals("openUser") || bannerAction.equals("openChannel") || bannerAction.equals("openPoi")) {
	        		    // openUser, openChannel and openPoi share one path: ActionInfo is used as
	        		    // a profile id, and the profile is loaded off the UI thread before a
	        		    // screen opens.
	        		    AsyncUserLoader myLoader = new AsyncUserLoader();
	        		    myLoader.execute(actionInfo);
	        	    } else if(bannerAction.equals("showStore")) {
	        	    	if(CurrentContext.getClass().getName().equals("com.fenvebex.slider.SlidingWrapper") == true) {
	        	    		
	        	    	}
	        		    // showStore, showMyInfo, tuneRadio, showChannels and showRankMe all launch
	        		    // SlidingWrapper and pick the section through the CONTROL extra.
	        		    intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, SlidingWrapper.class.getName()));
	        		    intent.putExtra("CONTROL", "Goodies");
	                	CurrentContext.startActivity(intent);
	        	    } else if(bannerAction.equals("showMyInfo")) { 
	        		    intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, SlidingWrapper.class.getName()));
	        		    intent.putExtra("CONTROL", "MyProfile");
	        		    CurrentContext.startActivity(intent);
	        	    } else if(bannerAction.equals("showStore")) {
	        		    intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, SlidingWrapper.class.getName()));
	        		    intent.putExtra("CONTROL", "Goodies");
	                	CurrentContext.startActivity(intent);
	        	    } else if(bannerAction.equals("tuneRadio")) { 
	        		    intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, SlidingWrapper.class.getName()));
	        		    intent.putExtra("CONTROL", "RadioPlayer");
	                	// tuneRadio also passes ActionInfo as the station extra.
	                	intent.putExtra("station", actionInfo);
	                	CurrentContext.startActivity(intent);
	        	    } else if(bannerAction.equals("showChannels")) { 
	        		    intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, SlidingWrapper.class.getName()));
	        		    intent.putExtra("CONTROL", "PublicWallChannels");
	        		    CurrentContext.startActivity(intent);
	        	    } else if(bannerAction.equals("showRankMe")) { 
	        		    intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, SlidingWrapper.class.getName()));
	        		    intent.putExtra("CONTROL", "RankMe");
	        		    CurrentContext.startActivity(intent);
	        	    } else { Log.v("BannerManager", "Banner click: " + bannerAction); }
	            } 
	            
            } catch(Exception e) {
            	CommonBase.DebugLog(null, e);
            }
        }
     };			 

     /**
      * Loads a profile on a background thread and opens ProfileHost from
      * CommonBase.CurrentActivity once it is ready; execute takes the profile id as its only
      * parameter.
      */
     public class AsyncUserLoader extends AsyncTask
     {
  		@Override protected void onPreExecute() {}
  		
  		@Override protected Object doInBackground(Object... params) {
  			FenvebexCustomer profile = null;
  			try
  			{
  				
  				// A failed lookup is logged and returns null, which onPostExecute treats as
  				// nothing to open.
  				profile =	ProfileCache.GetProfile(params[0].toString());
  			} catch(Exception ex) {
  				CommonBase.DebugLog(null, ex);
  			}
  			return profile;
  		}
  		
  		@Override protected void onPostExecute(Object result) { 
  			try
  			{
  				FenvebexCustomer actionProfile = (FenvebexCustomer) result;
	  			Intent intent;
	  			if(actionProfile == null) { return; }
	  			
	  			// For poi profiles, category_id "5" sets source to event and any other category
	  			// sets it to location; both pass check-in and follow state.
	  			if(actionProfile.customer_type.equals("poi")) {
	  				if(actionProfile.category_id.equals("5")) {
	  				 
	  				 intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, CommonBase.ACTIVITIESNAMESPACE + ".ProfileHost"));
	  				 intent.putExtra("profileId", actionProfile.identifier);
	  				 intent.putExtra("userid", actionProfile.userid);
	  				 intent.putExtra("source", "event");
	  				 // Both sides are wrapped in commas so only whole ids match. With
	  				 // checkedInUsers "12,345", id "34" gives false because ",12,345," lacks
	  				 // ",34,", while id "345" gives true.
	  				 intent.putExtra("ischeckedin", ("," + actionProfile.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ","));
	  				 intent.putExtra("isfollowing", actionProfile.flagstatus.contains("follow"));
	  				 CommonBase.CurrentActivity.startActivity(intent);
	  				 
	  				} else {
	  					 intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, CommonBase.ACTIVITIESNAMESPACE + ".ProfileHost"));
	  					 intent.putExtra("profileId", actionProfile.identifier);
	  					 intent.putExtra("userid", actionProfile.userid);
	  					 intent.putExtra("source", "location");
	  					 intent.putExtra("ischeckedin", ("," + actionProfile.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ","));
	  					 intent.putExtra("isfollowing", actionProfile.flagstatus.contains("follow"));
	  					 CommonBase.CurrentActivity.startActivity(intent);
	  				}
	  			} else {
	  				// Profiles of any other type open with source chat and position "0", without
	  				// check-in or follow extras.
	  				intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, CommonBase.ACTIVITIESNAMESPACE + ".ProfileHost"));
	  		        intent.putExtra("profileId", actionProfile.identifier);
	  		        intent.putExtra("position", "0");
	  		        intent.putExtra("source", "chat");
	  		        CommonBase.CurrentActivity.startActivity(intent);
	  			}	  			
	  				
	  			} catch(Exception e) {
  					CommonBase.DebugLog(null, e);
  				}
  		}
     }
	
	
	/**
	 * SPECIAL uses the event list and event banner throughout, so it behaves as a second event
	 * slot.
	 */
	public enum ProximityOrigin
	{
		USER, LOCATION, EVENT, SPECIAL, PUBLICWALL;
	}
	
	/**
	 * FOUR is handled by the final else branch of SpringboardBannerRunnable, which also catches a
	 * null row.
	 */
	public enum SpringboardRow
	{
		FOUR, FULL, DOUBLE;
	}
	
	
	/**
	 * Rebuilds the springboard row on the UI thread from the row image paths and banner maps,
	 * clearing _SpringboardBannerViews first and adding children to the view it was given.
	 */
	class SpringboardBannerRunnable implements Runnable {
		private View _View = null;
		private SpringboardRow _Row = null;
		
		public SpringboardBannerRunnable(View v, SpringboardRow r)
		{
			_View = v;
			_Row = r;
		}
		
		public void run()
		{
			try
    		{
				
				// If no springboard layout was loaded, this throws, the exception is logged, and
				// nothing is drawn.
				_SpringboardBannerViews.removeAllViews();
				
				if(_Row == SpringboardRow.FULL)
				{
					// One LayoutParams instance is shared by every image in the row, with equal
					// weight, full width and wrap-content height.
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, 0);
					llp.width = RadioGroup.LayoutParams.MATCH_PARENT;
					llp.height = RadioGroup.LayoutParams.WRAP_CONTENT;
					llp.weight = 1f;
					llp.gravity = Gravity.TOP;
					
		  	        ImageView item;
		  	 
		  	        item = new ImageView(_View.getContext());
		  	        
		  	        item.setTag(_CurrentRowFull);
		  	      	item.setScaleType(ImageView.ScaleType.CENTER_CROP);
		  	      	item.setOnClickListener(handleBannerClick);
		            item.setLayoutParams(llp);  	        	    	        	
		  	        item.setAdjustViewBounds(true);
		  	        // FULL decodes with options from NearoxCache sized to the new ImageView
		  	        // instead of a fixed sample size.
		  	        item.setImageBitmap(BitmapFactory.decodeFile(_RowFullImage, NearoxCache.getBitmapOptions(_RowFullImage, item)));
		  	                	 	
		  	        ((LinearLayout) _View).addView(item);
		  	        
		  	      _RowFullImage = null;
				} 
				else if(_Row == SpringboardRow.DOUBLE)
				{
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, 0);
					llp.width = RadioGroup.LayoutParams.MATCH_PARENT;
					llp.height = RadioGroup.LayoutParams.WRAP_CONTENT;
					llp.weight = 1f;
					llp.gravity = Gravity.TOP;
					
		  	        ImageView item;
		  	        ImageView item2;
		  	 
		  	        item = new ImageView(_View.getContext());
		  	        item2 = new ImageView(_View.getContext());
		  	        item.setTag(_CurrentRowDouble1);
		  	        item2.setTag(_CurrentRowDouble2);
		  	        item.setOnClickListener(handleBannerClick);
		  	        item2.setOnClickListener(handleBannerClick);
		  	        item.setLayoutParams(llp);
		  	        item2.setLayoutParams(llp);
		  	        item.setAdjustViewBounds(true);
		  	        item2.setAdjustViewBounds(true);
		  	        // Two images are decoded, sampled against 640 by 200; a file that fails to
		  	        // decode leaves that item without a drawable.
		  	        item.setImageBitmap(CommonBase.decodeSampledBitmapFromFile(_RowDoubleImage1, 640, 200));
		  	        item2.setImageBitmap(CommonBase.decodeSampledBitmapFromFile(_RowDoubleImage2, 640, 200));
		  	                	 	
		  	        ((LinearLayout) _View).addView(item);
		  	        ((LinearLayout) _View).addView(item2);
		  	        
		  	        // getDrawable returns null when decoding failed, so this throws and the path
		  	        // fields below keep their values for the next run.
		  	        float totalheight = item.getDrawable().getIntrinsicHeight() + item2.getDrawable().getIntrinsicHeight();
		  	        float totalwidth = item.getDrawable().getIntrinsicWidth();
		  	        
		  	        _RowDoubleImage1 = null;
		  	        _RowDoubleImage2 = null;
				}
				else
				{
					// The four-image row follows the same steps as DOUBLE, with each image sampled
					// against 640 by 100.
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, 0);
					llp.width = RadioGroup.LayoutParams.MATCH_PARENT;
					llp.height = RadioGroup.LayoutParams.WRAP_CONTENT;
					llp.weight = 1f;
					llp.gravity = Gravity.TOP;
					
		  	        ImageView item;
		  	        ImageView item2;
		  	        ImageView item3;
		  	        ImageView item4;
		  	 
		  	        item = new ImageView(_View.getContext());
		  	        item2 = new ImageView(_View.getContext());
		  	        item3 = new ImageView(_View.getContext());
		  	        item4 = new ImageView(_View.getContext());
		  	        item.setTag(_CurrentRow1);
		  	        item2.setTag(_CurrentRow2);
		  	        item3.setTag(_CurrentRow3);
		  	        item4.setTag(_CurrentRow4);
		  	        item.setOnClickListener(handleBannerClick);
		  	        item2.setOnClickListener(handleBannerClick);
		  	        item3.setOnClickListener(handleBannerClick);
		  	        item4.setOnClickListener(handleBannerClick);
		  	        item.setLayoutParams(llp);
		  	        item2.setLayoutParams(llp);
		  	        item3.setLayoutParams(llp);
		  	        item4.setLayoutParams(llp);
		  	        item.setAdjustViewBounds(true);
		  	        item2.setAdjustViewBounds(true);
		  	        item3.setAdjustViewBounds(true);
		  	        item4.setAdjustViewBounds(true);
		  	        item.setImageBitmap(CommonBase.decodeSampledBitmapFromFile(_Row1Image, 640, 100));
		  	        item2.setImageBitmap(CommonBase.decodeSampledBitmapFromFile(_Row2Image, 640, 100));
		  	        item3.setImageBitmap(CommonBase.decodeSampledBitmapFromFile(_Row3Image, 640, 100));
		  	        item4.setImageBitmap(CommonBase.decodeSampledBitmapFromFile(_Row4Image, 640, 100));
		  	                	 	
		  	        ((LinearLayout) _View).addView(item);
		  	        ((LinearLayout) _View).addView(item2);
		  	        ((LinearLayout) _View).addView(item3);
		  	        ((LinearLayout) _View).addView(item4);
		  	        
		  	        // As in DOUBLE, one failed decode throws here and the four paths are not
		  	        // cleared.
		  	        float totalheight = item.getDrawable().getIntrinsicHeight() + item2.getDrawable().getIntrinsicHeight() + item3.getDrawable().getIntrinsicHeight() + item4.getDrawable().getIntrinsicHeight();
			  	    float totalwidth = item.getDrawable().getIntrinsicWidth();
			  	    
			  	 
			  	    _Row1Image = null;
			  	    _Row2Image = null;
			  	    _Row3Image = null;
			  	    _Row4Image = null;
				}
    		} catch(Exception ex) {
    			CommonBase.DebugLog(null, ex);
    		}
		}
	}
		
	
	
	/**
	 * Runs on the UI thread for a single banner view; the image path and tag are read from the
	 * manager's shared fields when it runs, not when it is posted.
	 */
	class ProximityBannerRunnable implements Runnable {
		private View _View = null;
		private ProximityOrigin _Origin = null;
		
		public ProximityBannerRunnable(View v, ProximityOrigin origin)
		{
			_View = v;
			_Origin = origin;
		}
		
		public void run()
		{
			try
    		{
				String src = null;
				
				// SPECIAL reads the event image, matching how it shares the event view list.
				if(_Origin == ProximityOrigin.USER) { src = _UserBannerImage; }
				if(_Origin == ProximityOrigin.EVENT) { src = _EventBannerImage; }
				if(_Origin == ProximityOrigin.LOCATION) { src = _LocationBannerImage; }
				if(_Origin == ProximityOrigin.SPECIAL) { src = _EventBannerImage; }
				if(_Origin == ProximityOrigin.PUBLICWALL) { src = _PublicWallBannerImage; }
				
				// With no path yet, the view keeps its old image and tag, but the click listener
				// below is still installed.
				if(src != null)
				{
					if(_Origin == ProximityOrigin.USER) { ((ImageView)_View).setTag(_CurrentUserBanner); }
					if(_Origin == ProximityOrigin.EVENT) { ((ImageView)_View).setTag(_CurrentEventBanner); }
					if(_Origin == ProximityOrigin.LOCATION) { ((ImageView)_View).setTag(_CurrentLocationBanner); }
					if(_Origin == ProximityOrigin.SPECIAL) { ((ImageView)_View).setTag(_CurrentEventBanner); }
					if(_Origin == ProximityOrigin.PUBLICWALL) { ((ImageView)_View).setTag(_CurrentPublicWallBanner); }
				
					int MyWidth = CommonBase.DevicePixelWidth;
					// Integer arithmetic: for a 1080-pixel-wide screen, 1080 * 100 / 640 = 168,
					// and Math.round leaves that int unchanged.
					int MyHeight = Math.round((MyWidth * 100) / 640);
					
					// Every origin except PUBLICWALL is forced to full width and that computed
					// height and stretched with FIT_XY; public-wall views keep their own layout
					// and scale type.
					if(_Origin != ProximityOrigin.PUBLICWALL) {
						int myheight = Math.round((MyWidth * 100) / 640);
						((ImageView)_View).setLayoutParams(new FrameLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, myheight));
						((ImageView)_View).setScaleType(ImageView.ScaleType.FIT_XY);
					}
					
					((ImageView)_View).setImageBitmap(BitmapFactory.decodeFile(src, NearoxCache.getBitmapOptions(src, (ImageView)_View)));
				}
				
	            ((ImageView)_View).setOnClickListener(handleBannerClick);	
			} catch(Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
		}
	}
}
