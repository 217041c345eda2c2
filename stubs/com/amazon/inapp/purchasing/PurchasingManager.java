/*
 * Stand-in for Amazon in-app purchasing, which can't be had here. A purchase fails unpaid, a
 * restore finds no receipts and item data finds no prices. Only a test's own calls change that:
 * after pay(), the next purchase of the SKU succeeds; after entitle() or that purchase the SKU is
 * owned, so buying it again answers ALREADY_ENTITLED and a restore returns it.
 */
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class PurchasingManager {

	static final Set<String> entitled = new LinkedHashSet<String>();
	static final Set<String> paid = new LinkedHashSet<String>();
	static BasePurchasingObserver observer;
	static int requests;

	/** Test hook: the user owns this SKU. */
	public static void entitle(String sku) {
		entitled.add(sku);
	}

	/** Test hook: the user pays for the next purchase of this SKU. */
	public static void pay(String sku) {
		paid.add(sku);
	}

	/** Test hook: forgets every entitlement and payment. */
	public static void reset() {
		entitled.clear();
		paid.clear();
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiatePurchaseRequest(String sku) {
		String id = nextRequestId();
		Receipt receipt = new Receipt(sku, Item.ItemType.ENTITLED);
		PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		if (entitled.contains(sku))
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		else if (paid.remove(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			entitled.add(sku);
		}
		// The observer is called on this thread before the request id is returned, whereas the SDK
		// answers later.
		observer.onPurchaseResponse(new PurchaseResponse(id, status, receipt));
		return id;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		String id = nextRequestId();
		Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		for (String sku : entitled)
			receipts.add(new Receipt(sku, Item.ItemType.ENTITLED));
		observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts));
		return id;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		String id = nextRequestId();
		// The skus argument is ignored; the answer's map is always empty.
		observer.onItemDataResponse(new ItemDataResponse(id, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, new HashMap<String, Item>()));
		return id;
	}

	private static String nextRequestId() {
		return "request-" + (++requests);
	}
}
