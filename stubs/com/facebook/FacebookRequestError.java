/*
 * Stand-in for the Facebook SDK 3 request error: the code only asks whether there was one.
 */
package com.facebook;

public class FacebookRequestError {
}
