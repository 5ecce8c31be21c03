/*
 * Wraps android.util.Log under one tag. Debug and info output is gated by a static switch, while
 * errors, neccesary messages and timing stats always print. timeConsumeStat reports the
 * milliseconds since its previous call, or since class load, and is synchronized so the shared
 * lastTime read and update stay paired.
 */
package com.priderex.caesar.sdk.util.common;

import android.util.Log;

public class PriderexLogger {

	private static final String TAG = "PriderexSdk";

	private static boolean isDebug = false;

	private static long lastTime = System.currentTimeMillis();

	public static void setDebugMode(boolean debug) {
		isDebug = debug;
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String label, String msg) {
		if (isDebug) {
			Log.d(TAG, label + ": " + msg);
		}
	}

	public static void i(String label, String msg) {
		if (isDebug) {
			Log.i(TAG, label + ": " + msg);
		}
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String label, String msg) {
		Log.e(TAG, label + ": " + msg);
	}

	public static void neccesary(String msg) {
		Log.i(TAG, msg);
	}

	public static synchronized void timeConsumeStat(String label) {
		long now = System.currentTimeMillis();
		neccesary(label + ": " + (now - lastTime) + "ms");
		lastTime = now;
	}
}
