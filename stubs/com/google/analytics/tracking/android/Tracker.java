/*
 * Stand-in for Google Analytics v2's Tracker: it keeps the events and transactions sent.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

	public final List<String> events = new ArrayList<String>();
	public final List<Transaction> transactions = new ArrayList<Transaction>();
	int dispatched;

	public void sendEvent(String category, String action, String label, Long value) {
		events.add(category + "/" + action + "/" + label + "/" + value);
	}

	public void sendTransaction(Transaction transaction) {
		transactions.add(transaction);
	}
}
