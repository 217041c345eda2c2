/*
 * Stand-in for a Google Play billing purchase: the SKU bought.
 */
package com.zenrodor.inapps;

public class Purchase {

	final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}
}
