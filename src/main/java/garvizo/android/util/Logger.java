/*
 * Formats each message with String.format and writes it to the Android log under one tag, at
 * error, warning, info or debug level.
 */
package garvizo.android.util;

import android.util.Log;

public class Logger {

	private static final String TAG = "GarviZo";

	public static void error(String format, Object... args) { Log.e(TAG, String.format(format, args)); }

	public static void warn(String format, Object... args) { Log.w(TAG, String.format(format, args)); }

	public static void info(String format, Object... args) { Log.i(TAG, String.format(format, args)); }

	public static void debug(String format, Object... args) { Log.d(TAG, String.format(format, args)); }
}
