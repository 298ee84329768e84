/*
 * Shows the profiles of the "matching" list as profile tiles in a pull-to-refresh list. LoadItems
 * runs on first show, on every later show and on each pull. For a user without Prime it shows the
 * trial panel and stops; otherwise it starts AsyncGridItemLoader, guarded by the loading flag. The
 * task fetches the list off the main thread into _Profiles, and onPostExecute hands it to the
 * adapter and shows or hides the empty panel. LoadItems reads the views set up in onCreateView.
 */
package com.fenvebex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

/**
 * Lists the hits: the profiles that liked me back ("matching"), reloaded by pull-to-refresh.
 * As on the hits tab of CommunityUsers, the list is for Prime only; without it a Prime panel
 * is shown and nothing is loaded.
 */
public class MatchMeResults extends BaseFragment {
	private View _View;
	private ProximityGridAdapter userAdapter;
	private PullToRefreshListView list_pull;
	private ListView list_main;
	private ProfileListObject _Profiles;
	private boolean loading = false;

	@Override
	public void onShow() {
		// Each show reloads, so returning to the screen refreshes the hits.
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
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.lbl_hits));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this._View = inflater.inflate(R.layout.matchmeresults, container, false);

		try {
			FrameLayout flo_getprime_hits = (FrameLayout) _View.findViewById(R.id.flo_getprime_hits);
			flo_getprime_hits.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a host whose class is exactly SlidingWrapper opens the Goodies screen;
					// with any other host the click does nothing.
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).LoadContent("Goodies");
				}
			});

			userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount,
					ProximityGridAdapter.LOCALLIST);

			list_pull = (PullToRefreshListView) _View.findViewById(R.id.profileslistview);
			list_pull.setShowIndicator(false);
			list_main = list_pull.getRefreshableView();
			// Lets the tiles inside a row take focus before the row itself.
			list_main.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
			list_main.setAdapter(userAdapter);

			list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					// A pull that arrives while a load is running returns at the loading check,
					// and the running task still ends the spinner when it finishes.
					LoadItems();
				}
			});
		} catch (Exception e) {
			CommonBase.DebugLog("MatchMeResults", e);
		}

		return _View;
	}

	private void LoadItems() {
		try {
			if (!CommonBase.HasPrime()) {
				((FrameLayout) _View.findViewById(R.id.flo_trial_hits)).setVisibility(View.VISIBLE);
				// Ends the pull spinner here too, since no task will be started to end it.
				list_pull.onRefreshComplete();
				return;
			}
			((FrameLayout) _View.findViewById(R.id.flo_trial_hits)).setVisibility(View.GONE);

			if (loading)
				return;

			// Cleared only in onPostExecute, so a second call while loading returns early
			loading = true;

			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).ShowActionBarProgressBar();
			}

			CommonBase.DebugLog("Nearox -> MatchMeResults", "LoadItems");

			AsyncGridItemLoader _GridItemLoader = new AsyncGridItemLoader();
			_GridItemLoader.execute();
		} catch (Exception e) {
			CommonBase.DebugLog("MatchMeResults", e);
		}
	}

	public class AsyncGridItemLoader extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... arg0) {
			Boolean b = false;
			try {
				// Each load replaces the whole list; size and filter as in CommunityUsers' hit count
				ProfileListObject tmpData = new ProfileListObject();
				// _Profiles is written here, off the main thread, and is read only in
				// onPostExecute, after the task has finished.
				tmpData = CommonBase.CurrentSync.FillProfilesList(false, 500, "matching", null, null, false, true, false, false, tmpData,
						CommonBase.ProximityColumnCount);
				if (tmpData != null) {
					_Profiles = tmpData;
					b = true;
				}
			} catch (Exception e) {
				Log.e("Nearox -> MatchMeResults", "Error: " + e.getMessage());
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper) getActivity()).HideActionBarProgressBar();
				}

				loading = false;
				// Stops the pull spinner whether or not the load succeeded.
				list_pull.onRefreshComplete();

				// A failed load keeps the list shown before
				if (_Profiles != null) {
					userAdapter.SetLocalList(_Profiles);
					userAdapter.notifyDataSetChanged();
				}

				// After a failure _Profiles still holds the previous list, so the empty panel
				// follows that list. It shows only when nothing has loaded yet or the list has no
				// profiles.
				if (_Profiles == null || _Profiles.ProfileCount == 0) {
					((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
				} else {
					((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				CommonBase.DebugLog("MatchMeResults", e);
			}
		}
	}

}
