/*
 * Stand-in for the Google Play billing inventory: the owned purchases and the SKU details found.
 */
package com.zenrodor.inapps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	/**
	 * IabHelper's queries never add to this, so hasDetails answers false for their inventories.
	 */
	Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return skuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(purchases.keySet());
	}
}
