/*
 * Has no screen of its own: it sends the file as a JPEG share to the Twitter app and finishes at
 * once, whether or not that app opened.
 */
package com.belberex.chibi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

/**
 * Hands the picture in the "file" extra to the Twitter app, then closes.
 */
public class TwitterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File file = (File) getIntent().getSerializableExtra("file");

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("image/jpeg");
		i.setPackage("com.twitter.android");
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			// When the Twitter app is not installed, startActivity throws and a short message
			// appears instead.
			Toast.makeText(this, getResources().getString(AppSettings.getIDString("STR_TWITTER_ERROR")), Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
