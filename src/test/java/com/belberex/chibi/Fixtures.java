/*
 * Gives each test a temp copy of stubs/catalogue served by PacksServer, points
 * AppSettings.packsUrl at it, clears AppSettings.db, and sends AsyncTask work to a
 * PausedExecutorService so background tasks run only when finish or await drive them. Tests create
 * it first, call finish or await after actions and close it last; db and chibi seed the database
 * directly.
 */
package com.belberex.chibi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belberex.chibi.core.DbManager;
import com.belberex.chibi.model.ChibiCharacter;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import packs.PacksServer;

/** The sample catalogue served on this machine, and the app's background work run to its end. */
class Fixtures {

	final File folder;
	final PacksServer server;
	final PausedExecutorService background = new PausedExecutorService();

	Fixtures() throws IOException {
		folder = Files.createTempDirectory("packs").toFile();
		FileUtils.copyDirectory(new File("stubs/catalogue"), folder);
		server = new PacksServer(folder, 0);
		AppSettings.packsUrl = server.getUrl();
		// Drops any DbManager a previous test left in the static field.
		AppSettings.db = null;
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	void close() {
		server.stop();
		FileUtils.deleteQuietly(folder);
	}

	/** Runs the queued background tasks and what they post, until nothing is left. */
	void finish() {
		shadowOf(Looper.getMainLooper()).idle();
		// runAll returns how many tasks ran; tasks queued by posted code wait for the next pass,
		// so the loop ends only on a pass that runs none.
		while (background.runAll() > 0)
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app's background work, on any thread, until done holds (ten seconds at most). */
	void await(BooleanSupplier done) throws InterruptedException {
		// 500 passes of at least 20 ms give the ten seconds; the sleep lets work on other threads,
		// such as downloads, progress.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			finish();
			Thread.sleep(20);
		}
		finish();
	}

	static DbManager db(ChibiCharacter... chibis) {
		AppSettings.db = new DbManager(RuntimeEnvironment.getApplication(), "chibisV1.db", null, 2);
		for (ChibiCharacter ch : chibis) {
			AppSettings.db.addChibi(ch);
			// A purchased character without dateBuy gets the current time through setChibiIsBuy;
			// tests that set dateBuy keep their own order.
			if (ch.purchase == 1 && ch.dateBuy == 0)
				AppSettings.db.setChibiIsBuy(ch.name);
		}
		return AppSettings.db;
	}

	static ChibiCharacter chibi(String group, String name, int order, int storeOrder, int purchase) {
		ChibiCharacter ch = new ChibiCharacter();
		ch.groupName = group;
		ch.name = name;
		ch.version = 1;
		ch.order = order;
		ch.storeOrder = storeOrder;
		// Names derive from the character, e.g. ava gives ava.zip and ava_preview.zip, the files
		// the served catalogue holds.
		ch.zip = name + ".zip";
		ch.preview = name + "_preview.zip";
		ch.purchase = purchase;
		return ch;
	}
}
