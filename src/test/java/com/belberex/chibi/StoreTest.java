/*
 * Robolectric tests of the Store grid against a fresh Fixtures catalogue each time: some stop the
 * server and seed the database with Fixtures.db to fix what the grid holds, others let the
 * catalogue update run. Rows hold four tiles, bt1 to bt4, with lock views; purchased characters
 * come first, then those to buy, then the more tiles. row, view and tiles read the grid back, and
 * answerDialog presses a dialog button.
 */
package com.belberex.chibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.belberex.chibi.model.ChibiCharacter;
import com.belberex.chibi.util.PacksUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	Fixtures fixtures;

	@Before
	public void serve() throws Exception {
		fixtures = new Fixtures();
	}

	@After
	public void stop() {
		fixtures.close();
	}

	static View row(Store store, int row) {
		// Builds a fresh row view on each call, so clicks act on a view bound to the current data.
		return store.gridView.getAdapter().getView(row, null, store.gridView);
	}

	static ImageView view(View row, String id) {
		return (ImageView) row.findViewById(AppSettings.getID(id));
	}

	/** The characters' names in the order their tiles stand in the grid. */
	static List<String> tiles(Store store) {
		List<String> names = new ArrayList<String>();
		for (int row = 0; row < store.gridView.getAdapter().getCount(); row++) {
			View shown = row(store, row);
			for (int i = 1; i <= 4; i++) {
				ImageView tile = view(shown, "bt" + i);
				// Untagged more tiles are skipped; the name is the text before describe's first
				// comma.
				if (tile.getVisibility() == View.VISIBLE && tile.getTag() != null)
					names.add(StartApp.describe(shown, tile, i).split(",")[0]);
			}
		}
		return names;
	}

	Store open() {
		Store store = Robolectric.buildActivity(Store.class).setup().get();
		// Runs the start-up catalogue update before the test looks.
		fixtures.finish();
		return store;
	}

	@Test
	public void withTheServerDownOnlyTheTwoMoreTilesShow() {
		// With no server and no rows only the two more tiles remain, in a single row.
		fixtures.server.stop();
		Store store = open();

		assertEquals(1, store.gridView.getAdapter().getCount());
		View row = row(store, 0);
		assertEquals(R.drawable.select_more_a, shadowOf(view(row, "bt1").getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.select_more_b, shadowOf(view(row, "bt2").getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, view(row, "bt3").getVisibility());
	}

	@Test
	public void purchasedCharactersComeFirstThenLockedOnesThenMore() {
		fixtures.server.stop();
		// school is purchased and friends not, so cal and dee take bt1 and bt2 unlocked, ava and
		// ben sit locked at bt3 and bt4, and the more tiles move to a second row.
		Fixtures.db(Fixtures.chibi("friends", "ava", 1, 1, 0), Fixtures.chibi("friends", "ben", 2, 1, 0),
				Fixtures.chibi("school", "cal", 1, 2, 1), Fixtures.chibi("school", "dee", 2, 2, 1));
		Store store = open();

		assertEquals(2, store.gridView.getAdapter().getCount());
		View row = row(store, 0);
		assertEquals(View.GONE, view(row, "unlocka1").getVisibility());
		assertEquals(View.GONE, view(row, "unlockb1").getVisibility());
		assertEquals(View.VISIBLE, view(row, "unlocka2").getVisibility());
		assertEquals(View.VISIBLE, view(row, "unlockb2").getVisibility());
		assertEquals("ava", AppSettings.charsBuy.get(0).name);
		assertEquals(R.drawable.select_more_a, shadowOf(view(row(store, 1), "bt1").getDrawable()).getCreatedFromResId());
	}

	@Test
	public void purchasedGroupsStayTogetherNewestPurchaseFirst() {
		fixtures.server.stop();
		ChibiCharacter ava = Fixtures.chibi("friends", "ava", 1, 1, 1), ben = Fixtures.chibi("friends", "ben", 2, 1, 1);
		ChibiCharacter cal = Fixtures.chibi("school", "cal", 1, 2, 1), dee = Fixtures.chibi("school", "dee", 2, 2, 1);
		// ben's 4 makes friends newest and dee's 3 dates school, so friends leads; order sorts
		// within groups, and insertion order dee, ben, cal, ava has no effect.
		ava.dateBuy = 1;
		cal.dateBuy = 2;
		dee.dateBuy = 3;
		ben.dateBuy = 4;
		Fixtures.db(dee, ben, cal, ava);
		assertEquals(Arrays.asList("ava", "ben", "cal", "dee"), tiles(open()));
	}

	@Test
	public void aShortRowOfThreeKeepsTheWidthOfAFullRow() {
		fixtures.server.stop();
		// Five characters fill row 0 and leave eve plus the two more tiles, three, in row 1.
		Fixtures.db(Fixtures.chibi("friends", "ava", 1, 1, 0), Fixtures.chibi("friends", "ben", 2, 1, 0),
				Fixtures.chibi("school", "cal", 1, 2, 0), Fixtures.chibi("school", "dee", 2, 2, 0), Fixtures.chibi("zoo", "eve", 1, 3, 0));
		Store store = open();
		View full = row(store, 0);
		// Measures and lays out a full row at 1000 px to learn row_wraper's real width.
		full.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		full.layout(0, 0, 1000, full.getMeasuredHeight());
		int width = full.findViewById(AppSettings.getID("row_wraper")).getWidth();
		// The laid-out row goes back as convertView before the short row is built; the short row's
		// layout params must then hold that width.
		store.gridView.getAdapter().getView(0, full, store.gridView);

		View shortRow = row(store, 1);
		assertEquals(View.VISIBLE, view(shortRow, "bt3").getVisibility());
		assertEquals(View.GONE, view(shortRow, "bt4").getVisibility());
		assertEquals(width, shortRow.findViewById(AppSettings.getID("row_wraper")).getLayoutParams().width);
	}

	@Test
	public void catalogueUpdateAddsNewGroupsAsLockedTilesWithTheirPreviews() {
		Store store = open();

		// The served catalogue adds four characters to buy, each tile showing a preview bitmap.
		assertEquals(4, AppSettings.charsBuy.size());
		View row = row(store, 0);
		for (String tile : new String[] { "1", "2", "3", "4" })
			assertTrue(view(row, "bt" + tile).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, view(row, "unlockb2").getVisibility());
		// Unpacked preview files land under dataRoot in a v1_<name> folder.
		assertTrue(new File(AppSettings.dataRoot, "v1_dee/inapp.png").exists());
	}

	@Test
	public void aGroupAlreadyKnownIsNotAddedAgain() {
		Fixtures.db(Fixtures.chibi("friends", "ava", 1, 1, 1), Fixtures.chibi("friends", "ben", 2, 1, 1));
		open();

		// friends is already stored, so the update inserts no second copy: still two rows, two
		// purchased, and the catalogue's other two to buy.
		assertEquals(2, AppSettings.db.getChibisByGroup("friends").size());
		assertEquals(2, AppSettings.charsOrded.size());
		assertEquals(2, AppSettings.charsBuy.size());
	}

	Store purchasedGroup() {
		Fixtures.db(Fixtures.chibi("friends", "ava", 1, 1, 1), Fixtures.chibi("friends", "ben", 2, 1, 1));
		// Removes manifest.json from the served folder before Store opens, so the catalogue update
		// cannot fetch it.
		new File(fixtures.folder, "manifest.json").delete();
		return open();
	}

	static void answerDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(button).performClick();
		// Idles the main looper so the button's handler and what it posts run before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPurchasedGroupDownloadsEncryptsAndThenOpensTheStudio() throws Exception {
		Store store = purchasedGroup();
		// A purchased tile not yet downloaded asks first; yes starts the group's download, tracked
		// in downloading by group name.
		view(row(store, 0), "bt1").performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(store.downloading.containsKey("friends"));
		// The download runs off the main thread, so await polls until downloading empties.
		fixtures.await(() -> store.downloading.isEmpty());

		assertFalse(store.downloading.containsKey("friends"));
		for (String name : new String[] { "ava", "ben" }) {
			File pack = new File(AppSettings.dataRoot, "v1_" + name);
			assertTrue(new File(pack, "en.xml").exists());
			// Each pack holds en.xml and exactly inapp.png and preview.png at its top level;
			// faceedit.png is checked only through PacksUtils.getImage.
			assertEquals(Arrays.asList("inapp.png", "preview.png"), Arrays.stream(pack.list((dir, file) -> file.endsWith(".png"))).sorted().toList());
			assertNotNull(PacksUtils.getImage(1, name, "faceedit.png"));
		}
		for (String tile : new String[] { "bt1", "bt2" })
			assertNotNull(((BitmapDrawable) view(row(store, 0), tile).getDrawable()).getBitmap());
		assertEquals(2, AppSettings.characters.get("ben").positions.size());

		// Once downloaded, a tile opens Studio with the character's name in the chibi extra.
		view(row(store, 0), "bt2").performClick();
		Intent started = shadowOf(store).getNextStartedActivity();
		assertEquals(Studio.class.getName(), started.getComponent().getClassName());
		assertEquals(AppSettings.charsOrded.get(1).name, started.getStringExtra("chibi"));
	}

	@Test
	public void aFailedDownloadLeavesTheTileDownloadable() throws Exception {
		Store store = purchasedGroup();
		// Deleting the first purchased character's zip makes its download fail.
		new File(fixtures.folder, AppSettings.charsOrded.get(0).name + ".zip").delete();
		view(row(store, 0), "bt1").performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		fixtures.await(() -> store.downloading.isEmpty());

		assertFalse(store.downloading.containsKey("friends"));
		// The failure clears isDownloading and the group's entry, so the next tap offers the
		// download dialog instead of the studio.
		assertFalse(AppSettings.charsOrded.get(0).isDownloading);
		view(row(store, 0), "bt1").performClick();
		assertEquals(null, shadowOf(store).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// a pack cut short after its en.xml: the download fails and the tile stays downloadable
		File zip = new File(fixtures.folder, AppSettings.charsOrded.get(0).name + ".zip");
		// Serves the first 3000 bytes of the real ava.zip as the pack.
		FileUtils.writeByteArrayToFile(zip, Arrays.copyOf(FileUtils.readFileToByteArray(new File("stubs/catalogue/ava.zip")), 3000));
		// Answers the download dialog the previous tap left showing.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		fixtures.await(() -> store.downloading.isEmpty());
		view(row(store, 0), "bt1").performClick();
		assertEquals(null, shadowOf(store).getNextStartedActivity());
	}

	@Test
	public void aPackUnzipsFilesInFoldersTwoDeep() throws Exception {
		open();
		// Writes a one-entry zip whose 3-byte file sits two folders down.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(fixtures.folder, "deep.zip")));
		zip.putNextEntry(new ZipEntry("hair/back/1.png"));
		zip.write(new byte[] { 1, 2, 3 });
		zip.close();
		// fetchPack is called directly; the 3-byte length shows the file came out whole at full
		// depth under v1_ava.
		assertTrue(ManifestFetchTask.fetchPack(Fixtures.chibi("friends", "ava", 1, 1, 1), "deep.zip"));
		assertEquals(3, new File(AppSettings.dataRoot, "v1_ava/hair/back/1.png").length());
	}

	@Test
	public void startUpOffersTheRatingOnceItsTimeHasCome() {
		// 20 uses and a first use at time 1, far back, make the rating prompt due.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("appirater", 0).edit()
				.putInt("uses", 20).putLong("firstUse", 1).commit();
		open();
		// Start-up also reports its screen to EasyTracker, whose screens list the test reads.
		assertTrue(com.google.analytics.tracking.android.EasyTracker.getInstance().screens.contains("start Store"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
