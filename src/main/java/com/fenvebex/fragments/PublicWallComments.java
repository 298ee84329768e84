/*
 * Shows one public wall message followed by its comments in a pull-to-refresh list, and lets the
 * user post a comment, delete their own comments and report the message. Every load goes through
 * LoadItems, which is guarded by the loading flag and starts AsyncMessagesLoader. The loader pages
 * ten comments after the last one shown, puts the message itself at index 0 on a reset, and hands
 * the combined list to the adapter on the UI thread. Pull-to-refresh, onFirstShow, NotifyMe,
 * posting and deleting all reload from the start, while scrolling near the end appends a page. Two
 * list footers, looked up by ids 8888 and 9999, show loading progress and an empty-comments note.
 */
package com.fenvebex.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DoneOnEditorActionListener;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.PublicWallListViewHolder;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.controls.PublicWallListAdapter;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PublicWallComments extends BaseFragment 
{	
    private static final int WALLOFFSET = 1;
    
	/**
	 * Root view built in onCreateView; the listeners and the loader's onPreExecute and
	 * onPostExecute find their child views and both footers through it.
	 */
	private View _View = null;

	private PublicWallListAdapter adapter = null;
	private ListView list_main = null;
	/**
	 * Set by LoadItems and again in onPreExecute, and cleared only at the end of the loader's
	 * onPostExecute. While it is true, LoadItems ignores further calls, so at most one loader
	 * started from this class runs at a time.
	 */
	private boolean loading = false;
	private PullToRefreshListView list_pull = null;

	private String _MessageId = null;
	private String _OriginalSenderId = null;
	private FenvebexMessage _Message = null;
	/**
	 * List the adapter currently shows: the wall message at index 0, then comments in page order.
	 * Null means nothing is loaded yet, so the loader sees an item count of 0.
	 */
	private ArrayList _Comments = null;
	private String _CurrentProximityFilter = null;
	
	private Map _LoadedLocation = null;	
	private boolean _Loaded = false;
	private boolean _Loading = false;
	/**
	 * Set once an appended page adds nothing. It blocks scroll-triggered appends until a reset
	 * load or the auto-refresh tick clears it.
	 */
	private boolean _NoMore = false;
	private boolean _Visible = true;
	/**
	 * True while the comment box has focus; the auto-refresh tick leaves _NoMore alone while the
	 * user is writing.
	 */
	private boolean _Writing = false;
	
	@Override
	public void NotifyMe(int command, Bundle data)
	{
		// Any notification reloads from the first page; command and data are not inspected.
		LoadItems(true);
	}	
	
	public PublicWallComments()
	{
		super();
	}
	
	/**
	 * Each key is read with toString, so a missing key throws and the rest are skipped. For
	 * example, with messageId present but originalSenderId absent, the exception fires on the
	 * second read, is logged, and _Message stays null, which makes the loader fetch the message
	 * itself.
	 */
	public PublicWallComments(HashMap<String, Object> Arguments)
	{
		try {
			_MessageId = Arguments.get("messageId").toString();	
			_OriginalSenderId = Arguments.get("originalSenderId").toString();
			_Message = (FenvebexMessage)Arguments.get("FenvebexMessage");
			// WallType 20 is set here and also when the loader fetches the message, so item 0
			// carries the same type either way.
			if (_Message != null) _Message.WallType = 20;
		} catch (Exception e) {
			CommonBase.DebugLog("PublicWallComments",e);
		}
	}
	
	/**
	 * Keeps at most one delayed tick pending, so repeated onShow calls do not stack timers.
	 */
	private boolean _Waiting = false;
	private final Handler handler = new Handler();

	/**
	 * Every 30000 ms while the app is in front, one tick runs and posts the next. A tick only
	 * clears _NoMore, and only when the user is not writing, _Loading is false and the fragment is
	 * visible; this lets the next scroll near the end append again. A tick does not start a load
	 * itself.
	 */
	private void AutoRefresh()
	{	
		try{
			if (_Waiting == false)
			{
				_Waiting = true;
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Cleared first so that the AutoRefresh call below is allowed to post the
						// next tick.
						_Waiting = false;
						if (_Writing == false && _Loading == false && _Visible == true && CommonBase.IsAppRunningAndInFront(getActivity()))
							_NoMore = false;
						
						// The chain stops once the app leaves the front; a later onShow starts it
						// again.
						if (CommonBase.IsAppRunningAndInFront(getActivity()) == true)	
							AutoRefresh();
					}
				}, 30000);
			}
		}catch (Exception e) {CommonBase.DebugLog("Chat","LoadItems",e);}
	}	
	
	private void LoadItems(boolean Reset)
	{
		try {
			// The flag is set here, before the task starts, so a second call made before
			// onPreExecute runs is already ignored.
			if (loading == false)
			{
				loading = true;		
				// A reset always re-enables paging; an append keeps the current _NoMore.
				if (Reset == true) _NoMore = false;
				CommonBase.DebugLog("Nearox -> Chat","LoadItems");
				AsyncMessagesLoader a = new AsyncMessagesLoader(); 
				// From API 11, plain execute runs AsyncTasks one after another. The thread pool
				// executor lets this load run alongside other tasks, and older versions fall back
				// to execute.
				if(Build.VERSION.SDK_INT >= 11) a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Reset);		    
				else a.execute(Reset);	
			}
		}catch (Exception e) {CommonBase.DebugLog("Chat","LoadItems",e);}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
	{				
		// Without a message id there is nothing to load, so a hosting SlidingWrapper is asked to
		// finish this control. The view is still built and returned below.
		if ((_MessageId == null || _MessageId.equals(""))
				&& getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
		{
			((SlidingWrapper)getActivity()).FinishControl();
		}			
		
		_View = inflater.inflate(R.layout.publicwall_comments,container, false);
		

		adapter = new PublicWallListAdapter(getActivity(), _View.getContext());
				
		// Locate PullToRefreshListView
		list_pull = (PullToRefreshListView) _View.findViewById(R.id.lst_messages);
		list_pull.setShowIndicator(false);
		list_main = list_pull.getRefreshableView();

		
		// Touchlistener
		list_main.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Any touch on the list hides the soft keyboard. Returning false lets the list
				// still handle the same touch for scrolling and clicks.
				InputMethodManager imm = (InputMethodManager)_View.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return false;
			}
		});
	
		list_main.setClickable(true);

		list_pull.setClickable(true);
		list_main.setDivider(null);
		list_main.setDividerHeight(0);

        list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) 
			{
				// Pulling down drops the cached list and reloads from the first page.
				_Comments = null;
				LoadItems(true);
			}        	
        });
        
        list_main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> a, View view, int position, long id) 
		{
			try {
				// The row tag is read as a PublicWallListViewHolder. A footer row or a tag without
				// a message throws; the exception is logged and the method falls through to return
				// false, so the long click is not consumed.
				PublicWallListViewHolder Holder = (PublicWallListViewHolder) view.getTag();
				// Only the current profile's own messages open the delete dialog; other rows also
				// return false.
				if (Holder.Message.sender_id.equals(CommonBase.MyProfile.identifier))
				{
					FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();		       	   			       	   			       	   
		       	   CommonDialogFragment dialog = new CommonDialogFragment(getActivity().getResources().getString(R.string.delete),
		       			   0, 
		       			   getActivity().getResources().getString(R.string.should_delete_msg),
		       			   true, 
		       			   0);
		       	   
		       	   // The message id is stored on the dialog, and the yes handler reads it back
		       	   // from the dialog it receives.
		       	   dialog.TagObject = Holder.Message.identifier;
		       	   
		       	   dialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener() {
						@Override
						public void onClicked(DialogFragment d) 
						{
							d.dismiss();
							AsyncDeleteMessage a = new AsyncDeleteMessage(); 
						    // The delete runs in the background; its onPostExecute removes the row
						    // and reloads.
						    a.execute(((CommonDialogFragment)d).TagObject.toString());					    							
						}
			       	});     
		       	   
		       	   dialog.show(fm, "fragment_common");
		       	   return true;				
				}
			} catch (Exception e) {
				CommonBase.DebugLog("PublicWallComments",e);
			}
			return false;
		}});
          
       list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
    	    
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// Loading is asked for when the last visible row reaches the second-to-last item
				// and the list has at least 7 items. For example, first 3, visible 5 and total 9
				// gives 8 >= 8, so a page is appended unless a load is running or _NoMore is set.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1 & totalItemCount >= 7;
				
		        if(loadMore && !loading && !_NoMore) 
		        {
		        	LoadItems(false);
		        }				
			}		
		});
        
       
       FrameLayout flo_footer = new FrameLayout(_View.getContext());
       AbsListView.LayoutParams llp_flo_footer = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,CommonBase.DisplayPixel(30));
       flo_footer.setLayoutParams(llp_flo_footer);
       // The id lets onPreExecute and onPostExecute find this loading footer later to show and
       // hide it.
       flo_footer.setId(8888);
       flo_footer.setVisibility(FrameLayout.VISIBLE);
       
       // LoadingIndicator
       LinearLayout llo_footer = new LinearLayout(_View.getContext());
       llo_footer.setGravity(Gravity.CENTER);
       FrameLayout.LayoutParams llp_llo_footer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
       llo_footer.setLayoutParams(llp_llo_footer);
       llo_footer.setOrientation(LinearLayout.HORIZONTAL);
       // The spinner takes 4 parts and the text 6 parts of the weight sum of 10, which keeps the
       // pair centred together.
       llo_footer.setWeightSum(10);
       
       LinearLayout.LayoutParams llp_pgr_footer = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
       llp_pgr_footer.gravity = Gravity.RIGHT;
       llp_pgr_footer.weight = 4;
       ProgressBar pgr_footer = new ProgressBar(_View.getContext());
       pgr_footer.setLayoutParams(llp_pgr_footer);  
       llo_footer.addView(pgr_footer); 

       LinearLayout.LayoutParams llp_txv_footer = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
       llp_txv_footer.gravity = Gravity.LEFT;
       llp_txv_footer.weight = 6;
       TextView txv_footer1 = new TTFTextView(_View.getContext());
       txv_footer1.setGravity(Gravity.LEFT);       
       txv_footer1.setTextColor(Color.parseColor("#000000"));                         
       txv_footer1.setText(R.string.table_footer_loading_more_activities);
       txv_footer1.setLayoutParams(llp_txv_footer);
       txv_footer1.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
       llo_footer.addView(txv_footer1);  
       
	   flo_footer.addView(llo_footer);
	   
	   // Both footers are added before setAdapter, which ListView requires before API 19.
	   list_main.addFooterView(flo_footer);
	   
       FrameLayout flo_footer2 = new FrameLayout(_View.getContext());
       flo_footer2.setId(9999);
       // Empty-comments note, id 9999. It stays hidden until a load returns at most one row (only
       // the message) or fails.
       flo_footer2.setVisibility(FrameLayout.GONE);
       AbsListView.LayoutParams llp_flo_footer2 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
       flo_footer2.setLayoutParams(llp_flo_footer2);
       FrameLayout.LayoutParams llp_txv_footer2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
       llp_txv_footer2.gravity = Gravity.CENTER;
       TextView txv_footer2 = new TTFTextView(_View.getContext());
       txv_footer2.setGravity(Gravity.CENTER);     
       txv_footer2.setTextColor(Color.parseColor("#000000"));                         
       txv_footer2.setText(R.string.public_wall_comments_empty);
       txv_footer2.setLayoutParams(llp_txv_footer2);
       txv_footer2.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
	   flo_footer2.addView(txv_footer2);

	   list_main.addFooterView(flo_footer2);	   
       
       list_main.setAdapter(adapter);     
       list_main.setClickable(true);

       list_pull.setClickable(true);      
        
		// Locate EditText
		EditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
		
		// Set Search Listener
		etx_message.setOnEditorActionListener(new DoneOnEditorActionListener());
		etx_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Gaining focus with a blank box switches the send label to cancel, because
				// pressing it with no text only closes the keyboard.
				if(hasFocus == true) {
					_Writing = true;
				
					// the comments is blank
					if( ((TTFEditText)v).getText() == null || ((TTFEditText)v).getText().toString().equals("") ) {
				
						TextView txv_send = (TTFTextView) _View.findViewById(R.id.txv_send);
						txv_send.setText(getResources().getString(R.string.cancel));
					}
				} else {
					// Losing focus always restores the post label and lets the auto-refresh tick
					// act again.
					_Writing = false;
					
					TextView txv_send = (TTFTextView) _View.findViewById(R.id.txv_send);
					txv_send.setText(getResources().getString(R.string.post));
				}
				
			}
		});
		
		etx_message.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				FrameLayout flo_send = (FrameLayout) _View.findViewById(R.id.flo_send);
				
				EditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
				
				// The label shows what pressing the send area will do: post when there is text,
				// cancel when the box is empty.
				if(etx_message.getText().toString().length() > 0) {
					
					flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.environment_color1));
					
					TextView txv_send = (TTFTextView) _View.findViewById(R.id.txv_send);
					txv_send.setText(getResources().getString(R.string.post));
				} else {
					flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.environment_color1));
					
					TextView txv_send = (TTFTextView) _View.findViewById(R.id.txv_send);
					txv_send.setText(getResources().getString(R.string.cancel));
				}
			}
		});
		
		// Starts without focus, so the label keeps its layout value until the user taps the box.
		etx_message.clearFocus();
		
		
		// Locate flo_send
		FrameLayout flo_send = (FrameLayout) _View.findViewById(R.id.flo_send);
		flo_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				EditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
				
				// Non-empty text is posted, and an empty box makes the same tap act as cancel.
				if(etx_message.getText().toString().length() > 0) 
				{
					String msgText = etx_message.getText().toString();
					
					// Hand the comment to the service for sending
					Bundle data = new Bundle();
					// The keys below are what AppService receives with CMD_MSG_SEND; the comment
					// is addressed by the wall message id and its original sender id.
					data.putString("type", "comment");	
					data.putBoolean("ispublic", true);	
					data.putString("text", msgText);			
					data.putString("messageid", _MessageId);
					data.putString("originalsenderid", _OriginalSenderId);
					data.putBoolean("gps", false);
					
					AppService.NotifyService(AppService.CMD_MSG_SEND, data);
					
					// clear etx
					etx_message.setText("");

					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Clearing the text above fired afterTextChanged, which set the label to
					// cancel; dropping focus here runs the focus listener and sets it back to
					// post.
					etx_message.clearFocus();
					_Writing = false;
					// Reloads from the first page straight after handing the comment to the
					// service.
					LoadItems(true);
				}
				else 
				{
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					etx_message.clearFocus();
					// Cancel path: same keyboard and focus handling as posting, but nothing is
					// sent and nothing reloads.
					_Writing = false;
				}
				
				
				
			}
			
		});
		
		return _View;
	}
	
	/* 
	 * Returns the id of the deleted message
	 * */
	public class AsyncDeleteMessage extends AsyncTask<Object, Void, Object> 
	{
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// On success the id is returned so onPostExecute knows which row to drop; any
				// exception yields null.
				NearoxApi.DeleteMessage(params[0].toString());	
				return params[0].toString();
			} catch (Exception e) {
				CommonBase.DebugLog("Nearox -> Community","Error: " + e.getMessage());
				return null;
			}
		}

	    @Override
	    protected void onPreExecute() 
	    {
	    }

	    @Override
	    protected void onPostExecute(Object result) 
	    {
	    	try
	    	{
				// With a null result, toString throws and the catch logs it, so a failed delete
				// leaves the list as it was and skips the reload.
				adapter.removeItem(result.toString());		
				LoadItems(true);
	    	} catch (Exception e)
	    	{
	    		CommonBase.DebugLog(null,e);
	    	}
	    }		
	}
	
	public class AsyncMessagesLoader extends AsyncTask<Object, Void, Object> 
	{
		/**
		 * Result carrier for the loader. doInBackground fills ResultItems and PreviousItemCount
		 * and passes false for the three job flags and 0 for NewItemCount.
		 */
		class MyResult
		{
			public ArrayList ResultItems;
			public boolean NextJob;
			public boolean NextJobReset;
			public boolean NextJobStartup;
			public int NewItemCount;
			public int PreviousItemCount;
			public MyResult(ArrayList ResultItems,boolean NextJob,boolean NextJobReset, boolean NextJobStartup, int NewItemCount,int PreviousItemCount)
			{
				this.ResultItems = ResultItems;
				this.NextJob = NextJob;
				this.NextJobReset = NextJobReset;
				this.NextJobStartup = NextJobStartup;
				this.NewItemCount = NewItemCount;
				this.PreviousItemCount = PreviousItemCount;
			}
		}			
		
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) 
		{
			try 
			{		
				boolean Reset = (Boolean)params[0];
				// TempList begins as the same object as _Comments, so an append below adds to that
				// list in place.
				ArrayList TempList = _Comments;
				
				// The location is read again on every load and kept in _LoadedLocation.
				_LoadedLocation = CommonBase.GetLocation(true);	
				
				int ItemCount = 0;
				// ItemCount is the size before this load when appending, and 0 on a reset. It
				// later decides whether the message is inserted and whether paging has ended.
				if (TempList != null && Reset == false) ItemCount = TempList.size();
				
				// When no message was passed in, the first result of a wall query for this message
				// id becomes the header item, with its sender profile taken from ProfileCache.
				if (ItemCount == 0 && _Message == null)
				{
					ArrayList<FenvebexMessage> Messages = NearoxApi.PublicWallMessages("default",50,_MessageId,null);
					if (Messages != null && Messages.size() > 0)
					{
						_Message = Messages.get(0);										
						_Message.WallType = 20;
						_Message.Profile = ProfileCache.GetProfile(_Message.sender_id);
					}
				}
				
				FenvebexMessage LastMessage = null;
				// The last item is the paging cursor. If only the message is present, the
				// message's own id serves as the cursor.
				if (TempList != null && TempList.size() > 0 && Reset == false) LastMessage = (FenvebexMessage) TempList.get(TempList.size()-1);
				
				String LastMessageId = null;
				if (LastMessage != null) LastMessageId = LastMessage.identifier;
				
				// A page holds up to 10 comments after LastMessageId; a null id asks for the first
				// page.
				ArrayList<FenvebexMessage> Comments = CommonBase.CurrentSync.GetPublicWallComments(_MessageId,10,LastMessageId);
								
				
				// Combine list items
				if (TempList == null || TempList.size() == 0 || Reset == true) TempList = Comments;			
				else TempList.addAll(Comments);
				
				// On a reset or first load the message goes in front of the comments, so item 0 is
				// always the message.
				if (Reset == true || ItemCount == 0) TempList.add(0,_Message);
										
				// An append that adds nothing ends paging. For example, 11 items before and an
				// empty page gives 11 == 11, so _NoMore is set. On a reset ItemCount is 0 and the
				// inserted message makes the size at least 1, so this check only fires for
				// appends.
				if (TempList == null || (TempList != null && TempList.size() == ItemCount))
				{ 
					_NoMore = true;
				}
				_Loaded = true;
				return new MyResult(TempList,false,false,false,0,ItemCount);
			} catch (Exception e) 
			{
				CommonBase.DebugLog("Nearox -> PublicWall", e);
				return null;
			}
		}

	    @Override
	    protected void onPreExecute() 
	    {
	    	// Set again here in case the task was executed without going through LoadItems.
	    	loading = true;
        	try {
        		// Shows the action bar spinner and the loading footer while the page is fetched.
        		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
                	((SlidingWrapper)getActivity()).ShowActionBarProgressBar();	 
        		
        		((FrameLayout)_View.findViewById(8888)).setVisibility(FrameLayout.VISIBLE);
        	} catch (Exception e) {
        		CommonBase.DebugLog("PublicWall",e);}
	    }

	    @SuppressWarnings("unchecked")
		@Override
	    protected void onPostExecute(Object result) 
	    {
	    	try {
	    		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
	            	((SlidingWrapper)getActivity()).HideProgressBar(); 	    		
	    		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)	    			
	            	((SlidingWrapper)getActivity()).HideActionBarProgressBar();	 
	    		
		        if (result != null)
		        {
		        	int index = list_main.getFirstVisiblePosition() + ((MyResult)result).NewItemCount;  
		        	View v = list_main.getChildAt(0);  
		        	int top = (v == null) ? 0 : v.getTop();  
		        	
		        	CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(((MyResult)result).ResultItems.size()));
		        	
			        // The returned list becomes the cached list that the next append builds on.
			        _Comments = ((MyResult)result).ResultItems; 	

			    	adapter.setList(((MyResult)result).ResultItems);

		        	// One row or fewer means only the message is there, so the empty-comments note
		        	// is shown; a null result from a failed load shows it too.
		        	if (((MyResult)result).ResultItems.size() <= 1)
		        	{
		        		((FrameLayout)_View.findViewById(9999)).setVisibility(FrameLayout.VISIBLE);
		        	}
		        	else
		        	{
		        		((FrameLayout)_View.findViewById(9999)).setVisibility(FrameLayout.GONE);		        		
		        	}
		        }
		        else 
		        {
		        	((FrameLayout)_View.findViewById(9999)).setVisibility(FrameLayout.VISIBLE);
		        }    	   	
		        		     
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
	            	((SlidingWrapper)getActivity()).HideProgressBar();
	            
	            if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
	            	((SlidingWrapper)getActivity()).HideActionBarProgressBar();	  	     	            
	            	
	            // Ends the pull-to-refresh animation whether or not a pull started this load.
	            list_pull.onRefreshComplete();
	            
	            ((FrameLayout)_View.findViewById(8888)).setVisibility(FrameLayout.GONE);
	            
	    	} catch (Exception e) 
	    	{
	    		CommonBase.DebugLog(null,e);
	    	}
	    	// Cleared outside the try, so a failure in the UI updates still unblocks later loads.
	    	loading = false;
	    	_Loading = false;
	    }		
	}	
	
	@Override
	public void onShow()
	{
		try{
			// Marks the fragment visible and starts the refresh timer; _Waiting stops a second
			// timer if one is already pending.
			_Visible = true;
			AutoRefresh();
		}catch(Exception e){CommonBase.DebugLog("Chat",e);}

	}
	
	@Override
	public void onHide()
	{
		try{
			// Hiding only stops the tick from clearing _NoMore; the timer keeps running while the
			// app is in front.
			_Visible = false;
		}catch(Exception e){CommonBase.DebugLog("Chat",e);}

	}	
	
	@Override
	public void onFirstShow() 
	{
       try 
       {
   		// The first show triggers the initial full load.
   		LoadItems(true);        	
       } catch (Exception e) 
       {CommonBase.DebugLog("Chat",e);}		
	}
	
    @Override
    public ActionBarSettings GetActionBarSettings()
    {
    	// Back button with the comments title on the left, plus a REPORT button on the right.
    	ActionBarSettings Settings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getActivity().getResources().getString(R.string.public_wall_comments_title), "");
    	Settings.RightButtons.add(ActionBarSettings.ActionBarButton.REPORT);

    	Settings.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b) 
			{	
				// Back returns to the public wall, any other button reports the message
				if (b == ActionBarSettings.ActionBarButton.BACK)
				{
					if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
			        		((SlidingWrapper)getActivity()).LoadContent("PublicWall");		
				}					
				else
				{
					FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();      
		     	   
		       	   CommonDialogFragment dialog = new CommonDialogFragment(getActivity().getResources().getString(R.string.public_wall_reported_title),
		       			   0, 
		       			   getActivity().getResources().getString(R.string.public_wall_reported_text),
		       			   true, 
		       			   0);
		       	   
		       	   // The wall message id is the report target, read back from the dialog in the
		       	   // yes handler.
		       	   dialog.TagObject = _MessageId;
		       	   
		       	   dialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener() {
			       		@Override
			       		public void onClicked(DialogFragment d) 
			       		{
			       			AsyncReport a = new AsyncReport(); 
			       		    a.execute(((CommonDialogFragment)d).TagObject);
			       		}
			       	});      
		       	   
		       	   dialog.show(fm, "fragment_common");						
				}
			}
		});	  
    	
    	return Settings;
    }
    
	public class AsyncReport extends AsyncTask<Object, Void, Object> 
	{
		private PublicWallListViewHolder _Holder = null;
		
		@Override
		protected Object doInBackground(Object... params) {
			// The same action flags or unflags: when _Message.reported contains "0" the message is
			// flagged for report, otherwise its report flag is removed. Any exception, including a
			// null _Message, is only logged.
			try 
			{
				// report
				if (_Message.reported.contains("0"))
					NearoxApi.FlagMessage(params[0].toString(),"report","");
				else 
					NearoxApi.DeleteFlagMessage(params[0].toString(),"report");
				
			} catch (Exception e) 
			{
				Log.e("Nearox -> Community","Error: " + e.getMessage());
			}
			return null;
		}

	    @Override
	    protected void onPreExecute() 
	    {	
	    	// A spinner covers the request and is hidden again in onPostExecute.
	    	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
            	((SlidingWrapper)getActivity()).ShowProgressBar();	 
	    }

		@Override
	    protected void onPostExecute(Object result) 
	    {
			try {
	            if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
	            	((SlidingWrapper)getActivity()).HideProgressBar();	            	     
			} catch (Exception e)
			{
				CommonBase.DebugLog(null,e);
			}
	    }		
	}
	
	/**
	 * Only IME_ACTION_SEARCH is consumed, after the keyboard is hidden; other actions return false
	 * and get default handling.
	 */
	class SearchOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
	        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	        	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);	            
	            handled = true;
	        }
	        return handled;
		}    	
	    }
	/**
	 * Consumes no editor action, so the default handling always applies.
	 */
	class SendOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        return false;
		}    	
	}
}
