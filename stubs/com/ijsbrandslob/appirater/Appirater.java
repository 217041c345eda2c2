/*
 * Replacement for the Appirater rating prompt: counts launches and returns to the foreground and,
 * once enough uses and days have passed, offers to rate the app now, later or never. The answer
 * is remembered.
 */
package com.ijsbrandslob.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class Appirater {

	public static final int USES_UNTIL_PROMPT = 15;
	public static final long DAYS_UNTIL_PROMPT = 3;

	final Activity activity;
	final SharedPreferences prefs;

	public Appirater(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences("appirater", 0);
		if (prefs.getLong("firstUse", 0) == 0)
			prefs.edit().putLong("firstUse", System.currentTimeMillis()).commit();
	}

	public void appLaunched(boolean canPromptForRating) {
		countUse(canPromptForRating);
	}

	public void appEnteredForeground(boolean canPromptForRating) {
		countUse(canPromptForRating);
	}

	private void countUse(boolean canPrompt) {
		if (prefs.getBoolean("rated", false) || prefs.getBoolean("declined", false))
			return;
		int uses = prefs.getInt("uses", 0) + 1;
		prefs.edit().putInt("uses", uses).commit();
		long days = (System.currentTimeMillis() - prefs.getLong("firstUse", 0)) / (24L * 60 * 60 * 1000);
		if (canPrompt && uses >= USES_UNTIL_PROMPT && days >= DAYS_UNTIL_PROMPT && !activity.isFinishing())
			showRatingAlert();
	}

	void showRatingAlert() {
		new AlertDialog.Builder(activity)
				.setTitle("Rate this app")
				.setMessage("If you enjoy it, would you mind taking a moment to rate it?")
				.setPositiveButton("Rate it now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("rated", true).commit();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							prefs.edit().putBoolean("rated", false).commit();
						}
					}
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt("uses", 0).putLong("firstUse", System.currentTimeMillis()).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("declined", true).commit();
					}
				})
				.create().show();
	}
}
