/*
 * Passes messages to android.util.Log only when the static LOG_LEVEL is at or below the message's
 * level, and returns 0 for suppressed calls. With the default LOG_LEVEL_ERROR only the e methods
 * write anything.
 */
package com.ixvatro.common.util;

import android.util.Log;

public class MDVLogger {
	public static final int LOG_LEVEL_VERBOSE = 0;
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARNING = 3;
	public static final int LOG_LEVEL_ERROR = 4;

	/**
	 * Public and mutable; setting a lower constant turns on more output.
	 */
	public static int LOG_LEVEL = LOG_LEVEL_ERROR;

	public static int v(String tag, String msg) {
		// Equality here gives the same result as <= because verbose is the lowest level.
		if (LOG_LEVEL == LOG_LEVEL_VERBOSE) {
			return Log.v(tag, msg);
		}
		return 0;
	}

	public static int d(String tag, String msg) {
		if (LOG_LEVEL <= LOG_LEVEL_DEBUG) {
			return Log.d(tag, msg);
		}
		return 0;
	}

	public static int i(String tag, String msg) {
		if (LOG_LEVEL <= LOG_LEVEL_INFO) {
			return Log.i(tag, msg);
		}
		return 0;
	}

	public static int w(String tag, String msg) {
		if (LOG_LEVEL <= LOG_LEVEL_WARNING) {
			return Log.w(tag, msg);
		}
		return 0;
	}

	public static int e(String tag, String msg) {
		if (LOG_LEVEL <= LOG_LEVEL_ERROR) {
			return Log.e(tag, msg);
		}
		return 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL <= LOG_LEVEL_ERROR) {
			return Log.e(tag, msg, tr);
		}
		return 0;
	}
}
