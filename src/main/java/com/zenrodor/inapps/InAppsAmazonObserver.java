/*
 * Receives Amazon purchasing callbacks and turns each into a call on the owning InAppsAmazon. Item
 * data responses produce a SKU-to-price map. Purchase responses either finish successfully or map
 * the status to a localized error. Purchase-update responses add each entitled SKU to the
 * activity's list and request further pages while the service reports more. Error texts come from
 * string resources looked up by name in the host app's package. Those resources must exist,
 * otherwise getString throws Resources.NotFoundException.
 */
package com.zenrodor.inapps;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InAppsAmazonObserver extends BasePurchasingObserver { 
	private final InAppsAmazon activity;

	public InAppsAmazonObserver(InAppsAmazon activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.v("Amazon-IAP", "onSdkAvailable recieved: Response -" + isSandboxMode);
	}

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		// NOT_SUPPORTED falls through without calling the activity, so no result is set for that
		// status.
		switch (itemDataResponse.getItemDataRequestStatus()) {
		case SUCCESSFUL:
			HashMap<String, String> skus_prices = new HashMap<String, String>();
			final Map<String, Item> itemData = itemDataResponse.getItemData();
			for (final String key : itemData.keySet()) {
				final Item item = itemData.get(key);
				// Prices are keyed by the map key of the response rather than item.getSku().
				skus_prices.put(key, item.getPrice());
				Log.v("Amazon-IAP", String.format(
						"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
						item.getTitle(), item.getItemType(), item.getSku(),
						item.getPrice(), item.getDescription()));
			}
			activity.finishWithSkuPrices(skus_prices);
			break;
		// If any requested SKU is unavailable, no prices are returned at all, even for the
		// available ones.
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			final int resourceIdInvalidSku = activity.getResources().getIdentifier("INAPP_ERR_INVALID_SKU", "string", activity.getPackageName());
			final String invalidSku = activity.getResources().getString(resourceIdInvalidSku);
			activity.finishWithError(invalidSku, false);
			break;
		case FAILED:
			final int resourceIdFail = activity.getResources().getIdentifier("INAPP_ERR_FAIL", "string", activity.getPackageName());
			final String fail = activity.getResources().getString(resourceIdFail);
			activity.finishWithError(fail, false);
			break;
		case NOT_SUPPORTED:
			break;
		}
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		switch (purchaseResponse.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			final Receipt receipt = purchaseResponse.getReceipt();

			switch (receipt.getItemType()) {
				case ENTITLED:
				case SUBSCRIPTION:
			}
			// A null map means only isOk and an empty errMsg are set; no prices are added.
			activity.finishWithSkuPrices((HashMap<String, String>) null);
			// Logging still runs after finish, because finish only schedules the activity's end.
			logReceipt(purchaseResponse.getReceipt());
			break;
		case ALREADY_ENTITLED:
			// The ALREADY_ENTITLED status is the only path that passes true, which sets alreadyOwn
			// on the operation.
			final int resourceIdAlreadyOwn = activity.getResources().getIdentifier("INAPP_ERR_ALREADY_OWN", "string", activity.getPackageName());
			final String alreadyOwn = activity.getResources().getString(resourceIdAlreadyOwn);
			activity.finishWithError(alreadyOwn, true);			
			break;
		case INVALID_SKU:
			final int resourceIdInvalidSku = activity.getResources().getIdentifier("INAPP_ERR_INVALID_SKU", "string", activity.getPackageName());
			final String invalidSku = activity.getResources().getString(resourceIdInvalidSku);
			activity.finishWithError(invalidSku, false);
			break;
		case FAILED:
			final int resourceIdFail = activity.getResources().getIdentifier("INAPP_ERR_FAIL", "string", activity.getPackageName());
			final String fail = activity.getResources().getString(resourceIdFail);
			activity.finishWithError(fail, false);
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
		case SUCCESSFUL:
			final List<SubscriptionPeriod> subscriptionPeriodList = new LinkedList<SubscriptionPeriod>();
			SubscriptionPeriod currentSubscriptionPeriod = null;

			for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
				final String sku = receipt.getSku();
				final SubscriptionPeriod subscriptionPeriod;

				// Only ENTITLED receipts are reported back; subscription receipts are only used to
				// track the latest period.
				switch (receipt.getItemType()) {
				case ENTITLED:
					activity.addSku(sku);
					break;
				case SUBSCRIPTION:
					subscriptionPeriod = receipt.getSubscriptionPeriod();
					// Keeps the periods with the latest start date seen. For receipts starting at
					// 1, 3 and 3, the list ends with the two periods starting at 3. Earlier starts
					// are ignored.
					final Date startDate = subscriptionPeriod
							.getStartDate();

					// start of a subscription, so update the
					// currentSubscriptionPeriod
					if (currentSubscriptionPeriod == null
							|| startDate
									.after(currentSubscriptionPeriod
											.getStartDate())) {

						// clear the subscription list and update what is
						// part of the current subscription period
						subscriptionPeriodList.clear();
						subscriptionPeriodList.add(subscriptionPeriod);
						currentSubscriptionPeriod = subscriptionPeriod;

						// update to the part of the current subscription
						// period
					} else if (startDate
							.equals(currentSubscriptionPeriod
									.getStartDate())) {

						subscriptionPeriodList.add(receipt
								.getSubscriptionPeriod());
					}
					break;
				}

				logReceipt(receipt);
			}

			if (currentSubscriptionPeriod != null) {
				// walk the current subscription periods up to the first one that has an end date
				final Iterator<SubscriptionPeriod> iterator = subscriptionPeriodList.iterator();
				while (iterator.hasNext() && iterator.next().getEndDate() == null) {
				}
			}

			// The offset marks where the next page of updates begins.
			final Offset newOffset = purchaseUpdatesResponse.getOffset();
			// When more pages remain, inRestore stays true, so the finishWithSkuPrices call below
			// has no effect. The activity stays open for the next response.
			if (purchaseUpdatesResponse.isMore()) {
				Log.v("Amazon-IAP", "Initiating Another Purchase Updates with offset: "	+ newOffset.toString());
				PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
			} else {
				// Clearing the flag on the last page lets the following call end the activity with
				// every SKU gathered across pages.
				activity.inRestore = false;
			}
			activity.finishWithSkuPrices((HashMap<String, String>) null);
			break;
		case FAILED:
			final int resourceIdFail = activity.getResources().getIdentifier("INAPP_ERR_FAIL", "string", activity.getPackageName());
			final String fail = activity.getResources().getString(resourceIdFail);
			activity.finishWithError(fail, false);
			break;
		case NOT_SUPPORTED:
			break;
		}
	}

	private void logReceipt(final Receipt r) {
		Log.v("Amazon-IAP", String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", r.getItemType(), r.getSku(), r.getSubscriptionPeriod()));
	}
}
