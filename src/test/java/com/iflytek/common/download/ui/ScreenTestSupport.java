/*
 * Base class for Robolectric screen tests that seed the provider's downloads table directly, open
 * DownloadListActivity on those rows and read back what its list shows. Before each test it
 * initializes the DownloadManagerProvider singleton and then opens the same database file
 * read-write, so inserts and column reads bypass the provider, and it closes that handle after
 * each test. The main looper does not run on its own under Robolectric, so work the activity posts
 * only happens when idle runs; open and waitFor both call it.
 */
package com.iflytek.common.download.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pauloq.translate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import unnamed.DownloadManagerProvider;

/**
 * Rows in the provider's table, the screen opened on them, and a look at what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestSupport {
    protected Application app;
    protected SQLiteDatabase db;
    protected ActivityController<DownloadListActivity> controller;
    protected DownloadListActivity activity;

    @Before
    public void openStore() {
        app = RuntimeEnvironment.getApplication();
        DownloadManagerProvider.getInstance(app).init();
        // The file is opened without a create flag, so it must already exist when this runs; that
        // is why the provider's init comes first.
        db = SQLiteDatabase.openDatabase(app.getDatabasePath("download.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    @After
    public void closeStore() {
        db.close();
    }

    /**
     * Every column is written, with error_code, retry_cnt and view_flag always 0, so rows differ
     * only in the values a test passes.
     */
    protected void insert(long id, String url, String title, int type, int status, String path, long total,
            long current) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("url", url);
        v.put("title", title);
        v.put("type", type);
        v.put("status", status);
        v.put("file_path", path);
        v.put("total_length", total);
        v.put("current_length", current);
        v.put("error_code", 0);
        v.put("retry_cnt", 0);
        v.put("view_flag", 0);
        db.insert("downloads", null, v);
    }

    /** A column of row id, or -1 when the row is gone. */
    protected long column(long id, String column) {
        // The column name is concatenated into the SQL, so it must be a real column name, while
        // the id is bound; the value is always read as a long, for example status 2 from insert(3,
        // …, 2, …) gives column(3, "status") == 2.
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM downloads WHERE id = ?",
                new String[] { String.valueOf(id) })) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    protected void open(String action) {
        // setup drives the activity through create, start and resume; the idle that follows runs
        // whatever those steps posted.
        controller = Robolectric.buildActivity(DownloadListActivity.class, new Intent(action)).setup();
        activity = controller.get();
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds, idling the looper every 20 ms so main-thread callbacks from
        // background work can run and change the condition; the final idle drains work posted
        // after the condition turned true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
        idle();
    }

    protected ListView list() {
        return (ListView) activity.findViewById(R.id.download_listview);
    }

    protected int rowCount() {
        // A hidden download_layout counts as zero rows whatever the adapter holds.
        return activity.findViewById(R.id.download_layout).getVisibility() == View.VISIBLE
                ? list().getAdapter().getCount() : 0;
    }

    protected View row(int position) {
        // Builds a fresh view with no convertView, so it is a copy bound to the same data, not the
        // child shown on screen.
        return list().getAdapter().getView(position, null, list());
    }

    protected String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected void tap(int position) {
        // The position is passed as the item id too, so a click listener reading the id gets the
        // position.
        list().performItemClick(row(position), position, position);
    }
}
