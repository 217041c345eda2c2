/*
 * Stand-in for Google Cloud Messaging's GCMRegistrar, which can't be had here: a registration is
 * asked for and remembered, but no registration id is ever issued.
 */
package com.google.android.gcm;

import android.content.Context;

public class GCMRegistrar {

	static String[] pendingSenders;

	public static void checkDevice(Context context) {
		if (context == null)
			throw new UnsupportedOperationException("No device");
	}

	public static void checkManifest(Context context) {
		if (context.getPackageName() == null)
			throw new IllegalStateException("No package");
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
		pendingSenders = senderIds;
	}

	public static void onDestroy(Context context) {
		pendingSenders = null;
	}
}
