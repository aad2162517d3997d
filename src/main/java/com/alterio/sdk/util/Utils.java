/*
 * Writes Android log lines under the tag Unity only when debugMode is true; every variant except
 * verbose prefixes the message with >>>>>>. A null debugMode throws on unboxing.
 */
package com.alterio.sdk.util;

import android.util.Log;

public class Utils {

	private static final String UNITY_LOG_TAG = "Unity";

	public static void showLogI(Boolean debugMode, String log) {
		if (debugMode) {
			Log.i(UNITY_LOG_TAG, ">>>>>>" + log);
		}
	}
	
	public static void showLogE(Boolean debugMode, String log) {
		if (debugMode) {
			Log.e(UNITY_LOG_TAG, ">>>>>>" + log);
		}
	}
	
	public static void showLogD(Boolean debugMode, String log) {
		if (debugMode) {
			Log.d(UNITY_LOG_TAG, ">>>>>>" + log);
		}
	}
	
	public static void showLogV(Boolean debugMode, String log) {
		if (debugMode) {
			Log.v(UNITY_LOG_TAG, log);
		}
	}
}
