/*
 * Stand-in for the Crittercism crash reporter, which can't be had here: init reports nothing.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

	public static void init(Context context, String id) {
	}
}
