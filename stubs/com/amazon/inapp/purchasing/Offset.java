/*
 * Stand-in for Amazon in-app purchasing, which can't be had here (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

public class Offset {

	public static final Offset BEGINNING = new Offset("BEGINNING");

	final String value;

	Offset(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
