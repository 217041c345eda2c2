/*
 * Stand-in for Google Analytics v2's Transaction and its builders: nothing is sent, so nothing is
 * kept.
 */
package com.google.analytics.tracking.android;

/**
 * Builders and addItem drop every value given, unlike Google Analytics v2, which keeps them.
 */
public class Transaction {

	public void addItem(Item item) {
	}

	public static class Builder {

		public Builder(String transactionId, long totalCostInMicros) {
		}

		public Builder setAffiliation(String affiliation) {
			return this;
		}

		public Builder setTotalTaxInMicros(long tax) {
			return this;
		}

		public Builder setShippingCostInMicros(long shipping) {
			return this;
		}

		public Transaction build() {
			return new Transaction();
		}
	}

	public static class Item {

		public static class Builder {

			public Builder(String sku, String name, long priceInMicros, long quantity) {
			}

			public Builder setProductCategory(String category) {
				return this;
			}

			public Item build() {
				return new Item();
			}
		}
	}
}
