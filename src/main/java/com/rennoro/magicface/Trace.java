/*
 * Passes each tag and message straight to android.util.Log at debug, info or error level, adding
 * nothing.
 */
package com.rennoro.magicface;

import android.util.Log;

/**
 * The plug-in's log lines, handed on to android.util.Log.
 */
public class Trace {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
