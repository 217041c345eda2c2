/*
 * Stand-in for Amazon in-app purchasing, which can't be had here (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

public class Receipt {

	final String sku;
	final Item.ItemType itemType;

	Receipt(String sku, Item.ItemType itemType) {
		this.sku = sku;
		this.itemType = itemType;
	}

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	/** Only subscriptions have a period, and this stand-in sells none. */
	public SubscriptionPeriod getSubscriptionPeriod() {
		return null;
	}
}
