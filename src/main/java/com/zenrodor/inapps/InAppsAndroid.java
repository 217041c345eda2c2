/*
 * Activity that runs one Google Play billing operation through IabHelper, described by the
 * InAppsOperation in the "inappobj" extra. onCreate starts the asynchronous helper setup. When
 * setup finishes, it launches a purchase or an inventory query depending on operation. Each of the
 * three listener fields records the outcome in the shared operation object, puts it back into the
 * launching intent, sets RESULT_OK and finishes. onActivityResult must pass results to the helper
 * so the purchase listener is called, and onDestroy releases the helper.
 */
package com.zenrodor.inapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

public class InAppsAndroid extends Activity {
	IabHelper helper;
	InAppsOperation inAppOperation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inAppOperation = (InAppsOperation) getIntent().getExtras().getSerializable("inappobj");
		// The static key InAppsOperation.bky is not carried by serialization, so it must be set in
		// this process before the activity is created.
		helper = new IabHelper(getApplicationContext(), InAppsOperation.bky);
		helper.enableDebugLogging(false);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Intent intent = getIntent();
				// A failed setup ends the activity at once with the setup message; no operation is
				// attempted.
				if (!result.isSuccess()) {
					inAppOperation.isOk = false;
					inAppOperation.errMsg = result.getMessage();
					intent.putExtra("inappobj", inAppOperation);
					setResult(RESULT_OK, intent);
					finish();
					return;
				} else if (inAppOperation.operation == InAppsOperation.INAPP_PURCHASE) {
					try {
						// Request code 10001 tags the purchase screen's result, which comes back
						// through onActivityResult to the helper. The listener fields are
						// initialized at construction, so they are set before this callback runs.
						// Only the first SKU is bought.
						helper.launchPurchaseFlow(InAppsAndroid.this, inAppOperation.skus.get(0), 10001, purchaseListener);
					} catch (IllegalStateException e) {
						inAppOperation.isOk = false;
						inAppOperation.errMsg = "";
						intent.putExtra("inappobj", inAppOperation);
						setResult(RESULT_OK, intent);
						finish();
					} catch (NullPointerException e) {
						inAppOperation.isOk = false;
						inAppOperation.errMsg = "";
						intent.putExtra("inappobj", inAppOperation);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else if (inAppOperation.operation == InAppsOperation.INAPP_INFO) {
					// true asks for SKU details on the listed skus, which the details listener
					// turns into prices.
					try {
						helper.queryInventoryAsync(true, inAppOperation.skus, inventoryDetailsListener);
					} catch (Exception e) {
					}
				} else if (inAppOperation.operation == InAppsOperation.INAPP_RESTORE) {
					try {
						helper.queryInventoryAsync(inventoryListener);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	IabHelper.QueryInventoryFinishedListener inventoryDetailsListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				inAppOperation.isOk = false;
				inAppOperation.errMsg = result.getMessage();
			} else {
				// Prices are added only for requested SKUs that have details. A successful query
				// with no details still reports isOk true and an empty price map.
				if (inv.skuMap.size() > 0) {
					Iterator<String> iterator = inAppOperation.skus.iterator();
					while (iterator.hasNext()) {
						String skuItem = (String) iterator.next();
						if (inv.hasDetails(skuItem))
							inAppOperation.skusPrice.put(skuItem, inv.getSkuDetails(skuItem).getPrice());
					}
				}
				inAppOperation.isOk = true;
				inAppOperation.errMsg = "";
			}
			Intent intent = getIntent();
			intent.putExtra("inappobj", inAppOperation);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			Intent intent = getIntent();
			if (result.isFailure()) {
				// 7: item already owned
				if (result.getResponse() == 7)
					inAppOperation.alreadyOwn = true;
				// The error message comes from IabResult, so it already includes the response
				// description.
				inAppOperation.isOk = false;
				inAppOperation.errMsg = result.getMessage();
			} else {
				inAppOperation.isOk = true;
				inAppOperation.errMsg = "";
			}
			intent.putExtra("inappobj", inAppOperation);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * Restore listener. It checks for a null inventory first, because a failed query may deliver
	 * none. On success every owned SKU is appended after whatever SKUs the caller sent.
	 */
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(final IabResult result, Inventory inv) {
			if (inv == null) {
				inAppOperation.isOk = false;
				inAppOperation.errMsg =  result.getMessage() ;
			} else	{
				final List<String> ownedSkus = inv.getAllOwnedSkus();
				if (result.isFailure()) { 
					inAppOperation.isOk = false;
					inAppOperation.errMsg = result.getMessage();
				} else {
					for (String sku : ownedSkus) {
						inAppOperation.skus.add(sku);
					}
					inAppOperation.isOk = true;
					inAppOperation.errMsg = "";
				}
			}
			Intent intent = getIntent();
			intent.putExtra("inappobj", inAppOperation);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		// The helper gets the first chance at every result; unclaimed ones go to the default
		// handling.
		if (!helper.handleActivityResult(req, res, data)) {
			super.onActivityResult(req, res, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is disposed and set to null so nothing uses it after the activity is
		// destroyed.
		try {
			if (helper != null)
				helper.dispose();
		} catch (IllegalArgumentException e) {
		} 
		helper = null;
	}
}
