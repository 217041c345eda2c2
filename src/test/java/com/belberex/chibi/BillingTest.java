/*
 * Robolectric tests of buying and restoring: each opens Store against a fresh Fixtures catalogue,
 * taps a locked tile or the restore button, runs the billing activity Store started through bill,
 * and checks the database, the lists in AppSettings and the dialogs. IabHelper and
 * PurchasingManager calls such as pay, entitle and setUnavailable decide what the next billing
 * returns, so they and AppSettings.isKindle are reset after every test.
 */
package com.belberex.chibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.belberex.chibi.model.ChibiCharacter;
import com.zenrodor.inapps.IabHelper;
import com.zenrodor.inapps.InAppsAmazon;
import com.zenrodor.inapps.InAppsAndroid;
import com.zenrodor.inapps.InAppsOperation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	Fixtures fixtures;
	Store store;

	@Before
	public void open() throws Exception {
		fixtures = new Fixtures();
		// finish runs the catalogue update Store starts, so the locked tiles exist before a test
		// taps one.
		store = Robolectric.buildActivity(Store.class).setup().get();
		fixtures.finish();
	}

	@After
	public void stop() throws Exception {
		// Waits for any download a purchase started before the server stops and its folder is
		// deleted.
		fixtures.await(() -> store.downloading.isEmpty());
		fixtures.close();
		IabHelper.reset();
		PurchasingManager.reset();
		AppSettings.isKindle = false;
	}

	/** Runs the billing activity Store started and hands its result back to Store. */
	InAppsOperation bill(Class<? extends Activity> billing) {
		// Takes Store's latest startActivityForResult and checks it targets the expected class;
		// building the activity from that intent lets it run and finish, and its code and intent
		// then go back to Store's onActivityResult. The inappobj extra's isOk and alreadyOwn tell
		// the outcome.
		ShadowActivity.IntentForResult request = shadowOf(store).getNextStartedActivityForResult();
		assertEquals(billing.getName(), request.intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(billing, request.intent).setup().get();
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(activity.isFinishing());
		shadowOf(store).receiveResult(request.intent, shadowOf(activity).getResultCode(), result);
		return (InAppsOperation) result.getSerializableExtra("inappobj");
	}

	void tapFirstLockedTile() {
		// Purchased tiles come first, four to a row, so index charsOrded.size() is the first
		// locked tile. Example: two purchased give index 2, row 0, bt3.
		int tile = AppSettings.charsOrded.size();
		StoreTest.view(StoreTest.row(store, tile / 4), "bt" + (tile % 4 + 1)).performClick();
		// The tap marks the first character to buy as buying before billing answers.
		assertTrue(AppSettings.charsBuy.get(0).isBuying);
	}

	static void assertNothingBuyingOrPurchased() {
		// Proves a failed billing left nothing behind: no purchased rows and no character still
		// marked buying.
		assertTrue(AppSettings.charsOrded.isEmpty());
		assertTrue(AppSettings.db.getOrdedBuyChibis().isEmpty());
		for (ChibiCharacter ch : AppSettings.charsBuy)
			assertFalse(ch.isBuying);
	}

	@Test
	public void anUnpaidPurchaseResetsTheGroupsTiles() {
		tapFirstLockedTile();
		// With nothing paid the billing activity reports failure.
		assertFalse(bill(InAppsAndroid.class).isOk);
		assertNothingBuyingOrPurchased();
	}

	@Test
	public void aPaidPurchaseMarksTheGroupPurchasedAndDownloadsIt() {
		// Paying the friends product before the tap makes billing succeed.
		IabHelper.pay("com.belberex.chibi.friends");
		tapFirstLockedTile();
		assertTrue(bill(InAppsAndroid.class).isOk);
		assertFriendsPurchasedAndDownloading();
	}

	void assertFriendsPurchasedAndDownloading() {
		// Both friends characters become purchased, ava before ben by order, two characters stay
		// to buy, and the friends download has started.
		assertEquals(2, AppSettings.db.getOrdedBuyChibis().size());
		assertEquals("ava", AppSettings.charsOrded.get(0).name);
		assertEquals("ben", AppSettings.charsOrded.get(1).name);
		assertEquals(2, AppSettings.charsBuy.size());
		assertTrue(store.downloading.containsKey("friends"));
	}

	@Test
	public void onKindleTheAmazonStoreIsAskedAPaidGroupDownloadsAndAnOwnedGroupIsReported() {
		// isKindle routes the tap to InAppsAmazon instead of InAppsAndroid.
		AppSettings.isKindle = true;
		tapFirstLockedTile();
		InAppsOperation unpaid = bill(InAppsAmazon.class);
		assertFalse(unpaid.isOk);
		assertFalse(unpaid.alreadyOwn);
		assertNothingBuyingOrPurchased();

		PurchasingManager.pay("com.belberex.chibi.friends");
		tapFirstLockedTile();
		assertTrue(bill(InAppsAmazon.class).isOk);
		assertFriendsPurchasedAndDownloading();

		// entitle marks school as owned already, reported through alreadyOwn while isOk stays
		// false.
		PurchasingManager.entitle("com.belberex.chibi.school");
		tapFirstLockedTile();
		InAppsOperation owned = bill(InAppsAmazon.class);
		assertFalse(owned.isOk);
		assertTrue(owned.alreadyOwn);
	}

	void restore(int answer) {
		// Taps restore and answers the confirmation dialog it opens with the given button.
		store.findViewById(AppSettings.getID("bt_restore")).performClick();
		StoreTest.answerDialog(answer);
	}

	static void assertDialogSays(String name) {
		assertEquals(AppSettings.context.getString(AppSettings.getIDString(name)), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void restoreAsksFirstAndMarksOnlyOwnedGroups() {
		// Declining closes the dialog and starts no billing activity.
		restore(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(null, shadowOf(store).getNextStartedActivityForResult());

		restore(DialogInterface.BUTTON_POSITIVE);
		// The progress bar shows while restore billing runs and hides once its result arrives.
		assertEquals(View.VISIBLE, store.restoreProgress.getVisibility());
		assertTrue(bill(InAppsAndroid.class).isOk);
		assertDialogSays("STR_RESTORE_OK");
		assertEquals(View.GONE, store.restoreProgress.getVisibility());
		// A successful restore with nothing paid marks nothing purchased.
		assertNothingBuyingOrPurchased();

		IabHelper.pay("com.belberex.chibi.school");
		restore(DialogInterface.BUTTON_POSITIVE);
		bill(InAppsAndroid.class);
		// Only the paid school group turns purchased: two owned, two to buy, friends first among
		// those to buy.
		assertEquals(2, AppSettings.charsOrded.size());
		assertEquals(2, AppSettings.charsBuy.size());
		assertEquals("friends", AppSettings.charsBuy.get(0).groupName);
		// Sum of both school rows' purchase flags, 1 + 1.
		assertEquals(2, AppSettings.db.getChibisByGroup("school").get(0).purchase + AppSettings.db.getChibisByGroup("school").get(1).purchase);

		restore(DialogInterface.BUTTON_POSITIVE);
		bill(InAppsAndroid.class);
		// Restoring the same purchase again adds no duplicate tiles: school's pair stays first,
		// then friends' locked pair.
		assertEquals(Arrays.asList("cal", "dee", "ava", "ben"), StoreTest.tiles(store));
	}

	@Test
	public void aFailedRestoreSaysSo() {
		// setUnavailable makes the billing fail, so restore says it failed.
		IabHelper.setUnavailable(true);
		restore(DialogInterface.BUTTON_POSITIVE);
		assertFalse(bill(InAppsAndroid.class).isOk);
		assertDialogSays("STR_RESTORE_FAIL");
	}
}
