/*
 * Shows the guests of one profile as a pull-to-refresh list of three-profile rows mixed with
 * banner rows, fetching them in pages. onCreate reads the profile id, wires the list and starts
 * the first fetch; scrolling near the end, or pulling to refresh, calls LoadMoreItems, which runs
 * AsyncGridItemLoader. The loader extends the shared _GuestsData through CommonBase.CurrentSync
 * off the UI thread, and its onPostExecute publishes the new row count to GridAdapter. The loading
 * flag keeps one fetch in flight, and _NoMoreItems stops paging once a fetch adds no profiles.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxBannerManager;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.ProximityViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.HashMap;

public class ProfileGuestList extends BaseActivity
{
	/**
	 * Height in pixels for each profile image; it is static, so every instance shares it, and
	 * onCreate recomputes it from the screen before any row is built.
	 */
	private static int ROWHEIGHT = 120;
	private PullToRefreshListView list_pull;
	private ListView list_main;
    
	private String _ProfileId = null;
	private HashMap<String, Object> _Profile = null;
	/**
	 * loading stays true from LoadMoreItems until onPostExecute, so at most one loader runs;
	 * _NoMoreItems is set by the loader when a fetch leaves ProfileCount unchanged and blocks
	 * further paging until a refresh clears it.
	 */
	private boolean loading = false, _NoMoreItems = false;
	/**
	 * Profiles and rows shown by the adapter; the loader passes it to FillProfilesList and stores
	 * what comes back, and a refresh swaps in an empty object.
	 */
	private ProfileListObject _GuestsData = null;
	/**
	 * The rows the list was last told of. The fetch extends _GuestsData off the UI thread, so this
	 * moves on only on the UI thread, together with the adapter's notification.
	 */
	private int _RowCount = 0;
    private GridAdapter userAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.profileguestlist);
	    CommonBase.CheckRestart(this);
	    
		// The density multiplies in and divides out again, so the height is about width / 3.5 *
		// 1.25: with width 360 and density 3, 360 * 3 / 3.5 = 308.57, times 1.25 = 385.71, divided
		// by 3 = 128.57, rounded to 129.
		ROWHEIGHT = (int) Math.round((CommonBase.DevicePixelWidth * CommonBase.DevicePixelDensity / 3.5) *  1.25 / CommonBase.DevicePixelDensity);
	    ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				// Result code 1 goes back to the activity that started this one before it closes.
				setResult(1);
				finish();
			}
    	});

	    // The dialog stays up until the first loader's onPostExecute dismisses it.
	    showProgressDialog();
	    
	    try
	    {
	    	Bundle extras = getIntent().getExtras();
			if(extras != null) 
			{	
				// Without this extra _ProfileId stays null and is passed to the fetch as it is.
				if(extras.containsKey("profileId"))
					_ProfileId = extras.getString("profileId");
			}
	    } catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	    
	    // The adapter reads _RowCount and _GuestsData from this activity, so it can be bound
	    // before any data exists and shows zero rows until the first fetch ends.
	    userAdapter = new GridAdapter(this, this);
	    list_pull = (PullToRefreshListView) findViewById(R.id.profileslistview);
	    list_pull.setShowIndicator(false);
	    
	    list_main = list_pull.getRefreshableView();
	    // Focus goes to the views inside a row first; the list takes it only when none of them
	    // want it.
	    list_main.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
	    
	    LinearLayout llp = new LinearLayout(this);
        AbsListView.LayoutParams llpP = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        llp.setWeightSum(10);
        llp.setLayoutParams(llpP);
	    
	    list_main.setAdapter(userAdapter);
	    list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() 
	    {
            public void onRefresh(PullToRefreshBase refreshView) 
            {
            	// A refresh while a fetch runs only ends the indicator, so the running fetch can't
            	// fill the fresh list with the old rows.
            	if(loading)
            	{
            		list_pull.onRefreshComplete();
            		return;
            	}
            	// Replacing the data object makes the fetch fill a fresh list instead of appending
            	// to the old one. The new object's count becomes the baseline for the end-of-list
            	// check, and paging starts again even after the end was reached.
            	_GuestsData = new ProfileListObject();
            	_RowCount = 0;
            	_NoMoreItems = false;
            	// Tells the list the rows are gone before the fetch begins, so getView is not
            	// asked for rows of the replaced object.
            	userAdapter.notifyDataSetChanged();
            	ProfileGuestList.this.LoadMoreItems();
            }
        });
	    list_main.setOnScrollListener(new AbsListView.OnScrollListener() 
	    {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
            {
                // True once the last visible item reaches the second-to-last of the list: with
                // first 5, visible 4 and total 10, 5 + 4 = 9 >= 9 loads more. Lists of fewer than
                // 7 items never page from scrolling.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-1 && totalItemCount >= 7;

                // onScroll fires many times per gesture, so this check and the one inside
                // LoadMoreItems both rely on loading to start only one fetch.
                if(loadMore && !loading) 
                {
                    LoadMoreItems();
                }
            }
            public void onScrollStateChanged(AbsListView arg0, int arg1) { }
        });
	    
	    // First page; the scroll and refresh listeners take over from here.
	    LoadMoreItems();
	}

	@Override
	protected void onResume()
	{
		// Shared resume and pause handling in CommonBase runs before the framework's own.
		CommonBase.HandleResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		CommonBase.HandlePause(this);
		super.onPause();
	}

	private void LoadMoreItems()
	{
		try
    	{
			// Both flags are checked and loading is set on the UI thread before the task starts,
			// so the onScroll calls that follow see it and start nothing more.
			if(!loading && !_NoMoreItems)
			{
				loading = true;
				((ProgressBar) findViewById(R.id.rightProgressBar)).setVisibility(View.VISIBLE);
				CommonBase.DebugLog("Nearox -> Visitor", "LoadMoreItems");
		    	ProfileGuestList.AsyncGridItemLoader loader = new ProfileGuestList.AsyncGridItemLoader();
			    loader.execute();
			}
    	} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Binds _GuestsData.Rows to list views: an int[] entry becomes a row of up to three profiles,
	 * an Integer a banner and a String the search type.
	 */
	public class GridAdapter extends BaseAdapter 
	{
	    public static final int ACTIVITY_CREATE = 10;
	    private Context mContext;
	     
	    private Activity activity; 

	    private static final int TYPE_ROW = 0;
	    private static final int TYPE_BANNER = 1;
	    private static final int TYPE_SEARCH = 2;
	    private static final int TYPE_MAX_COUNT = TYPE_SEARCH + 1;
	    
	    public GridAdapter(Activity activity, Context c) 
	    {
	    	mContext = c;
	    	this.activity = activity;
	    }

	    public int getCount() 
	    {
	    	// Uses the published count rather than Rows.size(), so rows added by a running fetch
	    	// are not shown until onPostExecute notifies the list.
	    	return _RowCount;
	    }
	    
	    public Object getItem(int position) 
	    {
	    	return position;
	    }

	    public long getItemId(int position) 
	    {
	    	return position;
	    }
	    
	    @Override
	    public int getItemViewType(int position) 
	    {
	    	// The row type comes from the class of each Rows entry; the list reuses a view only
	    	// for a position of the same type, which keeps the holder casts in getView matching.
	    	return (_GuestsData.Rows.get(position) instanceof Integer ? TYPE_BANNER : (_GuestsData.Rows.get(position) instanceof String ? TYPE_SEARCH : TYPE_ROW));
	    }

	    @Override
	    public int getViewTypeCount() 
	    {
	        // Three types, matching the values getItemViewType can return.
	        return TYPE_MAX_COUNT;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	LayoutInflater inflator = activity.getLayoutInflater();
	    	int type = getItemViewType(position);
		    
	    	try
	    	{
	    		ProximityViewHolder view;
			   	// A new view gets its holder filled once and stored as its tag; a reused one is
			   	// cleared below before binding.
			   	if (convertView == null) 
			   	{
			   		view = new ProximityViewHolder(mContext);
					// Type 0 is TYPE_ROW, three profile cells per row.
					if(type == 0)
					{
					    convertView = inflator.inflate(R.layout.proximityrow_3, null);
					    view.floProfile01 = (FrameLayout) convertView.findViewById(R.id.flo_profile01);
						view.profileflag01 = (FrameLayout) convertView.findViewById(R.id.profileflag01);
						view.imgViewProfile01 = (ImageView) convertView.findViewById(R.id.profileimage01);
						view.imgViewState01 = (ImageView) convertView.findViewById(R.id.onlinestateimage01);
						view.txtViewName01 = (TTFTextView) convertView.findViewById(R.id.profilename01);
						view.pgrProfile01 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar01);
						view.profilestatus01 = (TTFTextView) convertView.findViewById(R.id.profilestatus01);
						
						view.floProfile02 = (FrameLayout) convertView.findViewById(R.id.flo_profile02);
						view.profileflag02 = (FrameLayout) convertView.findViewById(R.id.profileflag02);
						view.imgViewProfile02 = (ImageView) convertView.findViewById(R.id.profileimage02);
						view.imgViewState02 = (ImageView) convertView.findViewById(R.id.onlinestateimage02);
						view.txtViewName02 = (TTFTextView) convertView.findViewById(R.id.profilename02);
						view.pgrProfile02 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar02);
						view.profilestatus02 = (TTFTextView) convertView.findViewById(R.id.profilestatus02);
						
						view.floProfile03 = (FrameLayout) convertView.findViewById(R.id.flo_profile03);
						view.profileflag03 = (FrameLayout) convertView.findViewById(R.id.profileflag03);
						view.imgViewProfile03 = (ImageView) convertView.findViewById(R.id.profileimage03);
						view.imgViewState03 = (ImageView) convertView.findViewById(R.id.onlinestateimage03);
						view.txtViewName03 = (TTFTextView) convertView.findViewById(R.id.profilename03);
						view.pgrProfile03 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar03);
						view.profilestatus03 = (TTFTextView) convertView.findViewById(R.id.profilestatus03);
						
						view.lastPosition = position;
						convertView.setTag(view);
					} else {
						// Any other type, TYPE_SEARCH included, uses the banner layout with its
						// single image.
						convertView = inflator.inflate(R.layout.bannerrow, null);
						view.imgBannerImage = (ImageView) convertView.findViewById(R.id.bannerimage);
						view.lastPosition = position;
						convertView.setTag(view);
					}
				} else {
					if(type == 0)
					{
						// Clears what the previous binding left, namely image tags, flags,
						// spinners, pictures and status texts, so cells left empty below show
						// nothing from the old row.
						view = (ProximityViewHolder) convertView.getTag();
						view.imgViewProfile01.setTag(null);
						view.imgViewProfile02.setTag(null);
						view.imgViewProfile03.setTag(null);
						view.profileflag01.setVisibility(View.GONE);
						view.profileflag02.setVisibility(View.GONE);
						view.profileflag03.setVisibility(View.GONE);
						view.pgrProfile01.setVisibility(View.INVISIBLE);
						view.pgrProfile02.setVisibility(View.INVISIBLE);
						view.pgrProfile03.setVisibility(View.INVISIBLE);
						view.imgViewProfile01.destroyDrawingCache();
						view.imgViewProfile02.destroyDrawingCache();
						view.imgViewProfile03.destroyDrawingCache();
						view.imgViewProfile01.setImageResource(0);
						view.imgViewProfile02.setImageResource(0);
						view.imgViewProfile03.setImageResource(0);
						view.profilestatus01.setVisibility(View.INVISIBLE);
						view.profilestatus02.setVisibility(View.INVISIBLE);
						view.profilestatus03.setVisibility(View.INVISIBLE);
					} else {
						view = (ProximityViewHolder) convertView.getTag();
						// The banner is detached from its previous row here and attached again at
						// the end of binding.
						CommonBase.BannerManager.DetachBannerView(view.imgBannerImage, NearoxBannerManager.ProximityOrigin.USER);
						view.imgBannerImage.destroyDrawingCache();
						view.imgBannerImage.setTag(null);
					}
				}
				if(type == 0)
				{
					// One params object makes every image full width and ROWHEIGHT tall.
					FrameLayout.LayoutParams llo_img = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ROWHEIGHT);
	    			view.imgViewProfile01.setLayoutParams(llo_img);
	    			view.imgViewProfile02.setLayoutParams(llo_img);
	    			view.imgViewProfile03.setLayoutParams(llo_img);
	    			
	    			// Each entry holds three indexes into Items; a negative index leaves that cell
	    			// INVISIBLE, which keeps its space so the other cells stay in place.
	    			int row[] = (int[]) _GuestsData.Rows.get(position);
		    		if(row[0] >= 0)
	    			{
	    				FenvebexCustomer profile01 = _GuestsData.Items.get(row[0]);
	    				final String strPosition01 = profile01.profileIndex; 
	    				view.floProfile01.setVisibility(View.VISIBLE);
	    				
	    				// The click reads the profile id from the image's tag, set a few lines
	    				// below, and passes the profile's index as position to ProfileHost.
	    				view.imgViewProfile01.setOnClickListener(new View.OnClickListener()
		    			{
		    				public void onClick(View v)
		    				{
		    					Intent intent = new Intent(v.getContext(), ProfileHost.class);
		    	    			intent.putExtra("profileId", ((ImageView) v).getTag().toString());
		    	    			intent.putExtra("position", strPosition01);
		    	    			intent.putExtra("source", "none");
		    	    			v.getContext().startActivity(intent);
		    				}
		    			});
	    				
	    				view.profileId01 = profile01.identifier;
		    			// A flagstatus containing directory shows the flag for this cell.
		    			if(profile01.flagstatus.contains("directory"))
	    					view.profileflag01.setVisibility(View.VISIBLE);
	    				view.txtViewName01.setText(profile01.distance_text);
	    				view.imgViewProfile01.setTag(profile01.identifier);
	    				// A null status id or an id of 0 hides the status text.
	    				if(profile01.status_id != null && !profile01.status_id.equals("0"))
	    				{
	    					view.profilestatus01.setText(profile01.status_name);
	    					view.profilestatus01.setVisibility(View.VISIBLE);
	    				} else view.profilestatus01.setVisibility(View.INVISIBLE);
	    				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile01.identifier, profile01.payload, 0, "image"), view.imgViewProfile01);
	    				// A lastactivity_image of -1 means no state icon; any other value is
	    				// looked up as a drawable by name in this package.
	    				if(!profile01.lastactivity_image.equals("-1"))
	    				{
	    					view.imgViewState01.setImageResource(getResources().getIdentifier(profile01.lastactivity_image , "drawable", getPackageName()));
	    					view.imgViewState01.setVisibility(View.VISIBLE);
		        		} else view.imgViewState01.setVisibility(View.INVISIBLE);
	    			} else view.floProfile01.setVisibility(View.INVISIBLE);
	    			
	    			// Same binding as the first cell, for the second index of the row.
	    			if(row[1] >= 0)
	    			{
	    				FenvebexCustomer profile02 = _GuestsData.Items.get(row[1]);
	    				final String strPosition02 = profile02.profileIndex; 
	    				view.floProfile02.setVisibility(View.VISIBLE);
	    				
	    				view.imgViewProfile02.setOnClickListener(new View.OnClickListener()
		    			{
		    				public void onClick(View v)
		    				{
		    					Intent intent = new Intent(v.getContext(), ProfileHost.class);
		    	    			intent.putExtra("profileId", ((ImageView) v).getTag().toString());
		    	    			intent.putExtra("position", strPosition02);
		    	    			intent.putExtra("source", "none");
		    	    			v.getContext().startActivity(intent);
		    				}
		    			});
	    				
	    				view.profileId02 = profile02.identifier;
		    			if(profile02.flagstatus.contains("directory"))
	    					view.profileflag02.setVisibility(View.VISIBLE);
	    				view.txtViewName02.setText(profile02.distance_text);
	    				view.imgViewProfile02.setTag(profile02.identifier);
	    				if(profile02.status_id != null && !profile02.status_id.equals("0"))
	    				{
	    					view.profilestatus02.setText(profile02.status_name);
	    					view.profilestatus02.setVisibility(View.VISIBLE);
	    				} else view.profilestatus02.setVisibility(View.INVISIBLE);
	    				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile02.identifier, profile02.payload, 0, "image"), view.imgViewProfile02);
	    				if(!profile02.lastactivity_image.equals("-1"))
	    				{
	    					view.imgViewState02.setImageResource(getResources().getIdentifier(profile02.lastactivity_image , "drawable", getPackageName()));
	    					view.imgViewState02.setVisibility(View.VISIBLE);
		        		} else view.imgViewState02.setVisibility(View.INVISIBLE);
	    			} else view.floProfile02.setVisibility(View.INVISIBLE);
	    			
	    			// Same binding again, for the third index of the row.
	    			if(row[2] >= 0)
	    			{
	    				FenvebexCustomer profile03 = _GuestsData.Items.get(row[2]);
	    				final String strPosition03 = profile03.profileIndex; 
	    				view.floProfile03.setVisibility(View.VISIBLE);
	    				
	    				view.imgViewProfile03.setOnClickListener(new View.OnClickListener()
		    			{
		    				public void onClick(View v)
		    				{
		    					Intent intent = new Intent(v.getContext(), ProfileHost.class);
		    	    			intent.putExtra("profileId", ((ImageView) v).getTag().toString());
		    	    			intent.putExtra("position", strPosition03);
		    	    			intent.putExtra("source", "none");
		    	    			v.getContext().startActivity(intent);
		    				}
		    			});
	    				
	    				view.profileId03 = profile03.identifier;
		    			if(profile03.flagstatus.contains("directory"))
	    					view.profileflag03.setVisibility(View.VISIBLE);
	    				view.txtViewName03.setText(profile03.distance_text);
	    				view.imgViewProfile03.setTag(profile03.identifier);
	    				if(profile03.status_id != null && !profile03.status_id.equals("0"))
	    				{
	    					view.profilestatus03.setText(profile03.status_name);
	    					view.profilestatus03.setVisibility(View.VISIBLE);
	    				} else view.profilestatus03.setVisibility(View.INVISIBLE);
	    				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile03.identifier, profile03.payload, 0, "image"), view.imgViewProfile03);
	    				if(!profile03.lastactivity_image.equals("-1"))
	    				{
	    					view.imgViewState03.setImageResource(getResources().getIdentifier(profile03.lastactivity_image , "drawable", getPackageName()));
	    					view.imgViewState03.setVisibility(View.VISIBLE);
		        		} else view.imgViewState03.setVisibility(View.INVISIBLE);
	    			} else view.floProfile03.setVisibility(View.INVISIBLE);
				   	
					// Stores the holder again so the next reuse of this view finds it.
					convertView.setTag(view);
				} else {
					// Banner rows get their image through the banner manager, paired with the
					// detach done when the view is reused.
					CommonBase.BannerManager.AttachBannerView(view.imgBannerImage, NearoxBannerManager.ProximityOrigin.USER);
					convertView.setTag(view);
				}
	    	} catch (Exception ex) { CommonBase.DebugLog(null, ex); }
	    	return convertView;
	    }
	}
	
	/**
	 * Fetches the next page off the UI thread and publishes it on the UI thread; LoadMoreItems
	 * starts it only while no other fetch runs.
	 */
	public class AsyncGridItemLoader extends AsyncTask 
	{
		protected void onPreExecute()
		{
			((ProgressBar) findViewById(R.id.rightProgressBar)).setVisibility(View.VISIBLE);
			// Repeats what LoadMoreItems already set, so starting the task on its own still shows
			// the spinner and blocks new fetches.
			loading = true;
		}
		
		protected Object doInBackground(Object... args) 
		{
			Boolean result = false;
			
			try
			{
				// nPCount is the profile count before this fetch, the baseline for deciding
				// whether the list has ended.
				int nPCount = 0;
				if(_GuestsData != null) nPCount = _GuestsData.ProfileCount;
				else _GuestsData = new ProfileListObject();
				
				// Passing _GuestsData lets the fetch add to the current list; after a refresh it
				// is the fresh empty object.
				_GuestsData = CommonBase.CurrentSync.FillProfilesList(false, 24, "checkins", null, _ProfileId, true, true, false, _GuestsData);
				// A fetch that adds no profiles ends paging: 48 before and 48 after sets
				// _NoMoreItems, while 48 before and 60 after clears it.
				if(_GuestsData.ProfileCount <= nPCount)
					_NoMoreItems = true;
				else
					_NoMoreItems = false;
				
				result = true;
			} catch (Exception ex) {
				// On failure _GuestsData and _NoMoreItems keep their last values and result stays
				// false.
				Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return result;
		}

		/**
		 * Runs the same way whether the fetch succeeded or not, because result is not read.
		 */
		protected void onPostExecute(Object result) 
		{
			// Publishing the row count here, on the UI thread and right before the notify, keeps
			// getCount in step with what the list has been told.
			_RowCount = (_GuestsData != null && _GuestsData.Rows != null ? _GuestsData.Rows.size() : 0);
			userAdapter.notifyDataSetChanged();
			list_pull.onRefreshComplete();
			// Clearing loading after the list is updated lets the next scroll or refresh start a
			// fetch.
			loading = false;
		    // Ends the dialog shown in onCreate; later calls repeat it.
		    dismissProgressDialog();
			((ProgressBar) findViewById(R.id.rightProgressBar)).setVisibility(View.INVISIBLE);
		}
	}
}
