/*
 * Shows the user's selectable statuses as tappable rows and lets the user change the current one.
 * On first show, AsyncStatusLoader fetches the list from NearoxApi.GetStatus in the background.
 * Back on the UI thread it adds one row per status into llo_statuses inside the inflated layout,
 * so onCreateView must have run first. Tapping a row passes that row's status map to
 * AsyncSetStatus, which sends the id, records it in CommonBase.MyProfile.status_id on success and
 * then switches the host to the online community users list. Both tasks show and hide the host's
 * progress bar only when the host activity's class is exactly SlidingWrapper; a subclass does not
 * count.
 */
package com.fenvebex.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyStatus extends BaseFragment {
	final static String ARG_POSITION = "position";
	int mCurrentPosition = -1;
	private View _View = null;
	/**
	 * Raw status list written by the plain thread in onFirstShow; each element is used as a map
	 * keyed by "StatusName".
	 */
	private ArrayList _Statuse = null;

	public MyStatus() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only a saved position is restored here; without saved state mCurrentPosition keeps -1.
		if (savedInstanceState != null) {
			mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
		}

		this._View = inflater.inflate(R.layout.mystatus, container, false);

		return _View;
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {

	}

	@Override
	public void onFirstShow() {
		// The loader task builds the visible rows; besides this call, only the retry row starts it
		// again.
		AsyncStatusLoader _AsyncInterestsLoader = new AsyncStatusLoader();
		_AsyncInterestsLoader.execute();

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					_Statuse = NearoxApi.GetStatus();

					ArrayList<CharSequence> _DisplayItems = new ArrayList<CharSequence>();

					for (Object oData : _Statuse) {
						_DisplayItems.add(((HashMap<String, Object>) oData).get("StatusName").toString());
					}
					return;

				} catch (Exception e) {
					CommonBase.DebugLog(null, e);
				}
			}
		});
		thread.start();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public ActionBarSettings GetActionBarSettings() {
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.settings_status));
	}

	/**
	 * Expects exactly one argument, a status map holding "StatusId". doInBackground returns true
	 * only when NearoxApi.SetStatus reports success, and false for a failed call or any exception,
	 * including a missing key.
	 */
	public class AsyncSetStatus extends AsyncTask {

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				HashMap<String, Object> _Status = (HashMap<String, Object>) arg0[0];

				if (NearoxApi.SetStatus(_Status.get("StatusId").toString())) {
					// The local profile changes only after SetStatus returned true, so a rejected
					// change leaves the stored status id as it was.
					CommonBase.MyProfile.status_id = _Status.get("StatusId").toString();
					return true;
				}
			} catch (Exception e) {
				CommonBase.DebugLog("MyStatus", e);
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}

		@Override
		protected void onPostExecute(Object result) {

			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).HideProgressBar();
			}

			// The result is not examined: whether or not the change succeeded, the host loads
			// CommunityUsers with filter "online", and the rows on this screen are not redrawn.
			HashMap<String, Object> _Args = new HashMap<String, Object>();
			_Args.put("filter", "online");

			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).LoadContent("CommunityUsers", _Args);
			}
		}
	}

	public class AsyncStatusLoader extends AsyncTask {

		@Override
		protected Object doInBackground(Object... arg0) {
			// This stays null when the request throws. onPostExecute then shows a row that retries
			// the load when tapped.
			ArrayList _Interests = null;
			try {
				_Interests = NearoxApi.GetStatus();

			} catch (Exception e) {
				Log.e("Nearox -> AsyncInterestsLoader", "Error: " + e.getMessage());
			}
			return _Interests;
		}

		@Override
		protected void onPreExecute() {

			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}

		}

		@Override
		protected void onPostExecute(Object result) {

			try {

				// result is the list returned by doInBackground, or null after a failed request.
				ArrayList _Interests = (ArrayList) result;

				LinearLayout llo_statuses = (LinearLayout) _View.findViewById(R.id.llo_statuses);

				// After adding the error row, _Interests is replaced by an empty list, so the loop
				// below runs zero times and the progress bar is still hidden at the end.
				if (_Interests == null) {
					TextView txv_error = new TTFTextView(_View.getContext());
					txv_error.setText("Could not load statuses. Tap to retry.");
					txv_error.setTextColor(Color.BLACK);
					txv_error.setTextSize(18);
					txv_error.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							((ViewGroup) v.getParent()).removeView(v);
							// The retry row removes itself before a fresh loader starts, so
							// repeated failures show only one error row at a time.
							new AsyncStatusLoader().execute();
						}
					});
					llo_statuses.addView(txv_error);
					_Interests = new ArrayList();
				}

				for (Object oStatus : _Interests) {
					final HashMap<String, Object> _Status = (HashMap<String, Object>) oStatus;

					LinearLayout.LayoutParams flp_inner_box = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT);
					// The one-pixel bottom margin leaves a thin gap between consecutive rows.
					flp_inner_box.setMargins(0, 0, 0, 1);

					FrameLayout flo_inner_box = new FrameLayout(_View.getContext());
					flo_inner_box.setLayoutParams(flp_inner_box);
					flo_inner_box.setBackgroundResource(R.drawable.graygradient);
					// The status map rides on the view tag, so the click handler sends the status
					// of exactly the row that was tapped.
					flo_inner_box.setTag(_Status);
					flo_inner_box.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							AsyncSetStatus a = new AsyncSetStatus();
							a.execute(v.getTag());
						}
					});

					LinearLayout.LayoutParams llp_row = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					llp_row.gravity = Gravity.CENTER_VERTICAL;

					LinearLayout llo_row = new LinearLayout(_View.getContext());
					llo_row.setOrientation(LinearLayout.HORIZONTAL);
					llo_row.setPadding(5, 0, 5, 0);
					// With weightSum 1 and the text's weight of 1, the text takes all width left
					// after the check image, which pushes the image to the right edge.
					llo_row.setWeightSum(1);
					llo_row.setLayoutParams(llp_row);

					LinearLayout.LayoutParams llp_txv_row = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					llp_txv_row.gravity = Gravity.CENTER_VERTICAL;
					llp_txv_row.weight = 1;

					TextView txv_row = new TTFTextView(_View.getContext());
					txv_row.setLayoutParams(llp_txv_row);
					txv_row.setText(_Status.get("StatusName").toString());
					txv_row.setTextColor(Color.BLACK);
					txv_row.setTextSize(18);

					LinearLayout.LayoutParams llp_img_checked = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					llp_img_checked.gravity = Gravity.CENTER_VERTICAL;
					llp_img_checked.setMargins(5, 5, 5, 5);

					ImageView img_checked = new ImageView(_View.getContext());
					img_checked.setLayoutParams(llp_img_checked);
					img_checked.setImageResource(R.drawable.login_check);
					img_checked.setId(1);

					// Only the currently selected status shows the check mark
					if (!CommonBase.MyProfile.status_id.equals(_Status.get("StatusId").toString())) {
						img_checked.setVisibility(View.INVISIBLE);
					}

					llo_row.addView(txv_row);
					llo_row.addView(img_checked);

					flo_inner_box.addView(llo_row);

					llo_statuses.addView(flo_inner_box);
				}
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}

			// This runs after the try block, so the progress bar is hidden even when building the
			// rows throws.
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).HideProgressBar();
			}
		}
	}
}
