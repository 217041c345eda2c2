/*
 * Stand-in for Google Analytics v2's Transaction and its builders: plain values.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

	public final String transactionId;
	public final long totalCostInMicros;
	String affiliation;
	long totalTaxInMicros;
	long shippingCostInMicros;
	public final List<Item> items = new ArrayList<Item>();

	Transaction(Builder b) {
		transactionId = b.transactionId;
		totalCostInMicros = b.totalCostInMicros;
		affiliation = b.affiliation;
		totalTaxInMicros = b.totalTaxInMicros;
		shippingCostInMicros = b.shippingCostInMicros;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public static class Builder {
		final String transactionId;
		final long totalCostInMicros;
		String affiliation;
		long totalTaxInMicros;
		long shippingCostInMicros;

		public Builder(String transactionId, long totalCostInMicros) {
			this.transactionId = transactionId;
			this.totalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation) {
			this.affiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long tax) {
			this.totalTaxInMicros = tax;
			return this;
		}

		public Builder setShippingCostInMicros(long shipping) {
			this.shippingCostInMicros = shipping;
			return this;
		}

		public Transaction build() {
			return new Transaction(this);
		}
	}

	public static class Item {
		public final String sku;
		public final String name;
		public final long priceInMicros;
		public final long quantity;
		String category;

		Item(Builder b) {
			sku = b.sku;
			name = b.name;
			priceInMicros = b.priceInMicros;
			quantity = b.quantity;
			category = b.category;
		}

		public static class Builder {
			final String sku;
			final String name;
			final long priceInMicros;
			final long quantity;
			String category;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				this.sku = sku;
				this.name = name;
				this.priceInMicros = priceInMicros;
				this.quantity = quantity;
			}

			public Builder setProductCategory(String category) {
				this.category = category;
				return this;
			}

			public Item build() {
				return new Item(this);
			}
		}
	}
}
