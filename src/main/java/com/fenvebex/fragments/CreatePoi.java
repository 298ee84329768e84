/*
 * Offers two tiles for adding a point of interest: one for an event and one for a location. Each
 * tile opens CreatePoiPosition with a mode extra of "event" or "location" and starts it for a
 * result. The request code is 2 for the event tile and 1 for the location tile, so the two
 * launches can be told apart when a result comes back.
 */
package com.fenvebex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvebex.activities.CreatePoiPosition;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.views.R;

public class CreatePoi extends BaseFragment {
	
	
	private View _View;
	
	
	/**
	 * Request codes passed to startActivityForResult; the values must stay distinct so a result
	 * can be matched to the tile that asked for it.
	 */
	private static final int ACTION_CREATE_LOC = 1;
	private static final int ACTION_CREATE_EV = 2;

	
	@Override
	public void onShow() {
		
	}

	@Override
	public void onHide() {
		
	}

	@Override
	public void onFirstShow() {
		
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_add));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this._View = inflater.inflate(R.layout.createpoi, container, false);
		
		
		
		
		FrameLayout flo_add_event = (FrameLayout)_View.findViewById(R.id.flo_add_event);
		flo_add_event.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(_View.getContext(),CreatePoiPosition.class);
				i.putExtra("mode", "event");
				startActivityForResult(i, ACTION_CREATE_EV);
			}
		});
		
		
		
		FrameLayout flo_add_location = (FrameLayout)_View.findViewById(R.id.flo_add_location);
		flo_add_location.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(_View.getContext(),CreatePoiPosition.class);
				i.putExtra("mode", "location");
				startActivityForResult(i, ACTION_CREATE_LOC);
			}
		});
		
		
		return this._View;
	}



}
