// Stand-in for the Facebook SDK 3's Session (com.facebook, not served as a jar). Facebook sign-in is not rebuilt: no
// session opens by itself, and a login (openForRead, openActiveSession) ends as CLOSED_LOGIN_FAILED unless a test has
// supplied the account it should report (setTestAccount). A session also opens with a token the app kept (open).
// Callbacks hear every change of state.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private List<String> mPermissions = new ArrayList<String>();
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final List<String> mPermissions;

		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
			mPermissions = permissions;
		}
	}

	private static final String SAVED_STATE = "com.facebook.Session.state";
	private static final String SAVED_TOKEN = "com.facebook.Session.token";
	private static final String SAVED_PERMISSIONS = "com.facebook.Session.permissions";

	private static Session sActiveSession;
	private static JSONObject sTestUser;
	private static String sTestToken;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState = SessionState.CREATED;
	private AccessToken mToken;

	public Session(Context context) {
	}

	/**
	 * For tests only: the account that a login reports from now on (its id, name and further properties such as
	 * "email") and the token it opens with; a null id takes it back, so that logins fail again.
	 */
	public static void setTestAccount(String id, String name, Map<String, Object> properties, String accessToken) {
		if (id == null) {
			sTestUser = null;
			sTestToken = null;
			return;
		}
		sTestUser = properties != null ? new JSONObject(properties) : new JSONObject();
		try {
			sTestUser.put("id", id);
			sTestUser.put("name", name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		sTestToken = accessToken;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/** Makes a new session the active one and, if a login may be shown, logs in with it. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI) session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/** Rebuilds a session that saveSession wrote into the bundle, or returns null. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.containsKey(SAVED_STATE)) return null;
		Session session = new Session(context);
		session.mState = SessionState.valueOf(bundle.getString(SAVED_STATE));
		if (bundle.getString(SAVED_TOKEN) != null) session.mToken = new AccessToken(bundle.getString(SAVED_TOKEN), bundle.getStringArrayList(SAVED_PERMISSIONS));
		if (callback != null) session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null) return;
		bundle.putString(SAVED_STATE, session.mState.name());
		bundle.putString(SAVED_TOKEN, session.getAccessToken());
		bundle.putStringArrayList(SAVED_PERMISSIONS, new ArrayList<String>(session.getPermissions()));
	}

	public final SessionState getState() {
		return mState;
	}

	public final boolean isOpened() {
		return mState.isOpened();
	}

	public final boolean isClosed() {
		return mState.isClosed();
	}

	public final String getAccessToken() {
		return mToken != null ? mToken.getToken() : null;
	}

	public final List<String> getPermissions() {
		return mToken != null ? Collections.unmodifiableList(mToken.getPermissions()) : Collections.<String>emptyList();
	}

	public final void addCallback(StatusCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) mCallbacks.add(callback);
	}

	public final void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	/** Opens the session with a token the app kept from an earlier sign-in. */
	public final void open(AccessToken accessToken, StatusCallback callback) {
		addCallback(callback);
		mToken = accessToken;
		setState(SessionState.OPENED, null);
	}

	/** Logs in: no login screen is rebuilt, so the login ends at once, and succeeds only with a test's account. */
	public final void openForRead(final OpenRequest request) {
		addCallback(request.mCallback);
		setState(SessionState.OPENING, null);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sTestUser != null) {
					mToken = new AccessToken(sTestToken, request.mPermissions);
					setState(SessionState.OPENED, null);
				}
				else {
					setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook login not completed"));
				}
			}
		});
	}

	/** Asks for more permissions; only a session opened with a test's account gets them. */
	public final void requestNewPublishPermissions(final NewPermissionsRequest request) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getTestUser() != null) {
					List<String> permissions = new ArrayList<String>(mToken.getPermissions());
					permissions.addAll(request.mPermissions);
					mToken = new AccessToken(mToken.getToken(), permissions);
					setState(SessionState.OPENED_TOKEN_UPDATED, null);
				}
				else {
					setState(mState, new Exception("Facebook permissions not granted"));
				}
			}
		});
	}

	/** No login screen runs, so no activity result belongs to the session. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void closeAndClearTokenInformation() {
		mToken = null;
		setState(SessionState.CLOSED, null);
	}

	/** The test's account, when this session is open with its token. */
	JSONObject getTestUser() {
		return isOpened() && sTestUser != null && getAccessToken() != null && getAccessToken().equals(sTestToken) ? sTestUser : null;
	}

	private void setState(SessionState state, Exception exception) {
		mState = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) callback.call(this, state, exception);
	}
}
