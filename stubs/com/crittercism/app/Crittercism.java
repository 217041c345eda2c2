/*
 * Stand-in for the Crittercism crash reporter, which can't be had here: init keeps the app id and
 * reports nothing.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

	static String appId;

	public static void init(Context context, String id) {
		appId = id;
	}
}
