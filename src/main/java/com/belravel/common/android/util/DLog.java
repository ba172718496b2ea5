/*
 * Writes error messages and their throwable to the Android log under one fixed tag.
 */
package com.belravel.common.android.util;

import android.util.Log;

//Debug log helper
public final class DLog
{
	private static final String TAG = "DLog";

	private DLog() {
	}

	public static void e(String message, Throwable t) {
		Log.e(TAG, message, t);
	}
}
