/*
 * Wrappers in which d and log behave the same, both at debug level.
 */
package unnamed;

import android.util.Log;

/**
 * Debug logging for the download code; both calls write to android.util.Log.
 */
public class Log2 {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
