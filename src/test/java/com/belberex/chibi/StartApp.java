/*
 * Takes the catalogue folder and port from the system properties catalogue and port, defaulting to
 * stubs/catalogue and 0, and points the Graph and image search URLs at the same server. After
 * draining background work it prints one line per visible tile, row by row. describe also serves
 * StoreTest.tiles, which reads the name before its first comma.
 */
package com.belberex.chibi;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Settings;
import com.zenrodor.fb.FBMain;
import com.zenrodor.imagesearch.ImageSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import packs.PacksServer;

/**
 * The app's start here: serves the sample catalogue in stubs/catalogue with the packs server
 * replacement, points the app's server settings at it, launches the launcher activity under
 * Robolectric, lets the catalogue update finish and prints what the store grid shows.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		PacksServer server = new PacksServer(new File(System.getProperty("catalogue", "stubs/catalogue")), Integer.getInteger("port", 0));
		AppSettings.packsUrl = server.getUrl();
		FBMain.graphUrl = Settings.graphUrl = server.getUrl() + "graph/";
		ImageSearch.searchUrl = server.getUrl() + "search?";
		System.out.println("Packs server: " + server.getUrl());
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);

		Store store = Robolectric.buildActivity(Store.class).setup().get();
		// Drains queued AsyncTasks and what they post until a pass runs none, as Fixtures.finish
		// does.
		while (background.runAll() > 0)
			shadowOf(Looper.getMainLooper()).idle();

		for (int row = 0; row < store.gridView.getAdapter().getCount(); row++) {
			View view = store.gridView.getAdapter().getView(row, null, store.gridView);
			for (int i = 1; i <= 4; i++) {
				ImageView tile = (ImageView) view.findViewById(AppSettings.getID("bt" + i));
				if (tile.getVisibility() == View.VISIBLE)
					System.out.println("row " + (row + 1) + " tile " + i + ": " + describe(view, tile, i));
			}
		}
		server.stop();
	}

	static String describe(View row, ImageView tile, int i) {
		// Only more tiles have no tag.
		if (tile.getTag() == null)
			return "more";
		int index = (Integer) tile.getTag();
		int bought = AppSettings.charsOrded.size();
		// The tag is a grid index: below charsOrded.size() it picks a purchased character, beyond
		// it one from charsBuy; with 2 purchased, tag 3 gives charsBuy.get(1).
		String name = index < bought ? AppSettings.charsOrded.get(index).name : AppSettings.charsBuy.get(index - bought).name;
		// Lock views follow the tile: bt1 unlocka1, bt2 unlockb1, bt3 unlocka2, bt4 unlockb2.
		String lock = (i % 2 == 1 ? "unlocka" : "unlockb") + (i <= 2 ? 1 : 2);
		String picture = tile.getDrawable() instanceof BitmapDrawable ? "picture " + tile.getDrawable().getIntrinsicWidth() + "x" + tile.getDrawable().getIntrinsicHeight() : "no picture";
		// A visible lock reads as locked, anything else as purchased; the name comes first so
		// callers can split on the comma.
		return name + (row.findViewById(AppSettings.getID(lock)).getVisibility() == View.VISIBLE ? ", locked" : ", purchased") + ", " + picture;
	}
}
