// Stand-in for the Facebook SDK 3's AccessToken (com.facebook, not served as a jar): a token string and its permissions.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AccessToken {

	private final String mToken;
	private final List<String> mPermissions;

	AccessToken(String token, List<String> permissions) {
		mToken = token;
		mPermissions = permissions != null ? new ArrayList<String>(permissions) : new ArrayList<String>();
	}

	/** A token the app kept from an earlier sign-in; the stand-in tracks no expiry, refresh or source. */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, permissions);
	}

	String getToken() {
		return mToken;
	}

	List<String> getPermissions() {
		return mPermissions;
	}
}
