/*
 * Singleton around the settings preferences file. init builds it from the application context and
 * getInstance returns it afterwards.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in SharedPreferences, so they survive a restart. The application hands its
 * context to init once at start-up; getInstance then needs none.
 */
public class SettingsManager {
	private static SettingsManager instance;
	private final SharedPreferences preferences;

	private SettingsManager(Context context) {
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static synchronized void init(Context context) {
		instance = new SettingsManager(context.getApplicationContext());
	}

	/**
	 * Returns null until init has run.
	 */
	public static synchronized SettingsManager getInstance() {
		return instance;
	}

	public void setInt(String key, int value) {
		// commit writes the value out before returning.
		preferences.edit().putInt(key, value).commit();
	}
}
