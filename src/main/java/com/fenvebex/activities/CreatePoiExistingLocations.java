/*
 * Shows a paged list of existing locations near the coordinates in the launching intent, with
 * check-in and follow buttons on each entry. AsyncItemsLoader fetches each page from
 * CommonBase.CurrentSync and appends it to the shared CommonBase.Locations list, which ListAdapter
 * renders as item, banner or separator rows. Paging depends on the static offset _LocationCount,
 * the loading flag and _LoadGeneration, which lets onResume reset the list and discard loaders
 * still running. If no current location is available, the loader returns -99 and Homebase is
 * opened, and its result either reloads the list or closes this screen. The add button passes the
 * intent's extras to a creation screen, and a successful creation closes this activity with
 * RESULT_OK.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxBannerManager;
import com.fenvebex.common.PoiListViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Rows come from CommonBase.Locations, so the list contents are shared with any other code that
 * uses that static list.
 */
public class CreatePoiExistingLocations extends BaseActivity{
	
	private PullToRefreshListView list_pull;
	private ListView list_main;
	private ListAdapter adapterList;
	/**
	 * True while a page request is in flight, so scroll events cannot stack several loaders.
	 */
	private boolean loading = false;
	/**
	 * Each loader copies this value when it is constructed; onResume increments it, so results
	 * from loaders started earlier are dropped in onPostExecute.
	 */
	private int _LoadGeneration = 0;
	
	/**
	 * Passed as the search argument of GetLocations on every page request.
	 */
	private String _Search = null;
	/**
	 * Static, so the next-page offset is shared by every instance of this activity; it is reset to
	 * 0 on each full reload.
	 */
	private static int _LocationCount = 0;
	/**
	 * Cleared on each full reload, and created in onCreate before the first reload path can run.
	 */
	private ArrayList _DataSource = null;
	
	private static final int ACTION_FILTER = 1;
	/**
	 * Request code for the Homebase screen, which is opened when no current location can be
	 * obtained.
	 */
	private static final int ACTION_HOMEBASE = 2;
	/**
	 * Request code for the event or location creation screen started by the add button.
	 */
	private static final int ACTION_CREATE = 3;
	private static final int INTENT_DEMO_MYPROFILE = 5;
	/**
	 * Set when Homebase is started, so later -99 results in this instance do not open it again.
	 */
	private boolean waitingForHomebase = false;
	/**
	 * Filled by each loader from CommonBase.GetLocation(true); null makes the loader return -99.
	 */
	private Map _LoadedLocation = null;

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try
		{
			if (requestCode == ACTION_HOMEBASE) 
			{
				switch (resultCode) 
				{
					// The home base is now set, so paging restarts from offset 0.
					case RESULT_OK:
					{
						_DataSource.clear();
						_LocationCount = 0;
						LoadMoreItems();
						break;
					}
					// A result code of -2 from Homebase closes this list as well.
					case -2:
					{
						this.finish();
						break;
					}
				}
			}
			else if (requestCode == ACTION_CREATE) 
			{
				switch (resultCode) 
				{
					case RESULT_OK:
					{
						// A successful creation is passed on to this activity's caller before the
						// screen closes.
						setResult(RESULT_OK);
						this.finish();
						break;
					}
				}				
			}
		}
		catch (Exception _Ex) 
		{	
 			// Exceptions are only logged; the screen stays open in its current state.
 			CommonBase.DebugLog(null, _Ex);
		}
    }
	
	/**
	 * The loading flag allows only one AsyncItemsLoader at a time; it is cleared in onPostExecute
	 * of the loader and when onResume starts a full reload.
	 */
	private void LoadMoreItems()
	{
		try
		{
			if (loading == false)
			{
				// Set before the task starts, so scroll callbacks that arrive while the request
				// runs are turned away.
				loading = true;
				((ProgressBar) findViewById(R.id.rightProgressBar)).setVisibility(ProgressBar.VISIBLE);
				CommonBase.DebugLog("Nearox -> Events", "LoadMoreItems");
				
				// The loader's field initializers capture _LoadGeneration and _LocationCount here,
				// so the page offset is fixed when the task is created, not when it runs.
				AsyncItemsLoader task = new AsyncItemsLoader();
		    	task.execute();
			}
		}
		catch (Exception _Ex) 
		{	
 			CommonBase.DebugLog(null, _Ex);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createpoiexistinglocations);
        
        // Runs before any list setup, straight after the layout is set.
        CommonBase.CheckRestart(this);
        
        // The dialog is dismissed by the loader's onPostExecute, or by the check-in or follow
        // tasks.
        showProgressDialog();
        
        _DataSource = new ArrayList();
                
        ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) 
		  {
			    CreatePoiExistingLocations.this.finish();
		  }
		});
		
		FrameLayout flo_add = (FrameLayout)findViewById(R.id.flo_add);
		flo_add.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) 
		  {
			  Intent intent = null;
			  // The "mode" extra picks the target screen: "event" opens CreatePoiNewEvent and
			  // "location" opens CreatePoiNewLocation.
			  if (getIntent().getStringExtra("mode").equals("event"))
				  intent = new Intent(CreatePoiExistingLocations.this, CreatePoiNewEvent.class);
			  else if (getIntent().getStringExtra("mode").equals("location"))
				  intent = new Intent(CreatePoiExistingLocations.this, CreatePoiNewLocation.class);
			  
		      // Name, coordinates and address extras are passed to the creation screen unchanged
		      // from this screen's intent.
		      intent.putExtra("name", getIntent().getStringExtra("name"));
		      intent.putExtra("geo_lat",getIntent().getStringExtra("geo_lat"));
		      intent.putExtra("geo_lng", getIntent().getStringExtra("geo_lng"));	
		      intent.putExtra("city", getIntent().getStringExtra("city"));
		      intent.putExtra("street", getIntent().getStringExtra("street"));
		      intent.putExtra("country", getIntent().getStringExtra("country"));
			  intent.putExtra("mode", getIntent().getStringExtra("mode"));
			  
		      // The result comes back in onActivityResult under ACTION_CREATE.
		      startActivityForResult(intent, ACTION_CREATE);
		  }
		});
		
		// The adapter holds no rows of its own and reads CommonBase.Locations on each call.
		adapterList = new ListAdapter(CreatePoiExistingLocations.this, CreatePoiExistingLocations.this);
        list_pull = (PullToRefreshListView)findViewById(R.id.lst_pois);
        list_pull.setShowIndicator(false);
        list_main = list_pull.getRefreshableView();
        list_main.setAdapter(adapterList);
        list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
        	@Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        		// A pull only ends the refresh indicator; it does not reload or fetch more rows.
        		list_pull.onRefreshComplete();
        	}
        });
        
        // onResume runs right after onCreate and starts a new generation, so this first loader's
        // result is dropped and the onResume loader fills the list.
        LoadMoreItems();
        
        list_main.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // True once the last row is on screen; for example, a first visible index of 5
                // with 5 visible rows and 10 in total gives 10 >= 10.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                // Lists with fewer than 10 rows never request another page by scrolling; for
                // example, a first page of 6 rows stays at 6.
                loadMore = loadMore && (totalItemCount >= 10);

                if(loadMore) {
                	if (loading == false)
                		LoadMoreItems();
                }
            }
        });
	}
	
	private void HideCheckinDialog() 
    {
		// Posted to the UI thread because the five-second timer thread calls this method as well
		// as the click handler.
		runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
		    	FrameLayout flo_checkin = (FrameLayout)CreatePoiExistingLocations.this.findViewById(R.id.flo_checkin);
		    	TextView txv_checkin_title = (TTFTextView)CreatePoiExistingLocations.this.findViewById(R.id.txv_checkin_title);
		    	TextView txv_checkin_info = (TTFTextView)CreatePoiExistingLocations.this.findViewById(R.id.txv_checkin_info);
		    	flo_checkin.setVisibility(FrameLayout.GONE);
			}
    	});
    }
    
    /**
     * _Checkin selects the check-in or check-out title, and _Info is shown underneath in both
     * cases.
     */
    private void ShowCheckinDialog(boolean _Checkin, String _Info)
    {
    	try
		{
    		FrameLayout flo_checkin = (FrameLayout)findViewById(R.id.flo_checkin);
	    	TextView txv_checkin_title = (TTFTextView)findViewById(R.id.txv_checkin_title);
	    	TextView txv_checkin_info = (TTFTextView)findViewById(R.id.txv_checkin_info);
	    	
	    	if (_Checkin)
	    	{
	    		txv_checkin_title.setText(R.string.event_profile_did_checkin);
	    		txv_checkin_info.setText(_Info);
	    	}
	    	else
	    	{
	    		txv_checkin_title.setText(getResources().getString(R.string.event_profile_did_checkout));
	    		txv_checkin_info.setText(_Info);
	    	}
	    	
	    	flo_checkin.setVisibility(FrameLayout.VISIBLE);
	    	flo_checkin.setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) 
    		    {
    		    	HideCheckinDialog();
    		    }
			});
	    	
			// A background thread waits five seconds and then hides the banner; tapping the banner
			// hides it sooner.
			new Thread(new Runnable()
			{
				public void run() 
				{
					try { Thread.sleep(5000); } catch (InterruptedException ex) { CommonBase.DebugLog(null, ex); }
					HideCheckinDialog();
				}
		    	
			}).start();			
		}
		catch (Exception _Ex)
		{
			CommonBase.DebugLog(null, _Ex);
		}
    }
    
    private void HideFollowDialog() 
    {
		// Runs on the UI thread because the timer thread calls it too.
		runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
		    	FrameLayout flo_follow = (FrameLayout)CreatePoiExistingLocations.this.findViewById(R.id.flo_follow);
		    	TextView txv_follow_title = (TTFTextView)CreatePoiExistingLocations.this.findViewById(R.id.txv_follow_title);
		    	TextView txv_follow_info = (TTFTextView)CreatePoiExistingLocations.this.findViewById(R.id.txv_follow_info);
		    	flo_follow.setVisibility(FrameLayout.GONE);
			}
    	});
    }
    
    /**
     * Only the info line is set, choosing the follow or unfollow alert text from _Follow.
     */
    private void ShowFollowDialog(boolean _Follow, String _Info)
    {
    	try
		{
    		FrameLayout flo_follow = (FrameLayout)findViewById(R.id.flo_follow);
	    	TextView txv_follow_title = (TTFTextView)findViewById(R.id.txv_follow_title);
	    	TextView txv_follow_info = (TTFTextView)findViewById(R.id.txv_follow_info);
	    	
	    	if (_Follow)
	    		txv_follow_info.setText(getResources().getString(R.string.profile_follow_alert));
	    	else
	    		txv_follow_info.setText(getResources().getString(R.string.profile_unfollow_alert));
	    	
	    	flo_follow.setVisibility(FrameLayout.VISIBLE);
	    	flo_follow.setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) 
    		    {
    		    	HideFollowDialog();
    		    }
			});
	    	
			// Hides the banner after five seconds, in the same way as the check-in banner.
			new Thread(new Runnable()
			{
				public void run() 
				{
					try { Thread.sleep(5000); } catch (InterruptedException ex) { CommonBase.DebugLog(null, ex); }
					HideFollowDialog();
				}
		    	
			}).start();			
		}
		catch (Exception _Ex)
		{
			CommonBase.DebugLog(null, _Ex);
		}
    }
	
	/**
	 * Every resume clears both lists and reloads from offset 0. A loader still running from
	 * before is ignored when it finishes, and a new load is started.
	 */
	@Override
	protected void onResume() 
	{
		// The dialog stays up until the new loader's onPostExecute.
		showProgressDialog();
		if (_DataSource != null)
			_DataSource.clear();
		if (CommonBase.Locations != null)
			CommonBase.Locations.clear();
		adapterList.notifyDataSetChanged();
		_LocationCount = 0;
		_LoadGeneration++;
		// Cleared so the LoadMoreItems call below runs even if a loader from before the pause has
		// not finished yet.
		loading = false;
		LoadMoreItems();
		
		CommonBase.HandleResume(this);
		super.onResume();	
	}

	@Override
	protected void onPause() 
	{
		CommonBase.HandlePause(this);
		super.onPause();
	}

	/**
	 * getView inflates a new layout on every call and replaces convertView, so each holder belongs
	 * to exactly the row it was made for.
	 */
	public class ListAdapter extends BaseAdapter
    {
		public static final int ACTIVITY_CREATE = 10;

		private Context mContext;
		public int pageSize = 28;
		private Activity activity;

		private static final int TYPE_ITEM = 0;
	    private static final int TYPE_BANNER = 1;
	    private static final int TYPE_SEPARATOR = 2;
	    /**
	     * Three row types, numbered 0 to 2, matching the constants above.
	     */
	    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	    
	    public ListAdapter(Activity a, Context c)
        {	
	        mContext = c;	        
	        activity = a;
        }
	    
	    @Override
        public int getItemViewType(int position) {
	        int type = TYPE_BANNER;
	        // The row type is chosen by the exact runtime class of the entry: String is a
	        // separator, HashMap a banner, FenvebexCustomer or any other class an item.
	        if (CommonBase.Locations.get(position).getClass().equals(String.class))
	        	type = TYPE_SEPARATOR;
	        else if (CommonBase.Locations.get(position).getClass().equals(HashMap.class))
        		type = TYPE_BANNER;
	        else if (CommonBase.Locations.get(position).getClass().equals(FenvebexCustomer.class))
	        	type = TYPE_ITEM;
	        else
	        	type = TYPE_ITEM;
	        return type;
	    }
	    
        @Override
		public int getCount() {
            // The row count is the size of the shared list, which includes separator and banner
            // entries.
            return CommonBase.Locations.size();
        }
	    
        @Override
        public Object getItem(int position) {
            return position;
        }
	
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Appends a page at the end of the shared list; a null page adds nothing but still
         * notifies the list view.
         */
        public void addList(ArrayList l)
        {
        	if (l != null)
        		CommonBase.Locations.addAll(CommonBase.Locations.size(), l);
        	super.notifyDataSetChanged();
        }
        
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            LayoutInflater inflator = activity.getLayoutInflater();
            int type = getItemViewType(position);
            
            try
            {
	            // A new holder is made for every row; the item branch fills the check-in and
	            // follow fields that the async tasks read later.
	            PoiListViewHolder view = new PoiListViewHolder(mContext);
	            switch (type) 
	            {
	                case TYPE_ITEM:
	                    convertView = inflator.inflate(R.layout.poilistitem, null);
		            	view.frame = (FrameLayout)convertView.findViewById(R.id.flo_poi);
		            	view.imgImage = (ImageView)convertView.findViewById(R.id.imv_image);
		            	view.txvName = (TTFTextView)convertView.findViewById(R.id.txv_name);
		            	view.txvHeader = (TTFTextView)convertView.findViewById(R.id.txv_header);
		            	view.txvInfo = (TTFTextView)convertView.findViewById(R.id.txv_info);	            	
		            	view.txvCheckState = (TTFTextView)convertView.findViewById(R.id.txv_checkstate);
		            	view.txvFollowState = (TTFTextView)convertView.findViewById(R.id.txv_followstate);
		            	view.lastPosition = position;
		            	view.TYPE = type;
		            	view.imgCheckState = (ImageView)convertView.findViewById(R.id.imv_checkstate);
		            	// The holder is stored as the button's tag, so the click handlers pass it
		            	// to AsyncCheckin or AsyncFollow as params[0].
		            	view.imgCheckState.setTag(view);
		            	view.imgFollowState = (ImageView)convertView.findViewById(R.id.imv_followstate);
		            	view.imgFollowState.setTag(view);
		            	convertView.setTag(view);
		            	convertView.setClickable(true);
		                break;
	                case TYPE_BANNER:
	                	convertView = inflator.inflate(R.layout.bannerrow, null);
	                    view.imgBannerImage = (ImageView)convertView.findViewById(R.id.bannerimage);
	                	convertView.setTag(view);
	                    break;
	                case TYPE_SEPARATOR:
		                convertView = inflator.inflate(R.layout.infolistitem, null);
	                	view.txvName = (TTFTextView)convertView.findViewById(R.id.conversationdate);
	                	view.TYPE = type;
	                	convertView.setTag(view);
	                    break;
	            }
	            
	            if (type == TYPE_ITEM)
	            {
	            	// The entry is stored on the frame's tag, and the click handler reads it back
	            	// from the view it is given.
	            	final FenvebexCustomer event = (FenvebexCustomer)CommonBase.Locations.get(position);
	            	view.frame.setTag(event);
	            	view.frame.setClickable(true);
	            	view.frame.setOnClickListener(new View.OnClickListener() {
	            	  public void onClick(View v) 
	            	  {
	                	  final FenvebexCustomer event = (FenvebexCustomer)v.getTag();
	                	  // Opens the profile screen for this entry and passes the whole object as
	                	  // well as its id and nickname.
	                	  Intent intent = new Intent(CreatePoiExistingLocations.this, ProfileHost.class);
	                	  intent.putExtra("REFERENCE", "PublicWall");
	                	  intent.putExtra("profileId", event.identifier);
	                	  intent.putExtra("profileNick", event.nickname);
	                	  intent.putExtra("profilePayloads", "");
	                	  intent.putExtra("position", "0");
	                	  intent.putExtra("source", "none");
	                	  intent.putExtra("FenvebexCustomer", event);
						  startActivity(intent);
	            	  }
	        		});
	            	
	            	view.poi = event;
	            	view.imgImage.setTag(event.identifier);
	            	view.Id = event.identifier;
	            	
	            	String _Name = event.nickname;
	            	// Names longer than 20 characters are cut to 20 and get "..." appended; a
	            	// 25-character name shows as 23 characters.
	            	if (_Name.length() > 20)
	            		_Name = _Name.substring(0, 20) + "...";
	            	
	            	String _Address = event.street + ", " + event.city;
	            	view.txvName.setText(_Name);
	            	view.txvName.setTypeface(null, Typeface.BOLD);
	            	
	            	// Commas are added around both the list and the id so that only whole ids
	            	// match; for the list "12,345", id 345 matches ",345," but id 34 does not.
	            	if (("," + event.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ","))
	            	{
	            		view.imgCheckState.setImageResource(R.drawable.button_checkin_active);
	            		view.txvCheckState.setText(R.string.event_profile_checkout);
	            	}
	            	else
	            	{
	            		view.imgCheckState.setImageResource(R.drawable.button_checkin);
	            		view.txvCheckState.setText(R.string.profile_checkin);
	            	}
	            	
	            	// A plain substring test on flagstatus decides the follow state shown.
	            	if (event.flagstatus.contains("follow"))	            	
	            	{
	            		view.imgFollowState.setImageResource(R.drawable.button_follow_active);
	            		view.txvFollowState.setText(R.string.profile_unfollow);
	            	}
	            	else
	            	{
	            		view.imgFollowState.setImageResource(R.drawable.button_follow);
	            		view.txvFollowState.setText(R.string.profile_follow);
	            	}
	            	
	            	// The header shows the category name looked up by category_id in the sync
	            	// store.
	            	HashMap<String, Object> categorie = CommonBase.CurrentSync.GetCategory(event.category_id);
	            	view.txvHeader.setText(categorie.get("name").toString());
	            	
	            	// Coordinates are stored as strings and parsed here; a value that cannot be
	            	// parsed ends in the catch below.
	            	double lat = Double.parseDouble(event.geo_lat);
	            	double lng = Double.parseDouble(event.geo_lng);
	            	
	            	Location profileLoc = new Location("reverseGeocoded");
	    			profileLoc.setLatitude(lat);
	    			profileLoc.setLongitude(lng);
	            	
	    			// distanceTo returns metres, and that figure is formatted as text by
	    			// GetCountryDistance.
	    			String distance = CommonBase.GetCountryDistance(String.valueOf(CommonBase.CurrentLocation.distanceTo(profileLoc)));
	            	// City, street and distance each go on their own line.
	            	String _Info = event.city + "\n" + event.street + "\n" + distance + "\n";
	            	view.txvInfo.setText(_Info);
	            	view.imgCheckState.setOnClickListener(new View.OnClickListener() {
	            		@Override
	            		public void onClick(View v)
	            		{
	            			// Each tap starts a new task with this row's holder.
	            			CreatePoiExistingLocations.AsyncCheckin task = new CreatePoiExistingLocations.AsyncCheckin();
	            			task.execute(v.getTag());
	            		}
	            	});
	            	view.imgFollowState.setOnClickListener(new View.OnClickListener() {
	            		@Override
	            		public void onClick(View v)
	            		{
	            			CreatePoiExistingLocations.AsyncFollow task = new CreatePoiExistingLocations.AsyncFollow();
	            			task.execute(v.getTag());
	            		}
	            	});
	            	
	            	CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(event.identifier, event.payload, 0, "image"), view.imgImage);
	            }
	        	else if (type == TYPE_SEPARATOR)
	            {		        		
	            	// An empty click listener makes separator rows take the tap and do nothing.
	            	convertView.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {}});
	            	// A separator's entry is a String, shown as the row's text.
	            	view.txvName.setText(CommonBase.Locations.get(position).toString());
	            	convertView.setTag(view);
	            }
	            else
	            {
	            	// Banner rows leave the image to the banner manager, using the EVENT origin.
	            	CommonBase.BannerManager.AttachBannerView(view.imgBannerImage, NearoxBannerManager.ProximityOrigin.EVENT);
	            	convertView.setTag(view);
	            }
            }
            catch (Exception _Ex)
            {
            	// Errors are logged and the inflated view is returned, even if it is only partly
            	// filled in.
            	CommonBase.DebugLog(null, _Ex);
            }
        	return convertView;
        }
	}
	
	/**
	 * Toggles check-in for one row; doInBackground returns 1 after a check-out, 2 after a
	 * check-in, or null on any exception.
	 */
	public class AsyncCheckin extends AsyncTask
	{
		PoiListViewHolder _Ev = null;
		@Override
		protected Object doInBackground(Object... params) 
		{
			try
			{
				_Ev = (PoiListViewHolder)params[0];
				
				// The entry's birthday is read as UTC in the form with the 'T' separator and
				// written back with a space, in the default time zone.
				SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat outputFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
	        	Date evDate = inputFormater.parse(_Ev.poi.birthday);
	        	long evDateTime = evDate.getTime();
	        	// checkTime is taken from the entry's birthday field, not from the current clock.
	        	String checkTime = outputFormater.format(evDate);
	        	
	        	// The same whole-id comma test used by the adapter decides between check-out and
	        	// check-in.
	        	if (("," + _Ev.poi.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ",")) 
	            {
	        		NearoxApi.CheckLocation(_Ev.Id, "checkout", checkTime);
	            	// After the change, the profile is fetched again and the server's
	            	// checkedInUsers list replaces the local one, so the next tap decides from the
	            	// server's state.
	            	ArrayList profiles = NearoxApi.Profile(_Ev.Id);
	                _Ev.poi.checkedInUsers = ((HashMap)profiles.get(0)).get("checkedInUsers").toString();
	            	return 1;
	            } 
	            else 
	            {
	            	NearoxApi.CheckLocation(_Ev.Id, "checkin", checkTime);
	                ArrayList profiles = NearoxApi.Profile(_Ev.Id);
	                _Ev.poi.checkedInUsers = ((HashMap)profiles.get(0)).get("checkedInUsers").toString();
	                	                	                
	                // A calendar entry is written unless the setting is "0"; if the setting is
	                // absent it defaults to "1", so an entry is written.
	                String addCalendarEntry = CommonBase.AppSettings.getString("nearoxWriteToCalendar", "1");
		            if (!addCalendarEntry.equals("0"))
	                    CommonBase.CurrentSync.AddCalendarEntry(CreatePoiExistingLocations.this, _Ev.poi.nickname, _Ev.poi.nickname, _Ev.poi.street + ", " + _Ev.poi.city, evDateTime);
	            
	                return 2;
	            }
	        } 
	        catch (Exception e) 
	        {
	        	Log.e("Nearox -> Community", "Error: " + e.getMessage());
	        }
			
			return null;
		}
		
		@Override
		protected void onPreExecute() 
		{
			showProgressDialog();
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{
			
			try
			{
				dismissProgressDialog();
				// A null result from a failed request fails the Integer unboxing and goes to the
				// catch, so the row stays as it was; the dialog is already dismissed by then.
				if (((Integer)result) == 1) 
				{
					// Updates the tapped row's views directly through the holder passed in.
					_Ev.imgCheckState.setImageResource(R.drawable.button_checkin);
					_Ev.txvCheckState.setText(R.string.profile_checkin);
					ShowCheckinDialog(false, _Ev.poi.nickname);
				} 
				else
				{
					_Ev.imgCheckState.setImageResource(R.drawable.button_checkin_active);
					_Ev.txvCheckState.setText(R.string.event_profile_checkout);
					// The check-in banner shows the name and street on one line and the city on
					// the next.
					ShowCheckinDialog(true, _Ev.poi.nickname + " " + _Ev.poi.street + "\n" + _Ev.poi.city);
				};
			}
			catch (Exception _Ex)
			{
				CommonBase.DebugLog(null, _Ex);
			}
		}
	}
	
	/**
	 * Toggles the follow flag for one row; it returns 1 after unfollowing, 2 after following, or
	 * null on any exception.
	 */
	public class AsyncFollow extends AsyncTask
	{
		PoiListViewHolder _Poi = null;
		@Override
		protected Object doInBackground(Object... params) 
		{
			try
			{
				_Poi = (PoiListViewHolder)params[0];
				
				// Substring test, the same one the adapter uses to show the follow state.
				if (_Poi.poi.flagstatus.contains("follow"))
				{
					NearoxApi.DeleteFlagProfile(_Poi.Id, "follow");
					// Every "follow" substring is removed; for example, "like,follow" becomes
					// "like,".
					String _Flags = _Poi.poi.flagstatus.replace("follow","");
					_Poi.poi.flagstatus = _Flags;
					return 1;
				}
				else
				{
					NearoxApi.FlagProfile(_Poi.Id, "follow", null);
					String _Flags = _Poi.poi.flagstatus;
					// ",follow" is appended; an empty flag string becomes ",follow".
					_Flags += "," + "follow";
					_Poi.poi.flagstatus = _Flags;
					return 2;
				}
	        } 
	        catch (Exception e) 
	        {
	        	Log.e("Nearox -> Community", "Error: " + e.getMessage());
	        }
			
			return null;
		}
		
		@Override
		protected void onPreExecute() 
		{
			showProgressDialog();
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{			
			try
			{
				dismissProgressDialog();
				// A null result fails the unboxing and goes to the catch, so the row stays
				// unchanged.
				if ((Integer)result == 1) 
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
				};			
			}
			catch (Exception _Ex)
			{
				CommonBase.DebugLog(null, _Ex);
			}
		}
	}
	
	// ASYNC ITEMS LOADER =================================================================================================================
	public class AsyncItemsLoader extends AsyncTask
	{
		/**
		 * Captured when LoadMoreItems constructs the task; a later onResume makes the two values
		 * differ.
		 */
		int generation = _LoadGeneration;
		int offset = _LocationCount;
		int newCount = 0;
		@Override
		protected Object doInBackground(Object... params) 
		{
			ArrayList newItems = null;
			try
			{
				// A null location makes the task return -99 before any page request is made.
				_LoadedLocation = CommonBase.GetLocation(true);
				if (_LoadedLocation == null)
				{
					return -99;
				}
				// The page is requested around the intent's geo_lat and geo_lng, starting at the
				// offset captured when the task was created.
				Object[] obj = CommonBase.CurrentSync.GetLocations(_Search, getIntent().getStringExtra("geo_lat"), getIntent().getStringExtra("geo_lng"), offset, true);
		        // obj[0] holds the number of entries returned and obj[1] holds the list itself.
		        if (obj != null && obj.length > 0)
		        {
		        	newItems = (ArrayList)obj[1];
		        	// Increasing the offset by the returned count makes the next call fetch the
		        	// following page; this is done in onPostExecute.
		        	newCount = (Integer)obj[0];
		        }
	        } 
	        catch (Exception e) 
	        {
	        	Log.e("Nearox -> Contacts", "Error: " + e.getMessage());
	        }			
			// Returns null when the response is empty or an exception occurred; onPostExecute then
			// adds nothing.
			return newItems;
		}
		
		@Override
		protected void onPreExecute() 
		{
			loading = true;
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{
			// A stale loader changes nothing, because onResume has already cleared the list and
			// the loading flag.
			if (generation != _LoadGeneration)
				return;
			dismissProgressDialog();
			if (result != null && result.getClass().equals(Integer.class) && (Integer)result == -99)
			{
				// Cleared so a later load, such as the reload after a RESULT_OK from Homebase,
				// can start.
				loading = false;
				((ProgressBar) findViewById(R.id.rightProgressBar)).setVisibility(ProgressBar.INVISIBLE);
				// Homebase's RESULT_OK clears the list and loads again from offset 0.
				if (!waitingForHomebase)
				{
					waitingForHomebase = true;
					Intent intent = new Intent(CreatePoiExistingLocations.this, Homebase.class);
			    	startActivityForResult(intent, ACTION_HOMEBASE); 
				}
			}
			else
			{
				// The offset grows by the returned count; for example, a first page of 20 entries
				// makes the next request start at offset 20.
				_LocationCount += newCount;
				adapterList.addList((ArrayList)result);
				list_pull.onRefreshComplete();
				((ProgressBar) findViewById(R.id.rightProgressBar)).setVisibility(ProgressBar.INVISIBLE);
				// Cleared last, so scroll callbacks fired by the rows just added cannot start
				// another loader before this one has finished.
				loading = false;
			}
		}
	}
}
