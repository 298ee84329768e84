/*
 * Shows a searchable, pull-to-refresh list of nearby events, loaded page by page into the shared
 * list CommonBase.Events. AsyncItemsLoader uses _EventCount as the page offset. Each reload
 * (filter or homebase result, pull, search, cancel search, or a location change seen in onShow)
 * clears that list, sets the offset to zero and calls LoadMoreItems; the loading flag keeps a
 * second loader from starting while one runs. When no location is known the loader returns -99,
 * and the fragment opens the Homebase screen once, for a result. ListAdapter draws the list as
 * event rows, banners and separator strings. Event rows start AsyncCheckin and AsyncFollow, which
 * call NearoxApi off the UI thread, update the row and show a panel that hides itself after five
 * seconds.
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Events extends BaseFragment {

	private static final int INTENT_DEMO_MYPROFILE = 5;

	/**
	 * Only ACTION_REFERENCE_UPDATE with a REFERENCE extra changes state. The value PublicWall
	 * turns on back mode and any other value turns it off, so GetActionBarSettings shows a back
	 * button instead of the slide menu. A bundle without the key leaves the mode unchanged.
	 */
	@Override
	public void NotifyMe(int what, Bundle b) {
		if (what == ACTION_REFERENCE_UPDATE) {
			if (b.containsKey("REFERENCE")) {
				if (b.getString("REFERENCE").equals("PublicWall")) {
					_BackMode = true;
				} else {
					_BackMode = false;
				}
			}
		}
	}

	/**
	 * Request codes for startActivityForResult, which onActivityResult uses to tell the filter and
	 * homebase screens apart; ACTION_REFERENCE_UPDATE is instead the what code that NotifyMe acts
	 * on.
	 */
	private static final int ACTION_FILTER = 1;
	private static final int ACTION_HOMEBASE = 2;
	public static final int ACTION_REFERENCE_UPDATE = 3;

	/**
	 * True while a page load is in flight; LoadMoreItems and the scroll listener start no loader
	 * while it is set, and onPostExecute clears it on every finished path.
	 */
	private boolean loading = false;
	private ListView list_main;
	private PullToRefreshListView list_pull;
	private View _View;
	/**
	 * Search text sent to GetEvents; null means no search is active.
	 */
	private String _Search = null;
	/**
	 * Offset of the next page, i.e. the number of events received so far; it is static, so it is
	 * shared by every instance of this fragment, like CommonBase.Events.
	 */
	private static int _EventCount = 0;
	private boolean _BackMode = false;
	/**
	 * Set when the Homebase screen is opened so a later missing-location result does not open it
	 * again; nothing in this class clears it.
	 */
	private boolean waitingForHomebase = false;

	/**
	 * A filter result reloads from the first page whatever its result code; a homebase result
	 * reloads only on RESULT_OK, so cancelling that screen leaves the list as it is.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == ACTION_FILTER) {
				CommonBase.Events.clear();
				_EventCount = 0;
				LoadMoreItems();
			} else if (requestCode == ACTION_HOMEBASE) {
				if (resultCode == Activity.RESULT_OK) {
					CommonBase.Events.clear();
					_EventCount = 0;
					LoadMoreItems();
				}
			}
		} catch (Exception Exc) {
			CommonBase.DebugLog(null, Exc);
		}
	}

	private ListAdapter adapterList;

	/**
	 * Starts an AsyncItemsLoader with no params, so its one-second delay never applies here; the
	 * loader appends the page at offset _EventCount.
	 */
	private void LoadMoreItems() {
		try {
			if (loading == false) {
				loading = true;
				CommonBase.DebugLog("Nearox -> Events", "LoadMoreItems");
				AsyncItemsLoader loader = new AsyncItemsLoader();
				loader.execute();
			}
		} catch (Exception Exc) {
			CommonBase.DebugLog(null, Exc);
		}
	}

	/**
	 * Location the current list was loaded for, written on the loader's background thread; onShow
	 * compares it with the current location to decide on a reload.
	 */
	private Map _LoadedLocation = null;

	/**
	 * Reloads from scratch when the location provider has changed since the last load or, with the
	 * same provider, when GetDistance from the loaded position exceeds 500. Example: a distance of
	 * 700 gives 700 > 500, so the list is cleared and reloaded, while 300 keeps it. Before the
	 * first load has set _LoadedLocation nothing is reloaded.
	 */
	@Override
	public void onShow() {
		try {
			Map mlocation = CommonBase.GetLocation(false);
			if (mlocation != null && _LoadedLocation != null && !mlocation.get("provider").toString().equals(_LoadedLocation.get("provider").toString())) {
				CommonBase.Events.clear();
				_EventCount = 0;
				LoadMoreItems();
			} else {
				if (_LoadedLocation != null) {
					double distance = MyLocationManager.GetDistance(Double.parseDouble(mlocation.get("geo_lat").toString()), Double.parseDouble(mlocation.get("geo_lng").toString()), Double.parseDouble(_LoadedLocation.get("geo_lat").toString()), Double.parseDouble(_LoadedLocation.get("geo_lng").toString()));
					if (distance > 500) {
						CommonBase.Events.clear();
						_EventCount = 0;
						LoadMoreItems();
					}
				}
			}
			// The banner listener is set here and removed in onHide, so banner clicks reach this
			// fragment's activity only while it is shown.
			CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper) getActivity()));
		} catch (Exception e) {
			CommonBase.DebugLog("Events", e);
		}
	}

	@Override
	public void onHide() {
		try {
			CommonBase.BannerManager.setOnBannerClickListener(null);
		} catch (Exception e) {
			CommonBase.DebugLog("Chat", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the search box, the pull-to-refresh list and its adapter; the first page is
		// requested by onFirstShow, not here.
		_View = inflater.inflate(R.layout.events, container, false);

		((SlidingWrapper) getActivity()).ShowProgressBar();

		// Clears events left in the shared list by an earlier view so the new adapter starts
		// empty; the list may still be null before onFirstShow has created it.
		if (CommonBase.Events != null) {
			CommonBase.Events.clear();
			_EventCount = 0;
		}

		Button btn_cancelsearch = (Button) _View.findViewById(R.id.btn_cancelsearch);
		// Cancelling resets _Search to null, hides the cancel button again and reloads the first
		// page without a filter.
		btn_cancelsearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((SlidingWrapper) getActivity()).ShowProgressBar();
				TTFEditText searchBox = (TTFEditText) _View.findViewById(R.id.txt_search);
				searchBox.setText("");
				Button btn_cancelsearch = (Button) _View.findViewById(R.id.btn_cancelsearch);
				btn_cancelsearch.setVisibility(View.GONE);
				_Search = null;

				CommonBase.Events.clear();
				_EventCount = 0;
				LoadMoreItems();
			}
		});

		TTFEditText searchBox = (TTFEditText) _View.findViewById(R.id.txt_search);
		// Any edit to the search text shows the cancel button; only pressing that button hides it.
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				Button btn_cancelsearch = (Button) _View.findViewById(R.id.btn_cancelsearch);
				btn_cancelsearch.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		});
		// The search runs only when the keyboard's search action is sent, not on each keystroke.
		searchBox.setOnEditorActionListener(new SearchOnEditorActionListener());

		adapterList = new ListAdapter(this.getActivity(), _View.getContext());
		list_pull = (PullToRefreshListView) _View.findViewById(R.id.lst_contacts);
		list_pull.setShowIndicator(false);
		list_main = list_pull.getRefreshableView();
		list_main.setAdapter(adapterList);
		// Pull-to-refresh always starts over from offset zero with the current search text.
		list_pull.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				CommonBase.Events.clear();
				_EventCount = 0;
				LoadMoreItems();
			}
		});
		list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Asks for the next page when the last row is visible and the list has at least 10
				// rows, so a first page of fewer than 10 rows never asks for more. Example: first
				// 15, visible 5, total 20 gives 20 >= 20 and loads; a total of 8 never does.
				boolean loadMore = (firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount >= 10;
				if (loadMore == true) {
					if (loading == false) {
						LoadMoreItems();
					}
				}
			}
		});
		return _View;
	}

	/**
	 * Hides the check-in panel on the UI thread so the timer thread in ShowCheckinDialog can call
	 * it; with no activity attached it does nothing.
	 */
	private void HideCheckinDialog() {
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout flo_checkin = (FrameLayout) _View.findViewById(R.id.flo_checkin);
				TTFTextView txv_checkin_title = (TTFTextView) _View.findViewById(R.id.txv_checkin_title);
				TTFTextView txv_checkin_info = (TTFTextView) _View.findViewById(R.id.txv_checkin_info);
				flo_checkin.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Shows the check-in panel with a checked-in or checked-out title and the given text; it hides
	 * on a tap or when the timer below calls HideCheckinDialog.
	 */
	private void ShowCheckinDialog(boolean iscomming, String info) {
		try {
			FrameLayout flo_checkin = (FrameLayout) _View.findViewById(R.id.flo_checkin);
			TTFTextView txv_checkin_title = (TTFTextView) _View.findViewById(R.id.txv_checkin_title);
			TTFTextView txv_checkin_info = (TTFTextView) _View.findViewById(R.id.txv_checkin_info);

			if (iscomming) {
				txv_checkin_title.setText(R.string.event_profile_did_checkin);
				txv_checkin_info.setText(info + "\n");
			} else {
				txv_checkin_title.setText(getResources().getString(R.string.event_profile_did_checkout));
				txv_checkin_info.setText(info);
			}

			flo_checkin.setVisibility(View.VISIBLE);
			flo_checkin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HideCheckinDialog();
				}
			});

			// Each call starts its own thread that waits five seconds and then hides the panel.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						CommonBase.DebugLog(null, e);
					}
					HideCheckinDialog();
				}
			});
			thread.start();

		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	/**
	 * Hides the follow panel on the UI thread, doing nothing when the fragment has no activity, so
	 * the timer thread in ShowFollowDialog may call it.
	 */
	private void HideFollowDialog() {
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout flo_follow = (FrameLayout) _View.findViewById(R.id.flo_follow);
				TTFTextView txv_follow_title = (TTFTextView) _View.findViewById(R.id.txv_follow_title);
				TTFTextView txv_follow_info = (TTFTextView) _View.findViewById(R.id.txv_follow_info);
				flo_follow.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Shows the follow or unfollow panel, with title and text taken from string resources chosen
	 * by isFollwoing; it hides on a tap or after five seconds.
	 */
	private void ShowFollowDialog(boolean isFollwoing, String info) {
		try {
			FrameLayout flo_follow = (FrameLayout) _View.findViewById(R.id.flo_follow);
			TTFTextView txv_follow_title = (TTFTextView) _View.findViewById(R.id.txv_follow_title);
			TTFTextView txv_follow_info = (TTFTextView) _View.findViewById(R.id.txv_follow_info);

			if (isFollwoing) {
				txv_follow_title.setText(getResources().getString(R.string.profile_follow));
				txv_follow_info.setText(getResources().getString(R.string.profile_follow_alert));
			} else {
				txv_follow_title.setText(getResources().getString(R.string.profile_unfollow));
				txv_follow_info.setText(getResources().getString(R.string.profile_unfollow_alert));
			}

			flo_follow.setVisibility(View.VISIBLE);
			flo_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HideFollowDialog();
				}
			});

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						CommonBase.DebugLog(null, e);
					}
					HideFollowDialog();
				}
			});
			thread.start();

		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	/**
	 * Replaces the shared list with a fresh one before the first load; onShow reloads only after
	 * this load has recorded _LoadedLocation.
	 */
	@Override
	public void onFirstShow() {
		((SlidingWrapper) getActivity()).ShowProgressBar();
		CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper) getActivity()));
		CommonBase.Events = new ArrayList();
		_EventCount = 0;
		LoadMoreItems();
	}

	@Override
	public void onPause() {
		super.onPause();
		// CommonBase.HandlePause gets this fragment whenever the fragment pauses.
		CommonBase.HandlePause(this);
	}

	/**
	 * Loads one page for the current location, search text and offset, then appends it to the
	 * shared list on the UI thread. doInBackground returns the page list, null for no items or an
	 * error, or the Integer -99 when no location is known; onPostExecute tells these apart by the
	 * result's type.
	 */
	public class AsyncItemsLoader extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			Object[] big = null;
			ArrayList newItems = null;
			try {
				// An optional Boolean true param delays the load by one second.
				if (params.length == 1) {
					if ((Boolean) params[0] == true) {
						Thread.sleep(1000);
					}
				}
				// The location is fetched off the UI thread; a null result becomes -99 so
				// onPostExecute can send the user to the Homebase screen.
				_LoadedLocation = CommonBase.GetLocation(true);
				if (_LoadedLocation == null) {
					return -99;
				} else {
					big = CommonBase.CurrentSync.GetEvents(_Search, _EventCount);
					// big[0] is the number of items returned and big[1] the items; the count is
					// added to the offset so the next page starts after them. A zero or missing
					// count keeps the offset and yields null, which onPostExecute shows as the
					// empty state on a first page.
					if (big != null && big.length > 0 && (Integer) big[0] > 0) {
						newItems = (ArrayList) big[1];
						_EventCount += (Integer) big[0];
					} else {
						newItems = null;
					}
				}
			} catch (Exception error) {
				// Failures are only logged; the method then returns whatever newItems holds, which
				// is normally null and is handled like an empty page.
				Log.e("Nearox -> Contacts", "Error: " + error.getMessage());
			}
			return newItems;
		}

		/**
		 * Sets loading again on the UI thread and shows the action-bar spinner only when the host
		 * is exactly SlidingWrapper, since getClass is compared rather than instanceof.
		 */
		@Override
		protected void onPreExecute() {
			loading = true;
			if (getActivity() != null) {
				if (getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper) getActivity()).ShowActionBarProgressBar();
				}
			}
		}

		/**
		 * -99 clears loading and, only the first time, opens Homebase for a result, whose
		 * RESULT_OK reload onActivityResult handles. A null result ends the refresh and clears
		 * loading. A list is appended through the adapter, the empty panel is hidden and loading
		 * is cleared.
		 */
		@Override
		protected void onPostExecute(Object result) {
			try {
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						if (getActivity() != null) {
							if (getActivity().getClass() == SlidingWrapper.class) {
								((SlidingWrapper) getActivity()).HideActionBarProgressBar();
							}
						}
					}
				}
				if (result != null) {
					if (result.getClass().equals(Integer.class)) {
						if ((Integer) result == -99) {
							CommonBase.DebugLog("Events", "AsyncItemsLoader Result is null");
							loading = false;
							if (waitingForHomebase == false) {
								waitingForHomebase = true;
								// homebase nicht gesetzt
								Intent intent = new Intent(Events.this.getActivity(), Homebase.class);
								Events.this.startActivityForResult(intent, ACTION_HOMEBASE);
							}
						}
					}
				} else {
					// A null first page replaces the shared list with an empty one and shows the
					// empty panel. A later page that is empty or failed keeps the rows shown.
					if (_EventCount == 0) {
						CommonBase.Events = new ArrayList();
						adapterList.addList(CommonBase.Events);
						adapterList.notifyDataSetChanged();
						FrameLayout flo_empty = (FrameLayout) _View.findViewById(R.id.flo_empty);
						flo_empty.setVisibility(View.VISIBLE);
					}
					list_pull.onRefreshComplete();
					((SlidingWrapper) getActivity()).HideActionBarProgressBar();
					((SlidingWrapper) getActivity()).HideProgressBar();
					loading = false;
				}

				if (result != null) {
					if (!result.getClass().equals(Integer.class)) {
						CommonBase.DebugLog("Events", "AsyncItemsLoader Result is not null");
						// Recreates the shared list if it is null, because addList appends to it.
						if (CommonBase.Events == null) {
							CommonBase.Events = new ArrayList();
						}
						FrameLayout flo_empty = (FrameLayout) _View.findViewById(R.id.flo_empty);
						flo_empty.setVisibility(View.GONE);
						adapterList.addList((ArrayList) result);
						adapterList.notifyDataSetChanged();
						list_pull.onRefreshComplete();
						((SlidingWrapper) getActivity()).HideActionBarProgressBar();
						((SlidingWrapper) getActivity()).HideProgressBar();
						loading = false;
					}
				}
			} catch (Exception Exc) {
				CommonBase.DebugLog("Events", Exc);
			}
		}
	}

	/**
	 * Toggles following for a row; the row's holder is the single execute param. A flagstatus
	 * containing follow means already followed, so the flag is deleted and the word removed
	 * (x,follow becomes x,) with result 1. Otherwise the flag is set and ,follow appended (x
	 * becomes x,follow) with result 2.
	 */
	public class AsyncFollow extends AsyncTask {
		PoiListViewHolder _Poi = null;
		
		@Override
		protected Object doInBackground(Object... params) {
			Integer intResult = null;
			try {
				_Poi = (PoiListViewHolder) params[0];
				if (_Poi.poi.flagstatus.contains("follow")) {
					// do unfollow
					NearoxApi.DeleteFlagProfile(_Poi.Id, "follow");
					String newFlagstatus = _Poi.poi.flagstatus.replace("follow", "");
					_Poi.poi.flagstatus = newFlagstatus;
					intResult = 1;
				} else {
					// do follow
					NearoxApi.FlagProfile(_Poi.Id, "follow", null);
					String newFlagstatus = _Poi.poi.flagstatus;
					newFlagstatus += "," + "follow";
					_Poi.poi.flagstatus = newFlagstatus;
					intResult = 2;
				}
			} catch (Exception error) {
				Log.e("Nearox -> Community", "Error: " + error.getMessage());
			}
			return intResult;
		}

		@Override
		protected void onPreExecute() {
			((SlidingWrapper) getActivity()).ShowProgressBar();
		}

		/**
		 * Result 1 puts back the plain follow button and the unfollow panel; any other result
		 * shows the active button and the follow panel.
		 */
		@Override
		protected void onPostExecute(Object result) {
			try {
				((SlidingWrapper) getActivity()).HideProgressBar();

				if ((Integer) result == 1) {
					_Poi.imgFollowState.setImageResource(R.drawable.button_follow);
					_Poi.txvFollowState.setText(R.string.profile_follow);
					ShowFollowDialog(false, _Poi.poi.nickname);
				} else {
					_Poi.imgFollowState.setImageResource(R.drawable.button_follow_active);
					_Poi.txvFollowState.setText(R.string.profile_unfollow);
					ShowFollowDialog(true, _Poi.poi.nickname);
				}
			} catch (Exception Exc) {
				CommonBase.DebugLog(null, Exc);
			}
		}
	}

	/**
	 * Toggles check-in at the row's event; the holder is the single execute param. The event's
	 * birthday value is parsed as UTC and formatted in the device's zone as the time sent to
	 * CheckLocation; for example 12:00 UTC in a zone one hour ahead is sent as 13:00. Result 1
	 * means checked out and 2 means checked in.
	 */
	public class AsyncCheckin extends AsyncTask {
		PoiListViewHolder _Ev = null;
		
		@Override
		protected Object doInBackground(Object... params) {
			Integer intResult = null;
			try {
				_Ev = (PoiListViewHolder) params[0];

				// transfer UTC to local Time
				SimpleDateFormat formatterutc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat formatterlocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				formatterutc.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = formatterutc.parse(_Ev.poi.birthday);
				long utcunix = date.getTime();
				String localtime = formatterlocal.format(date);

				// Membership is the user's identifier as a whole entry of checkedInUsers. After
				// the call the list is re-read from the server profile instead of being edited
				// locally.
				if (("," + _Ev.poi.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ",")) {
					// do checkout
					NearoxApi.CheckLocation(_Ev.Id, "checkout", localtime);
					ArrayList profileinfo = NearoxApi.Profile(_Ev.Id);
					_Ev.poi.checkedInUsers = ((HashMap) profileinfo.get(0)).get("checkedInUsers").toString();
					intResult = 1;
				} else {
					// do checkin
					NearoxApi.CheckLocation(_Ev.Id, "checkin", localtime);
					ArrayList profileinfo = NearoxApi.Profile(_Ev.Id);
					_Ev.poi.checkedInUsers = ((HashMap) profileinfo.get(0)).get("checkedInUsers").toString();
					intResult = 2;
				}
			} catch (Exception error) {
				Log.e("Nearox -> Community", "Error: " + error.getMessage());
			}
			return intResult;
		}

		@Override
		protected void onPreExecute() {
			((SlidingWrapper) getActivity()).ShowProgressBar();
		}

		/**
		 * Checking out shows only the event name in the panel; checking in adds street and city on
		 * a second line.
		 */
		@Override
		protected void onPostExecute(Object result) {
			try {
				((SlidingWrapper) getActivity()).HideProgressBar();

				if ((Integer) result == 1) {
					_Ev.imgCheckState.setImageResource(R.drawable.button_checkin);
					_Ev.txvCheckState.setText(R.string.profile_checkin);
					ShowCheckinDialog(false, _Ev.poi.nickname);
				} else {
					_Ev.imgCheckState.setImageResource(R.drawable.button_checkin_active);
					_Ev.txvCheckState.setText(R.string.event_profile_checkout);
					ShowCheckinDialog(true, _Ev.poi.nickname + " " + _Ev.poi.street + "\n" + _Ev.poi.city);
				}
			} catch (Exception Exc) {
				CommonBase.DebugLog(null, Exc);
			}

		}
	}

	/**
	 * Draws CommonBase.Events directly, so the adapter and the loader share one backing list and
	 * every change to it needs notifyDataSetChanged. Elements are sorted by class: String is a
	 * separator, HashMap a banner, and FenvebexCustomer or any other class an event row.
	 */
	public class ListAdapter extends BaseAdapter {
		private static final int TYPE_MAX_COUNT = 3;
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_BANNER = 1;
		private static final int TYPE_SEPARATOR = 2;

		@Override
		public int getItemViewType(int position) {
			int type = TYPE_ITEM;
			// The class test is exact, so a subclass of HashMap or String falls through to
			// TYPE_ITEM.
			if (CommonBase.Events.get(position).getClass().equals(String.class)) {
				type = TYPE_SEPARATOR;
			} else if (CommonBase.Events.get(position).getClass().equals(HashMap.class)) {
				type = TYPE_BANNER;
			} else if (CommonBase.Events.get(position).getClass().equals(FenvebexCustomer.class)) {
				type = TYPE_ITEM;
			}
			return type;
		}

		/**
		 * Three view types make the ListView recycle a row only for an element of the same type,
		 * which getView relies on when it reuses a holder.
		 */
		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		private Context mContext;
		public int pageSize = 28;
		private Activity activity;

		public ListAdapter(Activity activity, Context c) {
			mContext = c;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return CommonBase.Events.size();
		}

		/**
		 * Returns the position itself; the rows read their elements from CommonBase.Events.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Appends at the end of the shared list; null adds nothing but still notifies the list.
		 */
		public void addList(ArrayList newlist) {
			if (newlist != null)
				CommonBase.Events.addAll(CommonBase.Events.size(), newlist);
			super.notifyDataSetChanged();
		}

		public static final int ACTIVITY_CREATE = 10;

		/**
		 * A new row inflates the layout for its type and keeps its views in a PoiListViewHolder as
		 * the row tag. A recycled row gets its holder back and has its texts, tags, drawing caches
		 * and image reset first, so nothing from the previous element shows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			PoiListViewHolder holder = null;
			LayoutInflater inflator = activity.getLayoutInflater();
			int type = getItemViewType(position);
			try {
				if (convertView == null) {
					holder = new PoiListViewHolder(mContext);
					switch (type) {
					case TYPE_ITEM:
						row = inflator.inflate(R.layout.poilistitem, null);
						holder.frame = (FrameLayout) row.findViewById(R.id.flo_poi);
						holder.imgImage = (ImageView) row.findViewById(R.id.imv_image);
						holder.txvName = (TTFTextView) row.findViewById(R.id.txv_name);
						holder.txvHeader = (TTFTextView) row.findViewById(R.id.txv_header);
						holder.txvInfo = (TTFTextView) row.findViewById(R.id.txv_info);
						holder.txvCheckState = (TTFTextView) row.findViewById(R.id.txv_checkstate);
						holder.txvFollowState = (TTFTextView) row.findViewById(R.id.txv_followstate);
						holder.TYPE = type;
						holder.floButtons = (FrameLayout) row.findViewById(R.id.flo_buttons);
						holder.floPremium = (FrameLayout) row.findViewById(R.id.flo_premium);
						holder.imgCheckState = (ImageView) row.findViewById(R.id.imv_checkstate);
						holder.imgCheckState.setTag(holder);
						holder.imgFollowState = (ImageView) row.findViewById(R.id.imv_followstate);
						holder.imgFollowState.setTag(holder);

						row.setTag(holder);
						row.setClickable(true);
						break;
					case TYPE_BANNER:
						row = inflator.inflate(R.layout.bannerrow, null);
						holder.imgBannerImage = (ImageView) row.findViewById(R.id.bannerimage);
						row.setTag(holder);
						break;
					case TYPE_SEPARATOR:
						row = inflator.inflate(R.layout.infolistitem, null);
						holder.txvName = (TTFTextView) row.findViewById(R.id.conversationdate);
						holder.TYPE = type;
						row.setTag(holder);
						break;
					}
				} else {
					holder = (PoiListViewHolder) row.getTag();

					// resetting holder
					if (holder.frame != null) {
						holder.frame.setTag(null);
					}
					if (holder.imgBannerImage != null) {
						holder.imgBannerImage.destroyDrawingCache();
					}
					if (holder.imgFollowState != null) {
						holder.imgFollowState.destroyDrawingCache();
					}
					if (holder.imgCheckState != null) {
						holder.imgCheckState.destroyDrawingCache();
					}
					if (holder.imgBannerImage != null) {
						holder.imgBannerImage.setTag(null);
					}
					if (holder.imgFollowState != null) {
						holder.imgFollowState.setTag(null);
					}
					if (holder.imgCheckState != null) {
						holder.imgCheckState.setTag(null);
					}
					if (holder.imgImage != null) {
						holder.imgImage.setTag(null);
					}
					if (holder.imgImage != null) {
						holder.imgImage.destroyDrawingCache();
					}
					if (holder.txvHeader != null) {
						holder.txvHeader.setText(null);
					}
					if (holder.txvName != null) {
						holder.txvName.setText(null);
					}
					if (holder.txvInfo != null) {
						holder.txvInfo.setText(null);
					}
					if (holder.txvCheckState != null) {
						holder.txvCheckState.setText(null);
					}
					if (holder.txvFollowState != null) {
						holder.txvFollowState.setText(null);
					}
					if (holder.floPremium != null) {
						holder.floPremium.setVisibility(View.GONE);
					}
					// The placeholder stays until the image loader replaces it below.
					if (holder.imgImage != null) {
						holder.imgImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.noimage_event));
					}
				}
				if (type == TYPE_ITEM) {
					final FenvebexCustomer event = (FenvebexCustomer) CommonBase.Events.get(position);
					// lastPosition is passed on to ProfileHost as the position extra when the row
					// is tapped.
					holder.lastPosition = position;
					holder.frame.setClickable(true);
					holder.frame.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// send profile infos to profile
								PoiListViewHolder h = (PoiListViewHolder) v.getTag();
								FenvebexCustomer profile = h.poi;
								Intent intent = new Intent(Events.this.getActivity(), ProfileHost.class);
								intent.putExtra("REFERENCE", "PublicWall");
								intent.putExtra("profileId", profile.identifier);
								intent.putExtra("profileNick", profile.nickname);
								intent.putExtra("profilePayloads", "");
								intent.putExtra("position", String.valueOf(h.lastPosition));
								intent.putExtra("source", "events");
								intent.putExtra("FenvebexCustomer", profile);
								startActivity(intent);
							} catch (Exception e) {
								CommonBase.DebugLog("Events", e);
							}
						}
					});

					// The holder keeps the same object held in the shared list, so AsyncFollow and
					// AsyncCheckin change that element in place and later renders show the new
					// state.
					holder.poi = event;
					holder.imgImage.setTag(event.identifier);
					holder.Id = event.identifier;

					String evName = event.nickname;

					holder.txvName.setText(evName);
					holder.txvName.setTypeface(null, Typeface.BOLD);

					// The added commas force a whole-entry match: with checkedInUsers a12,b7, the
					// user a1 builds ,a1, which is not in ,a12,b7, while b7 matches.
					if (("," + event.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ",")) {
						holder.imgCheckState.setImageResource(R.drawable.button_checkin_active);
						holder.txvCheckState.setText(R.string.event_profile_checkout);
					} else {
						holder.imgCheckState.setImageResource(R.drawable.button_checkin);
						holder.txvCheckState.setText(R.string.profile_checkin);
					}

					// A plain substring test, the same one AsyncFollow uses to choose between
					// follow and unfollow.
					if (event.flagstatus.contains("follow")) {
						holder.imgFollowState.setImageResource(R.drawable.button_follow_active);
						holder.txvFollowState.setText(R.string.profile_unfollow);
					} else {
						holder.imgFollowState.setImageResource(R.drawable.button_follow);
						holder.txvFollowState.setText(R.string.profile_follow);
					}

					SimpleDateFormat formatterutc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					// The timestamp is UTC, as for the check-in, and is shown in the device's zone
					// with the locale's short time format.
					formatterutc.setTimeZone(TimeZone.getTimeZone("UTC"));
					SimpleDateFormat formatterlocal = new SimpleDateFormat("HH:mm");
					formatterlocal.setTimeZone(TimeZone.getDefault());

					Date date = formatterutc.parse(event.birthday);
					// The shown time uses the locale's short time format in the device's zone.
					String pubtime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);

					// get Event position informations
					double ev_lat = Double.parseDouble(event.geo_lat);
					double ev_lng = Double.parseDouble(event.geo_lng);

					Location eventLoc = new Location("reverseGeocoded");
					eventLoc.setLatitude(ev_lat);
					eventLoc.setLongitude(ev_lng);

					// The distance from the location GetLocation(false) returns is turned by
					// GetCountryDistance into the text shown under the time.
					HashMap<String, String> currentLocation = CommonBase.GetLocation(false);
					float distance = (float) MyLocationManager.GetDistance(Double.parseDouble(currentLocation.get("geo_lat")), Double.parseDouble(currentLocation.get("geo_lng")), ev_lat, ev_lng);
					String stringdist = CommonBase.GetCountryDistance(String.valueOf(distance));

					holder.txvHeader.setText(pubtime + "\n" + stringdist);

					String eventstring = event.locationName + "\n" + event.street + "\n" + event.city;
					holder.txvInfo.setText(eventstring);

					// Both buttons carry the holder as their tag, and a click passes it to the
					// task as its single param.
					holder.imgCheckState.setTag(holder);
					holder.imgCheckState.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AsyncCheckin a = new AsyncCheckin();
							a.execute(v.getTag());
						}
					});

					holder.imgFollowState.setTag(holder);
					holder.imgFollowState.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AsyncFollow a = new AsyncFollow();
							a.execute(v.getTag());
						}
					});

					// is premium ?
					if (event.premiumLevel.equals("1")) {
						holder.floPremium.setVisibility(View.VISIBLE);
						//change padding button
						FrameLayout.LayoutParams llp = (android.widget.FrameLayout.LayoutParams) holder.floButtons.getLayoutParams();
						llp.topMargin = CommonBase.DevicePixelDensity > 1 ? (Math.round(15 * CommonBase.DevicePixelDensity)) : 20;
						holder.floButtons.setLayoutParams(llp);
					} else {
						holder.floPremium.setVisibility(View.GONE);
						FrameLayout.LayoutParams llp = (android.widget.FrameLayout.LayoutParams) holder.floButtons.getLayoutParams();
						llp.topMargin = CommonBase.DevicePixelDensity > 1 ? (Math.round(-5 * CommonBase.DevicePixelDensity)) : -5;
					}

					// Thumbnail image for the event, loaded into imgImage through ImageLoader_2.
					String ImageUrl = CommonBase.GetProfileImageUrl(event.identifier, event.payload, 0, "imagethumb");
					CommonBase.ImageLoader_2.displayImage(ImageUrl, holder.imgImage);
					row.setTag(holder);
				} else if (type == TYPE_SEPARATOR) {
					// Separator rows get a click listener that does nothing, so tapping them has
					// no effect.
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					holder.txvName.setText(CommonBase.Events.get(position).toString());
					row.setTag(holder);
				} else {
					// Banner rows get their image from the banner manager with the EVENT origin.
					CommonBase.BannerManager.AttachBannerView(holder.imgBannerImage, NearoxBannerManager.ProximityOrigin.EVENT);
					row.setTag(holder);
				}
			} catch (Exception Exc) {
				// Any failure while filling a row is logged, and the row is returned as far as it
				// was built.
				CommonBase.DebugLog(null, Exc);
			}
			return row;
		}
	}

	/**
	 * Handles only the keyboard's search action. Non-empty text becomes _Search and reloads the
	 * first page; empty text keeps the current search and only hides the spinner. Either way the
	 * keyboard is hidden and the action reported as handled.
	 */
	class SearchOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				((SlidingWrapper) getActivity()).ShowProgressBar();
				TTFEditText searchBox = (TTFEditText) _View.findViewById(R.id.txt_search);
				String searchString = searchBox.getText().toString();
				if (searchString.length() > 0) {
					_Search = searchString;

					CommonBase.Events.clear();
					_EventCount = 0;
					LoadMoreItems();
				} else {
					((SlidingWrapper) getActivity()).HideProgressBar();
				}
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Returns the title and left button at once and sets the subtitle later. A background thread
	 * fetches the location with GetLocation(true) and posts it to the UI thread in a
	 * ParamizedRunnable. There the hardware provider gives the current-position text, homebase
	 * gives the home-city text, otherwise the city field is used if present. Back mode from
	 * NotifyMe chooses a back button over the slide menu.
	 */
	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings res = null;
		try {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final Map location = CommonBase.GetLocation(true);
						getActivity().runOnUiThread(new ParamizedRunnable(location) {
							@Override
							public void run() {
								try {
									String position = Events.this.getResources().getString(R.string.nearby_current_position);
									Map Argumentlocation = (Map) Argument;
									if (Argumentlocation != null) {
										if (Argumentlocation.get("provider").toString().equals("hardware")) {
											position = Events.this.getResources().getString(R.string.nearby_current_position);
										} else if (Argumentlocation.get("provider").toString().equals("homebase")) {
											position = Events.this.getResources().getString(R.string.home_city);
										} else if (Argumentlocation.get("city") != null) {
											position = Argumentlocation.get("city").toString();
										}
									}
									if ((getActivity() != null && getActivity().getClass() == SlidingWrapper.class)) {
										((SlidingWrapper) getActivity()).SetSubTitle(position);
									}
								} catch (Exception e) {
									CommonBase.DebugLog("PublicWall", e);
								}
							}
						});
					} catch (Exception e) {
						CommonBase.DebugLog("PublicWall", e);
					}
				}
			})).start();
			res = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_events));
			if (_BackMode) {
				res.LeftButton = ActionBarSettings.ActionBarButton.BACK;
			} else {

				res.LeftButton = ActionBarSettings.ActionBarButton.SLIDEMENU;
			}
		} catch (Exception e) {
			// On failure the default title is returned without a LeftButton being set.
			CommonBase.DebugLog("Events", e);
			res = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_events));
		}
		return res;
	}
}
