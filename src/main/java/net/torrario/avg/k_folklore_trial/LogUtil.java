/*
 * Sends debug messages to Android logcat under one fixed tag.
 */
package net.torrario.avg.k_folklore_trial;

import android.util.Log;

class LogUtil {
	private static final String Tag = "Avg";

	static void log(String msg) {
		Log.d(Tag, msg);
	}
}
