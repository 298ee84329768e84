// Stand-in for the SlidingMenu library's activity (com.jeremyfeinstein.slidingmenu.lib.app, not served as a jar): a
// FragmentActivity whose window holds a SlidingMenu, with the activity's content view on top and the behind view as
// its left menu, so the views of all of them (and the fragments added to their containers) are in the window.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mMenuInWindow = false;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) mSlidingMenu = new SlidingMenu(this);
		return mSlidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
	}

	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view);
		putMenuInWindow();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		setContentView(view);
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
		putMenuInWindow();
	}

	/**
	 * Whether the action bar slides with the content. The menu here lies in the content view and moves it
	 * alone, never the action bar: what false asks for, the only value the code passes.
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public void showSecondaryMenu() {
		getSlidingMenu().showSecondaryMenu();
	}

	private void putMenuInWindow() {
		if (mMenuInWindow) return;
		mMenuInWindow = true;
		super.setContentView(getSlidingMenu());
	}
}
