/*
 * Stand-in for the Facebook SDK 3 settings. It holds the Graph base URL setting, which points the
 * Graph requests and profile pictures at the server replacement on this machine.
 */
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public class Settings {

	public static String graphUrl = System.getProperty("facebook.graphUrl", "http://127.0.0.1:8080/graph/");
	static final Set<String> loggingBehaviors = new HashSet<String>();

	public static void clearLoggingBehaviors() {
		loggingBehaviors.clear();
	}
}
