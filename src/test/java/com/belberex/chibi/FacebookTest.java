/*
 * Robolectric tests of FBMain reached from the studio; fixtures, studio, view and toFinal come
 * from StudioFixture. serveGraph writes Graph replies as JSON files in the served folder and
 * points both Graph URLs at the local server. Each test logs in through logIn, then walks friends,
 * albums, photos and preview, or posts an image or a video, checking the dialog each outcome
 * shows.
 */
package com.belberex.chibi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.Settings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrodor.fb.FBMain;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends StudioFixture {

	FBMain fb;

	void graph(String path, String json) throws Exception {
		// The reply for a Graph path is the file graph/<path>.json, e.g. me/friends gives
		// graph/me/friends.json; deleting one makes that request fail.
		FileUtils.writeStringToFile(new File(fixtures.folder, "graph/" + path + ".json"), json, "UTF-8");
	}

	void serveGraph() throws Exception {
		// FBMain and the SDK settings each keep a Graph URL, so both are pointed at the local
		// server.
		FBMain.graphUrl = Settings.graphUrl = fixtures.server.getUrl() + "graph/";
		graph("me", "{\"id\":\"1\",\"name\":\"Ann\"}");
		// Friends arrive unsorted, Cid before Bob.
		graph("me/friends", "{\"data\":[{\"id\":\"3\",\"name\":\"Cid\"},{\"id\":\"2\",\"name\":\"Bob\"}]}");
		// Only Bob, id 2, gets a profile picture file.
		FileUtils.copyFile(new File("src/main/res/drawable-nodpi/select_more_a.png"), new File(fixtures.folder, "graph/2/picture"));
		// Album Empty has no count; aFriendsPhotoBecomesTheFace expects the list to show Holiday
		// alone.
		graph("2/albums", "{\"data\":[{\"id\":\"20\",\"name\":\"Holiday\",\"count\":1,\"updated_time\":\"2013-05-01T10:00:00+0000\"},"
				+ "{\"id\":\"21\",\"name\":\"Empty\",\"updated_time\":\"2013-05-02T10:00:00+0000\"}]}");
		String picture = fixtures.server.getUrl() + "images/face.png";
		FileUtils.copyFile(new File("src/main/res/drawable-nodpi/question.png"), new File(fixtures.folder, "images/face.png"));
		// The thumbnail file exists now, but the full-size source file is written only later in
		// aFriendsPhotoBecomesTheFace.
		graph("20/photos", "{\"data\":[{\"id\":\"200\",\"picture\":\"" + picture + "\",\"source\":\"" + fixtures.server.getUrl() + "images/full.png"
				+ "\",\"created_time\":\"2013-05-01T10:00:00+0000\"}]}");
	}

	@After
	public void logOut() {
		// Clears the shared image loader, session and user so nothing carries into the next test.
		ImageLoader.getInstance().destroy();
		Session.setActiveSession(null);
		FBMain.user = null;
	}

	/** Opens the Facebook screen the studio started, and logs in. */
	void logIn(Intent started) {
		assertEquals(FBMain.class.getName(), started.getComponent().getClassName());
		fb = Robolectric.buildActivity(FBMain.class, started).setup().get();
		assertEquals(View.VISIBLE, fbView("btLogin").getVisibility());
		fbView("btLogin").performClick();
		// Runs the login's background work and what it posts; afterwards the logout button must be
		// visible.
		fixtures.finish();
		assertEquals(View.VISIBLE, fbView("btLogout").getVisibility());
	}

	View fbView(String id) {
		return fb.findViewById(FBMain.getID(id));
	}

	boolean shown(String fragment) {
		Fragment f = fb.getSupportFragmentManager().findFragmentById(FBMain.getID(fragment));
		// A fragment id with no fragment throws NullPointerException here.
		return !f.isHidden();
	}

	/** Waits, a few seconds at most, until the view shows a loaded picture rather than its stub. */
	static void awaitPicture(ImageView view, int stub) throws InterruptedException {
		// 250 passes of 20 ms give about five seconds; each pass idles the main looper so the
		// loader's posted display runs.
		for (int i = 0; i < 250 && !showsPicture(view, stub); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(showsPicture(view, stub));
	}

	static boolean showsPicture(ImageView view, int stub) {
		// A drawable still made from the stub resource counts as not loaded; a drawable that isn't
		// a BitmapDrawable throws.
		return ((BitmapDrawable) view.getDrawable()).getBitmap() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != stub;
	}

	void pickFromFacebook() {
		view("bt_pick_fb").performClick();
		logIn(shadowOf(studio).getNextStartedActivity());
	}

	@Test
	public void aFriendsPhotoBecomesTheFace() throws Exception {
		serveGraph();
		pickFromFacebook();
		assertTrue(shown("ffriends"));
		ListView friends = (ListView) fb.findViewById(android.R.id.list);
		assertEquals(6, friends.getAdapter().getCount());
		assertEquals("#", ((TextView) friends.getAdapter().getView(0, null, friends)).getText().toString());
		View bob = friends.getAdapter().getView(3, null, friends);
		assertEquals("Bob", ((TextView) bob.findViewById(FBMain.getID("row_name"))).getText().toString());
		// Bob's row swaps its fbnofriend stub for the picture served at graph/2/picture.
		awaitPicture((ImageView) bob.findViewById(FBMain.getID("row_ico")), R.drawable.fbnofriend);

		// with no connection to the Graph server the albums say so
		Settings.graphUrl = "no-server/";
		// Item 3 is Bob; finish runs the album request against the unreachable host.
		friends.performItemClick(null, 3, 0);
		fixtures.finish();
		BillingTest.assertDialogSays("FB_SERVER_ERROR");
		// Restoring the local server lets the same click open Bob's albums.
		Settings.graphUrl = FBMain.graphUrl;
		friends.performItemClick(null, 3, 0);
		fixtures.finish();
		assertTrue(shown("falbums"));
		View albums = fb.getSupportFragmentManager().findFragmentById(FBMain.getID("falbums")).getView();
		assertEquals("Bob's albums", ((TextView) albums.findViewById(FBMain.getID("title"))).getText().toString());
		ListView albumList = (ListView) albums.findViewById(android.R.id.list);
		assertEquals(1, albumList.getAdapter().getCount());

		albumList.performItemClick(null, 0, 0);
		fixtures.finish();
		View photos = fb.getSupportFragmentManager().findFragmentById(FBMain.getID("fphotos")).getView();
		// back returns from photos to albums and hides the photos fragment.
		photos.findViewById(FBMain.getID("back")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown("falbums"));
		assertFalse(shown("fphotos"));

		albumList.performItemClick(null, 0, 0);
		fixtures.finish();
		// grid comes from the photos view found before back, so that view must survive being
		// hidden.
		GridView grid = (GridView) photos.findViewById(FBMain.getID("gridview"));
		assertEquals(1, grid.getAdapter().getCount());
		// choose waits for the full photo, which can't be had at first
		grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		fb.findViewById(FBMain.getID("choose")).performClick();
		// choose does nothing while the full photo is missing: the screen stays open.
		assertFalse(fb.isFinishing());
		// Once images/full.png exists, tapping the photo again lets the preview load it.
		FileUtils.copyFile(new File("src/main/res/drawable-nodpi/question.png"), new File(fixtures.folder, "images/full.png"));
		grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView preview = (ImageView) fb.getSupportFragmentManager().findFragmentById(FBMain.getID("fpreview")).getView()
				.findViewById(FBMain.getID("preview"));
		awaitPicture(preview, 0);

		fb.findViewById(FBMain.getID("choose")).performClick();
		// With the preview loaded, choose closes the screen and hands the picture to the studio,
		// which enables bt_next.
		assertTrue(fb.isFinishing());
		assertTrue(view("bt_next").isEnabled());
		assertEquals(254, ((BitmapDrawable) ((ImageView) view("studio_image")).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aGraphErrorIsReported() throws Exception {
		serveGraph();
		// Removing the friends reply makes that request fail right after login.
		new File(fixtures.folder, "graph/me/friends.json").delete();
		pickFromFacebook();
		BillingTest.assertDialogSays("FB_SERVER_ERROR");
	}

	@Test
	public void logoutClosesTheSessionAndHidesTheScreens() throws Exception {
		serveGraph();
		pickFromFacebook();
		fbView("btLogout").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Logout closes the active session, shows login again and hides the friends list.
		assertTrue(Session.getActiveSession().isClosed());
		assertEquals(View.VISIBLE, fbView("btLogin").getVisibility());
		assertFalse(shown("ffriends"));
	}

	void post() {
		// Taps post and runs the upload's background work and the dialog it posts.
		fbView("bt_post").performClick();
		fixtures.finish();
	}

	@Test
	public void theFinalImageIsPostedOrTheFailureSaid() throws Exception {
		serveGraph();
		toFinal();
		view("bt_facebook").performClick();
		logIn(shadowOf(studio).getNextStartedActivity());
		assertEquals(View.VISIBLE, fbView("layout_post").getVisibility());
		// A tap just inside the post panel's parent leaves the screen open; a tap at window point
		// 4,4 closes it later.
		int[] panel = new int[2];
		((View) fbView("layout_post").getParent()).getLocationInWindow(panel);
		tap(panel[0] + 4, panel[1] + 4);
		assertFalse(fb.isFinishing());
		post();
		BillingTest.assertDialogSays("FB_POST_SUCCESS");
		// The server keeps each upload under graph/uploads, so one file means one post.
		File[] uploads = new File(fixtures.folder, "graph/uploads").listFiles();
		assertEquals(1, uploads.length);
		// Decoded with ImageIO, since Robolectric tests run on the desktop JVM.
		java.awt.image.BufferedImage posted = javax.imageio.ImageIO.read(uploads[0]);
		assertEquals(597, posted.getWidth());
		assertEquals(767, posted.getHeight());

		// With the server stopped the next post fails and says so.
		fixtures.server.stop();
		post();
		BillingTest.assertDialogSays("FB_POST_FAIL");
		tap(4, 4);
		assertTrue(fb.isFinishing());
	}

	/** A tap at a point of the Facebook screen's window. */
	void tap(int x, int y) {
		// Sends down then up at one point through the decor view, as a real tap reaches the
		// activity, then idles the looper so click handlers run.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			fb.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aVideoIsPostedOrTheFileThatCantBeReadSaid() throws Exception {
		serveGraph();
		File video = new File(fixtures.folder, "clip.mp4");
		// Any bytes serve as the video; the test only compares them with the upload.
		FileUtils.writeByteArrayToFile(video, new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
		logIn(new Intent(studio, FBMain.class).putExtra("op", "post").putExtra("type", "video").putExtra("file", video));
		post();
		BillingTest.assertDialogSays("FB_POST_SUCCESS");
		// The upload must equal the video byte for byte.
		assertArrayEquals(FileUtils.readFileToByteArray(video), FileUtils.readFileToByteArray(new File(fixtures.folder, "graph/uploads").listFiles()[0]));

		// Once the file is gone the next post cannot read it.
		video.delete();
		post();
		BillingTest.assertDialogSays("FB_POST_FAIL");

		// an image post with no image fails too, and takes its progress dialog away
		FBMain.photoToUpload = null;
		// photoToUpload was just cleared, so this FBMain has no image to post.
		fb = Robolectric.buildActivity(FBMain.class, new Intent(studio, FBMain.class).putExtra("op", "post")).setup().get();
		post();
		BillingTest.assertDialogSays("FB_POST_FAIL");
		// Checks every shown dialog, not just the latest, for a ProgressDialog still showing.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
	}
}
