// Stand-in for the Facebook SDK 3's GraphObject (com.facebook.model, not served as a jar): an object of the Graph API.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();

	Object getProperty(String propertyName);
}
