/*
 * Stand-in for the Google Play in-app billing client, which can't be had here. Setup succeeds,
 * a purchase ends unpaid and a restore finds nothing owned. Only a test's own call to pay() makes
 * a SKU paid for: its purchase goes through and a restore finds it owned.
 */
package com.zenrodor.inapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final String[] RESPONSE_DESC = { "0:OK", "1:User Canceled", "2:Unknown", "3:Billing Unavailable",
			"4:Item unavailable", "5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned" };

	// SKUs paid for; only tests fill it
	static final Set<String> paid = new LinkedHashSet<String>();
	static boolean unavailable;

	boolean setupDone;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/** Test hook: the user pays for this SKU. */
	public static void pay(String sku) {
		paid.add(sku);
	}

	/** Test hook: billing can't be set up (or can again, with false). */
	public static void setUnavailable(boolean value) {
		unavailable = value;
	}

	/** Test hook: forgets every payment. */
	public static void reset() {
		paid.clear();
		unavailable = false;
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** This stand-in logs nothing. */
	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = !unavailable;
		listener.onIabSetupFinished(unavailable
				? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")
				: new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!setupDone)
			throw new IllegalStateException("IAB helper is not set up.");
		if (paid.contains(sku)) {
			// The listener hears at once on this thread, with no purchase screen, and the SKU
			// stays paid, so buying it again also succeeds.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase());
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		// Both query arguments are ignored and no SKU details are ever added.
		Inventory inv = new Inventory();
		for (String sku : paid)
			inv.purchases.put(sku, new Purchase());
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	/** No flow of this stand-in leaves the app, so no result is ever its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		setupDone = false;
	}

	public static String getResponseDesc(int code) {
		// Negative helper error codes, which the library describes from its own table, all come
		// out as "<code>:Unknown" here.
		if (code < 0 || code >= RESPONSE_DESC.length)
			return code + ":Unknown";
		return RESPONSE_DESC[code];
	}
}
