/*
 * Debug logging that reaches android.util.Log.d only when LEVEL is lowered below its default
 * Log.ERROR; the short overloads use logName as the tag, and only tag and message are written.
 */
package com.zenrodor;

import android.util.Log;

public class MyLog {
	public static int LEVEL = Log.ERROR;
	public static String logName = "MyLog";
	
	public static void d(String tag, String message, Object...args) {
		if(LEVEL < Log.ERROR) {
			Log.d(tag, message);
		}
	}

	public static void d(String text) {
		d(logName, text);
	}

	public static void d(String message, Throwable t) {
		d(logName, t, message);
	}

	public static void d(String tag, Throwable t, String message, Object... args) {
		if(LEVEL < Log.ERROR) {
			Log.d(tag, message);			
		}
	}
}
