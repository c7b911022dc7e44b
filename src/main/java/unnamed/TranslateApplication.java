/*
 * Initialises SettingsManager before any activity starts.
 */
package unnamed;

import android.app.Application;

/**
 * The application: hands its context to SettingsManager once at start-up.
 */
public class TranslateApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SettingsManager.init(this);
	}
}
