/*
 * Stand-in for Amazon in-app purchasing, which can't be had here (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	final String requestId;
	final PurchaseUpdatesRequestStatus status;
	final Set<Receipt> receipts;

	PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
		this.requestId = requestId;
		this.status = status;
		this.receipts = receipts;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	/** Every receipt comes in one answer. */
	public Offset getOffset() {
		return Offset.BEGINNING;
	}

	public boolean isMore() {
		return false;
	}
}
