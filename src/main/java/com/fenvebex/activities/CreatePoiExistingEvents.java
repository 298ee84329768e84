/*
 * Lists existing events near a location passed in the launching intent, lets the user open one,
 * follow it or check in, and leads on to a screen that creates a new event or location. Pages of
 * rows are fetched on a background thread by AsyncItemsLoader into _DataSource, which the inner
 * ListAdapter reads directly, while _EventCount holds the offset of the next page and grows by the
 * count each page reports. Scrolling to the end of a list of at least 10 rows asks for the next
 * page, and the loading flag keeps a second loader from starting while one runs. When no location
 * is known, the Homebase screen is started once and its result either reloads from offset 0 or
 * closes this screen. Follow and check-in buttons run their own tasks that update the row's model
 * and views, then show a banner that hides itself after five seconds or on tap.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CreatePoiExistingEvents extends BaseActivity {

	private static final int INTENT_DEMO_MYPROFILE = 5;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: ACTION_HOMEBASE for
	 * the location screen, ACTION_CREATE for the new event or location screen.
	 */
	private static final int ACTION_FILTER = 1;
	private static final int ACTION_HOMEBASE = 2;
	private static final int ACTION_CREATE = 3;

	private PullToRefreshListView list_pull = null;
	private ListView list_main;
	/**
	 * True from LoadMoreItems until the loader's onPostExecute; LoadMoreItems, the scroll listener
	 * and onResume all check it so no second page request starts while one is running.
	 */
	private boolean loading = false;

	private ListAdapter adapterList = null;
	private String _Search = null;
	/**
	 * Offset passed to GetEvents for the next page; being static, it is shared by every instance
	 * of this screen, and it is reset to 0 before each fresh load.
	 */
	private static int _EventCount = 0;
	/**
	 * Mixed rows: String separators, HashMap banners and FenvebexCustomer events, told apart by
	 * getItemViewType; loaded pages are appended to the end.
	 */
	private ArrayList _DataSource = null;

	/**
	 * Set once Homebase has been launched and never cleared in this class, so a later missing
	 * location does not launch it again from this instance.
	 */
	private boolean waitingForHomebase = false;
	/**
	 * Result of CommonBase.GetLocation(true) from the latest load; null makes the loader return
	 * -99.
	 */
	private Map _LoadedLocation = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
			case ACTION_HOMEBASE:
				// Clearing first and resetting the offset makes the reload start at page one
				// instead of appending after earlier pages.
				if (resultCode == RESULT_OK) {
					// Reload items
					_DataSource.clear();
					_EventCount = 0;
					LoadMoreItems();
				}
				// Homebase returns -2 when it is left without a location
				if (resultCode == -2) {
					finish();
				}
				break;
			case ACTION_CREATE:
				// A finished create screen closes this one as well and passes RESULT_OK on to this
				// screen's caller.
				if (resultCode == Activity.RESULT_OK) {
					setResult(Activity.RESULT_OK);
					finish();
				}
				break;

			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	/**
	 * Starts one AsyncItemsLoader and shows the progress bar unless a load is running; loading is
	 * set here, before execute, so a scroll event arriving before onPreExecute cannot start a
	 * second loader. The bar is hidden again when a page arrives in onPostExecute.
	 */
	private void LoadMoreItems() {
		try {
			if (!loading) {
				loading = true;
				ProgressBar pbr = (ProgressBar) findViewById(R.id.rightProgressBar);
				pbr.setVisibility(ProgressBar.VISIBLE);
				CommonBase.DebugLog("Nearox -> Events", "LoadMoreItems");
				AsyncItemsLoader loader = new AsyncItemsLoader();
				loader.execute();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	/**
	 * Builds the screen, wires the back button, the add button and the list, then starts the first
	 * load from offset 0; the progress dialog shown here is dismissed in the loader's
	 * onPostExecute.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.createpoiexistingevents);

		CommonBase.CheckRestart(this);

		showProgressDialog();

		_DataSource = new ArrayList();
		ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		FrameLayout flo_add = (FrameLayout) findViewById(R.id.flo_add);
		flo_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = null;
				// The mode extra picks the create screen, "event" or "location", and this intent's
				// name, coordinates, address and mode are forwarded so that screen starts from the
				// same place.
				if (getIntent().getStringExtra("mode").equals("event")) {
					i = new Intent(CreatePoiExistingEvents.this, CreatePoiNewEvent.class);
				} else if (getIntent().getStringExtra("mode").equals("location")) {
					i = new Intent(CreatePoiExistingEvents.this, CreatePoiNewLocation.class);
				}
				i.putExtra("name", getIntent().getStringExtra("name"));
				i.putExtra("geo_lat", getIntent().getStringExtra("geo_lat"));
				i.putExtra("geo_lng", getIntent().getStringExtra("geo_lng"));
				i.putExtra("city", getIntent().getStringExtra("city"));
				i.putExtra("street", getIntent().getStringExtra("street"));
				i.putExtra("country", getIntent().getStringExtra("country"));
				i.putExtra("mode", getIntent().getStringExtra("mode"));
				startActivityForResult(i, ACTION_CREATE);
			}
		});

		adapterList = new ListAdapter(this, CreatePoiExistingEvents.this);

		list_pull = (PullToRefreshListView) findViewById(R.id.lst_pois);
		list_pull.setShowIndicator(false);
		list_main = list_pull.getRefreshableView();
		list_main.setAdapter(adapterList);

		// Pull to refresh only ends the refresh animation; it does not reload any rows.
		list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase arg0) {
				list_pull.onRefreshComplete();
			}
		});

		_EventCount = 0;
		LoadMoreItems();

		list_main.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Example: with 10 rows and 3 visible from index 7, 7 + 3 >= 10 so a next page is
				// asked for; with 9 rows no further page is requested however far the list is
				// scrolled.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount
						&& totalItemCount >= 10 ? true : false;

				if (loadMore) {
					if (!loading) {
						LoadMoreItems();
					}
				}
			}
		});

	}
	/**
	 * Hides the check-in banner; it is called from the five-second timer thread as well as from a
	 * tap, so the view change is posted with runOnUiThread.
	 */
	private void HideCheckinDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout flo_checkin = (FrameLayout) findViewById(R.id.flo_checkin);
				TTFTextView txv_checkin_title = (TTFTextView) findViewById(R.id.txv_checkin_title);
				TTFTextView txv_checkin_info = (TTFTextView) findViewById(R.id.txv_checkin_info);

				flo_checkin.setVisibility(FrameLayout.GONE);
			}

		});
	}
	/**
	 * Sets the banner title to the done-check-in or done-check-out text and the info line to the
	 * given text, shows it, and starts a timer that hides it after five seconds; a tap hides it
	 * sooner.
	 */
	private void ShowCheckinDialog(boolean checkin, String info) {
		try {
			FrameLayout flo_checkin = (FrameLayout) findViewById(R.id.flo_checkin);
			TextView txv_checkin_title = (TTFTextView) findViewById(R.id.txv_checkin_title);
			TextView txv_checkin_info = (TTFTextView) findViewById(R.id.txv_checkin_info);

			if (checkin) {
				txv_checkin_title.setText(R.string.event_profile_did_checkin);
				txv_checkin_info.setText(info);
			} else {
				txv_checkin_title.setText(getResources().getString(R.string.event_profile_did_checkout));
				txv_checkin_info.setText(info);
			}

			flo_checkin.setVisibility(FrameLayout.VISIBLE);
			flo_checkin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HideCheckinDialog();
				}
			});

			// The sleep runs on its own thread so the UI thread is not blocked; if interrupted,
			// the banner is hidden at once.
			final Thread limiter = new Thread(new Runnable() {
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
			limiter.start();

		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	/**
	 * Same as HideCheckinDialog for the follow banner, posted to the UI thread because the timer
	 * thread calls it.
	 */
	private void HideFollowDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout flo_follow = (FrameLayout) findViewById(R.id.flo_follow);
				TTFTextView txv_follow_title = (TTFTextView) findViewById(R.id.txv_follow_title);
				TTFTextView txv_follow_info = (TTFTextView) findViewById(R.id.txv_follow_info);

				flo_follow.setVisibility(FrameLayout.GONE);
			}

		});
	}

	/**
	 * The following flag alone picks the follow or unfollow alert text; the banner is hidden by a
	 * tap or after five seconds, like the check-in banner.
	 */
	private void ShowFollowDialog(boolean following, String info) {
		try {
			FrameLayout flo_follow = (FrameLayout) findViewById(R.id.flo_follow);
			TTFTextView txv_follow_title = (TTFTextView) findViewById(R.id.txv_follow_title);
			TextView txv_follow_info = (TTFTextView) findViewById(R.id.txv_follow_info);

			if (following) {
				txv_follow_info.setText(getResources().getString(R.string.profile_follow_alert));
			} else {
				txv_follow_info.setText(getResources().getString(R.string.profile_unfollow_alert));
			}

			flo_follow.setVisibility(FrameLayout.VISIBLE);
			flo_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HideFollowDialog();
				}
			});

			final Thread limiter = new Thread(new Runnable() {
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
			limiter.start();

		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Unless a load is still running, each resume starts over with an empty list from
		// offset 0. The shared CommonBase.Events list is emptied as well.
		if (!loading && _DataSource != null) {
			_DataSource.clear();
			adapterList.notifyDataSetChanged();
		}
		if (CommonBase.Events != null) {
			CommonBase.Events.clear();
		}

		if (!loading) {
			_EventCount = 0;
			LoadMoreItems();
		}

		CommonBase.HandleResume(this);

	}

	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}

	/**
	 * Reads the outer _DataSource and keeps no list of its own, so any change to _DataSource must
	 * be followed by notifyDataSetChanged, as onResume and addList do.
	 */
	public class ListAdapter extends BaseAdapter {

		public static final int ACTIVITY_CREATE = 10;
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_BANNER = 1;
		private static final int TYPE_SEPARATOR = 2;
		private static final int TYPE_MAX_COUNT = 3;

		private Context mContext;
		private Activity activity;
		public int pageSize = 28;

		@Override
		public int getItemViewType(int position) {
			int result = 0;
			// Row type follows the exact runtime class of the entry: String is a separator,
			// HashMap a banner, FenvebexCustomer an event. Subclasses do not match, and any other
			// class falls back to 0 (TYPE_ITEM).
			if (_DataSource.get(position).getClass().equals(String.class)) {
				result = TYPE_SEPARATOR;
			} else if (_DataSource.get(position).getClass().equals(HashMap.class)) {
				result = TYPE_BANNER;
			} else if (_DataSource.get(position).getClass().equals(FenvebexCustomer.class)) {
				result = TYPE_ITEM;
			}
			return result;
		}

		public ListAdapter(Activity activity, Context c) {
			mContext = c;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return _DataSource.size();
		}

		/**
		 * Appends a loaded page at the end and refreshes the list; a null page still triggers the
		 * refresh.
		 */
		public void addList(ArrayList newlist) {
			if (newlist != null) {
				_DataSource.addAll(_DataSource.size(), newlist);
			}
			super.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, not the row object; getView reads rows from _DataSource
			// directly.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Inflates a new row on every call without reusing convertView, then binds it by row type.
		 * On any exception the error is logged and the view built so far is returned, or the
		 * passed convertView if nothing was inflated yet.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflator = activity.getLayoutInflater();
			final int type = getItemViewType(position);
			FenvebexCustomer event;
			double lat;
			double lng;
			Location local;
			String hdr = null;
			String text = null;

			try {

				final PoiListViewHolder view = new PoiListViewHolder(mContext);

				switch (type) {
				case TYPE_ITEM:
					convertView = inflator.inflate(R.layout.poilistitem, null);
					view.frame = (FrameLayout) convertView.findViewById(R.id.flo_poi);
					view.imgImage = (ImageView) convertView.findViewById(R.id.imv_image);
					view.txvName = (TTFTextView) convertView.findViewById(R.id.txv_name);
					view.txvHeader = (TTFTextView) convertView.findViewById(R.id.txv_header);
					view.txvInfo = (TTFTextView) convertView.findViewById(R.id.txv_info);
					view.txvCheckState = (TTFTextView) convertView.findViewById(R.id.txv_checkstate);
					view.txvFollowState = (TTFTextView) convertView.findViewById(R.id.txv_followstate);
					view.lastPosition = position;
					view.TYPE = type;

					// The holder is the tag of both buttons so their click handlers can hand it to
					// AsyncCheckin and AsyncFollow, which then update this row.
					view.imgCheckState = (ImageView) convertView.findViewById(R.id.imv_checkstate);
					view.imgCheckState.setTag(view);

					view.imgFollowState = (ImageView) convertView.findViewById(R.id.imv_followstate);
					view.imgFollowState.setTag(view);

					convertView.setTag(view);
					convertView.setClickable(true);

					break;
				case TYPE_BANNER:
					convertView = inflator.inflate(R.layout.bannerrow, null);
					view.imgBannerImage = (ImageView) convertView.findViewById(R.id.bannerimage);
					convertView.setTag(view);

					break;
				case TYPE_SEPARATOR:
					convertView = inflator.inflate(R.layout.infolistitem, null);
					view.txvName = (TTFTextView) convertView.findViewById(R.id.conversationdate);
					view.TYPE = type;
					convertView.setTag(view);

					break;
				}

				if (type == TYPE_ITEM) {
					// For Items only
					event = (FenvebexCustomer) _DataSource.get(position);
					// The event is stored as the frame's tag and read back in the click handler to
					// open its profile in ProfileHost.
					view.frame.setTag(event);
					view.frame.setClickable(true);
					view.frame.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FenvebexCustomer event = (FenvebexCustomer) v.getTag();
							Intent intent = new Intent(CreatePoiExistingEvents.this, ProfileHost.class);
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

					hdr = event.nickname;
					// Long names are cut: a 25-character name shows its first 20 characters
					// followed by "...".
					if (hdr.length() > 20) {
						hdr = hdr.substring(0, 20) + "...";
					}

					text = event.street + ", " + event.city;

					view.txvName.setText(hdr);
					view.txvName.setTypeface(null, Typeface.BOLD);

					// The own id is looked up as a whole entry of the comma-separated checkedInUsers.
					if (("," + event.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ",")) {
						view.imgCheckState.setImageResource(R.drawable.button_checkin_active);
						view.txvCheckState.setText(R.string.profile_checkout);
					} else {
						view.imgCheckState.setImageResource(R.drawable.button_checkin);
						view.txvCheckState.setText(R.string.profile_checkin);
					}

					// Any occurrence of "follow" in flagstatus counts as followed; AsyncFollow
					// adds or removes that word.
					if (event.flagstatus.contains("follow")) {
						view.imgFollowState.setImageResource(R.drawable.button_follow_active);
						view.txvFollowState.setText(R.string.profile_unfollow);
					} else {
						view.imgFollowState.setImageResource(R.drawable.button_follow);
						view.txvFollowState.setText(R.string.profile_follow);
					}

					// birthday holds the event start as "yyyy-MM-dd'T'HH:mm:ss" in UTC; it is
					// parsed here and shown in the locale's short time format, which uses the
					// device's time zone.
					SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));

					SimpleDateFormat outputFormater = new SimpleDateFormat("HH:mm");
					outputFormater.setTimeZone(TimeZone.getDefault());

					Date evDate = inputFormater.parse(event.birthday);

					DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

					String evDateString = timeFormat.format(evDate);
					view.txvHeader.setText(evDateString);

					// Location.distanceTo gives metres from CommonBase.CurrentLocation to the
					// event, which GetCountryDistance turns into the third info line under city
					// and street.
					lat = Double.parseDouble(event.geo_lat);
					lng = Double.parseDouble(event.geo_lng);
					local = new Location("reverseGeocoded");
					local.setLatitude(lat);
					local.setLongitude(lng);
					String time = CommonBase.GetCountryDistance(String.valueOf(CommonBase.CurrentLocation
							.distanceTo(local)));

					text = event.city + "\n" + event.street + "\n" + time + "\n";
					view.txvInfo.setText(text);

					// The tag is the holder set above, so the task works on this row's event and
					// views.
					view.imgCheckState.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AsyncCheckin a = new AsyncCheckin();
							a.execute(v.getTag());
						}
					});

					view.imgFollowState.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AsyncFollow a = new AsyncFollow();
							a.execute(v.getTag());
						}
					});

					// The image URL is built from the event's identifier and payload.
					CommonBase.ImageLoader_2.displayImage(
							CommonBase.GetProfileImageUrl(event.identifier, event.payload, 0, "image"),
							view.imgImage);

				} else {
					if (type == TYPE_SEPARATOR) {
						// Separator rows get a listener that does nothing, so taps on them have no
						// effect.
						convertView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								/* nothing to do here */

							}
						});

						// The separator's text is the String entry itself.
						view.txvName.setText(_DataSource.get(position).toString());

						convertView.setTag(view);
					} else {
						// Banner rows get their image from the banner manager for the event
						// origin.
						CommonBase.BannerManager.AttachBannerView(
								view.imgBannerImage,
								NearoxBannerManager.ProximityOrigin.EVENT);
						convertView.setTag(view);

					}
				}
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}

			return convertView;
		}

	}

	/* Class ItemsLoader */
	public class AsyncItemsLoader extends AsyncTask {

		/**
		 * Fetches one page of events near the intent's coordinates, starting at offset
		 * _EventCount. It returns the page list, -99 when no location is known, or null when the
		 * result is empty or a call fails; onPostExecute then opens Homebase or appends the page.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			Object[] result = null;
			ArrayList al = null;

			try {
				_LoadedLocation = CommonBase.GetLocation(true);
				if (_LoadedLocation == null) {
					// -99 marks a missing location; onPostExecute tells it from a page list by its
					// Integer class.
					return -99;
				}

				result = CommonBase.CurrentSync.GetEvents(_Search, getIntent().getStringExtra("geo_lat"),
						getIntent().getStringExtra("geo_lng"), _EventCount, true);

				// GetEvents returns the count in slot 0 and the list in slot 1; the count is added
				// to the offset so the next call continues after this page, e.g. offset 0 and a
				// count of 28 make the next request start at 28.
				if (result != null && result.length > 0) {
					al = (ArrayList) result[1];

					_EventCount += ((Integer) result[0]).intValue();
				}

			} catch (Exception e) {
				Log.e("Nearox -> Contacts", "Error: " + e.getMessage());
			}
			return al;
		}

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected void onPostExecute(Object arg0) {
			dismissProgressDialog();
			// On -99 loading is cleared but the progress bar stays visible; Homebase is started at
			// most once per instance and its result is handled in onActivityResult.
			if (arg0 != null && arg0.getClass().equals(Integer.class) && ((Integer) arg0).intValue() == -99) {
				loading = false;
				if (!waitingForHomebase) {
					waitingForHomebase = true;

					Intent intent = new Intent(CreatePoiExistingEvents.this, Homebase.class);
					startActivityForResult(intent, ACTION_HOMEBASE);

				}
			} else {

				// A null page adds nothing, but the list still refreshes and loading is cleared,
				// so scrolling can request again.
				adapterList.addList((ArrayList) arg0);
				list_pull.onRefreshComplete();

				ProgressBar pbr = (ProgressBar) findViewById(R.id.rightProgressBar);
				pbr.setVisibility(ProgressBar.INVISIBLE);

				loading = false;
			}

		}

	}

	/**
	 * Toggles follow for the event in one row: it takes the row holder as its only parameter,
	 * calls the API to remove or set the follow flag, edits flagstatus to match, and returns 1
	 * after unfollowing or 2 after following. onPostExecute updates that row's button and shows
	 * the follow banner.
	 */
	public class AsyncFollow extends AsyncTask {

		PoiListViewHolder _Poi = null;

		@Override
		protected Object doInBackground(Object... params) {

			Integer res = null;

			try {

				_Poi = (PoiListViewHolder) params[0];

				if (_Poi.poi.flagstatus.contains("follow")) {
					NearoxApi.DeleteFlagProfile(_Poi.Id, "follow");
					res = 1;

					String buffer = _Poi.poi.flagstatus;
					// Example: "x,follow" becomes "x,"; getView only checks contains("follow"), so
					// the leftover comma does not change the shown state.
					_Poi.poi.flagstatus = buffer.replace("follow", "");
				} else {
					NearoxApi.FlagProfile(_Poi.Id, "follow", null);
					res = 2;

					String buffer = _Poi.poi.flagstatus;
					// Example: an empty flagstatus becomes ",follow", which getView then reads as
					// followed.
					_Poi.poi.flagstatus = buffer + "," + "follow";
				}

			} catch (Exception e) {
				Log.e("Nearox -> Community", "Error: " + e.getMessage());
			}
			return res;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object arg0) {
			try {
				dismissProgressDialog();

				// 1 puts the row back to the follow button; any other result shows it as followed.
				if ((Integer) arg0 == 1) {
					_Poi.imgFollowState.setImageResource(R.drawable.button_follow);
					_Poi.txvFollowState.setText(R.string.profile_follow);
					ShowFollowDialog(false, _Poi.poi.nickname);
				} else {
					_Poi.imgFollowState.setImageResource(R.drawable.button_follow_active);
					_Poi.txvFollowState.setText(R.string.profile_unfollow);
					ShowFollowDialog(true, _Poi.poi.nickname);
				}

			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
		}

	}

	/**
	 * Toggles check-in for the row's event: it sends checkin or checkout with the event start
	 * time, reloads the profile to refresh checkedInUsers, and returns 1 after checkout or 2 after
	 * checkin. After a checkin it may also add a calendar entry.
	 */
	public class AsyncCheckin extends AsyncTask {

		PoiListViewHolder _Ev = null;

		@Override
		protected Object doInBackground(Object... params) {

			Integer res = null;

			try {

				_Ev = (PoiListViewHolder) params[0];

				// The UTC start time is written out again as "yyyy-MM-dd HH:mm:ss" in the device's
				// default time zone, as outputFormater has no zone of its own.
				SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat outputFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));

				Date evDate = inputFormater.parse(_Ev.poi.birthday);
				long evDateTime = evDate.getTime();
				String checkTime = outputFormater.format(evDate);

				if (("," + _Ev.poi.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ",")) {
					NearoxApi.CheckLocation(_Ev.Id, "checkout", checkTime);
					// checkedInUsers is replaced with the server's value from the first profile
					// entry instead of being edited locally, so later getView calls show the
					// server's state.
					ArrayList profiles = NearoxApi.Profile(_Ev.Id);
					_Ev.poi.checkedInUsers = ((HashMap) profiles.get(0)).get("checkedInUsers").toString();
					res = 1;
				} else {
					NearoxApi.CheckLocation(_Ev.Id, "checkin", checkTime);
					ArrayList profiles = NearoxApi.Profile(_Ev.Id);
					_Ev.poi.checkedInUsers = ((HashMap) profiles.get(0)).get("checkedInUsers").toString();

					// Calendar writing is on unless the setting nearoxWriteToCalendar is "0"; a
					// missing setting counts as "1".
					if (!CommonBase.AppSettings.getString("nearoxWriteToCalendar", "1").equals("0")) {
						CommonBase.CurrentSync.AddCalendarEntry(CreatePoiExistingEvents.this,
								_Ev.poi.nickname, _Ev.poi.nickname, _Ev.poi.street + ", " + _Ev.poi.city,
								evDateTime);
					}

					res = 2;
				}

			} catch (Exception e) {
				Log.e("Nearox -> Community", "Error: " + e.getMessage());
			}
			return res;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object arg0) {
			try {
				dismissProgressDialog();
				if ((Integer) arg0 == 1) {
					_Ev.imgCheckState.setImageResource(R.drawable.button_checkin);
					_Ev.txvCheckState.setText(R.string.profile_checkin);

					ShowCheckinDialog(false, _Ev.poi.nickname);

				} else {
					_Ev.imgCheckState.setImageResource(R.drawable.button_checkin_active);
					_Ev.txvCheckState.setText(R.string.event_profile_checkout);

					// The check-in banner shows the name and street on one line and the city on
					// the next.
					String _DidFlag = _Ev.poi.nickname + " " + _Ev.poi.street + "\n" + _Ev.poi.city;

					ShowCheckinDialog(true, _DidFlag);
				}

			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
		}

	}

}
