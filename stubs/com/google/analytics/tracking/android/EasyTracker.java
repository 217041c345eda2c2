/*
 * Stand-in for Google Analytics v2's EasyTracker, which can't be had here: it keeps the activity
 * starts and stops in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	/**
	 * Not in the library: "start " or "stop " plus the activity's simple name, in call order.
	 */
	public final List<String> screens = new ArrayList<String>();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
		screens.add("start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		screens.add("stop " + activity.getClass().getSimpleName());
	}

	/** Nothing is sent, so there is nothing to dispatch. */
	public void dispatch() {
	}
}
