// Stand-in for the Facebook SDK 3's Request (com.facebook, not served as a jar). The Graph API is not rebuilt: a
// request completes with an error, except "me" on a session opened with a test's account (Session.setTestAccount),
// which answers that account. Nothing is sent anywhere.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Callback mCallback;

	/**
	 * The parameters and HTTP method are dropped here, unlike the SDK's Request, which sends them
	 * with its Graph call.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static RequestAsyncTask executeMeRequestAsync(Session session, GraphUserCallback callback) {
		return newMeRequest(session, callback).executeAsync();
	}

	public final RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	Response execute() {
		if (mSession == null || !mSession.isOpened()) return new Response(null, new FacebookRequestError("Session is not open"));
		JSONObject user = mSession.getTestUser();
		if ("me".equals(mGraphPath) && user != null) return new Response(new User(user), null);
		return new Response(null, new FacebookRequestError("Graph API not available"));
	}

	void complete(Response response) {
		if (mCallback != null) mCallback.onCompleted(response);
	}

	private static class User implements GraphUser {
		private final JSONObject mJson;

		User(JSONObject json) {
			mJson = json;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return mJson;
		}

		@Override
		public Object getProperty(String propertyName) {
			return mJson.opt(propertyName);
		}

		@Override
		public String getId() {
			return mJson.optString("id", null);
		}

		@Override
		public String getName() {
			return mJson.optString("name", null);
		}
	}
}
