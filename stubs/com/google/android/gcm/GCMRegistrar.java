/*
 * Stand-in for Google Cloud Messaging's GCMRegistrar, which can't be had here: every device and
 * manifest passes the checks, a registration is asked for, and no registration id is ever issued.
 */
package com.google.android.gcm;

import android.content.Context;

public class GCMRegistrar {

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	/**
	 * Sends nothing, so no registration result ever arrives, unlike the library.
	 */
	public static void register(Context context, String... senderIds) {
	}

	public static void onDestroy(Context context) {
	}
}
