/*
 * Stand-in for the Facebook SDK 3 Graph user.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	/**
	 * Only id and name; the SDK's other user fields, such as getFirstName, are absent.
	 */
	String getName();
}
