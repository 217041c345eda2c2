/*
 * Activity that runs one Amazon in-app operation described by the InAppsOperation passed in the
 * "inappobj" extra. onCreate reads that object, and onStart registers an InAppsAmazonObserver and
 * starts a purchase, a purchase-history restore or a price lookup. The observer calls back into
 * finishWithSkuPrices, finishWithError or addSku. Those fill in the same object, put it back into
 * the launching intent and end the activity. The result code is always RESULT_OK; success or
 * failure is carried by isOk and errMsg.
 */
package com.zenrodor.inapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InAppsAmazon extends Activity {

	private InAppsOperation inAppOperation;
	public Map<String, String> requestIds;
	/**
	 * While true, finishWithSkuPrices does nothing, so paged restore responses can keep adding
	 * SKUs before the activity ends.
	 */
	protected boolean inRestore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inAppOperation = (InAppsOperation) getIntent().getExtras().getSerializable("inappobj");
	}

	void finishWithSkuPrices(HashMap<String, String> skus_prices) {
		if (!inRestore) {
			Intent intent = getIntent();
			inAppOperation.isOk = true;
			inAppOperation.errMsg = "";
			if (skus_prices != null) {
				// Copies each price into skusPrice and removes it from the given map, so the
				// caller's map is empty afterwards.
				Iterator<Map.Entry<String, String>> iterator = skus_prices.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					inAppOperation.skusPrice.put(entry.getKey().toString(), entry.getValue().toString());
					iterator.remove();
				}
			}
			// The modified operation object replaces the original extra so the caller reads the
			// outcome from it.
			intent.putExtra("inappobj", inAppOperation);

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * alreadyOwn lets the caller tell an owned item apart from other errors that share isOk false.
	 */
	void finishWithError(String errMsg, boolean alreadyOwn) {
		Intent intent = getIntent();
		inAppOperation.isOk = false;
		inAppOperation.errMsg = errMsg;
		inAppOperation.alreadyOwn = alreadyOwn;
		intent.putExtra("inappobj", inAppOperation);

		setResult(RESULT_OK, intent);
		finish();
	}

	void addSku(String sku) {
		inAppOperation.skus.add(sku);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new observer is registered on every onStart, before any request is sent, so responses
		// reach this activity.
		PurchasingManager.registerObserver(new InAppsAmazonObserver(this));

		// A purchase uses only the first SKU, so skus must hold at least one entry.
		if (inAppOperation.operation == InAppsOperation.INAPP_PURCHASE)
			PurchasingManager.initiatePurchaseRequest(inAppOperation.skus.get(0));
		else if (inAppOperation.operation == InAppsOperation.INAPP_RESTORE) {
			// SKUs sent by the caller are dropped so that the list holds only entitlements
			// reported by the restore.
			inAppOperation.skus.clear();
			inRestore = true;
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}
		else if (inAppOperation.operation == InAppsOperation.INAPP_INFO) {
			// Copying into a set collapses duplicate SKUs before the item data request.
			Set<String> skuset = new HashSet<String>();
			for ( String sku : inAppOperation.skus  ) {
				skuset.add(sku);
			}
			PurchasingManager.initiateItemDataRequest(skuset);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
