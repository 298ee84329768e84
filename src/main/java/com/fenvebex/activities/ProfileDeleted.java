/*
 * Hosts the deleted-profile fragment directly in the window's content area, with no layout of its
 * own, and reports resume and pause to CommonBase like the other screens.
 */
package com.fenvebex.activities;

import android.os.Bundle;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;

/**
 * Opened by ProfileHost for a deleted profile; shows the ProfileDeleted fragment. Back closes it.
 */
public class ProfileDeleted extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonBase.CheckRestart(this);

		try {
			// Only on a fresh start: after recreation the fragment manager restores the fragment
			// itself, and adding it again would stack a second copy.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, new com.fenvebex.fragments.ProfileDeleted()).commit();
			}
		} catch (Exception e) {
			CommonBase.DebugLog("ProfileDeleted", e);
		}
	}

	@Override
	protected void onResume() {
		CommonBase.HandleResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}
}
