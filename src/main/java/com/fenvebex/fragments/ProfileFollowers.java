/*
 * Lists follower profiles in a pull-to-refresh list and shows one of three panels when none are
 * found. Showing the fragment, showing it for the first time, pulling to refresh and a successful
 * return from Homebase all go through LoadItems. The loading flag keeps that to one
 * AsyncGridItemLoader at a time. The task needs a location from CommonBase.GetLocation: with one,
 * it fills the shared CommonBase.FollowerData; without one, it opens Homebase for a result.
 * onPostExecute then notifies the adapter and picks the empty-state panel from the profile count,
 * the profile payload and the settingShowVisitors setting.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.activities.Homebase;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.Map;

public class ProfileFollowers extends BaseFragment {
	/**
	 * Request code for Homebase; onActivityResult reacts only to this code.
	 */
	private static final int ACTION_HOMEBASE = 2;
	private static final int INTENT_DEMO_PROFILE = 5;

	private View _View;
	private ProximityGridAdapter userAdapter;
	private PullToRefreshListView list_pull;
	/**
	 * True from LoadItems until onPostExecute clears it; any LoadItems call in between returns at
	 * once.
	 */
	private boolean loading = false;
	private boolean _NoMoreItems = false;

	private static int ROWHEIGHT = 120;
	private String _ProfileId = null;

	/**
	 * Nothing in this class sets it back to false, so Homebase is opened at most once per fragment
	 * instance.
	 */
	private boolean waitingForHomebase = false;
	private Map _LoadedLocation = null;

	private ListView list_main;

	@Override
	public void onShow() {
		LoadItems();
	}

	@Override
	public void onHide() {

	}

	@Override
	public void onFirstShow() {
		LoadItems();
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_add));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this._View = inflater.inflate(R.layout.profilefollowers, container, false);

		try {
			ImageView imv_addpictures = (ImageView) _View.findViewById(R.id.imv_addpictures);
			if (imv_addpictures != null) {
				imv_addpictures.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent myIntent = new Intent(getActivity(), MyProfileImagesGrid.class);
						startActivity(myIntent);
					}
				});
			}

			// The same CommonBase.ProximityColumnCount is also passed to FillProfilesList when the
			// data is filled.
			userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount,
					2);

			list_pull = (PullToRefreshListView) _View.findViewById(R.id.profileslistview);
			list_pull.setShowIndicator(false);
			list_main = list_pull.getRefreshableView();
			list_main.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);

			LinearLayout llp = new LinearLayout(_View.getContext());

			AbsListView.LayoutParams llpP = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			llp.setWeightSum(10);
			llp.setLayoutParams(llpP);

			list_main.setAdapter(userAdapter);

			// A pull during a running load returns from LoadItems without work; the running load's
			// onPostExecute then calls onRefreshComplete.
			list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					LoadItems();
				}
			});
		} catch (Exception e) {
			CommonBase.DebugLog("ProfileFollowers", e);
		}

		return _View;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
				case ACTION_HOMEBASE: {
					if (resultCode == Activity.RESULT_OK) {
						LoadItems();
					} else if (resultCode == -2) {
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper) getActivity()).FinishControl();
						}
					}
					break;
				}
			}

		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	private void LoadItems() {
		try {
			if (loading || _NoMoreItems)
				return;

			// Set before the task starts, so calls made before onPreExecute runs are rejected too.
			loading = true;

			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).ShowActionBarProgressBar();
			}

			CommonBase.DebugLog("Nearox -> Visitor", "LoadMoreItems");

			AsyncGridItemLoader _GridItemLoader = new AsyncGridItemLoader();
			_GridItemLoader.execute();
		} catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	public class AsyncGridItemLoader extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			Object Result = null;

			try {
				ProfileListObject tmpData = new ProfileListObject();
				_LoadedLocation = CommonBase.GetLocation(true);

				// -99 signals that no location is available yet
				if (_LoadedLocation == null) {
					Result = -99;
				} else {
					// The profiles go into the shared CommonBase.FollowerData, not into the task
					// result; the result only marks success (true), failure (false) or a missing
					// location (-99).
					CommonBase.FollowerData = CommonBase.CurrentSync.FillProfilesList(false, 9, "follow", null, _ProfileId, true, true, false, false, tmpData,
							CommonBase.ProximityColumnCount);

					Result = true;
				}
			} catch (Exception e) {
				Log.e("Nearox -> Community", "Error: " + e.getMessage());
				Result = false;
			}
			return Result;
		}

		@Override
		protected void onPreExecute() {
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).HideActionBarProgressBar();
			}

			loading = true;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper) getActivity()).HideProgressBar();
				}

				// Checked before the result branch, so a missing payload with no profiles shows
				// flo_empty_no_image even on the -99 path.
				if ((CommonBase.FollowerData == null || CommonBase.FollowerData.ProfileCount == 0)
						&& (CommonBase.MyProfile.payload == null || CommonBase.MyProfile.payload.equals(""))) {
					((FrameLayout) _View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.VISIBLE);
				}

				// The Integer check guards the cast, because result can also be a Boolean.
				if (result != null && result.getClass().equals(Integer.class) && ((Integer) result) == -99) {
					// loading is cleared so that LoadItems can run again once Homebase returns
					// RESULT_OK.
					loading = false;
					if (waitingForHomebase == false) {
						waitingForHomebase = true;

						Intent myIntent = new Intent(getActivity(), Homebase.class);
						startActivityForResult(myIntent, ACTION_HOMEBASE);
					}
				} else {
					// A false result from a failed fill also takes this branch and redraws with
					// whatever FollowerData holds.
					userAdapter.notifyDataSetChanged();
					list_pull.onRefreshComplete();

					loading = false;

					// For example, zero profiles with a payload and settingShowVisitors "false"
					// shows flo_disabled. With the setting "true" or absent it shows flo_empty.
					// Zero profiles without a payload shows flo_empty_no_image, and any profiles
					// hide all three panels.
					if (CommonBase.FollowerData.ProfileCount == 0) {
						if (CommonBase.MyProfile.payload == null || CommonBase.MyProfile.payload.equals("")) {
							((FrameLayout) _View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.VISIBLE);
							((FrameLayout) _View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
							((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
						} else {
							if (CommonBase.Settings_2 != null && CommonBase.Settings_2.get("settingShowVisitors") != null
									&& !CommonBase.Settings_2.get("settingShowVisitors").toString().equals("true")) {
								((FrameLayout) _View.findViewById(R.id.flo_disabled)).setVisibility(View.VISIBLE);
								// Returning here leaves rightProgressBar as it was.
								return;
							} else {
								((FrameLayout) _View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
								((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
								((FrameLayout) _View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.GONE);
							}
						}
					} else {
						((FrameLayout) _View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
						((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
						((FrameLayout) _View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.GONE);
					}

					((ProgressBar) _View.findViewById(R.id.rightProgressBar)).setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				CommonBase.DebugLog("Visitors", e);
			}
		}
	}

}
