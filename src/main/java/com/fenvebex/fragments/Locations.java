/*
 * Lists nearby places in a pull-to-refresh list that loads one page at a time from
 * CommonBase.CurrentSync.GetLocations, with search, check-in and follow actions on each row. Every
 * reload follows the same order: clear the shared CommonBase.Locations list, reset the static
 * offset _LocationCount to 0, then call LoadMoreItems, which starts an AsyncItemsLoader unless one
 * is already running. The loader reads the current location and the next page in the background
 * and appends the rows through ListAdapter, which reads CommonBase.Locations directly for counts
 * and row types. When no location is known the loader opens Homebase, and a successful result
 * there starts the load again. Check-in and follow taps run AsyncCheckin or AsyncFollow against
 * NearoxApi, update the row, and show an overlay panel that hides on tap or after five seconds.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.activities.Homebase;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxBannerManager;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.PoiListViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.SliderBannerClickListener;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The BaseFragment hooks used here: onCreateView wires the views, onFirstShow starts the first
 * load, onShow reloads only when the location changed, and onHide detaches the banner listener.
 */
public class Locations extends BaseFragment {
	
	//////////////////////////////////////////////////////////////////
	// Constants and private variables
	public static final int ACTION_REFERENCE_UPDATE = 3;
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; only
	 * ACTION_HOMEBASE is started from the code shown here.
	 */
	private static final int ACTION_FILTER = 1;
	private static final int ACTION_HOMEBASE = 2;
	private static final int INTENT_DEMO_MYPROFILE = 5;
	/**
	 * Offset of the next page requested from GetLocations. It is static, so every instance shares
	 * it. Each code path that clears CommonBase.Locations also sets it back to 0, and the loader
	 * uses 0 to tell a first page from a later one.
	 */
	private static int _LocationCount = 0;
	private ListAdapter adapterList;
	private View _View;
	private ListView list_main;
	private PullToRefreshListView list_pull;
	/**
	 * True from the moment a load is requested until onPostExecute finishes; while it is true,
	 * LoadMoreItems and the scroll listener start no new loader.
	 */
	private boolean loading = false;
	/**
	 * Search text passed to GetLocations; null means no filter. The search action sets it and the
	 * cancel button clears it.
	 */
	private String _Search = null;
	/**
	 * Chooses the left action-bar button in GetActionBarSettings: BACK when true, the slide menu
	 * when false.
	 */
	private boolean _BackMode = false;
	/**
	 * Only ever set to true, in onPostExecute, so a fragment instance opens the Homebase screen at
	 * most once.
	 */
	private boolean waitingForHomebase=false;
	/**
	 * Location used for the most recent page load. It is written by AsyncItemsLoader on its
	 * background thread and compared with the current location in onShow.
	 */
	private Map _LoadedLocation = null;
	//////////////////////////////////////////////////////////////////
	
  @Override
  public void NotifyMe(int action, Bundle args)
  {
	// Other action codes are ignored. Back mode turns on only when the reference is exactly
	// "PublicWall"; any other value turns it off.
	if (action == ACTION_REFERENCE_UPDATE && args.containsKey("REFERENCE"))
	{
	  _BackMode = args.getString("REFERENCE").equals("PublicWall");
	}
  }
  
  
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    try
    {
      // A filter result reloads from offset 0 whatever the result code is, while a homebase result
      // reloads only on RESULT_OK.
      if(requestCode == ACTION_FILTER)
      {
        CommonBase.Locations.clear();
        _LocationCount = 0;
        LoadMoreItems();
      }
      else if(requestCode == ACTION_HOMEBASE)
      {
    	  // A cancelled homebase screen leaves the list empty; loading was already reset in
    	  // onPostExecute, so a later pull or show can still start a load.
    	  if(resultCode==Activity.RESULT_OK)
    	  {
              CommonBase.Locations.clear();
              _LocationCount = 0;
              LoadMoreItems();
    	  }
    	  else
    	  {
    		  // user did not set homebase location and press back button
    	  }
      }
      else
      {
        // no valid request code
      }
    }
    catch(Exception e)
    {
      CommonBase.DebugLog(null, e);
    }
  }
  
  
  
  /**
   * Single entry point for loading. Clearing the list and resetting _LocationCount beforehand is
   * up to the caller; this method only appends the next page.
   */
  private void LoadMoreItems()
  {
    try
    {
      if(!loading)
      {
        // The flag is set before execute so that a second call, such as from a scroll event in the
        // same frame, is dropped at once; onPreExecute sets it again.
        loading = true;
        CommonBase.DebugLog("Nearox -> Locations","LoadMoreItems");
        AsyncItemsLoader loader = new AsyncItemsLoader();
        loader.execute(); 
      }
    }
    catch(Exception e)
    {
      CommonBase.DebugLog(null, e);
    }
  }
  
  
  
  /**
   * Reloads from offset 0 when the location source changed or the position moved too far. For
   * example, a provider change from "homebase" to "hardware" reloads, and with the same provider a
   * GetDistance result of 600 reloads while 400 keeps the rows. Nothing is reloaded before the
   * first load has stored _LoadedLocation.
   */
  @Override
  public void onShow()
  {
	try
	{
	  Map currentLocation = CommonBase.GetLocation(false);
	  if(currentLocation != null && _LoadedLocation != null && !currentLocation.get("provider").toString().equals(_LoadedLocation.get("provider").toString()))
	  {
          CommonBase.Locations.clear(); 
          _LocationCount = 0; 
          LoadMoreItems();
	  }
	  else if(_LoadedLocation != null)
	  {
          int Distance = MyLocationManager.GetDistance(Double.parseDouble(currentLocation.get("geo_lat").toString()), Double.parseDouble(currentLocation.get("geo_lng").toString()), Double.parseDouble(_LoadedLocation.get("geo_lat").toString()),  Double.parseDouble(_LoadedLocation.get("geo_lng").toString()));
          // The threshold compares the raw value returned by MyLocationManager.GetDistance; a
          // value of exactly 500 does not reload.
          if(Distance > 500)
          {
            CommonBase.Locations.clear(); 
            _LocationCount = 0; 
            LoadMoreItems();
          }
	  }
	  else
	  {
	    // nothing to do --> location updates are without any action
	  }
      // Banner clicks are passed to the hosting SlidingWrapper only while this screen is shown;
      // onHide removes the listener again.
      CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)getActivity()));
	}
	catch(Exception e)
	{
	  CommonBase.DebugLog("Events",e);
	}
  }
  
  
  
  @Override
  public void onHide()
  {
	try
	{
	  // Removing the listener stops banner clicks from reaching this screen while another one is
	  // on top.
	  CommonBase.BannerManager.setOnBannerClickListener(null);
	}
	catch(Exception e)
	{
	  CommonBase.DebugLog("Chat",e);
	}
  }

  
  
  /**
   * Shows the full-screen progress bar, which the loader hides in onPostExecute, and empties any
   * rows left from an earlier instance before the adapter is attached.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    _View = inflater.inflate(R.layout.locations, container, false);	    
    ((SlidingWrapper)getActivity()).ShowProgressBar();
    // This is the only null check before a clear; every other reload path expects
    // CommonBase.Locations to exist already.
    if(CommonBase.Locations!=null)
    {
      CommonBase.Locations.clear();    
      _LocationCount = 0; 
    }

    Button btRemove = (Button)_View.findViewById(R.id.btn_cancelsearch);
    // setText("") fires afterTextChanged, which makes this button visible again, so the button is
    // hidden after the text is cleared to leave it gone. The filter is then dropped and the list
    // reloads from offset 0.
    btRemove.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        ((SlidingWrapper)getActivity()).ShowProgressBar();
        ((TTFEditText)_View.findViewById(R.id.txt_search)).setText("");
        ((Button)_View.findViewById(R.id.btn_cancelsearch)).setVisibility(View.GONE);
        _Search = null;
        CommonBase.Locations.clear();    
        _LocationCount = 0; 
        LoadMoreItems();
      }
    });

    TTFEditText search = (TTFEditText)_View.findViewById(R.id.txt_search);
    // Any edit, including clearing the field, shows the cancel button; only the cancel button
    // hides it.
    search.addTextChangedListener(new TextWatcher()
    {
       public void  afterTextChanged(Editable s) {
         ((Button)_View.findViewById(R.id.btn_cancelsearch)).setVisibility(View.VISIBLE);
       }      
       public void beforeTextChanged(CharSequence s, int start, int count, int after) {
       }
       public void onTextChanged(CharSequence s, int start, int before, int count) {
       }
    });
    // A search runs only on the keyboard's search action, not while the user is typing.
    search.setOnEditorActionListener(new SearchOnEditorActionListener());
    
    adapterList = new ListAdapter(getActivity(), _View.getContext());
    list_pull = (PullToRefreshListView)_View.findViewById(R.id.lst_contacts); 
    list_pull.setShowIndicator(false);
    list_main = list_pull.getRefreshableView();
    list_main.setAdapter(adapterList);
      
    // Pull-to-refresh restarts from offset 0; onPostExecute calls onRefreshComplete to end the
    // pull indicator.
    list_pull.setOnRefreshListener(new OnRefreshListener()
    {         
      @Override
      public void onRefresh(PullToRefreshBase refreshView) {
        CommonBase.Locations.clear();    
        _LocationCount = 0; 
        LoadMoreItems();
        
      }
    });
      
    list_main.setOnScrollListener(new OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {}
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
          // The list pages once its last row is on screen and it holds at least 10 rows. Example:
          // first 5, visible 6, total 11 gives 11 >= 11 and 11 >= 10, so the next page loads; a
          // list of 8 rows never asks for more.
          boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount >= 10;
          if(loadMore) 
          {
            if(!loading) 
            {
              LoadMoreItems();
            }
          }
      }        
    });
    return _View;    
  }
  
  
  
  /*
   * Hides Checkin Dialog
   */  	
  private void HideCheckinDialog()
  {
	// The hide can come from the 5-second timer thread, so the view change is posted to the UI
	// thread. Once the screen has no activity there is nothing to hide.
	Activity activity = getActivity();
	if(activity == null)
	  return;
	// The hide is posted to the UI thread because the timer thread in ShowCheckinDialog calls this
	// method; views may only be changed on that thread.
	activity.runOnUiThread(new Runnable() 
	{
	  public void run() 
	  {
		FrameLayout flo_checkin = (FrameLayout)_View.findViewById(R.id.flo_checkin);
		TTFTextView txvCheckinTitle = (TTFTextView)_View.findViewById(R.id.txv_checkin_title);
		TTFTextView txvCheckinInfo = (TTFTextView)_View.findViewById(R.id.txv_checkin_info);
		flo_checkin.setVisibility(View.GONE);
	  }
    });
  }
  
  
  
  /*
   * Shows the Checkin Dialog
   */ 
  private void ShowCheckinDialog(boolean myProfile, String text)
  {
	// myProfile true shows the checked-in title and false the checked-out title; in both cases the
	// text becomes the info line.
	try
	{
	  final FrameLayout flo_checkin = (FrameLayout)_View.findViewById(R.id.flo_checkin);
      final TextView txv_checkin_title = (TTFTextView)_View.findViewById(R.id.txv_checkin_title);
      final TextView txv_checkin_info = (TTFTextView)_View.findViewById(R.id.txv_checkin_info);
	  if(myProfile)
	  {
		// checked in
		txv_checkin_title.setText(R.string.event_profile_did_checkin);
	    txv_checkin_info.setText(text);
	  }
	  else
	  {
		txv_checkin_title.setText(getResources().getString(R.string.event_profile_did_checkout));
	    txv_checkin_info.setText(text);
	  }
	  flo_checkin.setVisibility(View.VISIBLE);
	  // Tapping hides the panel at once. The timer below still runs and sets GONE again, which
	  // leaves the state as it is.
	  flo_checkin.setOnClickListener(new  OnClickListener()
	  {          
		public void onClick(View v)
		{
		  HideCheckinDialog();
		}
      });
	  // The wait runs on its own thread so the UI thread is not blocked; after 5000 ms, or earlier
	  // if interrupted, the panel is hidden through the UI thread.
	  Thread dialogThread = new Thread(new Runnable() 
	  {
	    public void run() 
	    {
		  try 
		  {
			Thread.sleep(5000);
		  } 
		  catch (InterruptedException e) 
		  {
		    CommonBase.DebugLog(null, e);
		  }
		  HideCheckinDialog();
	    }
	  });
	  dialogThread.start();
	}
	catch(Exception e)
	{
      CommonBase.DebugLog(null, e);
	}
  }
  
  
  
  /*
   * Hides Follow Dialog
   */  	
  private void HideFollowDialog()
  {
	// Same pattern as HideCheckinDialog: the timer may fire after the fragment has left its
	// activity, so a null activity ends the call.
	Activity activity = getActivity();
	if(activity == null)
	  return;
	activity.runOnUiThread(new Runnable() 
	{
	  public void run() 
	  {
		FrameLayout flo_follow = (FrameLayout)_View.findViewById(R.id.flo_follow);
		TTFTextView txvFollowTitle = (TTFTextView)_View.findViewById(R.id.txv_follow_title);
		TTFTextView txvFollowInfo = (TTFTextView)_View.findViewById(R.id.txv_follow_info);
		flo_follow.setVisibility(View.GONE);
	  }
    });
  }
  
  
  
  /*
   * Shows the Follow Dialog
   */ 
  private void ShowFollowDialog(boolean myProfile, String text)
  {
	// myProfile true shows the follow texts and false the unfollow texts; both sets come from
	// string resources.
	try
	{
	  final FrameLayout flo_follow = (FrameLayout)_View.findViewById(R.id.flo_follow);
      final TextView txv_follow_title = (TTFTextView)_View.findViewById(R.id.txv_follow_title);
      final TextView txv_follow_info = (TTFTextView)_View.findViewById(R.id.txv_follow_info);
      if(myProfile)
	  {
		// followed
	    txv_follow_title.setText(getResources().getString(R.string.profile_follow));
	    txv_follow_info.setText(getResources().getString(R.string.profile_follow_alert));
	  }
    else
	  {
      txv_follow_title.setText(getResources().getString(R.string.profile_unfollow));
      txv_follow_info.setText(getResources().getString(R.string.profile_unfollow_alert));
	  }
	  flo_follow.setVisibility(View.VISIBLE);
	  // As with the check-in panel, the panel hides on tap or when the five-second timer below
	  // ends, whichever comes first.
	  flo_follow.setOnClickListener(new  OnClickListener()
	  {          
		public void onClick(View v)
		{
		  HideFollowDialog();
		}
      });
	  Thread dialogThread = new Thread(new Runnable() 
	  {
	    public void run() 
	    {
		  try 
		  {
			Thread.sleep(5000);
		  } 
		  catch (InterruptedException e) 
		  {
		    CommonBase.DebugLog(null, e);
		  }
		  HideFollowDialog();
	    }
	  });
	  dialogThread.start();
	}
	catch(Exception e)
	{
      CommonBase.DebugLog(null, e);
	}
  }
  
  
  
  /**
   * Starts the first load from offset 0 and attaches the banner listener, because onShow is not
   * what makes the first load.
   */
  @Override
  public void onFirstShow()
  {
    ((SlidingWrapper)getActivity()).ShowProgressBar();
    CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)getActivity()));
    CommonBase.Locations.clear(); 
    _LocationCount = 0;
    LoadMoreItems();
  }
  
  
  
  /**
   * Pause handling is passed on to CommonBase.HandlePause after the framework call.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    CommonBase.HandlePause(this);
  }
  

  
  /**
   * Returns the settings at once. The subtitle is filled in later by a background thread that
   * reads the location and posts the text to the UI thread, so it can appear after the action bar
   * is drawn.
   */
  @Override
  public ActionBarSettings GetActionBarSettings()
  {
    ActionBarSettings settings;
    try
    {
        // GetLocation(true) runs off the calling thread; only the resulting subtitle change goes
        // back to the UI thread.
        new Thread(new Runnable(){
        public void run(){
          try
          {
            Map currentLocation = CommonBase.GetLocation(true);
            // ParamizedRunnable carries the location into the UI runnable, where it is read back
            // as Argument.
            getActivity().runOnUiThread(new ParamizedRunnable(currentLocation)
            {
              public void run()
              {
                try
                {
                  String currentPosition = getResources().getString(R.string.nearby_current_position);
                  Map currentLocation = (Map)Argument;
                  if(currentLocation != null)
                  {
                    // The subtitle depends on the provider: "hardware" gives the current-position
                    // text, "homebase" gives the home-city text, and any other provider gives its
                    // city, or the current-position text when no city is set.
                    if(currentLocation.get("provider").toString().equals("hardware"))
                    {
                      currentPosition = getResources().getString(R.string.nearby_current_position);
                    }
                    else if(currentLocation.get("provider").toString().equals("homebase"))
                    {
                      currentPosition = getResources().getString(R.string.home_city);
                    }
                    else
                    {
                      if(currentLocation.get("city")!=null)
                      {
                        currentPosition = currentLocation.get("city").toString();
                      }
                      else
                      {
                        // city is not present --> nothing to do --> value is initialized with default
                      }
                    }
                  }
                  else
                  {
                    // Location not found --> nothing to do --> value is used with default
                  }
                  // This compares the exact class, so an activity that only subclasses
                  // SlidingWrapper gets no subtitle.
                  if(getActivity()!=null && getActivity().getClass() == SlidingWrapper.class)
                  {
                    ((SlidingWrapper)getActivity()).SetSubTitle(currentPosition);
                  }
                  else
                  {
                    // no activity -nothing to do
                  }
                }
                catch(Exception e)
                {
                  CommonBase.DebugLog("PublicWall",e);
                }
              }
            });
          }
          catch(Exception e)
          {
            CommonBase.DebugLog("PublicWall",e);
          }
          
        }}).start();
      // The title is always the nearby-locations string; the left button depends on _BackMode as
      // set through NotifyMe.
      settings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_locations));
      if(_BackMode)
      {
        settings.LeftButton = ActionBarSettings.ActionBarButton.BACK; 
      }
      else
      {
        settings.LeftButton = ActionBarSettings.ActionBarButton.SLIDEMENU;
      }
    }
    catch(Exception e)
    {
      CommonBase.DebugLog("Locations",e);
      // If anything above throws, the fallback keeps the same title and leaves the left button at
      // the ActionBarSettings default.
      settings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_locations));
    }
    return settings;    
  }
  
  
  
  /**
   * The background result has three forms: the Integer -99 when no location is known, null when no
   * rows came back, or the ArrayList of new rows. onPostExecute checks for them in that order.
   */
  public class AsyncItemsLoader extends AsyncTask
  {
    protected Object doInBackground(Object... values)
    {
      ArrayList Result = null;
      try
      {
        // _LoadedLocation is set even when the page request later fails, so onShow compares
        // against the location of the last attempt.
        _LoadedLocation = CommonBase.GetLocation(true);
        if(_LoadedLocation==null)
        {
          // no location known yet --> homebase has to be set
          return -99;
        }
        else
        {
          // The result is read as [count, list]. The count is added to the paging offset: with
          // offset 0 and a page of 20, the next call asks from offset 20. A missing, empty or
          // zero-count answer keeps the offset and yields null.
          Object[] items = CommonBase.CurrentSync.GetLocations(_Search, _LocationCount);

          if (items != null && items.length > 0 && (Integer)items[0] > 0)
          {
            Result = (ArrayList)items[1];
            _LocationCount += (Integer)items[0];
          }
          else
          {
            Result = null;
          }        
        }
      }
      catch(Exception e)
      {
        // On any exception Result stays null, so a failed request is handled like an empty page.
        Log.e("Nearox -> Contacts","Error: " + e.getMessage());
      }
      return Result;
    }
    
    
    
    /**
     * Runs on the UI thread before doInBackground and shows the smaller action-bar progress
     * indicator.
     */
    protected void onPreExecute() 
    {
      loading = true;
      if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
      {
        ((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
      }
      else
      {
        // no activity --> nothing done
      }
    }
    
    
    
    
    /**
     * Both progress indicators are hidden first, then the result is handled as the homebase case,
     * an empty page, or rows to append.
     */
    protected void onPostExecute(Object result)
    {
      try 
      {
        if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        {
          ((SlidingWrapper)getActivity()).HideProgressBar();
        }
        else
        {
          // no activity --> nothing done
        }
        if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        {
          ((SlidingWrapper)getActivity()).HideActionBarProgressBar();
        }
        else
        {
          // no activity --> nothing done
        }
        // The sentinel is recognised only as an Integer equal to -99; a null result skips this
        // branch.
        if(result != null && result.getClass().equals(Integer.class) && (Integer)result == -99)
        {
          CommonBase.DebugLog("Locations", "AsyncItemsLoader Result is null");
          // loading is reset before Homebase opens, so the reload that onActivityResult starts is
          // not blocked.
          loading = false;
          if(!waitingForHomebase)
          {
            waitingForHomebase = true;
            Intent intent = new Intent(getActivity(), Homebase.class);
            startActivityForResult(intent, ACTION_HOMEBASE);
          }
          else
          {
            // nothing to do -> already waiting for the homebase
          }
        }
        else if(result == null)
        {
          // Only an empty or failed first page empties the list and shows the empty panel. A
          // later page that comes back empty or fails keeps the rows already shown. The adapter
          // always reads CommonBase.Locations, so swapping the instance is enough to empty it.
          if(_LocationCount == 0)
          {
            CommonBase.Locations = new ArrayList<>(); 
            adapterList.addList(CommonBase.Locations);
            adapterList.notifyDataSetChanged();
            ((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
          }
          // Ends the pull-to-refresh indicator whether or not anything was loaded.
          list_pull.onRefreshComplete();
          ((SlidingWrapper)getActivity()).HideActionBarProgressBar();
          ((SlidingWrapper)getActivity()).HideProgressBar();
          loading = false;
        }
        else
        {
          CommonBase.DebugLog("Locations", "AsyncItemsLoader Result is not null");
          // The null case gets a new list here so that addList below has a list to append to.
          if(CommonBase.Locations==null)
          {
            CommonBase.Locations = new ArrayList();
          }
          else
          {
            // CommonBase.Locations has already valid instance
          }
          ((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
          // New rows go after the existing ones, so pages build up in CommonBase.Locations in the
          // order they were requested.
          adapterList.addList((ArrayList)result);
          adapterList.notifyDataSetChanged();
          list_pull.onRefreshComplete();
          ((SlidingWrapper)getActivity()).HideActionBarProgressBar();
          ((SlidingWrapper)getActivity()).HideProgressBar();
          loading = false;
        }
      } 
      catch (Exception e) 
      {
    	CommonBase.DebugLog("Locations",e);
      }
    }
  }
  

  /**
   * Holds no list of its own: counts and row types come straight from CommonBase.Locations, so any
   * change to that list must be followed by notifyDataSetChanged.
   */
  public class ListAdapter extends BaseAdapter 
  {    
    public static final int ACTIVITY_CREATE = 10;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_BANNER = 1;
    private static final int TYPE_SEPARATOR = 2;
    /**
     * Three view types, numbered 0 to 2; getViewTypeCount returns this so the ListView keeps
     * separate pools of recycled views for items, banners and separators.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
    public int pageSize = 28;
    private Context mContext;
    private Activity activity;

    
    
    
    public ListAdapter(Activity a, Context c) 
    {
     mContext = c;
     activity = a;
    }
    
    @Override
    public int getItemViewType(int position)
    {
      int type = TYPE_ITEM;
      
      // The row type comes from the exact class of the element: String gives a separator, HashMap
      // a banner, FenvebexCustomer an item, and any other class falls back to an item.
      if (CommonBase.Locations.get(position).getClass().equals(String.class))
        type = TYPE_SEPARATOR;
      else if (CommonBase.Locations.get(position).getClass().equals(HashMap.class))
        type = TYPE_BANNER;
      else if (CommonBase.Locations.get(position).getClass().equals(FenvebexCustomer.class))
        type = TYPE_ITEM;

      return type;
    }
    
    @Override
    public int getViewTypeCount() 
    {
      return TYPE_MAX_COUNT;
    }

    /**
     * The row count is the size of the shared list, with no separate count kept by the adapter.
     */
    public int getCount() 
    {
      return CommonBase.Locations.size();
    }
  
    public Object getItem(int position) 
    {
      return position;
    }
  
    public long getItemId(int position) 
    {
      return position;
    }

    /**
     * A null list adds nothing but still notifies; otherwise the rows are appended at the end of
     * CommonBase.Locations.
     */
    public void addList(ArrayList newlist)
    {
      if(newlist != null)
        CommonBase.Locations.addAll(CommonBase.Locations.size(), newlist);
      super.notifyDataSetChanged();
    }
    
    /**
     * Builds a holder and inflates the layout for a new view, or resets the recycled one, then
     * binds the row for its type.
     */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
      LayoutInflater inflator = activity.getLayoutInflater();
      int type = getItemViewType(position);      

      try
      {
        PoiListViewHolder view;
  
        // Because the view types are declared, a recycled convertView always comes from a row of
        // the same type, so each case fills only the holder fields its layout has.
        if (convertView == null) 
        {
          view = new PoiListViewHolder(mContext);
          switch (type) 
          {
            case TYPE_ITEM:
            {
              convertView = inflator.inflate(R.layout.poilistitem, null);
              view.frame = (FrameLayout)convertView.findViewById(R.id.flo_poi);
              view.imgImage = (ImageView)convertView.findViewById(R.id.imv_image);
              view.txvName = (TTFTextView)convertView.findViewById(R.id.txv_name);
              view.txvHeader = (TTFTextView)convertView.findViewById(R.id.txv_header);
              view.txvInfo = (TTFTextView)convertView.findViewById(R.id.txv_info);
              view.txvCheckState = (TTFTextView)convertView.findViewById(R.id.txv_checkstate);
              view.txvFollowState = (TTFTextView)convertView.findViewById(R.id.txv_followstate);
              view.TYPE = type;
              view.floButtons = (FrameLayout)convertView.findViewById(R.id.flo_buttons);
              view.floPremium = (FrameLayout)convertView.findViewById(R.id.flo_premium);
              view.imgCheckState = (ImageView)convertView.findViewById(R.id.imv_checkstate);
              view.imgCheckState.setTag(view);
              view.imgFollowState = (ImageView)convertView.findViewById(R.id.imv_followstate);
              view.imgFollowState.setTag(view);
              convertView.setTag(view);
              convertView.setClickable(true);
              break;
            }
            case TYPE_BANNER:
            {
              convertView = inflator.inflate(R.layout.bannerrow, null);              
              view.imgBannerImage = (ImageView)convertView.findViewById(R.id.bannerimage);
              convertView.setTag(view);
              break;
            }
            case TYPE_SEPARATOR:
            {
              convertView = inflator.inflate(R.layout.infolistitem, null);              
              view.txvName = (TTFTextView)convertView.findViewById(R.id.conversationdate);
              view.TYPE = type;
              convertView.setTag(view);
              break;
            }
          }
        }
        else
        {
          // The reset clears texts, tags, drawing caches and the premium frame, and puts the
          // placeholder image back, so a recycled row shows nothing from the row it last held.
          view = (PoiListViewHolder)convertView.getTag();
          if(view.frame!=null) view.frame.setTag(null);
          if(view.imgBannerImage!=null) view.imgBannerImage.destroyDrawingCache();
          if(view.imgFollowState!=null) view.imgFollowState.destroyDrawingCache();
          if(view.imgCheckState!=null) view.imgCheckState.destroyDrawingCache();
          if(view.imgBannerImage!=null) view.imgBannerImage.setTag(null);
          if(view.imgFollowState!=null) view.imgFollowState.setTag(null);
          if(view.imgCheckState!=null) view.imgCheckState.setTag(null);
          if(view.imgImage!=null) view.imgImage.setTag(null);
          if(view.imgImage!=null) view.imgImage.destroyDrawingCache();
          if(view.txvHeader!=null) view.txvHeader.setText(null);
          if(view.txvName!=null) view.txvName.setText(null);
          if(view.txvInfo!=null) view.txvInfo.setText(null);
          if(view.txvCheckState!=null) view.txvCheckState.setText(null);
          if(view.txvFollowState!=null) view.txvFollowState.setText(null);
          if(view.floPremium!=null) view.floPremium.setVisibility(View.GONE);
          if(view.imgImage!=null) view.imgImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.noimage_event));
        }
       
  
       
        if(type == TYPE_ITEM)
        {
          // The cast holds because TYPE_ITEM is only returned for elements that are not String or
          // HashMap.
          final FenvebexCustomer event = (FenvebexCustomer)CommonBase.Locations.get(position); 
          view.lastPosition = position;
          view.frame.setClickable(true);
          view.frame.setOnClickListener(new View.OnClickListener() 
          { 
            public void onClick(View v) 
            {
              PoiListViewHolder holder = (PoiListViewHolder)v.getTag(); 
              FenvebexCustomer profile = holder.poi;
              
              // The profile screen is opened with reference "PublicWall" and source "locations",
              // plus the row position taken from the holder.
              Intent intent = new Intent(getActivity(), ProfileHost.class);
              intent.putExtra("REFERENCE", "PublicWall");
              intent.putExtra("profileId", profile.identifier);
              intent.putExtra("profileNick", profile.nickname);
              intent.putExtra("profilePayloads", "");
              intent.putExtra("position",String.valueOf(holder.lastPosition));
              intent.putExtra("source","locations");
              intent.putExtra("FenvebexCustomer", profile);
              getActivity().startActivity(intent);
            }
          });

          view.poi = event;
          view.imgImage.setTag(event.identifier);
          view.Id = event.identifier;
          String title = event.nickname;
          String streetTown = event.street + ", " + event.city;
          view.txvName.setText(title);
          view.txvName.setTypeface(null, Typeface.BOLD);
          // Both the list and the id are wrapped in commas so that only whole ids match. Example:
          // for checkedInUsers "12,345", id 34 is not found in ",12,345," while id 345 is.
          if(("," + event.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ","))
          {
        	view.imgCheckState.setImageResource(R.drawable.button_checkin_active);
        	view.txvCheckState.setText(R.string.event_profile_checkout);
          }
          else
          {
        	view.imgCheckState.setImageResource(R.drawable.button_checkin);
        	view.txvCheckState.setText(R.string.profile_checkin);
          }
          // The follow state is a substring test on flagstatus, the same test AsyncFollow uses to
          // decide which way to toggle.
          if(event.flagstatus.contains("follow"))
          {
        	view.imgFollowState.setImageResource(R.drawable.button_follow_active);
        	view.txvFollowState.setText(R.string.profile_unfollow);
          }
          else
          {
        	view.imgFollowState.setImageResource(R.drawable.button_follow);
        	view.txvFollowState.setText(R.string.profile_follow);
          }
          view.imgCheckState.setTag(view);
          
          // The distance is worked out from the current location each time the row is bound and
          // formatted through GetCountryDistance.
          double lat = Double.parseDouble(event.geo_lat);
          double lng = Double.parseDouble(event.geo_lng);
          Location locA = new Location("reverseGeocoded");
          locA.setLatitude(lat);
          locA.setLongitude(lng);
          HashMap<String, String> MyL = CommonBase.GetLocation(false);
          int Distance = MyLocationManager.GetDistance(Double.parseDouble(MyL.get("geo_lat")), Double.parseDouble(MyL.get("geo_lng")), lat, lng);
          String distance = CommonBase.GetCountryDistance(String.valueOf((float)Distance));
          // When the category is known, its name goes on the first header line above the distance;
          // otherwise only the distance is shown.
          HashMap<String, Object> category = CommonBase.CurrentSync.GetCategory(event.category_id);
          if(category != null)
          {
            view.txvHeader.setText(category.get("name").toString() + "\n" + distance);
          }
          else
          {
            view.txvHeader.setText(distance);
          }
          String info = event.street + "\n" +  event.city;
          view.txvInfo.setText(info);
          view.imgCheckState.setTag(view);
          // The holder is passed through the view tag so that AsyncCheckin can update this row's
          // icon and text when it finishes.
          view.imgCheckState.setOnClickListener(new OnClickListener() 
          {
            public void onClick(View v) 
            {
              AsyncCheckin mCheckin = new AsyncCheckin();
              mCheckin.execute(v.getTag());
            }
          });
          view.imgFollowState.setTag(view);
          view.imgFollowState.setOnClickListener(new OnClickListener() 
          {
        	public void onClick(View v) 
            {
        	  AsyncFollow mFollow = new AsyncFollow();
        	  mFollow.execute(v.getTag());
            }
          });
          // Premium rows show the premium frame and move the button frame down: at density 2 the
          // margin is round(15*2) = 30, and at density 1 or less it is 20.
          if(event.premiumLevel.equals("1"))
          {
            view.floPremium.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams)view.floButtons.getLayoutParams();
            llp.topMargin = CommonBase.DevicePixelDensity>1 ? Math.round(15*CommonBase.DevicePixelDensity) : 20;
            view.floButtons.setLayoutParams(llp);
          }
          else
          {
            view.floPremium.setVisibility(View.GONE);
            FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams)view.floButtons.getLayoutParams();
            // At density 2 the margin is round(-5*2) = -10, and at density 1 or less it is -5.
            llp.topMargin = CommonBase.DevicePixelDensity>1 ? Math.round(-5*CommonBase.DevicePixelDensity) : -5;
          }
          // The thumbnail loads asynchronously into the image view that the reset above left
          // showing the placeholder.
          CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(event.identifier, event.payload, 0, "imagethumb"), view.imgImage);
          convertView.setTag(view);
        }
        else if(type ==TYPE_SEPARATOR)
        {
          // The empty listener makes separator rows clickable, so they take taps without doing
          // anything.
          convertView.setOnClickListener(new OnClickListener() 
          {
            public void onClick(View v)
            {
            }
          }); 
          // A separator row shows the string element itself.
          view.txvName.setText(CommonBase.Locations.get(position).toString());
          convertView.setTag(view);
        }
        else
        {                  
          // Banner rows are filled by the banner manager with the EVENT origin; the adapter sets
          // no content of its own there.
          CommonBase.BannerManager.AttachBannerView(view.imgBannerImage, NearoxBannerManager.ProximityOrigin.EVENT);
          convertView.setTag(view);
        }
      }
      catch(Exception e)
      {
        CommonBase.DebugLog(null,e);
      }        
      return convertView;
    }
  }
  
  
  /**
   * Handles only the keyboard's search action. Non-empty text becomes the filter and reloads from
   * offset 0; empty text just hides the progress bar.
   */
  class SearchOnEditorActionListener implements OnEditorActionListener
   {
     @Override
     public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
       boolean handled = false;
       if (actionId == EditorInfo.IME_ACTION_SEARCH)
       {
         ((SlidingWrapper)getActivity()).ShowProgressBar();
         EditText search = (TTFEditText)_View.findViewById(R.id.txt_search);
         String searchText = search.getText().toString();
         // Empty text leaves _Search as it was, so an earlier filter stays in effect.
         if(searchText.length()>0)
         {
           _Search = searchText;
           CommonBase.Locations.clear();
           _LocationCount = 0; 
           LoadMoreItems();
         }
         else
         {
           ((SlidingWrapper)getActivity()).HideProgressBar();
         }
         
         // The keyboard is hidden and true is returned on every search action, whether or not a
         // search started.
         InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
         handled = true;
       }
       return handled;
     }
   }
  
  
  /**
   * Toggles the row's check-in state. Result 1 means a check-out was sent and 2 a check-in; the
   * holder is kept in _Ev so onPostExecute updates the same views.
   */
  public class AsyncCheckin extends AsyncTask
  {
    PoiListViewHolder _Ev = null;
   
    protected Object doInBackground(Object... values)
    {
      Integer Result = null;
      try
      {
    	 _Ev = (PoiListViewHolder)values[0];
    	 // The timestamp is formatted in the device's default time zone, for example "2024-01-31
    	 // 18:05:00" in this pattern.
    	 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	 String now = dateFormat.format(new Date());
        if(("," + _Ev.poi.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ","))
        {
          NearoxApi.CheckLocation(_Ev.Id, "checkout", now);
          // After the state change, the profile is read again and checkedInUsers is taken from its
          // first entry, so the row's next bind reflects the server's list.
          ArrayList contacts_New = NearoxApi.Profile(_Ev.Id);
          _Ev.poi.checkedInUsers = ((HashMap)contacts_New.get(0)).get("checkedInUsers").toString();
          Result = 1;
        }
        else
        {
        	NearoxApi.CheckLocation(_Ev.Id, "checkin", now);
            ArrayList contacts_New = NearoxApi.Profile(_Ev.Id);
            _Ev.poi.checkedInUsers = ((HashMap)contacts_New.get(0)).get("checkedInUsers").toString();
          Result = 2;
        }
      }
      catch(Exception e)
      {
        Log.e("Nearox -> Community","Error: " + e.getMessage());
      }
      return Result;
    }
    
    
    /**
     * Shows the full-screen progress bar, which onPostExecute hides before updating the row.
     */
    protected void onPreExecute() 
    {
      ((SlidingWrapper)getActivity()).ShowProgressBar();
    }
    
    
    protected void onPostExecute(Object result)
    {
      try
      {
        ((SlidingWrapper)getActivity()).HideProgressBar();
        // Result 1 returns the button to the check-in look and shows the check-out panel with the
        // nickname; any other result shows the checked-in look with the name and address.
        if((Integer)result == 1)
        {
          _Ev.imgCheckState.setImageResource(R.drawable.button_checkin);
          _Ev.txvCheckState.setText(R.string.profile_checkin);
          ShowCheckinDialog(false, _Ev.poi.nickname);
        }
        else
        {
          _Ev.imgCheckState.setImageResource(R.drawable.button_checkin_active);
          _Ev.txvCheckState.setText(R.string.event_profile_checkout);
          ShowCheckinDialog(true, _Ev.poi.nickname + " " + _Ev.poi.street + "\n" +  _Ev.poi.city);
        }
      }
      catch (Exception e)
      {
    	CommonBase.DebugLog(null, e);
      }
    }
  }
  
  
  /**
   * Toggles the row's follow flag. Result 1 means unfollowed and 2 means followed; the holder is
   * kept in _Poi for onPostExecute.
   */
  public class AsyncFollow extends AsyncTask
  {
    PoiListViewHolder _Poi = null;
   
    protected Object doInBackground(Object... values)
    {
      Integer Result = null;
      try
      {
    	 _Poi = (PoiListViewHolder)values[0];
        // The new state is kept only in the local flagstatus, with no reload from the server:
        // unfollow removes "follow", and follow appends ",follow", so an empty status becomes
        // ",follow".
        if(_Poi.poi.flagstatus.contains("follow"))
        {
        	NearoxApi.DeleteFlagProfile(_Poi.Id, "follow");
            String follow = _Poi.poi.flagstatus.replace("follow", "");
            _Poi.poi.flagstatus = follow;
          Result = 1;
        }
        else
        {
        	// The null third argument is passed to FlagProfile as it is.
        	NearoxApi.FlagProfile(_Poi.Id, "follow", null);
            String follow = _Poi.poi.flagstatus;
            follow = follow + "," + "follow";
            _Poi.poi.flagstatus = follow;
          Result = 2;
        }
      }
      catch(Exception e)
      {
        Log.e("Nearox -> Community","Error: " + e.getMessage());
      }
      return Result;
    }
    
    
    protected void onPreExecute() 
    {
      ((SlidingWrapper)getActivity()).ShowProgressBar();
    }
    
    
    protected void onPostExecute(Object result)
    {
      try
      {
        ((SlidingWrapper)getActivity()).HideProgressBar();
        // Result 1 returns the button to the follow look with the unfollow panel; any other result
        // shows the unfollow button with the follow panel.
        if((Integer)result == 1)
        {
          _Poi.imgFollowState.setImageResource(R.drawable.button_follow);
          _Poi.txvFollowState.setText(R.string.profile_follow);
          ShowFollowDialog(false, _Poi.poi.nickname);
        }
        else
        {
          _Poi.imgFollowState.setImageResource(R.drawable.button_follow_active);
          _Poi.txvFollowState.setText(R.string.profile_unfollow);
          ShowFollowDialog(true, _Poi.poi.nickname);
        }
      }
      catch (Exception e)
      {
    	CommonBase.DebugLog(null, e);
      }
    }
  }
}
