/*
 * Stand-in for Amazon in-app purchasing, which can't be had here (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

/**
 * Unlike the public Item, this stub has no getSmallIconUrl.
 */
public class Item {

	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	final String sku;
	final ItemType type;
	final String price;
	final String title;
	final String description;

	Item(String sku, ItemType type, String price, String title, String description) {
		this.sku = sku;
		this.type = type;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public ItemType getItemType() {
		return type;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
