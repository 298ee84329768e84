// Stand-in for the Facebook SDK 3's AccessTokenSource (com.facebook, not served as a jar): where a token came from.
// The code names the type only and passes null, so it holds no sources.
package com.facebook;

public enum AccessTokenSource {
}
