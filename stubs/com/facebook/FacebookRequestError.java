/*
 * Stand-in for the Facebook SDK 3 request error: the HTTP status and message.
 */
package com.facebook;

public class FacebookRequestError {

	final int requestStatusCode;
	final String errorMessage;

	FacebookRequestError(int requestStatusCode, String errorMessage) {
		this.requestStatusCode = requestStatusCode;
		this.errorMessage = errorMessage;
	}
}
