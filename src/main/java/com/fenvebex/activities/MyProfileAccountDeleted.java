/*
 * Shows a fixed account-deleted screen that the user cannot leave with device keys; CommonBase
 * lifecycle hooks run on create, resume and pause.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

public class MyProfileAccountDeleted extends BaseActivity {

	private Activity ActivityInstance = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myprofileaccountdeleted);
		ActivityInstance = this;
		CommonBase.CheckRestart(this);
	}

	/**
	 * Returning true for every key without calling super skips default handling, so back does not
	 * finish the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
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
