/*
 * Stand-in for the Facebook SDK 3 settings. It holds the Graph base URL setting, which points the
 * Graph requests at the server replacement on this machine.
 */
package com.facebook;

public class Settings {

	public static String graphUrl = System.getProperty("facebook.graphUrl", "http://127.0.0.1:8080/graph/");

	/** This stand-in logs nothing, so there is nothing to clear. */
	public static void clearLoggingBehaviors() {
	}
}
