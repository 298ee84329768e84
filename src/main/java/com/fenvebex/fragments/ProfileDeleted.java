/*
 * Static screen that inflates R.layout.profiledeleted and shows it with the default action bar and
 * the nearby_add title; the show and hide callbacks do nothing.
 */
package com.fenvebex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.views.R;

public class ProfileDeleted extends BaseFragment {
	private View _View;

	public ProfileDeleted() {
	}

	@Override
	public void onShow() {

	}

	@Override
	public void onHide() {

	}

	/**
	 * Nothing is loaded, so the first show needs no work.
	 */
	public void onFirstShow() {
		return;
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_add));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this._View = inflater.inflate(R.layout.profiledeleted, container, false);

		return _View;
	}
}
