/*
 * Runs ImageSearch against a local PacksServer serving three copies of one PNG, with the search
 * URL and chosen-image listener pointed at the test. AsyncTasks go to a paused executor, so a test
 * decides when thumbnail and full-image loads run and then idles the main looper for their
 * results; the search itself is awaited by polling the progress bar. Tests cover choosing an
 * image, the Done key and saved phrases, an empty phrase, and the messages for no results, odd
 * answers and a stopped server.
 */
package com.zenrodor.imagesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import packs.PacksServer;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchTest {

	File folder;
	PacksServer server;
	PausedExecutorService background = new PausedExecutorService();
	ImageSearch search;
	Bitmap chosen;

	@Before
	public void open() throws Exception {
		folder = Files.createTempDirectory("images").toFile();
		// Three copies under images/, named so a phrase can match one or two of them.
		for (String name : new String[] { "red_car.png", "blue_car.png", "red_hat.png" })
			FileUtils.copyFile(new File("src/main/res/drawable-nodpi/question.png"), new File(folder, "images/" + name));
		server = new PacksServer(folder, 0);
		// searchUrl and listener are static, so each set-up points them at this test again.
		ImageSearch.searchUrl = server.getUrl() + "search?";
		ImageSearch.listener = bitmap -> chosen = bitmap;
		// The executor is overridden before the activity is built, so every task it starts waits
		// in background.
		ShadowPausedAsyncTask.overrideExecutor(background);
		search = Robolectric.buildActivity(ImageSearch.class).setup().get();
	}

	@After
	public void stop() {
		server.stop();
		FileUtils.deleteQuietly(folder);
	}

	/** Searches for phrase with the search button and waits for the search thread to end. */
	void search(String phrase) throws InterruptedException {
		search.searchField.setText(phrase);
		search.searchButton.performClick();
		// Up to 250 × 20 ms, about five seconds of real time, for the progress bar to leave
		// VISIBLE; the last idle runs what was posted as it ended.
		for (int i = 0; i < 250 && search.progressBar.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void runTasks() {
		// runAll returns how many tasks ran; results on the main looper may queue more, so it
		// repeats until a round runs none.
		while (background.runAll() > 0)
			shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogMessage(ImageSearch search, String name) {
		return search.getString(search.getResources().getIdentifier(name, "string", search.getPackageName()));
	}

	@Test
	public void aPhraseFindsThumbnailsAndATapHandsOnTheFullImage() throws Exception {
		search("red car");
		assertEquals(1, search.resultGrid.getAdapter().getCount());
		// Asking for cell 0 starts its thumbnail load, which runs only in runTasks; the cache is
		// keyed by the image's URL on the server.
		search.resultGrid.getAdapter().getView(0, null, search.resultGrid);
		runTasks();
		assertNotNull(search.thumbnailCache.get(server.getUrl() + "images/red_car.png"));

		search.onItemClick(search.resultGrid, null, 0, 0);
		runTasks();
		// The tap hands the full PNG, 254 pixels wide, to the listener and finishes the activity.
		assertEquals(254, chosen.getWidth());
		assertTrue(search.isFinishing());
	}

	@Test
	public void theKeyboardsDoneSearchesTooAndPhrasesAreOfferedBack() throws Exception {
		search.searchField.setText("car");
		search.searchField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		for (int i = 0; i < 250 && search.progressBar.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, search.resultGrid.getAdapter().getCount());

		search("red hat");
		search("car");
		Cursor offered = search.dbAdapter.getMatchingPhrases("ca");
		// Only car starts with ca, read from column 1; with no filter there are two phrases, since
		// car searched twice is kept once.
		assertEquals(1, offered.getCount());
		assertEquals("car", offered.getString(1));
		assertEquals(2, search.dbAdapter.getMatchingPhrases(null).getCount());
	}

	@Test
	public void anEmptyPhraseDoesNothingAndClearEmptiesTheField() throws Exception {
		search.searchField.setText("");
		search.searchButton.performClick();
		// An empty phrase shows no progress and saves no phrase.
		assertFalse(search.progressBar.getVisibility() == View.VISIBLE);
		assertEquals(0, search.dbAdapter.getMatchingPhrases(null).getCount());

		search.searchField.setText("red");
		search.findViewById(search.getResources().getIdentifier("search_clear", "id", search.getPackageName())).performClick();
		assertEquals("", search.searchField.getText().toString());
	}

	@Test
	public void noMatchesAndAServerDownAreSaid() throws Exception {
		search("green");
		assertEquals(dialogMessage(search, "image_search_server_noresults"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// an answer with no results in it, then one whose first result has no thumbnail
		ImageSearch.searchUrl = server.getUrl() + "answer.json?";
		FileUtils.writeStringToFile(new File(folder, "answer.json"), "{\"error\":\"busy\"}", "UTF-8");
		search("red");
		// An answer without Results still ends the search and says there were none.
		assertEquals(View.GONE, search.progressBar.getVisibility());
		assertEquals(dialogMessage(search, "image_search_server_noresults"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		FileUtils.writeStringToFile(new File(folder, "answer.json"), "{\"Results\":[{\"MediaUrl\":\"a\"},{\"MediaUrl\":\"b\",\"Thumbnail\":{\"Url\":\"c\"}}]}", "UTF-8");
		search("red");
		// Of two results only the one with a Thumbnail reaches the grid.
		assertEquals(1, search.resultGrid.getAdapter().getCount());

		server.stop();
		search("red");
		// With the server stopped, the failed request gets the server error message.
		assertEquals(dialogMessage(search, "image_search_server_error"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
