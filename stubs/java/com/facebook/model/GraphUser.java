// Stand-in for the Facebook SDK 3's GraphUser (com.facebook.model, not served as a jar): the Graph object of a user.
package com.facebook.model;

public interface GraphUser extends GraphObject {

	String getId();

	String getName();
}
