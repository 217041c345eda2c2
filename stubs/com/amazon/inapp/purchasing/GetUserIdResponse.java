/*
 * Stand-in for Amazon in-app purchasing, which can't be had here (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

/** No user id is ever asked for here. */
public class GetUserIdResponse {
}
