/*
 * Stand-in for the Facebook SDK 3 lifecycle helper: it makes the active session and keeps the
 * activity's callback on it while the activity is in front.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	/**
	 * Unlike the SDK, nothing is restored from saved state or a cached token; the new session
	 * starts in CREATED.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null || Session.getActiveSession().isClosed())
			Session.setActiveSession(new Session());
	}

	public void onResume() {
		Session.getActiveSession().addCallback(callback);
	}

	public void onPause() {
		Session.getActiveSession().removeCallback(callback);
	}

	/** Login never leaves the app here, so no activity result belongs to the session. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** The session lives in memory only, so there is nothing to save. */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		onPause();
	}
}
