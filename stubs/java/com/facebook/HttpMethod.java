// Stand-in for the Facebook SDK 3's HttpMethod (com.facebook, not served as a jar): the method of a Graph request.
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
