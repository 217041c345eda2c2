/*
 * Opens a Studio screen on the sample character ava before each test and gives tests helpers that
 * act like a user: picking a photo through the gallery request, stepping on with next, touching
 * views and reading menu labels. open builds a Store, unzips the ava pack into the data root, and
 * only then starts Studio. Each helper that changes the screen ends by idling the main looper and
 * calling fixtures.finish, so a test reads views after the queued work has run.
 */
package com.belberex.chibi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrodor.util.Decompress;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

/** A studio opened on the downloaded sample pack "ava", with the helpers that drive it. */
abstract class StudioFixture {

	Fixtures fixtures;
	Studio studio;

	@Before
	public void open() throws Exception {
		fixtures = new Fixtures();
		// Both characters go into the db before the Store activity is built, so Store starts with
		// them in place.
		Fixtures.db(Fixtures.chibi("friends", "ava", 1, 1, 1), Fixtures.chibi("friends", "ben", 2, 1, 1));
		Store store = Robolectric.buildActivity(Store.class).setup().get();
		fixtures.finish();
		// The pack is unzipped into dataRoot/v1_ava/, with a slash added to the target path,
		// before loadPositions is called.
		new Decompress(new File(fixtures.folder, "ava.zip").getPath(), new File(AppSettings.dataRoot, "v1_ava").getPath() + "/", null, 0).unzip();
		store.loadPositions();
		// a visit past the third: Studio no longer shows the swipe tip
		store.getSharedPreferences("chibiPrefs", 0).edit().putInt("tipsView", 3).commit();
		studio = Robolectric.buildActivity(Studio.class, new Intent().putExtra("chibi", "ava")).setup().get();
		// Idling 2 s runs whatever Studio queued on the main looper for that long after set-up.
		idle(Duration.ofSeconds(2));
	}

	@After
	public void stop() {
		fixtures.close();
	}

	void idle(Duration time) {
		// idleFor moves the paused main looper's clock on by time and runs every task due within
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		fixtures.finish();
	}

	View view(String id) {
		return studio.findViewById(AppSettings.getID(id));
	}

	static String text(LinearLayout menu, int i) {
		return ((TextView) menu.getChildAt(i).findViewById(AppSettings.getID("m_text"))).getText().toString();
	}

	static void touch(View view, int action, float x) {
		// One pointer at (x, 100), down time 0 and event time now; only x varies, which is all the
		// swipes in StudioTest need.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
	}

	/** A picked photo: a real JPEG, with EXIF orientation 6 when turned is set. */
	File photo(boolean turned) throws Exception {
		File jpeg = new File(fixtures.folder, "photo.jpg");
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "jpg", jpeg);
		if (!turned)
			return jpeg;
		// EXIF orientation 6 asks a reader to turn the 40×20 picture a quarter clockwise, so one
		// that honours it shows 20×40.
		org.apache.sanselan.formats.tiff.write.TiffOutputSet exif = new org.apache.sanselan.formats.tiff.write.TiffOutputSet();
		exif.getOrCreateRootDirectory().add(org.apache.sanselan.formats.tiff.write.TiffOutputField.create(
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_ORIENTATION, exif.byteOrder, Integer.valueOf(6)));
		File turnedJpeg = new File(fixtures.folder, "turned.jpg");
		java.io.OutputStream out = new java.io.FileOutputStream(turnedJpeg);
		new org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter().updateExifMetadataLossless(jpeg, out, exif);
		out.close();
		return turnedJpeg;
	}

	void pick(File file) {
		pick(Uri.fromFile(file));
	}

	void pick(Uri picked) {
		view("bt_pick_lib").performClick();
		// The click must start an ACTION_PICK request for a result; the answer carries the picked
		// uri as its data.
		Intent request = shadowOf(studio).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		shadowOf(studio).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
		idle(Duration.ofSeconds(1));
	}

	void next() {
		// Only a down touch is sent, so next is driven by ACTION_DOWN rather than by a click.
		touch(view("bt_next"), MotionEvent.ACTION_DOWN, 0);
		idle(Duration.ofSeconds(1));
	}

	void toFinal() throws Exception {
		pick(photo(false));
		next();
		next();
	}
}
