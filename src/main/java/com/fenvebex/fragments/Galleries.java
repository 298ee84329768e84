/*
 * Shows a pull-to-refresh list of galleries paged in from the sync layer, keeping the loaded items
 * in the shared CommonBase.Galleries list rather than in the adapter. Loading starts on first
 * show, when the list is scrolled to its end, or on pull-to-refresh, which first empties the list.
 * Each load runs AsyncItemsLoader, which requests the next page at an offset equal to the current
 * count and appends the result. The loading flag allows only one load in flight, and tapping a row
 * opens the gallery viewer with the gallery's fields as extras.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class Galleries extends BaseFragment {

	private ListView list_main;
	private ListAdapter adapterList;
	private PullToRefreshListView list_pull;
	

	/**
	 * Adapter over CommonBase.Galleries, whose entries are maps from field names to values. The
	 * count and every row read that list directly, so any change to it must be followed by
	 * notifyDataSetChanged.
	 */
	public class ListAdapter extends BaseAdapter {
    	
        private Context mContext;
        private Activity activity;
        
        public static final int ACTIVITY_CREATE=10;
        
        public ListAdapter(Activity activity,Context c) {
            mContext = c;
            this.activity = activity;
        }
        
    	@Override
    	public int getItemViewType(int position)
    	{
    		return 1;
    	}
    	
		@Override
		public int getCount() {
			
			return CommonBase.Galleries.size();
		}
		
		/**
		 * Appends a page at the end and always notifies. A null page from a failed load therefore
		 * refreshes the list without changing it.
		 */
		public void addList(ArrayList newlist)
		{
			if (newlist != null)
			{
				CommonBase.Galleries.addAll(CommonBase.Galleries.size(), newlist);
			}
			super.notifyDataSetChanged();
		}
		
		 /**
		  * Inflates a fresh row for every position, ignoring convertView, and fills it from the
		  * gallery map. A missing key or an unparseable date throws into the catch, which logs the
		  * error and returns the row as far as it was filled.
		  */
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
	            
			 LayoutInflater inflator = activity.getLayoutInflater();
	            
	            getItemViewType(position);
	                
	            try
	            { 
	            	GalleryViewHolder view = new GalleryViewHolder(mContext);
	            	convertView = inflator.inflate(R.layout.gallerylistitem, null);
		            
	            	view.imgGalleryImage = (ImageView)convertView.findViewById(R.id.imv_scoutimage);
		            view.txvGalleryName = (TTFTextView)convertView.findViewById(R.id.txv_name);
		            view.txvGalleryDate = (TTFTextView)convertView.findViewById(R.id.txv_date);
		            view.txvGalleryLocation = (TTFTextView)convertView.findViewById(R.id.txv_location);
		            view.llo = (LinearLayout)convertView.findViewById(R.id.llo);
		            
		            convertView.setTag(view);
	            
	            	//Setting up the content:
		            convertView.setClickable(true);
		            final HashMap<String, Object> gallery = (HashMap<String, Object>)CommonBase.Galleries.get(position);
		            
		            view.gallery = gallery;
		            view.llo.setTag(gallery);
		            
		            view.imgGalleryImage.setTag(gallery.get("galleryId").toString());
		            CommonBase.CurrentCache.LoadUrlImage(gallery.get("galleryCover").toString(), view.imgGalleryImage);
		            view.txvGalleryName.setText(gallery.get("galleryName").toString());
		            
		            
		            // Record dates arrive in ISO form with a literal Z and are parsed as UTC. They
		            // are then shown in the device's default time zone as day.month.year
		            // hours:minutes.
		            SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");  
		            SimpleDateFormat outputFormater = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		            inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		            
		            Date dtCheckin = inputFormater.parse(gallery.get("galleryRecordDate").toString());
		            outputFormater.setTimeZone( TimeZone.getDefault() );
		            String galleryDate = outputFormater.format(dtCheckin);
		            
		            
		            view.txvGalleryDate.setText(galleryDate);
		            view.txvGalleryDate.setTypeface(null,Typeface.BOLD);
		            view.txvGalleryLocation.setText(gallery.get("nickname").toString());
		            
		            view.llo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// The gallery is read back from the clicked layout's tag, and five of
							// its fields are passed to the viewer as string extras, so each of
							// those keys must be present.
							HashMap<String, Object> scout = (HashMap<String, Object>)v.getTag(); 
							Intent intent = new Intent(getActivity(), com.fenvebex.activities.GalleryWebViewer.class); 
							intent.putExtra("locationName", scout.get("nickname").toString());
							intent.putExtra("locationUserId", scout.get("userid").toString());
							intent.putExtra("locationIdentifier", scout.get("identifier").toString());
							intent.putExtra("galleryId", scout.get("galleryId").toString());							
							intent.putExtra("galleryName", scout.get("galleryName").toString());
							startActivity(intent);
						}
					});
		            
	            } catch (Exception ex)
	            {
	            	CommonBase.DebugLog(null, ex);
	            }
	            
	            return convertView;
		}
		

		@Override
		public Object getItem(int arg0) {
			
			// Returns the position itself rather than the gallery map.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			
			return arg0;
		}
    }
	
	/**
	 * Saved under ARG_POSITION in onSaveInstanceState and restored in onCreateView when a saved
	 * state exists.
	 */
	int mCurrentPosition = -1;
    static final String ARG_POSITION = "position";
	
	@Override
    public void onSaveInstanceState(Bundle outState) 
	{
        super.onSaveInstanceState(outState);
        
        // Save the current position in case we need to recreate the fragment
        outState.putInt(ARG_POSITION, mCurrentPosition);
    }
	
	/**
	 * Holds a row's child views and its gallery map. It extends View only to get a Context
	 * constructor; here it is used only as the row's tag.
	 */
	class GalleryViewHolder extends View
	{
	    public ImageView imgGalleryImage;
	    public TTFTextView txvGalleryName;
	    public TTFTextView txvGalleryDate;
	    public TTFTextView txvGalleryLocation;
	    public LinearLayout llo;
	    public HashMap<String,Object> gallery;
	    public GalleryViewHolder(Context context) {
			super(context);
		}
	}

	/**
	 * True from the start of a load until its onPostExecute. Refresh, scroll and LoadMoreItems all
	 * check it, so only one page request runs at a time.
	 */
	private boolean loading = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		if (savedInstanceState != null) 
        {
            mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
        }
		
		View view = inflater.inflate(R.layout.galleries, container, false);
		
		adapterList = new ListAdapter(getActivity(), getActivity());
		
		list_pull= (PullToRefreshListView)view.findViewById(R.id.lst_galleries);
		list_pull.setShowIndicator(false);
		
		list_main = list_pull.getRefreshableView();
		list_main.setAdapter(adapterList);
		
		list_pull.setOnRefreshListener(
    			new PullToRefreshBase.OnRefreshListener<ListView>() {
    				
    				// A refresh during a load is ignored. Otherwise the shared list is emptied and
    				// the adapter notified before reloading, so the next request starts at offset
    				// zero.
    				public void onRefresh(PullToRefreshBase refreshView) { 
    					if (loading) {
    						return;
    					}
    					CommonBase.Galleries.clear();
    					adapterList.notifyDataSetChanged();
    					LoadMoreItems(); 
    				} 
        });
		
		list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				  // Loads more when the last visible row reaches the end and at least ten rows
				  // exist. For example, first visible 8 with 5 visible and 12 in total gives 13 >=
				  // 12, so a page is requested. The ten-row floor stops a short or empty list from
				  // requesting pages on every scroll.
				  boolean loadMore =
                          firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount >= 10;

                  if(loadMore && !loading) {
                	  LoadMoreItems();
                  }
				
			}
		});
		
		return view;
		
	}
	
	private void LoadMoreItems()
	{
		try
		{
			// The flag is set here as well as in onPreExecute, so a second call made before the
			// task starts is rejected.
			if (!loading)
			{
				loading = true;
				
				CommonBase.DebugLog("Nearox -> Locations", "LoadMoreItems");
				AsyncItemsLoader loader = new AsyncItemsLoader();
				loader.execute();
			}
		} catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
		
	}
	
	@Override
	public void onShow() {

	}

	@Override
	public void onHide() {
		
	}

	@Override
	public void onStart() {
		super.onStart();
		
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	private String _Search=null;
	@Override
	public void onFirstShow()
	{
		LoadMoreItems();
		
	}
	
    public class AsyncItemsLoader extends AsyncTask <Object, Object, Object> {
	    @Override
	    protected Object doInBackground(Object... arg0) {
	       
	    	ArrayList newItems = null;
	    	try
	    	{
	    	    // The offset is the adapter count, which equals the size of the shared list, so
	    	    // each page is appended after the items already loaded.
	    	    int currentPosition = adapterList.getCount();

	    		newItems = CommonBase.CurrentSync.GetGalleries(currentPosition);
	    	} catch (Exception ex)
	    	{
	    		// On failure, newItems stays null, which addList treats as an empty page.
	    		Log.e("Nearox -> Galleries","Error: " + ex.getMessage());
	    	}
	    	
	    	return newItems;
	     }

	   @Override
	   protected void onPreExecute() {
	     
	       // The casts require the host activity to be a SlidingWrapper.
	       loading = true;
	       ((SlidingWrapper)getActivity()).ShowProgressBar();
	       ((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	       
	       Activity activity = getActivity();
	       if (activity != null) {
	           ((SlidingWrapper)activity).HideProgressBar();
	       }
	       
	       // The list and the refresh indicator are updated even when the activity is gone.
	       // loading is cleared last, so another load can begin only after this page has been
	       // added.
	       adapterList.addList((ArrayList)result);
	       list_pull.onRefreshComplete();
	       loading=false;
	    }
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings actionBarSettings = 
              new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, 
              	getResources().getString(R.string.nearby_galleries));
               return actionBarSettings;
	}

	
}
