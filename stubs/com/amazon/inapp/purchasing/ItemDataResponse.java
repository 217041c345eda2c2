/*
 * Stand-in for Amazon in-app purchasing, which can't be had here (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

/**
 * No getRequestId or getUnavailableSkus here, unlike the public class.
 */
public class ItemDataResponse {

	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED, NOT_SUPPORTED }

	final String requestId;
	final ItemDataRequestStatus status;
	final Map<String, Item> itemData;

	ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData) {
		this.requestId = requestId;
		this.status = status;
		this.itemData = itemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return status;
	}

	public Map<String, Item> getItemData() {
		return itemData;
	}
}
