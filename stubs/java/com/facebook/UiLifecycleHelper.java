// Stand-in for the Facebook SDK 3's UiLifecycleHelper (com.facebook, not served as a jar): keeps an active Session
// for the activity, attaches the activity's status callback to it while the activity is resumed, saves and restores
// the session with the activity's state, and hands activity results to the session and to a pending share dialog.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private final Activity mActivity;
	private final Session.StatusCallback mCallback;
	private FacebookDialog.PendingCall mPendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() != null) return;
		Session session = Session.restoreSession(mActivity, null, null, savedInstanceState);
		Session.setActiveSession(session != null ? session : new Session(mActivity));
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) session.addCallback(mCallback);
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) session.removeCallback(mCallback);
	}

	public void onDestroy() {
		mPendingCall = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) session.onActivityResult(mActivity, requestCode, resultCode, data);
		if (mPendingCall != null && mPendingCall.getRequestCode() == requestCode) mPendingCall = null;
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		mPendingCall = pendingCall;
	}
}
