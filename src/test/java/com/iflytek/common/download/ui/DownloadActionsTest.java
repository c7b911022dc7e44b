/*
 * Drives the download screen against a real HTTP server on a free local port and checks the rows
 * and files that result. The server serves 200000 seeded bytes three ways: /file whole or from a
 * Range offset, /slow as half and then held, and /missing as 404. Transfers run on their own
 * threads, so tests wait for the table to reach each state.
 */
package com.iflytek.common.download.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pauloq.translate.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import unnamed.DownloadInfo;

/**
 * Stop, resume, retry, cancel and delete, with transfers from a server on 127.0.0.1.
 */
public class DownloadActionsTest extends ScreenTestSupport {
    private final byte[] data = new byte[200000];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * When false, /file ignores Range and always answers 200 with the whole body.
     */
    private volatile boolean ranges = true;
    /**
     * Written on the server thread and read by the test.
     */
    private volatile String lastRange;

    @Before
    public void startServer() throws IOException {
        // A fixed seed makes every run serve the same bytes.
        new Random(7).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", this::serveFile);
        // Declares the full length but writes half, then blocks until release, so the transfer
        // stays running with a partial file.
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data, 0, data.length / 2);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Frees a held /slow handler before the server stops.
        release.countDown();
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        lastRange = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (ranges && lastRange != null) {
            // Takes the offset from the header: bytes=100000- gives 100000, answered with 206 and
            // the remaining 100000 bytes. No Range, or bytes=0-, gets 200.
            from = Integer.parseInt(lastRange.replaceAll("bytes=(\\d+)-", "$1"));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        exchange.getResponseBody().write(data, from, data.length - from);
        exchange.close();
    }

    private File halfFile() throws IOException {
        File file = new File(app.getFilesDir(), "dl/a.bin");
        file.getParentFile().mkdirs();
        // The first 100000 bytes, matching a row stopped halfway.
        Files.write(file.toPath(), Arrays.copyOf(data, data.length / 2));
        return file;
    }

    private void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    @Test
    public void tappingStoppedDownloadResumesItFromWhereItStopped() throws Exception {
        File file = halfFile();
        insert(1, base + "/file", "a", 1, 4, file.getPath(), data.length, data.length / 2);
        open(null);

        // A finished row leaves the downloading tab, so an empty list means done.
        tap(0);
        waitFor(() -> rowCount() == 0);
        assertEquals(3, column(1, "status"));
        // The provider asked for the second half, recorded 100000 as range, and the file now holds
        // all 200000 bytes.
        assertEquals("bytes=" + data.length / 2 + "-", lastRange);
        assertEquals(data.length / 2, column(1, "range"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        activity.findViewById(R.id.finish_tab).performClick();
        idle();
        assertEquals(1, rowCount());
    }

    @Test
    public void serverIgnoringRangeStartsFileOver() throws Exception {
        ranges = false;
        File file = halfFile();
        insert(1, base + "/file", "a", 1, 4, file.getPath(), data.length, data.length / 2);
        open(null);

        // The 200 answer makes the provider truncate and start at 0, yet the file still ends up
        // whole.
        tap(0);
        waitFor(() -> column(1, "status") == 3);
        assertEquals(0, column(1, "range"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void tappingRunningDownloadStopsItKeepingItsLength() throws Exception {
        File file = new File(app.getFilesDir(), "b.bin");
        insert(1, base + "/slow", "b", 1, 4, file.getPath(), 0, 0);
        open(null);
        tap(0);
        // The stream holds after half, so status stays 2 while current_length is positive.
        waitFor(() -> column(1, "current_length") > 0);
        assertEquals(2, column(1, "status"));

        // Writes stop under the lock that saves status 4, so the file length matches the saved
        // current_length.
        tap(0);
        waitFor(() -> column(1, "status") == 4);
        assertTrue(column(1, "current_length") > 0);
        assertEquals(file.length(), column(1, "current_length"));
        assertEquals("已暂停，点击继续", text(row(0), R.id.download_tips));
    }

    @Test
    public void tappingFailedDownloadClearsViewFlagAndRetries() throws Exception {
        insert(1, base + "/missing", "c", 1, 5, new File(app.getFilesDir(), "c.bin").getPath(), 0, 0);
        open(null);
        assertEquals(1, column(1, "view_flag"));

        // view_flag is cleared by the tap itself, before the failure arrives.
        tap(0);
        assertEquals(0, column(1, "view_flag"));
        // Waiting on the adapter means the list has taken the error event. retry_cnt goes from 0
        // to 1 because the row was failed when it was resumed.
        waitFor(() -> ((DownloadInfo) list().getAdapter().getItem(0)).getErrorCode() == 801701);
        assertEquals(801701, column(1, "error_code"));
        assertEquals(5, column(1, "status"));
        assertEquals(1, column(1, "retry_cnt"));
        assertEquals("下载失败，点击重试", text(row(0), R.id.download_tips));
        assertEquals(1, column(1, "view_flag"));
    }

    @Test
    public void deleteResultRemovesDownloadAndItsFile() throws Exception {
        File file = halfFile();
        insert(1, base + "/file", "a", 1, 4, file.getPath(), data.length, data.length / 2);
        open(null);
        DownloadInfo info = new DownloadInfo();
        info.setUrl(base + "/file");
        info.setFilePath(file.getPath());
        Intent request = new Intent("delete");
        activity.startActivityForResult(request, 1);

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("DOWNLOAD_INFO", info).putExtra("DELETE_FILE", true));
        idle();
        assertEquals(-1, column(1, "status"));
        assertFalse(file.exists());
        assertEquals(0, rowCount());
    }

    @Test
    public void cancelAreaCancelsOrDeletesUnlessFingerMoved() throws Exception {
        File file = halfFile();
        insert(1, base + "/file", "a", 1, 4, file.getPath(), data.length, data.length / 2);
        // Shares row 1's file, so deleting this row removes it.
        insert(2, base + "/done", "d", 4, 3, file.getPath(), data.length, data.length);
        open(null);

        View cancel = row(0).findViewById(R.id.download_cancel_layout);
        touch(cancel, MotionEvent.ACTION_DOWN, 10);
        assertEquals(DownloadListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The finger moved 5 px and this still counts as a tap, so the row is cancelled but its
        // file is kept.
        touch(cancel, MotionEvent.ACTION_UP, 15);
        idle();
        assertEquals(-1, column(1, "status"));
        assertTrue(file.exists());

        activity.findViewById(R.id.finish_tab).performClick();
        idle();
        View delete = row(0).findViewById(R.id.download_cancel_layout);
        touch(delete, MotionEvent.ACTION_DOWN, 10);
        // A 30 px move is ignored; the next press released in place deletes the row and the file.
        touch(delete, MotionEvent.ACTION_UP, 40);
        assertEquals(3, column(2, "status"));
        touch(delete, MotionEvent.ACTION_DOWN, 10);
        touch(delete, MotionEvent.ACTION_UP, 10);
        idle();
        assertEquals(-1, column(2, "status"));
        assertFalse(file.exists());
        assertEquals(0, rowCount());
    }
}
