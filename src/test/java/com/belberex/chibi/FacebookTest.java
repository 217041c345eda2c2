package com.belberex.chibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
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

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends StudioFixture {

	FBMain fb;

	void graph(String path, String json) throws Exception {
		FileUtils.writeStringToFile(new File(fixtures.folder, "graph/" + path + ".json"), json, "UTF-8");
	}

	void serveGraph() throws Exception {
		Settings.graphUrl = fixtures.server.getUrl() + "graph/";
		graph("me", "{\"id\":\"1\",\"name\":\"Ann\"}");
		graph("me/friends", "{\"data\":[{\"id\":\"3\",\"name\":\"Cid\"},{\"id\":\"2\",\"name\":\"Bob\"}]}");
		graph("2/albums", "{\"data\":[{\"id\":\"20\",\"name\":\"Holiday\",\"count\":1,\"updated_time\":\"2013-05-01T10:00:00+0000\"},"
				+ "{\"id\":\"21\",\"name\":\"Empty\",\"updated_time\":\"2013-05-02T10:00:00+0000\"}]}");
		String picture = fixtures.server.getUrl() + "images/face.png";
		FileUtils.copyFile(new File("src/main/res/drawable-nodpi/question.png"), new File(fixtures.folder, "images/face.png"));
		graph("20/photos", "{\"data\":[{\"id\":\"200\",\"picture\":\"" + picture + "\",\"source\":\"" + picture
				+ "\",\"created_time\":\"2013-05-01T10:00:00+0000\"}]}");
	}

	@After
	public void logOut() {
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
		fixtures.finish();
		assertEquals(View.VISIBLE, fbView("btLogout").getVisibility());
	}

	View fbView(String id) {
		return fb.findViewById(FBMain.getID(id));
	}

	boolean shown(String fragment) {
		Fragment f = fb.getSupportFragmentManager().findFragmentById(FBMain.getID(fragment));
		return !f.isHidden();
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
		photos.findViewById(FBMain.getID("back")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown("falbums"));
		assertFalse(shown("fphotos"));

		albumList.performItemClick(null, 0, 0);
		fixtures.finish();
		GridView grid = (GridView) photos.findViewById(FBMain.getID("gridview"));
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView preview = (ImageView) fb.getSupportFragmentManager().findFragmentById(FBMain.getID("fpreview")).getView()
				.findViewById(FBMain.getID("preview"));
		for (int i = 0; i < 250 && ((BitmapDrawable) preview.getDrawable()).getBitmap() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());

		fb.findViewById(FBMain.getID("choose")).performClick();
		assertTrue(fb.isFinishing());
		assertTrue(view("bt_next").isEnabled());
		assertEquals(254, ((BitmapDrawable) ((ImageView) view("studio_image")).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aGraphErrorIsReported() throws Exception {
		serveGraph();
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
		assertTrue(Session.getActiveSession().isClosed());
		assertEquals(View.VISIBLE, fbView("btLogin").getVisibility());
		assertFalse(shown("ffriends"));
	}

	void post() {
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
		post();
		BillingTest.assertDialogSays("FB_POST_SUCCESS");
		assertEquals(1, new File(fixtures.folder, "graph/uploads").list().length);

		fixtures.server.stop();
		post();
		BillingTest.assertDialogSays("FB_POST_FAIL");
	}

	@Test
	public void aVideoThatCantBeReadIsNotPosted() throws Exception {
		serveGraph();
		logIn(new Intent(studio, FBMain.class).putExtra("op", "post").putExtra("type", "video")
				.putExtra("file", new File(fixtures.folder, "missing.mp4")));
		post();
		BillingTest.assertDialogSays("FB_POST_FAIL");
	}
}
