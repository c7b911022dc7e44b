/*
 * Keeps downloads as rows of an SQLite table and moves each one through its states by running an
 * HTTP transfer per url on its own thread. resumeDownload registers a Transfer before starting its
 * thread; stopDownload and cancel take it out and end it, and the thread removes itself when done.
 * Every change is saved to the row, then broadcast by DownloadBroadcastSender. The receiver
 * registered in init picks up those broadcasts and the system's package-added broadcast and passes
 * them to each listener. init must run before anything that touches db, because db is null until
 * then.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's download manager, one instance per application. Downloads are the rows of the table
 * downloads in download.db; each transfer runs over HTTP on a thread of its own. Every change goes
 * out through DownloadBroadcastSender, and the broadcasts come back here to be handed to every
 * registered listener.
 */
public class DownloadManagerProvider {

	public interface DownloadListener {
		void onDownloadStatusChanged(Intent intent);

		void onDownloadError(int errorCode, Intent intent);

		void onInstallResult(Intent intent);
	}

	private static final String ACTION_PREFIX = "com.example.translatecom.iflytek.yd.download.";
	/**
	 * Suffixes joined to ACTION_PREFIX in init; only the one ending in error goes to
	 * onDownloadError.
	 */
	private static final String[] ACTIONS = { "waiting", "pendding", "error", "running", "finished", "stopped",
			"removed", "started", "allremoved", "allstopped" };
	/**
	 * Cursor index follows position here, so moving a name means changing the matching getter in
	 * query; view_flag is not read back.
	 */
	private static final String[] COLUMNS = { "id", "url", "title", "type", "status", "file_path", "total_length",
			"current_length", "error_code", "retry_cnt", "visibility", "range", "additional_info" };
	private static final int ERROR_UNKNOWN = -1;
	private static final int ERROR_BAD_REQUEST = 801701;
	private static final int ERROR_FILE_CREATE_FAILED = 801816;
	private static final int ERROR_FILE_WRITE_EXCEPTION = 801815;

	private static DownloadManagerProvider instance;

	private final Context context;
	private final DownloadBroadcastSender sender;
	/**
	 * Keyed by name, so registering a name again replaces its listener; dispatch follows
	 * first-registration order.
	 */
	private final Map<String, DownloadListener> listeners = new LinkedHashMap<String, DownloadListener>();
	/**
	 * Concurrent because transfer threads remove themselves while callers add and remove entries
	 * on other threads.
	 */
	private final Map<String, Transfer> transfers = new ConcurrentHashMap<String, Transfer>();
	private SQLiteDatabase db;
	/**
	 * Set by openFile and cleared once a package-added broadcast has been reported for it.
	 */
	private String installUrl;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			Intent installIntent = null;
			// Only the first package added after openFile is reported; any later one is dropped.
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				if (installUrl == null) {
					return;
				}
				installIntent = new Intent().putExtra("url", installUrl).putExtra("install_result", 1);
				installUrl = null;
			}
			// Iterates over a copy, so a listener may register or unregister during dispatch.
			for (DownloadListener listener : new ArrayList<DownloadListener>(listeners.values())) {
				if (installIntent != null) {
					listener.onInstallResult(installIntent);
				} else if ((ACTION_PREFIX + "error").equals(action)) {
					// error_code falls back to ERROR_UNKNOWN when the extra is absent.
					listener.onDownloadError(intent.getIntExtra("error_code", ERROR_UNKNOWN), intent);
				} else {
					listener.onDownloadStatusChanged(intent);
				}
			}
		}
	};

	private DownloadManagerProvider(Context context) {
		this.context = context;
		this.sender = new DownloadBroadcastSender(context);
	}

	/**
	 * Always holds the application context. A different application context replaces the instance,
	 * which starts with no listeners and no db until init runs again.
	 */
	public static synchronized DownloadManagerProvider getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new DownloadManagerProvider(appContext);
		}
		return instance;
	}

	/**
	 * Opens the store and starts handing broadcasts on to the listeners; later calls do nothing.
	 */
	public synchronized void init() {
		if (db != null) {
			return;
		}
		db = new SQLiteOpenHelper(context, "download.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE IF NOT EXISTS downloads (id INTEGER PRIMARY KEY, url TEXT, title TEXT,"
						+ " type INTEGER, status INTEGER, file_path TEXT, total_length INTEGER, current_length INTEGER,"
						+ " error_code INTEGER, retry_cnt INTEGER, view_flag INTEGER, visibility INTEGER,"
						+ " range INTEGER, additional_info TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS) {
			filter.addAction(ACTION_PREFIX + action);
		}
		// One receiver serves both filters. The package filter needs the package scheme because
		// package-added broadcasts carry a package: uri.
		context.registerReceiver(receiver, filter);
		IntentFilter installFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		installFilter.addDataScheme("package");
		context.registerReceiver(receiver, installFilter);
	}

	public ArrayList<DownloadInfo> getDownloadInfoList() {
		return query(null, null);
	}

	/**
	 * Updates every row with that url. view_flag is written only here; save leaves it alone.
	 */
	public void setViewFlag(String url, boolean viewFlag) {
		ContentValues values = new ContentValues();
		values.put("view_flag", viewFlag ? 1 : 0);
		db.update("downloads", values, "url = ?", new String[] { url });
	}

	/**
	 * The download id doubles as the notification id, cast to int.
	 */
	public void cancelNotification(long id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) id);
	}

	public void registerListener(String name, DownloadListener listener) {
		listeners.put(name, listener);
	}

	public void unregisterListener(String name) {
		listeners.remove(name);
	}

	/**
	 * Starts or restarts the transfer of that url's download, from where its file stops.
	 */
	public void resumeDownload(String url) {
		// An unknown url, or one already transferring, is ignored, so a second tap cannot start a
		// second thread on the same file.
		DownloadInfo info = find("url", url);
		if (info == null || transfers.containsKey(url)) {
			return;
		}
		// Resuming a failed row counts a retry; resuming a stopped one does not.
		if (info.getStatus() == 5) {
			info.setRetryCnt(info.getRetryCnt() + 1);
		}
		// Saved and announced as pending before the thread exists, so listeners see pending before
		// started.
		info.setStatus(1);
		save(info);
		sender.sendPending(info);
		Transfer transfer = new Transfer(info);
		// Entered in the map before the thread starts, so a stop or cancel that arrives at once
		// finds it.
		transfers.put(url, transfer);
		new Thread(transfer, "download-" + info.getId()).start();
	}

	public void stopDownload(String url) {
		// A live transfer is ended with stop, and end saves status 4 and broadcasts it. Without
		// one, only a row saved as pending or running is set to 4 here.
		Transfer transfer = url == null ? null : transfers.remove(url);
		if (transfer != null) {
			transfer.end(true);
			return;
		}
		DownloadInfo info = find("url", url);
		if (info != null && (info.getStatus() == 1 || info.getStatus() == 2)) {
			info.setStatus(4);
			save(info);
			sender.sendStopped(info);
		}
	}

	/**
	 * Ends that url's transfer and deletes its row; the caller deletes the file when asked.
	 */
	public void cancel(String url) {
		// Ending without stop saves nothing, and afterwards report refuses to save, so no write
		// lands on the row being deleted.
		Transfer transfer = url == null ? null : transfers.remove(url);
		if (transfer != null) {
			transfer.end(false);
		}
		DownloadInfo info = find("url", url);
		if (info != null) {
			db.delete("downloads", "id = ?", new String[] { String.valueOf(info.getId()) });
			sender.sendRemoved(info);
		}
	}

	public void removeDownload(String url) {
		cancel(url);
	}

	/**
	 * Hands an app package to the system's installer; a package added afterwards is reported to
	 * the listeners as this download's install result.
	 */
	public void openFile(String path) {
		// A path with no matching row clears any url remembered earlier.
		DownloadInfo info = find("file_path", path);
		installUrl = info != null ? info.getUrl() : null;
		view(path, "application/vnd.android.package-archive");
	}

	public void openDownload(DownloadInfo info, String path) {
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		view(path, type != null ? type : "*/*");
	}

	private void view(String path, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		// Required because context is the application context, not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * When several rows share the value, the lowest id wins, since query orders by id.
	 */
	private DownloadInfo find(String column, String value) {
		if (value == null) {
			return null;
		}
		ArrayList<DownloadInfo> list = query(column + " = ?", new String[] { value });
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<DownloadInfo> query(String selection, String[] args) {
		ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor c = db.query("downloads", COLUMNS, selection, args, null, null, "id");
		try {
			while (c.moveToNext()) {
				DownloadInfo info = new DownloadInfo();
				info.setId(c.getLong(0));
				info.setUrl(c.getString(1));
				info.setTitle(c.getString(2));
				info.setType(c.getInt(3));
				info.setStatus(c.getInt(4));
				info.setFilePath(c.getString(5));
				info.setTotalLength(c.getLong(6));
				info.setCurrentLength(c.getLong(7));
				info.setErrorCode(c.getInt(8));
				info.setRetryCnt(c.getInt(9));
				info.setVisibility(c.getInt(10));
				info.setRange(c.getLong(11));
				info.setAdditionalInfo(c.getString(12));
				list.add(info);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Writes only what a transfer changes; url, title, type, file path, visibility, additional
	 * info and view_flag stay untouched. A row that is already deleted matches nothing.
	 */
	private void save(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("status", info.getStatus());
		values.put("total_length", info.getTotalLength());
		values.put("current_length", info.getCurrentLength());
		values.put("error_code", info.getErrorCode());
		values.put("retry_cnt", info.getRetryCnt());
		values.put("range", info.getRange());
		db.update("downloads", values, "id = ?", new String[] { String.valueOf(info.getId()) });
	}

	/**
	 * One transfer of one download, on a thread of its own. A stop records status 4 with the length
	 * so far at once, a cancel nothing, as the row is gone; the thread then ends without another
	 * word after its next read.
	 */
	private class Transfer implements Runnable {
		private final DownloadInfo info;
		/**
		 * Once true, no more bytes are written and no more reports are made; the thread leaves at
		 * its next check.
		 */
		private boolean ended;

		Transfer(DownloadInfo info) {
			this.info = info;
		}

		/**
		 * Shares this lock with report and the write block, so after end returns no byte is
		 * written and no save overwrites status 4.
		 */
		synchronized void end(boolean stop) {
			ended = true;
			if (stop) {
				info.setStatus(4);
				save(info);
				sender.sendStopped(info);
			}
		}

		/** Saves the row and sends its event, unless the transfer has ended. */
		private synchronized boolean report(Runnable send) {
			if (!ended) {
				save(info);
				send.run();
			}
			return !ended;
		}

		@Override
		public void run() {
			// Each phase sets the code before its work, so the catch reports which phase failed.
			int error = ERROR_UNKNOWN;
			HttpURLConnection connection = null;
			RandomAccessFile out = null;
			try {
				File file = new File(info.getFilePath());
				// Resumes at the smaller of the saved and actual lengths: a row saying 150000 with
				// a 100000-byte file resumes at 100000. A missing file starts at 0.
				long start = file.exists() ? Math.min(info.getCurrentLength(), file.length()) : 0;
				connection = (HttpURLConnection) new URL(info.getUrl()).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				if (start > 0) {
					connection.setRequestProperty("Range", "bytes=" + start + "-");
				}
				int code = connection.getResponseCode();
				// Any other answer, such as 404, fails as ERROR_BAD_REQUEST.
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
					error = ERROR_BAD_REQUEST;
					throw new IOException("HTTP " + code);
				}
				// Only a partial answer continues the file; a whole one starts it over.
				if (code == HttpURLConnection.HTTP_OK) {
					start = 0;
				}
				// Bytes in this answer only; -1 when the server sends no length.
				long length = connection.getContentLengthLong();
				error = ERROR_FILE_CREATE_FAILED;
				File parent = file.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				out = new RandomAccessFile(file, "rw");
				// Truncating to start drops any old tail; with start 0 it empties the file, so a
				// whole answer never mixes with stale bytes.
				out.setLength(start);
				out.seek(start);
				info.setRange(start);
				info.setCurrentLength(start);
				// Resume point plus this answer: 100000 plus 100000 gives 200000. An unknown
				// length stays -1, which skips the short-read check.
				info.setTotalLength(length < 0 ? -1 : start + length);
				info.setStatus(2);
				// If a stop or cancel came in first, the thread leaves here, and finally still
				// closes everything.
				if (!report(() -> sender.sendStarted(info))) {
					return;
				}

				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[8192];
				// Progress goes out about every 1% of the total, so 200000 gives a step of 2000.
				// With a total of 0 or unknown, it goes out every 65536 bytes.
				long step = info.getTotalLength() > 0 ? Math.max(info.getTotalLength() / 100, 1) : 65536;
				long reported = start;
				while (true) {
					error = ERROR_UNKNOWN;
					int n = in.read(buffer);
					if (n < 0) {
						break;
					}
					error = ERROR_FILE_WRITE_EXCEPTION;
					// After a stop, the file length equals the current_length that end saved.
					synchronized (this) {
						if (ended) {
							return;
						}
						out.write(buffer, 0, n);
						info.setCurrentLength(info.getCurrentLength() + n);
					}
					if (info.getCurrentLength() - reported >= step) {
						reported = info.getCurrentLength();
						if (!report(() -> sender.sendRunning(info))) {
							return;
						}
					}
				}
				error = ERROR_UNKNOWN;
				// With a known total, an early end of stream fails the download: 150000 of 200000
				// raises short read.
				if (info.getTotalLength() >= 0 && info.getCurrentLength() != info.getTotalLength()) {
					throw new IOException("short read");
				}
				info.setTotalLength(info.getCurrentLength());
				info.setStatus(3);
				report(() -> sender.sendFinished(info));
			} catch (IOException e) {
				Log2.d("DownloadManagerProvider", "download failed: " + e);
				// Like every report, this is skipped after a stop or cancel.
				info.setStatus(5);
				info.setErrorCode(error);
				report(() -> sender.sendError(info));
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					Log2.d("DownloadManagerProvider", "close failed: " + e);
				}
				if (connection != null) {
					connection.disconnect();
				}
				// Removes the entry only while it still maps to this transfer, so a newer transfer
				// for the same url stays registered. Early returns also pass through here.
				transfers.remove(info.getUrl(), this);
			}
		}
	}
}
