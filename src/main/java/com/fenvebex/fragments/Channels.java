/*
 * Shows a pull-to-refresh list of channel categories, and each row holds a horizontal strip of
 * channel tiles with a follow toggle. On first show or on a pull, LoadItems starts
 * AsyncChannelsLoader, which gathers categories and public channels off the UI thread, groups the
 * channels under their category's "identifier", drops empty categories and passes the result to
 * ListAdapter.setList. The _Loading flag is set before a load starts and cleared in onPostExecute,
 * so no second load can start while one is running. getView builds each row and starts an
 * AutoScroll loop on the shared Handler. A touch on the list stops these loops, and onDestroyView
 * removes all pending posts. A tap on a follow icon runs AsyncFollow, which flips the channel's
 * "follow" flag on the server and in memory, then updates the icon and shows a dialog.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Channels extends BaseFragment {
	private View _View = null;
	private ArrayList _Channels = null;
	private ArrayList _Categories = null;
	private Map _LoadedLocation = null;
	/**
	 * Guards against overlapping loads. LoadItems and onPreExecute set it, and onPostExecute
	 * clears it as its last step.
	 */
	private boolean _Loading = false;
	private boolean _NoMore = false;
	/**
	 * Read by every pending AutoScroll tick. Once true, a tick returns without posting another, so
	 * each loop ends.
	 */
	private boolean _NoAutoScroll = false;
	/**
	 * Created on the thread that constructs the fragment. Every AutoScroll runnable is posted
	 * here, so onDestroyView can remove them all with one call.
	 */
	private final Handler handler = new Handler();
	private ListAdapter adapter = null;
	private ListView list_main;
	private PullToRefreshListView list_pull;
	/**
	 * Lädt die Channels
	 * @param Reset Liste neu laden
	 */
	private void LoadItems(boolean Reset) {
		try {
			// A call made while a load is running is dropped, not queued. The running task's
			// onPostExecute still ends any pull-refresh indicator.
			if (!this._Loading) {
				this._Loading = true;
				this._NoMore = Reset == true ? false : true;
				CommonBase.DebugLog("PublicWallChannels", "LoadItems");
				AsyncChannelsLoader a = new AsyncChannelsLoader();
				// execute runs doInBackground on a background thread and then onPostExecute on the
				// UI thread.
				a.execute(Reset);
			}
		}
		catch (Exception ex) {
			CommonBase.DebugLog("PublicWallChannels", "LoadItems", ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		this._View = inflater.inflate(R.layout.publicwall_channels, container, false);
		
		// Each wall tile opens PublicWall with its own MODE value. This happens only when the
		// host's class is exactly SlidingWrapper, since class equality skips subclasses.
		FrameLayout flo_publicwall = (FrameLayout) this._View.findViewById(R.id.flo_publicwall);
		flo_publicwall.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				HashMap<String, Object> hashmap = new HashMap<String, Object>();
				hashmap.put("MODE", "PUBLIC");
				
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						SlidingWrapper sw = (SlidingWrapper) getActivity();
						sw.LoadContent("PublicWall", false, true, hashmap, null);
					}
				}
			}
		});
		
		FrameLayout flo_localposts = (FrameLayout) this._View.findViewById(R.id.flo_localposts);
		flo_localposts.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				HashMap<String, Object> hashmap = new HashMap<String, Object>();
				hashmap.put("MODE", "LOCAL");
				
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						SlidingWrapper sw = (SlidingWrapper) getActivity();
						sw.LoadContent("PublicWall", false, true, hashmap, null);
					}
				}
			}
		});
		
		FrameLayout flo_channelselect = (FrameLayout) this._View.findViewById(R.id.flo_channelselect);
		flo_channelselect.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {

			}
		});
		
		FrameLayout flo_myposts = (FrameLayout) this._View.findViewById(R.id.flo_myposts);
		flo_myposts.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				HashMap<String, Object> hashmap = new HashMap<String, Object>();
				hashmap.put("MODE", "MY");
				
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						SlidingWrapper sw = (SlidingWrapper) getActivity();
						sw.LoadContent("PublicWall", false, true, hashmap, null);
					}
				}
			}
		});
		
		// The same exact-class check applies here, so sliding stays enabled under any other host
		// activity.
		if (this.getActivity() != null) {
			if (this.getActivity().getClass() == SlidingWrapper.class) {
				SlidingWrapper sw = (SlidingWrapper) this.getActivity();
				sw.DisableSlide();
			}
		}
		
		this.adapter = new ListAdapter(this.getActivity(), this._View.getContext());
		this.list_pull = (PullToRefreshListView) this._View.findViewById(R.id.lst_messages);
		this.list_pull.setShowIndicator(false);
		
		// getRefreshableView returns the inner ListView. Dividers, padding and the adapter are set
		// on it, not on the pull wrapper.
		this.list_main = this.list_pull.getRefreshableView();
		this.list_main.setClickable(true);
		this.list_pull.setClickable(true);
		this.list_main.setDivider(null);
		this.list_main.setDividerHeight(0);
		// The top padding of 40 is in raw pixels. The tile sizes in getView are passed through
		// CommonBase.DisplayPixel instead.
		this.list_main.setPadding(0, 40, 0, 0);
		this.list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh(PullToRefreshBase refreshView) {
				// A pull always asks for a reset load. If a load is already running, LoadItems
				// ignores the call.
				_Channels = null;
				LoadItems(true);
			}
		});
		
		//Auto Scroll bei Berührung der Liste deaktivieren
		this.list_main.setOnTouchListener(new View.OnTouchListener() {
			// Returning false leaves the touch to the list, so scrolling and clicks still work.
			// The only effect is to stop auto scrolling.
			public boolean onTouch(View arg0, MotionEvent arg1) {
				_NoAutoScroll = true;
				return false;
			}
		});
		
		// The adapter starts empty and shows rows only after the loader calls setList.
		this.list_main.setAdapter(this.adapter);
		
		return _View;
	}
	
	/**
	 * Verwaltung der Scroller Auto Scrolls
	 * @param HashHolder Scroller View
	 */
	public void AutoScroll(final ChannelCategoryHolder HashHolder) {
		try {
			// Runs every 3000 ms and reschedules itself, so it stops only once _NoAutoScroll is
			// true or the view is destroyed. Every getView call starts a further loop for its row, and nothing shown here
			// resets the flag, so one touch ends all loops for this fragment.
			this.handler.postDelayed(new ParamizedRunnable(HashHolder) {
				public void run() {
					if (!_NoAutoScroll) {
                        ChannelCategoryHolder c = (ChannelCategoryHolder) Argument;

                        // Each tick moves 150 px right and wraps to 0 once the visible area
                        // has reached the end of the scrolled content.
                        if (c.ScrollList.getScrollX() + c.ScrollList.getWidth() >= c.ScrollList.getChildAt(0).getWidth()) {
                        	c.ScrollList.smoothScrollTo(0,0);
                        }
                        else {
                        	c.ScrollList.smoothScrollTo(c.ScrollList.getScrollX()+150,0);
                        }
                        
                        AutoScroll(HashHolder);
					}
                }
			}, 3000);
		}
		catch (Exception ex) {
			CommonBase.DebugLog("Channels", ex);
		}
	}
	
	public void onShow() {
	}

	/**
	 * Fragment versteckt
	 */
	public void onHide() {
	}

	@Override
	public void onDestroyView() {
		// A null token removes every callback and message on this handler. This ends all
		// AutoScroll loops before their views go away.
		this.handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	@Override
	public void onFirstShow() {
		try {
			// The first display always loads with Reset true.
			LoadItems(true);
		}
		catch (Exception ex) {
			CommonBase.DebugLog("PublicWallChannels", ex);
		}
	}

	/**
	 * Erzeugt ActionBar Einstellungen für Titel und Icons
	 */
	public ActionBarSettings GetActionBarSettings() {
		// getActivity() is used outside any try block, so it must be attached when this is called.
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, this.getActivity().getResources().getString(R.string.public_wall_channels_title), "");
	}
	
	/**
	 * Lädt die Channel
	 *
	 */
	public class AsyncChannelsLoader extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				ArrayList list = new ArrayList();
				// Each category map must hold "identifier", which is matched here, and "name",
				// which getView displays.
				ArrayList categories = CommonBase.CurrentSync.GetCategories("channel");
				// A single call with 0 and 200. No further pages are requested anywhere in this
				// loader.
				ArrayList channels = NearoxApi.PublicChannels(0, 200);
				
				// Every channel is compared against every category. A channel whose category_id
				// matches no category appears in no row.
				for (int i = 0; i < categories.size(); i++) {
					HashMap hashmap = (HashMap) categories.get(i);
					ArrayList channels_filtered = new ArrayList();
					
					for (Object ochan : channels) {
						FenvebexCustomer channel = (FenvebexCustomer) ochan;
						
						// A null category_id throws here. The catch then makes the whole load
						// return null, and the list keeps its old contents.
						if (channel.category_id.equals(hashmap.get("identifier").toString())) {
							channels_filtered.add(channel);
						}
					}
					
					// Categories with no matching channels are left out, so no row has an empty
					// strip. The category map itself receives the "channels" entry that getView
					// reads.
					if (channels_filtered.size() > 0) {
						hashmap.put("channels", channels_filtered);
						list.add(hashmap);
					}
				}
				
				return list;
			}
			catch (Exception ex) {
				// On any failure the task returns null, and onPostExecute then leaves the adapter
				// unchanged.
				CommonBase.DebugLog("PublicWallChannels", ex);
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			try {
				// Set again here on the UI thread. LoadItems has already set it before calling
				// execute.
				_Loading = true;
				
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						SlidingWrapper sw = (SlidingWrapper) getActivity();
						sw.ShowProgressBar();
					}
				}
				
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						SlidingWrapper sw = (SlidingWrapper) getActivity();
						sw.ShowActionBarProgressBar();
					}
				}
			}
			catch (Exception ex) {
				CommonBase.DebugLog("PublicWallChannels", ex);
			}
		}
		
		@Override
		protected void onPostExecute(Object account) {
			try {
				// A null result means the load failed, and the previously shown categories stay in
				// place.
				if (account != null) {
					adapter.setList((ArrayList) account);
				}
				
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						SlidingWrapper sw = (SlidingWrapper) getActivity();
						sw.HideProgressBar();
					}
				}

				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						SlidingWrapper sw = (SlidingWrapper) getActivity();
						sw.HideActionBarProgressBar();
					}
				}
				
				// Ends the pull indicator whether the load succeeded or not.
				list_pull.onRefreshComplete();
			}
			catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
			
			// This line sits outside the try, so the flag is cleared even if an earlier step
			// throws, and the next LoadItems can run.
			_Loading = false;
		}
	}
	
	/**
	 * Holds one row's child views and its category map. It is stored as the row's tag and passed
	 * to AsyncFollow through the follow icon's tag list.
	 */
	public class ChannelCategoryHolder extends View {
		public FrameLayout Row = null;
		public TextView CategoryName = null;
		public LinearLayout Channels = null;
		public FrameLayout Progress = null;
		public ImageView FollowIcon = null;
		public HorizontalScrollView ScrollList = null;
		public int Position = 0;
		public HashMap<String, Object> CategoryObject = null;
		
		public ChannelCategoryHolder(Context context) {
			super(context);
		}
	}
	
	/**
	 * Backs the list with category maps, each carrying a "channels" list of FenvebexCustomer.
	 */
	public class ListAdapter extends BaseAdapter {
		private ArrayList list = new ArrayList();
		private Context mContext;
		private Activity activity;
		private ExecutorService pool;
		public int pageSize = 28; 
		public static final int ACTIVITY_CREATE = 10;

		/**
		 * Adapter Konstruktor
		 * @param a Activity zur Verbindung der Klasse 
		 */
		public ListAdapter(Activity a, Context c) {
			mContext = c;
			
			activity = a;
			pool = Executors.newFixedThreadPool(5);
		}
		
		/**
		 * Gibt die Anzahl der enthaltenen Kategorien zurück
		 * @return total Anzahl der Kategorien
		 */
		public int getCount() {
			return list.size();
		}
		
		/**
		 * Fügt ein Element der Liste hinzu
		 * @param Item Objekt
		 */
		public void addItem(HashMap<String, Object> item){
			list.add(item);
			// notifyDataSetChanged makes the ListView rebuild its rows through getView.
			super.notifyDataSetChanged();
		}
		
		/**
		 * Fügt empfangene Daten der Liste hinzu
		 * @param List ArrayList mit Elementen
		 */
		public void addList(ArrayList newlist) {
			// Inserting at index list.size() appends newlist after the current items, in order.
			list.addAll(list.size(), newlist);
			super.notifyDataSetChanged();
		}
		
		/**
		 * Löscht die Liste
		 */
		public void clear() {
			list.clear();
		}
		
		/**
		 * Lädt die Liste neu
		 * @param List ArrayList mit neuen Elementen
		 */
		public void setList(ArrayList newlist) {
			// Stores the caller's list itself, so later changes to that list show up in the
			// adapter. The loader builds a fresh list for each load.
			list = newlist;
			super.notifyDataSetChanged();
		}
		
		/**
		 * Entfernt einzelne Objekte anhand der identifier ID
		 * @param Identifier ID
		 */
		public void removeItem(String Identifier) {
			try {
				for (int i = 0; i < list.size(); i++) {
			        // Removes only the first match. A map without "identifier" throws, the catch
			        // skips the notify, and the list does not redraw.
			        if(((HashMap)list.get(i)).get("identifier").toString().equals(Identifier)) {
			        	list.remove(i);
			        	break;
			        }
				}
				
				this.notifyDataSetChanged();
			}
			catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
		}
		
		/**
		 * Stellt die Listeninhalte dar
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflator=activity.getLayoutInflater();
			
			try {
				// A new holder and row are built on every call. The incoming convertView is
				// replaced, so no recycled row is reused.
				final ChannelCategoryHolder view=new ChannelCategoryHolder(mContext);
				// Inflating with a null parent means the layout's root layout parameters are not
				// resolved against the list.
				convertView = inflator.inflate(R.layout.channelcategoryscroller, null);
				view.Row = (FrameLayout) convertView.findViewById(R.id.flo_row);
				view.CategoryName = (TextView) convertView.findViewById(R.id.txv_category);
				view.Channels = (LinearLayout) convertView.findViewById(R.id.llo_channel);
				view.Progress = (FrameLayout) convertView.findViewById(R.id.flo_progress);
				view.ScrollList = (HorizontalScrollView) convertView.findViewById(R.id.hsv_category);
				convertView.setTag(view);
				
				// For an out-of-range position, CategoryObject stays null and the next line
				// throws. The catch then returns the inflated but empty row.
				if (position < list.size())
					view.CategoryObject = (HashMap<String, Object>) list.get(position);

				view.CategoryName.setText(view.CategoryObject.get("name").toString());
				view.Position = position;
				
				view.Progress.setVisibility(View.GONE);
				
				ArrayList channels = (ArrayList) view.CategoryObject.get("channels");
				
				if (channels != null) {
					for (Object ochannel : channels) {
						final FenvebexCustomer channel = (FenvebexCustomer) ochannel;
						FrameLayout flo_wrap = new FrameLayout(getActivity());
						LinearLayout.LayoutParams llp_flo_wrap = new LinearLayout.LayoutParams(CommonBase.DisplayPixel(100), CommonBase.DisplayPixel(150));
						llp_flo_wrap.rightMargin = CommonBase.DisplayPixel(5);
						flo_wrap.setLayoutParams(llp_flo_wrap);
						
						ImageView imv = new ImageView(getActivity());
						FrameLayout.LayoutParams llp_imv = new FrameLayout.LayoutParams(CommonBase.DisplayPixel(100), CommonBase.DisplayPixel(150));
						imv.setLayoutParams(llp_imv);
						imv.setImageResource(R.drawable.noimage);
						imv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// The placeholder image shows until ImageLoader_2 replaces it with the
						// loaded profile image.
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(channel.identifier, channel.payload != null ? channel.payload : null, 0, "image"), imv);
						flo_wrap.addView(imv);
						
						FrameLayout flo_follow = new FrameLayout(getActivity());
						FrameLayout.LayoutParams llp_flo_follow = new FrameLayout.LayoutParams(CommonBase.DisplayPixel(100), CommonBase.DisplayPixel(150));
						llp_flo_follow.gravity = Gravity.TOP | Gravity.RIGHT;
						flo_follow.setLayoutParams(llp_flo_follow);
						
						ImageView imv_follow = new ImageView(getActivity());
						FrameLayout.LayoutParams llp_imv_follow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						llp_imv_follow.gravity = Gravity.TOP | Gravity.RIGHT;
						imv_follow.setLayoutParams(llp_imv_follow);
						
						// A substring test, so any flagstatus containing "follow" shows the active
						// icon.
						if (channel.flagstatus.contains("follow")) {
							imv_follow.setImageResource(R.drawable.publicwall_follow_active);
						}
						else {
							imv_follow.setImageResource(R.drawable.publicwall_follow);
						}
						
						imv_follow.setTag("FOLLOW_" + channel.identifier);
						
						// The order holder, channel, icon must match indices 0, 1 and 2, which
						// AsyncFollow.doInBackground reads.
						ArrayList tagObject = new ArrayList();
						tagObject.add(view);
						tagObject.add(channel);
						tagObject.add(imv_follow);
						imv_follow.setTag(tagObject);
						
						// Each tap passes the tag list to a new AsyncFollow as its single
						// argument.
						imv_follow.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								AsyncFollow a = new AsyncFollow();
								a.execute(v.getTag());
							}
						});
						
						flo_follow.addView(imv_follow);
						flo_wrap.addView(flo_follow);
						
						FrameLayout flo_name = new FrameLayout(getActivity());
						FrameLayout.LayoutParams llp_flo_name = new FrameLayout.LayoutParams(CommonBase.DisplayPixel(100), FrameLayout.LayoutParams.WRAP_CONTENT);
						llp_flo_name.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
						flo_name.setLayoutParams(llp_flo_name);
						flo_name.setPadding(CommonBase.DisplayPixel(2), CommonBase.DisplayPixel(2), CommonBase.DisplayPixel(2), CommonBase.DisplayPixel(2));		
						flo_name.setBackgroundDrawable(getResources ().getDrawable(R.drawable.profile_bottom_gradient));
						
						TextView txv = new TextView(getActivity());
						LinearLayout.LayoutParams llp_txv = new LinearLayout.LayoutParams(CommonBase.DisplayPixel(100), LinearLayout.LayoutParams.WRAP_CONTENT);
						llp_txv.setMargins(0, CommonBase.DisplayPixel(5), 0, 0);
						txv.setLayoutParams(llp_txv);
						txv.setText(channel.nickname);
						txv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						txv.setTextColor(Color.WHITE);
						flo_name.addView(txv);
						
						// The channel stored as the tag is read back on click to build the
						// ProfilePostings arguments.
						flo_wrap.setTag(channel);
						flo_wrap.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								FenvebexCustomer profile = (FenvebexCustomer) v.getTag();
								
								HashMap<String, Object> arguments = new HashMap<String, Object>();
								arguments.put("identifier", profile.identifier);
								arguments.put("nickname", profile.nickname);
								arguments.put("FenvebexCustomer", profile);
								
								((SlidingWrapper) getActivity()).LoadContent("ProfilePostings", arguments);
							}
						});
						
						flo_wrap.addView(flo_name);
						
						view.Channels.addView(flo_wrap);
					}
					
					// A loop starts only for rows that have a channels list.
					AutoScroll(view);
				}
				
				convertView.setTag(view);
			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
				CommonBase.DebugLog("Chat", "getView", ex);
			}

			// Even after an exception the row built so far is returned, never null.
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
	 * Folgt einem Channel oder hebt das Folgen auf
	 *      
	 */
	public class AsyncFollow extends AsyncTask {
		private ChannelCategoryHolder _Holder = null;
		private FenvebexCustomer _Channel = null;
		private ImageView _FollowIcon = null;
		
		/**
		 * Setzt oder entfernt die Beobachtung des Channels am Server
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
                // arg0[0] is the tag list set on the follow icon in getView.
                ArrayList args = (ArrayList) arg0[0];
                _Holder = (ChannelCategoryHolder) args.get(0);
                _Channel = (FenvebexCustomer) args.get(1);
                _FollowIcon = (ImageView) args.get(2);
				
				//Wenn folgen -> unfollow
				if (_Channel.flagstatus.contains("follow")) {
					NearoxApi.DeleteFlagProfile(_Channel.identifier, "follow");
					// replace removes every "follow" substring, so "x,follow" becomes "x,".
					// Following later appends ",follow", so "x," becomes "x,,follow".
					_Channel.flagstatus = _Channel.flagstatus.replace("follow", "");
					// The result is 1 after unfollowing, 2 after following and null if anything
					// threw.
					return 1;
				}
				else {
					NearoxApi.FlagProfile(_Channel.identifier, "follow", null);
					_Channel.flagstatus = _Channel.flagstatus + "," + "follow";
					return 2;
				}
			} catch (Exception ex) {
				Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			((SlidingWrapper) getActivity()).ShowProgressBar();
		}
		
		@Override
		protected void onPostExecute(Object account) {
			try {
				((SlidingWrapper) getActivity()).HideProgressBar();
				
				// The progress bar is already hidden, so a failed request leaves the icon
				// unchanged and shows no dialog.
				if (account == null) {
					return;
				}
				
				// On success the icon and dialog depend only on flagstatus, not on the 1 or 2 returned. If
				// the tag cast failed, _Channel is null and the exception is caught here.
				if (_Channel.flagstatus.contains("follow")) {
					_FollowIcon.setImageResource(R.drawable.publicwall_follow_active);
					
					FragmentManager fm = ((SlidingWrapper) getActivity()).getSupportFragmentManager();
					// The confirmation dialog is shown under the fragment tag "fragment_common".
					// The unfollow branch uses the same tag.
					CommonDialogFragment frg = new CommonDialogFragment(getActivity().getResources().getString(R.string.profile_follow), 0, getActivity().getResources().getString(R.string.profile_follow_alert), false, 5000);
					frg.show(fm, "fragment_common");
				}
				else {
					_FollowIcon.setImageResource(R.drawable.publicwall_follow);
					
					FragmentManager fm = ((SlidingWrapper) getActivity()).getSupportFragmentManager();
					CommonDialogFragment frg = new CommonDialogFragment(getActivity().getResources().getString(R.string.profile_unfollow), 0, getActivity().getResources().getString(R.string.profile_unfollow_alert), false, 5000);
					frg.show(fm, "fragment_common");
				}
			}
			catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
		}
	}
}
