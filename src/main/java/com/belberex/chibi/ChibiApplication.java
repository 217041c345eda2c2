/*
 * Reads the display size, screen size class and device kind once at start, and loads the shared
 * font before any activity opens.
 */
package com.belberex.chibi;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.zenrodor.util.MiscUtils;

/**
 * The start: fills AppSettings before the store reads it.
 */
public class ChibiApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppSettings.context = this;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		AppSettings.screenWidth = metrics.widthPixels;
		AppSettings.screenHeight = metrics.heightPixels;
		// True for large and xlarge screens, whose size bits in screenLayout compare at or above
		// LARGE.
		AppSettings.isTab = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		// Chooses between the Amazon and the Android in-app purchase activities.
		AppSettings.isKindle = MiscUtils.isKindleFire();
		AppSettings.fontVolk = Typeface.createFromAsset(getAssets(), "fonts/volk.ttf");
		AppSettings.backLayout = new FrameLayout.LayoutParams(AppSettings.screenWidth, AppSettings.screenHeight);
	}
}
