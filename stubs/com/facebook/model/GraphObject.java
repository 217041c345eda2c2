/*
 * Stand-in for the Facebook SDK 3 Graph object: a JSON answer.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	/**
	 * The SDK's property accessors, such as getProperty and asMap, are absent.
	 */
	JSONObject getInnerJSONObject();
}
