/*
 * Shows a four-column pull-to-refresh grid of stamps taken from the shared CommonBase.Stamps list
 * and hands the chosen stamp back to the calling activity. A pull on the grid clears that list and
 * starts AsyncItemsLoader, which refills it from CommonBase.CurrentCache.SyncStamps on a worker
 * thread and then refreshes the adapter. The shared loading flag makes the adapter report no items
 * while a load runs. Tapping a cell finishes with RESULT_OK and the stamp, profile and language
 * ids; the back image finishes with result -2, and the "more" tile opens SlidingWrapper in stamps
 * mode.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.HashMap;

public class ChatAttachmentStamp extends BaseActivity {
	
	/**
	 * Set in LoadItems and again in onPreExecute, cleared only in onPostExecute; while true,
	 * getCount returns 0 and LoadItems starts nothing.
	 */
	private boolean loading = false;
	private ListAdapter adapterList;
	private PullToRefreshGridView grid_pull;
	private GridView grid_main;
	private String _Search = null;
	private String _ProfileId = null;
	private String _ProfileLanguage = null;
	
	/**
	 * Starts at most one background load at a time and shows the right progress bar; a call during
	 * a running load does nothing, and any exception is logged, not thrown.
	 */
	private void LoadItems(){
		
		try {
			if (!loading){
						loading = true;
						ProgressBar rightLoader = (ProgressBar) findViewById(R.id.rightProgressBar);
						rightLoader.setVisibility(View.VISIBLE);
						CommonBase.DebugLog("Nearox -> Locations", "LoadMoreItems");
						AsyncItemsLoader aIL = new AsyncItemsLoader();
						aIL.execute();
			}
		} catch (Exception e) {
			CommonBase.DebugLog("ChatAttachmentStamps", e);
		}
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.chatattachmentstamp);
            
        
		CommonBase.CheckRestart(this);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {
			// Both extras are optional; when absent the fields stay null and are passed on as null
			// extras in the result intent and the SlidingWrapper intent.
			if (getIntent().hasExtra("profileId")) _ProfileId = getIntent().getStringExtra("profileId");
			if (getIntent().hasExtra("language")) _ProfileLanguage = getIntent().getStringExtra("language");
		} catch (Exception e) {
			CommonBase.DebugLog("ChatAttachmentStamp",e);
		}
		ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// -2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
					// tell a back-image tap apart from both.
					ChatAttachmentStamp.this.setResult(-2);
					finish();
			}
		});
   
		FrameLayout flo_more = (FrameLayout) findViewById(R.id.flo_more);
		flo_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
		        Intent nextScreen = new Intent(v.getContext(), SlidingWrapper.class);
		        nextScreen.putExtra("CONTROL", "Goodies");
		        nextScreen.putExtra("MODE", "STAMPS");
		        nextScreen.putExtra("REFERENZ", "ChatAttachmentStamp");
		        nextScreen.putExtra("profileId",_ProfileId);
		        // REORDER_TO_FRONT brings an already running SlidingWrapper to the front instead
		        // of starting a second instance.
		        nextScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        v.getContext().startActivity(nextScreen);			
			}
		});
		
		// The screen starts with the loader hidden and no load marked as running; no load is
		// started here, so the grid shows whatever CommonBase.Stamps already holds.
		ProgressBar rightLoader = (ProgressBar) findViewById(R.id.rightProgressBar);
		rightLoader.setVisibility(View.INVISIBLE);
		loading = false;		
        adapterList = new ListAdapter(this, this); 		
		grid_pull = (PullToRefreshGridView) findViewById(R.id.lst_stamps);
		grid_pull.setShowIndicator(false);
		grid_main = grid_pull.getRefreshableView();
		grid_main.setNumColumns(4);
		grid_main.setAdapter(adapterList);
		grid_pull.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener(){
			@Override
			public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase refreshView) {
				// Nulling the shared list first makes getCount return 0, so this notify empties
				// the grid until onPostExecute notifies again with the new list.
				CommonBase.Stamps = null;
				LoadItems();
				adapterList.notifyDataSetChanged();
			}
		});

	}

    /**
     * Stored as the tag of both the inflated cell and its llo layout, so the click listener can
     * get the cell's current stamp back from the clicked view.
     */
    class StampViewHolder extends View {
        public ImageView imgStampImage; 
        public TTFTextView txvStampName;
        public HashMap<String, Object> stamp;
        public LinearLayout llo;

        public StampViewHolder(Context context) {
			super(context);
        }
    }
    
	public class ListAdapter extends BaseAdapter {
    	  
  		private Context mContext;
        private Activity activity;
	    public static final int ACTIVITY_CREATE = 10;
	    
		public ListAdapter(Activity currentActivity, Context context) { 
			super();
			mContext = context;
	        activity = currentActivity;
		} 

		@Override    
	    public int getItemViewType(int position)    
	    {    
	        return 1;
	    }    

		public int getCount() { 
			// Zero while a load runs or before any list exists, so getView never indexes a list
			// that is null or being replaced.
			return (loading || CommonBase.Stamps == null) ? 0 : CommonBase.Stamps.size();
		} 

		public View getView(int position, View mView, ViewGroup parent) {
				
		LayoutInflater inflator = activity.getLayoutInflater();
	    getItemViewType(position);
	    StampViewHolder holder;

	    try {
	    	// A recycled cell reuses its holder; its image is cleared to resource 0 so the
	    	// previous stamp's picture is not left showing before LoadStamp runs for the new one.
	    	if (mView == null){
	    	holder = new StampViewHolder(mContext);
    		mView = inflator.inflate(R.layout.stampgriditem, null);
    		holder.imgStampImage = (ImageView) mView.findViewById(R.id.imv_stampimage);
    		holder.txvStampName = (TTFTextView)  mView.findViewById(R.id.txv_stamptitle);
    		holder.llo = (LinearLayout)  mView.findViewById(R.id.llo);
    		mView.setTag(holder);
	    	} else {
	    		holder = (StampViewHolder)mView.getTag();
	    		holder.imgStampImage.destroyDrawingCache();
	    		holder.imgStampImage.setImageResource(0);
	    	}
	    	
    		holder.setClickable(true);
    		// Each stamp is a map that needs "StampId" and "Name"; a missing key throws on
    		// toString, the catch logs it, and the view is returned only partly filled.
    		HashMap<String, Object> stamp = (HashMap<String, Object>) CommonBase.Stamps.get(position);
			holder.stamp = stamp;
			holder.llo.setTag(holder);
			holder.imgStampImage.setTag(stamp.get("StampId").toString());
    		holder.txvStampName.setText(stamp.get("Name").toString());
    		CommonBase.CurrentCache.LoadStamp(stamp.get("StampId").toString(), holder.imgStampImage, holder.txvStampName);
    		holder.llo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
						// v is the llo layout, whose tag is the holder, so the stamp is read from
						// the holder when the tap happens rather than taken from the position this
						// listener was created for.
						StampViewHolder holder = (StampViewHolder) v.getTag();
						Intent i = new Intent();
						i.putExtra("StampId", holder.stamp.get("StampId").toString());
						i.putExtra("ProfileId", _ProfileId);
						i.putExtra("ProfileLanguage", _ProfileLanguage);
						ChatAttachmentStamp.this.setResult(RESULT_OK, i);
						ChatAttachmentStamp.this.finish();
				}
			});
		} catch (Exception e) {
			CommonBase.DebugLog("ChatAttachmentStamps", e);
		}
		return mView;
		} 

		public Object getItem(int position) {
			// Returns the position itself, not the stamp map; callers must read CommonBase.Stamps
			// for the data.
			return position;
		} 

		public long getItemId(int position) {
			return position;
		}
	} 

	public class AsyncItemsLoader extends AsyncTask<Object, Object, Object> {
		
		protected Object doInBackground(Object... postData) {
			try {
				CommonBase.DebugLog("ChatAttachmentStamp", "Loading Stamps");
				// Runs on the worker thread and replaces the shared list as a whole; a null result
				// leaves the grid empty after onPostExecute.
				CommonBase.Stamps = CommonBase.CurrentCache.SyncStamps();
				if (CommonBase.Stamps != null) CommonBase.DebugLog("ChatAttachmentStamp", "Loaded " + String.valueOf(CommonBase.Stamps.size()) + " Stamps");
				else CommonBase.DebugLog("ChatAttachmentStamp", "Error receiving Stamps from Server.");
			} catch (Exception e){
				CommonBase.DebugLog("ChatAttachmentStamps", e);
			}
			return null;
		}

		protected void onPreExecute() {
			loading = true;
		}

		protected void onPostExecute(Object result) {
			try {
				loading = false;
				adapterList.notifyDataSetChanged();
				// Ends the pull-to-refresh indicator started by the user's pull.
				grid_pull.onRefreshComplete();
				ProgressBar rightLoader = (ProgressBar) findViewById(R.id.rightProgressBar);
				rightLoader.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				CommonBase.DebugLog("ChatAttachmentStamps", e);
			} finally {
				// In finally so the BaseActivity dialog is dismissed even when a view lookup above
				// throws.
				dismissProgressDialog();
			}
		}
	}
	
	@Override
    protected void onResume() {
        // The shared resume and pause hooks run before the framework calls, in the same order on
        // every activity here.
        CommonBase.HandleResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        CommonBase.HandlePause(this);
        super.onPause();
    }
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
