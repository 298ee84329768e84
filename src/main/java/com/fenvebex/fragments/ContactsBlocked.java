/*
 * Shows the profiles the user has blocked and lets the user unblock one by tapping it.
 * AsyncListItemLoader reads the block flags, builds a comma-separated id list without the user's
 * own profile, loads those profiles and hands them to ListAdapter. ListAdapter copies them into
 * the static CommonBase.ContactBlockedProfiles list, which backs every row. Tapping a row stores
 * its identifier in _DialogIdentifier and shows the confirm dialog; confirming runs
 * AsyncRemoveBlock, which deletes the flag and then drops that row from the shared list. The
 * loading flag keeps a second load from starting while one runs.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ProfileImageViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsBlocked extends BaseFragment {
	
	private View _View;

	/**
	 * Set before a load starts and cleared in the loader's onPostExecute; while it is true,
	 * LoadMoreItems and the scroll listener start no new load.
	 */
	private boolean loading = false;
	
	private ListView list_main;
		
	private ListAdapter adapter;
	
	private AlertDialog _Dialog = null;
	/**
	 * Identifier of the row last tapped; the dialog's yes button passes it to AsyncRemoveBlock, so
	 * it must be set before _Dialog is shown.
	 */
	private String _DialogIdentifier = null;
	
	
	private void LoadMoreItems() {
				
		try {
			// Checking loading here and again in the scroll listener means repeated scroll events
			// during one fetch start a single task.
			if (!this.loading) {
				this.loading = true;
				
				CommonBase.DebugLog("Nearox -> Contacts","LoadMoreItems");
				
				AsyncListItemLoader task = new AsyncListItemLoader();
				task.execute();
			}
		} catch (Exception ex) {
			CommonBase.DebugLog( null , ex);
		}		
	}

	@Override
	public void onShow() {
		
	}

	@Override
	public void onHide() {
		
	}

	@Override
	public void onFirstShow() {
		// The list is first filled when the fragment is first shown, not in onCreateView.
		this.LoadMoreItems();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this._View = inflater.inflate(R.layout.contactsblocked, container, false);
		
		
		
		// The confirm dialog is built once per view and reused for every row; its text is fixed,
		// and only _DialogIdentifier decides which profile is unblocked.
		AlertDialog.Builder builder_delete = new AlertDialog.Builder(this._View.getContext());
		builder_delete.setMessage(getResources().getString(R.string.alert_msg_flag_delete_block))
			   .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   AsyncRemoveBlock task_block = new AsyncRemoveBlock();
			        	   task_block.execute(_DialogIdentifier);
			           }
			       })
			   .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
		this._Dialog = builder_delete.create();
		
		
		
		this.adapter = new ListAdapter(this.getActivity() ,this._View.getContext());
		this.list_main = (ListView)this._View.findViewById(R.id.lst_contacts);
		this.list_main.setAdapter(this.adapter);
		
		this.list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{	   
				// Loads again when the last visible row reaches the end of a list of at least 28
				// rows. For example, first 20 plus 8 visible with 28 in total triggers a load,
				// while a 10-row list never does. Each load replaces the whole list rather than
				// appending to it.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount >= 28;
				if (loadMore && !loading)
					LoadMoreItems();
			}
		});
		
		return this._View;
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK,getResources().getString(R.string.settings_blocked_users));
	}
	
	
	/**
	 * Runs the fetch off the main thread and delivers the result on it; the raw AsyncTask type
	 * means the result travels as Object and is cast back in onPostExecute.
	 */
	public class AsyncListItemLoader extends AsyncTask {
	      
        @Override
        protected Object doInBackground(Object... args) {
        	
        	ArrayList<FenvebexCustomer> list = null;
        	
            try {
            	
            	adapter.getCount();
            	
                // Blocks the background thread, polling every 100 ms, until a current location is
                // known; there is no timeout, so the task waits as long as that stays null.
                while (CommonBase.CurrentLocation == null ) {
                    Thread.sleep(100);
                }	
                
                ArrayList blocked_profiles = NearoxApi.GetFlagProfiles("block");
                
                String profileids = "";
                
                // Builds a comma-separated id list that skips the user's own profile; for example,
                // flags for 5, 9 and 7 with own id 9 give "5,7," before the trailing comma is cut.
                for (Object o : blocked_profiles) {
                	if (!((HashMap)o).get("profile_id").toString().equals(CommonBase.MyProfile.identifier)) {
                		profileids += ((HashMap)o).get("profile_id").toString();
                		profileids += ",";
                	}
                	
                }
                
                if (profileids.endsWith(",")) {
                	profileids = profileids.substring(0,profileids.length()-1);
                }
                
                // With no ids the API is not called and an empty list is returned, which empties
                // the display.
                if (!profileids.equals("")) {
                	Log.v("ContactsBlocked", "Load CSV: " + profileids);
                	list = NearoxApi.ExtendedProfile(profileids);	                	
                } else {
                	list = new ArrayList<FenvebexCustomer>();
                }
                	 
                
                 
                return list;  
            } catch (Exception ex) {
                Log.e("Nearox -> Contacts", "Error: " + ex.getMessage());
            }
            // Reached only after an exception, with list still null; addList then keeps the
            // current rows.
            return list;
        }
 
        @Override
        protected void onPreExecute() {
        	loading = true;
        }
 
        @Override
        protected void onPostExecute(Object sResponse) {
        	adapter.addList((ArrayList<FenvebexCustomer>) sResponse);
        	
        	try {
        		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
		
        			((SlidingWrapper)getActivity()).HideProgressBar();
        		}
        	} catch (Exception e) {
        		CommonBase.DebugLog("ContactsBlocked", e);
        	}
            // Cleared even when the fetch failed, so a later scroll can try again.
            loading = false;
        }
 
    }
	
	/**
	 * Deletes the block flag for the identifier passed to execute, showing the activity's progress
	 * bar around the call when the host is SlidingWrapper.
	 */
	public class AsyncRemoveBlock extends AsyncTask  {
		      
	    @Override
	    protected Object doInBackground(Object... params) {
	        try {
	        	String id = params[0].toString();
				NearoxApi.DeleteFlagProfile(id, "block");
				// Recorded only after the delete call returns, so the row is removed only when
				// that call did not throw.
				identifier = id;

				return false;
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
	        return false;
	    }
	 
	    @Override
	    protected void onPreExecute() {
	    	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper)getActivity()).ShowProgressBar();
    		}
	    }
	 
	    @Override
	    protected void onPostExecute(Object sResponse) {
	        
    		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
    			((SlidingWrapper)getActivity()).HideProgressBar();
    		}
	    	
	    	// When the delete call threw, identifier is still null and no row is removed.
	    	adapter.removeItem(this.identifier);
	    }
	 
	    /**
	     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	     * doInBackground finishes.
	     */
	    private String identifier = null;
	    
	}
	
	
	/**
	 * Reads every row from the static CommonBase.ContactBlockedProfiles, so the count and contents
	 * follow that shared list rather than a copy held here.
	 */
	public class ListAdapter extends BaseAdapter {
	    
		public static final int ACTIVITY_CREATE = 10;

			public int pageSize = 28;	

			private Context mContext;
	        private Activity activity;
	
	        public ListAdapter(Activity activity, Context c) {
	        	this.mContext = c;
	            this.activity = activity;
	        }
	
	        /**
	         * Returns the number of list items to display
	         */
	        public int getCount() {
	            return CommonBase.ContactBlockedProfiles.size();
	        }
	        
	        public void removeItem(String id) {
	        	
	        	try {
	        		// Removes only the first row whose identifier matches, then notifies the list
	        		// view so that row disappears.
	        		for (int i=0;i<CommonBase.ContactBlockedProfiles.size(); i++) {
		        	
		        		if (CommonBase.ContactBlockedProfiles.get(i).identifier.equals(id)) {
		        			CommonBase.ContactBlockedProfiles.remove(i);
		        			break;
		        		}
		        	}
	        		
	        		notifyDataSetChanged();
	        	} catch (Exception e) {
	        		CommonBase.DebugLog(null, e);
	        	}
	        	
	        }
	        
	        public void addList(ArrayList<FenvebexCustomer> newlist) {
	        	
	        	
	        	if (newlist != null) {
	                CommonBase.ContactBlockedProfiles.clear();
	                // After clear the size is 0, so this inserts the new profiles at the start and
	                // the list ends up equal to newlist. A null list keeps the old rows but still
	                // notifies.
	                CommonBase.ContactBlockedProfiles.addAll(CommonBase.ContactBlockedProfiles.size(), newlist);
	            }
	            
	            super.notifyDataSetChanged();
	        }
	
	  
	        public View getView(int position, View convertView, ViewGroup parent) {
	
	        	LayoutInflater inflator = activity.getLayoutInflater();
	
	        	ProfileImageViewHolder view;
	
	            try {
	            	
	            	// A new row gets a holder stored as its tag. A recycled row reuses its holder
	            	// and first resets the image and its tag to the placeholder, so an old picture
	            	// is not shown while the new one loads.
	            	if (convertView == null)
	                {
	                    view = new ProfileImageViewHolder(mContext);
	                    convertView = inflator.inflate(R.layout.userlistitem, null);
	                    view.imgViewProfile = (ImageView)convertView.findViewById(R.id.profileimage);
	                    view.txtViewName = (TTFTextView)convertView.findViewById(R.id.profilename);
	                    view.lastPosition = position;
	
	                    convertView.setTag(view);
	                    convertView.setClickable(true);
	
	                } else  {
	                    view = (ProfileImageViewHolder) convertView.getTag();
	                    view.imgViewProfile.setTag("");
	                    view.imgViewProfile.setImageResource(R.drawable.noimage);
	
	                    convertView.setTag(view);
	
	                    Log.v("Contacts", "Recycled Position " + String.valueOf(view.lastPosition) + " to " + String.valueOf(position));
	
	                }
	
	                
	                final FenvebexCustomer profile = CommonBase.ContactBlockedProfiles.get(position);
	
	                // The image tag holds the identifier of the profile this row now shows.
	                view.imgViewProfile.setTag(profile.identifier);
	                
	                view.profileId = profile.identifier;
	                
	                final int nPosition = position;
	                // The listener looks up the profile by position at tap time, so it uses
	                // whatever the shared list holds at that index then.
	                convertView.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v)
	                    {
	                    	FenvebexCustomer profile = CommonBase.ContactBlockedProfiles.get(nPosition);
	                    	
	                    	_DialogIdentifier = profile.identifier;
	                    	_Dialog.show();
	                    }
	                    
	                });
	                
	                String sName = profile.nickname;
	                // Names longer than 12 characters are cut to 12 plus an ellipsis, so a
	                // 15-character nickname shows its first 12 characters followed by "...". A
	                // null nickname throws, and the catch below leaves the row's old text.
	                if (sName.length()>12) {
	                	sName = sName.substring(0,12) + "...";
	                }
	               
	                view.txtViewName.setText(sName);
	                
	                CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier,profile.payload,0,"imagethumb"), view.imgViewProfile);
	
	            } catch (Exception e) {
	                CommonBase.DebugLog(null, e);
	            }
	            
	            return convertView;
	        }
	
	        public Object getItem(int position) {
	            return position;
	        }
	
	        public long getItemId(int position) {
	            return position;
	        }

	  }
	
	
	/**
	 * Hides the soft keyboard when the search action is pressed and reports the event as handled;
	 * other actions are passed on.
	 */
	class SearchOnEditorActionListener implements TextView.OnEditorActionListener {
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
}
