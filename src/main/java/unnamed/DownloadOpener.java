/*
 * Starts the download list screen; NEW_TASK lets a non-activity context start it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.iflytek.common.download.ui.DownloadListActivity;

/**
 * Opens the download list screen.
 */
public class DownloadOpener {

	public static void open(Context context) {
		Intent intent = new Intent(context, DownloadListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
