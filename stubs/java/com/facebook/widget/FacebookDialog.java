// Stand-in for the Facebook SDK 3's FacebookDialog (com.facebook.widget, not served as a jar): the share dialog hands
// the link (text), its name (subject) and picture (stream) to the installed Facebook app as a share intent.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class FacebookDialog {

	private static final int REQUEST_CODE = 0xface;
	private static final String FACEBOOK_APP = "com.facebook.katana";

	public static class PendingCall {
		private final int mRequestCode;

		PendingCall(int requestCode) {
			mRequestCode = requestCode;
		}

		public int getRequestCode() {
			return mRequestCode;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity mActivity;
		private String mName;
		private String mLink;
		private String mPicture;

		public ShareDialogBuilder(Activity activity) {
			mActivity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			mName = name;
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			mLink = link;
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			mPicture = picture;
			return this;
		}

		public FacebookDialog build() {
			Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_APP).setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, mLink);
			if (mName != null) intent.putExtra(Intent.EXTRA_SUBJECT, mName);
			if (mPicture != null) intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mPicture));
			return new FacebookDialog(mActivity, intent);
		}
	}

	private final Activity mActivity;
	private final Intent mIntent;

	private FacebookDialog(Activity activity, Intent intent) {
		mActivity = activity;
		mIntent = intent;
	}

	/** Opens the Facebook app's share screen; its result comes back to the activity under the call's request code. */
	public PendingCall present() {
		mActivity.startActivityForResult(mIntent, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}
}
