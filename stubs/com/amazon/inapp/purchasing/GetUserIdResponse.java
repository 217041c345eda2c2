/*
 * Stand-in for Amazon in-app purchasing, which can't be had here (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	final String userId;

	GetUserIdResponse(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
