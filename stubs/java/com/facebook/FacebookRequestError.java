// Stand-in for the Facebook SDK 3's FacebookRequestError (com.facebook, not served as a jar): why a request failed.
package com.facebook;

public final class FacebookRequestError {

	private final String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
