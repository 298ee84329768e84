/*
 * Shows one profile's wall postings in a pull-to-refresh list, fetched in pages of ten through
 * NearoxApi.GetPublicMessages on an AsyncTask. LoadItems is the single entry point: the first
 * show, a pull, a notification, the 30-second auto-refresh timer and scrolling near the end all
 * call it, and the shared loading flag keeps a second load from starting while one runs. A reset
 * load fetches the newest page into a fresh list; a paging load copies the current list and passes
 * its last item's identifier as the before cursor. onPostExecute swaps the result into the
 * adapter, toggles the loading and empty footers found by id, and re-arms the timer, so each
 * finished load schedules the next refresh.
 */
package com.fenvebex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.controls.PublicWallListAdapter;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfilePostings extends BaseFragment{

	
	/**
	 * Guards against overlapping loads: set by LoadItems and onPreExecute, and cleared only as the
	 * last step of onPostExecute, even when that method's body throws.
	 */
	private boolean loading = false;
	/**
	 * Filled only by the map constructor; a null id here makes onActivityCreated close the
	 * SlidingWrapper host.
	 */
	private String _ProfileId = null;
	private String _ProfileName = null;
	private FenvebexCustomer _Profile = null;
	
	public ProfilePostings ()
	{
		if(getActivity() != null)
			if(getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).FinishControl();
		
	}
	
	/**
	 * Reads "identifier" and "nickname" unconditionally, so both keys must hold non-null values or
	 * toString throws; "REFERENCE" is optional and falls back to an empty string, so the equals
	 * check in the back handler never sees null.
	 */
	public ProfilePostings (HashMap<String,Object> arguments)
	{
		_ProfileId = arguments.get("identifier").toString();
		_ProfileName = arguments.get("nickname").toString();
		_Reference = arguments.containsKey("REFERENCE")?arguments.get("REFERENCE").toString():"";
		
		// Cast without a check; the object is later put into a Bundle as a Serializable when
		// ProfileHost is opened.
		_Profile = (FenvebexCustomer) arguments.get("FenvebexCustomer");		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Without a profile id, as after the no-argument constructor, there is nothing to load, so
		// a SlidingWrapper host is told to finish.
		if(_ProfileId == null && getActivity() != null)
			if(getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).FinishControl();
	}
	
	@Override
	public void onDestroy()
	{
		// Drops any pending auto-refresh runnable and clears _Waiting, so no timer fires after
		// destruction and a later AutoRefresh call can arm again.
		handler.removeCallbacksAndMessages(null);
		_Waiting = false;
		super.onDestroy();
	}
	
    @SuppressWarnings("unused")
	private ArrayList _Postings = null;
    
    @SuppressWarnings("unused")
	private Map _LoadedLocation = null;
    
    @SuppressWarnings("unused")
	private boolean _Loaded = false;
    
    private boolean _Loading = false;
    /**
     * Toggled by onShow and onHide; AutoRefresh postpones its reload while it is false.
     */
    private boolean _Visible = true;
    private boolean _Writing = false;
    /**
     * True while one 30-second timer is pending, so repeated AutoRefresh calls never stack a
     * second timer.
     */
    private boolean _Waiting = false;
    private int _MODE = 1;
    
    private static final int WALLOFFSET = 1;
    private static final int MODE_ALL = 1;          /* ALL */
    private static final int MODE_PICTURES = 2;     /* PICTURES */
    private static final int MODE_VIDEOS = 3;       /* VIDEOS */
    private static final int MODE_MUSIC = 4;
    
    @Override
	public void NotifyMe(int _id, Bundle payload)
    {
    	// Any notification, whatever its id or payload, asks for a full reset load; it is ignored
    	// if a load is already running.
    	LoadItems(true,false);    	
    }
	
	// Reloads the postings every 30 seconds while the fragment is visible and idle
	private void AutoRefresh()
	{
		try
		{
			if(_Waiting == false)
			{
				_Waiting = true;
				
				// When the delay ends the flag is cleared first, so either branch can arm a new
				// timer. If a reload is not allowed now, the method re-arms itself and checks
				// again 30 seconds later; if it is, the reload's onPostExecute re-arms it instead.
				handler.postDelayed(new Runnable() {
				     public void run() {
				    	 _Waiting = false;
				    	 
				    	 if(_Writing == false && _Loading == false  && _Visible && CommonBase.IsAppRunningAndInFront(getActivity()))
					    	{
					    		// LoadItems goes through runOnUiThread, where the AsyncTask is
					    		// started and the list is later updated.
					    		getActivity().runOnUiThread(new Runnable(){
									public void run() 
										{LoadItems(true,true);}
								});
					    	}
				    	 else{
				    		 AutoRefresh();
				    	 }
				     	}
				}, 30000);
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", "LoadItems", ex);
		}
	}
	
	/**
	 * reset=true starts from an empty list and fetches the newest page; reset=false keeps the
	 * current list and fetches the page after its last item. refresh is passed as the third task
	 * parameter, while the second is always false.
	 */
	private void LoadItems(boolean reset,boolean refresh)
	{
		try
		{			
			if(!loading)
			{
				loading = true;
				
				// A reset clears the no-more flag and a paging load sets it, so after one paging
				// load onScroll stops paging until the next reset load. Example: first show clears
				// it, a scroll-triggered load sets it, a pull or auto-refresh clears it again.
				_NoMore_ALL = reset?false:true;
				_Loaded = true;
				CommonBase.DebugLog("Nearox -> Chat", "LoadItems");
				AsyncMessagesLoader loader = new AsyncMessagesLoader(); 		    	
		    	loader.execute(reset,false,refresh);		    	
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", "LoadItems", ex);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		_View = inflater.inflate(R.layout.publicwall_channel, container, false);			
		
		_Adapter_ALL = new PublicWallListAdapter(getActivity(), _View.getContext());
		
		list_pull = (PullToRefreshListView) _View.findViewById(R.id.lst_messages);
		list_pull.setShowIndicator(false);
		list_main = list_pull.getRefreshableView();
				
		// Hides the soft keyboard on any touch of the list; returning false leaves the event to
		// the list, so scrolling and item clicks still work.
		list_main.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				InputMethodManager inputManager = (InputMethodManager) 
		        _View.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		        inputManager.hideSoftInputFromWindow(
		           v.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
				
				return false;
			}
		});
		
		list_main.setClickable(true);
		list_pull.setClickable(true);
		
		list_main.setDivider(null);
		list_main.setDividerHeight(0);
		
		list_pull.setOnRefreshListener(new OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// The cached list is dropped so the reset load starts from nothing; the rows on
				// screen stay until onPostExecute hands the adapter the new list.
				_Postings = null;				
				LoadItems(true,false);
			}
		});	
		
		
		list_main.setOnScrollListener(new OnScrollListener()
		{
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{			
				// Paging starts when the last visible row reaches the second-to-last position and
				// the list has at least seven rows, footers included. Example: first 3 + visible 5
				// = 8 against total 8, which is at least 7, so a load starts; with a total of 6,
				// scrolling never pages.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-1 && totalItemCount >=7;
				if (loadMore && !loading && !_NoMore_ALL) {
					
					LoadItems(false,false);
				}
				
			}
			
			public void onScrollStateChanged(AbsListView v, int s) {}
		});
		
		// Loading footer; the loader finds it by its id 8888 to show and hide it. Its height is 30
		// units converted by CommonBase.DisplayPixel.
		FrameLayout flo_footer = new FrameLayout(_View.getContext());
		flo_footer.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,CommonBase.DisplayPixel(30)));
		flo_footer.setId(8888);
		flo_footer.setVisibility(View.VISIBLE);
		
		LinearLayout llo_footer = new LinearLayout(_View.getContext());
		llo_footer.setGravity(Gravity.CENTER);
		llo_footer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		llo_footer.setOrientation(LinearLayout.HORIZONTAL);
		// A weight sum of 10 splits the row 4 to 6 between spinner and text, with the spinner
		// pushed right and the text left, so the two meet near the middle.
		llo_footer.setWeightSum(10.0f);
		
		LinearLayout.LayoutParams llp_pgr_footer = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
		llp_pgr_footer.gravity = Gravity.RIGHT;
		llp_pgr_footer.weight=4.0f;
		
		ProgressBar pgr_footer = new ProgressBar(_View.getContext());
		pgr_footer.setLayoutParams(llp_pgr_footer);
		llo_footer.addView(pgr_footer);

		LinearLayout.LayoutParams llp_txv_footer = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
		llp_txv_footer.gravity = Gravity.LEFT;
		llp_txv_footer.weight=6.0f;
		
		TextView txv_footer = new TTFTextView(_View.getContext());
		txv_footer.setGravity(Gravity.LEFT);
		txv_footer.setTextColor(Color.parseColor("#000000"));
		txv_footer.setText(R.string.table_footer_loading_more_activities);
		txv_footer.setLayoutParams(llp_txv_footer);
		txv_footer.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
		llo_footer.addView(txv_footer);
		
		flo_footer.addView(llo_footer);		
		list_main.addFooterView(flo_footer);		

		// Empty-state footer with id 9999, hidden until onPostExecute gets no items or no result
		// at all.
		FrameLayout flo_footer2 = new FrameLayout(_View.getContext());		
		flo_footer2.setId(9999);
		flo_footer2.setVisibility(View.GONE);
		AbsListView.LayoutParams llp_flo_footer2 = new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,ListView.LayoutParams.WRAP_CONTENT); 				
		flo_footer2.setLayoutParams(llp_flo_footer2);
		
		FrameLayout.LayoutParams llp_txv_footer2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		llp_txv_footer2.gravity = Gravity.CENTER;
		
		TextView txv_footer2 = new TTFTextView(_View.getContext());
		txv_footer2.setGravity(Gravity.CENTER);
		txv_footer2.setTextColor(Color.parseColor("#000000"));
		txv_footer2.setText(R.string.profile_postings_empty);
		txv_footer2.setLayoutParams(llp_txv_footer2);
		txv_footer2.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
		
		flo_footer2.addView(txv_footer2);			
		list_main.addFooterView(flo_footer2);	
		
		// The list gets the animation wrapper rather than _Adapter_ALL; setAbsListView binds the
		// wrapper to the list before it becomes the adapter. Both footers are added before
		// setAdapter, which older Android versions require.
		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_Adapter_ALL);
		animAdapter.setAbsListView(list_main);
		list_main.setAdapter(animAdapter);
		
		list_main.setClickable(true);
		list_pull.setClickable(true);
		
		return _View;
	}
	

	
	@Override
	public void onShow() 
	{
		try
		{
			// Lets AutoRefresh reload again once the fragment is back on screen.
			_Visible = true;
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);			
		}
	}
	
	@Override
	public void onHide()
	{
		try
		{
			// While hidden, the auto-refresh timer keeps re-arming without loading.
			_Visible = false;
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);			
		}
	}	
	
	@Override
	public void onFirstShow()
	{
		try
		{
			// The first load waits for the first show rather than happening in onCreateView.
			LoadItems(true,false);
			
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);			
		}
	}
	
	@Override public ActionBarSettings GetActionBarSettings()
	{
		// Titled with the profile nickname, with a back action and a profile button on the right.
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK,_ProfileName,"");
		abs.RightButtons.add(ActionBarSettings.ActionBarButton.PROFILE);
		
		abs.setActionBarButtonPressListener (new ActionBarSettings.ActionBarButtonPressListener()
		{
			public void onActionBarButtonPressed(ActionBarButton button)
			{
				// Back starts a thread that waits one second and then, on the UI thread, finishes
				// the control of the shared CommonBase.SlideWrapper if this fragment's activity is
				// still a SlidingWrapper. Any intent below is started at once, before that finish.
				if(button == ActionBarButton.BACK)
				{
					new Thread(new Runnable() {
					    public void run() {
					    	try
					    	{
					    		Thread.sleep(1000);
					    		CommonBase.CurrentActivity.runOnUiThread(new Runnable(){
									public void run() {
										try
										{
											if(getActivity() != null)
												if(getActivity().getClass() == SlidingWrapper.class)
													((SlidingWrapper)CommonBase.SlideWrapper).FinishControl();
										}
										catch(Exception ex)
										{
											CommonBase.DebugLog("ProfilePostings",ex);
										}
									}
					    		});
					    	}
					    	catch(Exception ex)
					    	{
					    		CommonBase.DebugLog("ProfilePostings",ex);
					    	}
					    }
					}).start();
					
					// Only when the fragment was opened with reference "Profile" does back reopen
					// ProfileHost for this profile; otherwise back just closes.
					if(_Reference.equals("Profile"))
					{
						Intent myIntent = new Intent(getActivity(),ProfileHost.class);
						myIntent.putExtra("REFERENCE", "PublicWall");
						myIntent.putExtra("profileId", _ProfileId);
						myIntent.putExtra("profileNick", _ProfileName);
						myIntent.putExtra("profilePayloads", "");
						myIntent.putExtra("position", "0");
						myIntent.putExtra("source", "none");
						Bundle args = new Bundle();
						args.putSerializable("PROFILE",_Profile);
						myIntent.putExtra("PROFILE", args);
						getActivity().startActivity(myIntent);
					}
										
				}
				else{

					// Any other button, such as the profile button added above, opens ProfileHost
					// with the same extras; the customer travels as a Serializable inside a nested
					// Bundle under "PROFILE".
					Intent myIntent = new Intent(getActivity(),ProfileHost.class);
					myIntent.putExtra("REFERENCE", "PublicWall");
					myIntent.putExtra("profileId", _ProfileId);
					myIntent.putExtra("profileNick", _ProfileName);
					myIntent.putExtra("profilePayloads", "");
					myIntent.putExtra("position", "0");
					myIntent.putExtra("source", "none");
					Bundle args = new Bundle();
					args.putSerializable("PROFILE",_Profile);
					myIntent.putExtra("PROFILE", args);
					getActivity().startActivity(myIntent);
				}
			}
		});
		
		return abs;
	}

	private ListView list_main;   
	private PullToRefreshListView list_pull;
	private final Handler handler = new Handler();
	
	private PublicWallListAdapter _Adapter_ALL;

	/**
	 * Of these four flags only _NoMore_ALL is read: onScroll skips paging while it is true.
	 */
	@SuppressWarnings("unused")
	private boolean _NoMore_ALL = false;
	@SuppressWarnings("unused")
	private boolean _NoMore_PICTURES = false;
	@SuppressWarnings("unused")
	private boolean _NoMore_VIDEOS = false;
	@SuppressWarnings("unused")
	private boolean _NoMore_MUSIC = false;

	private String _CurrentProximityFilter = null;
	private View _View;
	private String _Reference = "";
	
    private HashMap<String,Object> _ContextMenuMessage  = null;

	/**
	 * Runs one page fetch: onPreExecute shows the loading indicators on the UI thread,
	 * doInBackground builds the new list off it, and onPostExecute installs it. Params are reset,
	 * nextjob and refresh as Booleans.
	 */
	public class AsyncMessagesLoader extends AsyncTask<Object, Object, Object>
    {
		/**
		 * Carries the list to display and the list length before the fetch back to onPostExecute;
		 * doInBackground sets the NextJob flags to false and NewItemCount to 0.
		 */
		class MyResult {
	        public ArrayList ResultItems;
	        public boolean NextJob;
	        public boolean NextJobReset;
	        public boolean NextJobStartup;
	        public int NewItemCount;
	        public int PreviousItemCount;
	        
	        public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
	        {
	        	ResultItems = items;
	        	NextJob = nextjob;
	        	NextJobReset = nextjobreset;
	        	NextJobStartup = nextjobstartup;
	        	NewItemCount = newItemCount;
	        	PreviousItemCount = previousItemCount;
	        }
	    };
	    
		@Override
        protected Object doInBackground(Object... params)
        {
			try
			{
				boolean nextjob = false;	
				boolean nextjobreset = false;
				boolean refresh = false;
				ArrayList tempList = null;
				int newItemCount = 0;	
				int count = 0;	
				boolean reload = false;			
				String before = null;
                
				// params[0] is required; the other two are read only when passed.
				nextjobreset = (boolean)params[0];
                
				if (params.length>1) {
					
					nextjob = (boolean) params[1];
					
				}
				if (params.length>2) {
					
					refresh = (boolean) params[2];
					
				}
					
				{
					// After a pull _Postings is null, so an empty list takes its place before it
					// is copied.
					if (_Postings==null) {
						_Postings = new ArrayList();
					}					
					
					// A paging load appends to a copy of the list the adapter holds. Both kinds
					// of load replace the adapter's list only in onPostExecute.
					if (nextjobreset) {
						tempList = new ArrayList();
					}
	                else
	                {
	                	tempList = new ArrayList(_Postings);
	                }
					
					_LoadedLocation = CommonBase.GetLocation(true);

					// Length before the fetch, returned as PreviousItemCount; it is 0 on a reset
					// load.
					count = tempList!=null?tempList.size():0;						
					
					// On a paging load the last item's identifier becomes the before cursor; on a
					// reset load the list is empty and before stays null. Example: with 10 items
					// shown, the call passes item 10's identifier and the new page is appended
					// after those 10.
					if((tempList!=null && tempList.size()>0))
					{
						FenvebexMessage message = null;
						if(tempList != null)
							if(tempList.size() > 0)
					        	message = (FenvebexMessage) tempList.get(tempList.size()-1);
						if (message!=null) 
						{
							before = message.identifier;
						}
					}
	
					ArrayList<FenvebexMessage> items = NearoxApi.GetPublicMessages("wall", _ProfileId, "10",before,true,reload);		
					// A reset load ends with just the fetched page; a paging load ends with the
					// old items followed by the new ones.
					tempList.addAll(items);
				}

                return new MyResult(tempList,false,false,false,newItemCount,count);
            } catch (Exception ex)
            {
            	// Any failure, including in the API call, returns null, which onPostExecute shows
            	// as the empty footer.
            	CommonBase.DebugLog("Nearox -> PublicWall",ex);
            }
			
			return null;
        }
		
		@Override
        protected void onPreExecute()
    	{
			try
			{
				// Shows the loading footer by its id and, in a SlidingWrapper host, the action-bar
				// spinner.
				loading = true;
				((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);				
				
				if(getActivity() != null)
					if(getActivity().getClass() == SlidingWrapper.class)
						((SlidingWrapper)getActivity()).ShowActionBarProgressBar();	
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("PublicWall",ex);
			}
    	}
		
		@Override
        protected void onPostExecute(Object result)
        {
			try
			{
				if(getActivity() != null)
					if(getActivity().getClass() == SlidingWrapper.class)
						((SlidingWrapper)getActivity()).HideProgressBar();	
				
				if(getActivity() != null)
					if(getActivity().getClass() == SlidingWrapper.class)
						((SlidingWrapper)getActivity()).HideActionBarProgressBar();	
				
				if(result != null)
				{
					int top = list_main.getFirstVisiblePosition()+((MyResult)result).NewItemCount;
	                
	                View v = list_main.getChildAt(0);
	                int pos = (v == null ? 0 : v.getTop());
					CommonBase.DebugLog("PublicWall","New Items Count: "+String.valueOf(((MyResult)result).ResultItems.size()));
					
					// The shown list is replaced whole by the result, which on a paging load
					// already holds the old items; the empty footer shows only when that list has
					// no items.
					_Postings = ((MyResult)result).ResultItems;
					_Adapter_ALL.setList(((MyResult)result).ResultItems);
					
					if(((MyResult)result).ResultItems.size()<1)
					{
						((FrameLayout)_View.findViewById(9999)).setVisibility(View.VISIBLE);
					}
					else
					{
						((FrameLayout)_View.findViewById(9999)).setVisibility(View.GONE);
					}
				}
				else
				{
					((FrameLayout)_View.findViewById(9999)).setVisibility(View.VISIBLE);
				}
				
				if(getActivity() != null)
					if(getActivity().getClass() == SlidingWrapper.class)
						((SlidingWrapper)getActivity()).HideProgressBar();
				
				if(getActivity() != null)
					if(getActivity().getClass() == SlidingWrapper.class)
						((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				
				// Ends the pull animation and arms the next 30-second refresh; because AutoRefresh
				// arms only when no timer is pending, extra calls add none.
				list_pull.onRefreshComplete();		
				AutoRefresh();
				
				((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
			} 
			catch (Exception e) 
			{
				CommonBase.DebugLog(null,e);
			}
			
			// Cleared outside the try, so a failure above still lets the next load start.
			loading = false;
			_Loading = false;
        }
		
		public AsyncMessagesLoader()
    	{		
    		super();
    	}
    }  

	
	class SendOnEditorActionListener implements TextView.OnEditorActionListener 
	{
		@Override
		public boolean onEditorAction(TextView __view, int actionId, KeyEvent event) 
		{
			// Returning false leaves each editor action to the TextView's default handling.
			return false;
		}
	}
}
