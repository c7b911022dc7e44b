/*
 * Checks DownloadListActivity under Robolectric with rows inserted straight into the downloads
 * table: title and tabs, which rows each tab lists, each status's text, how provider broadcasts
 * patch or reload rows, and how finished rows open. Indicator broadcasts are counted over
 * everything the app has sent, so later steps compare against an earlier count.
 */
package com.iflytek.common.download.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.business.setting.BaseTitle;
import com.pauloq.translate.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import unnamed.DownloadBroadcastSender;
import unnamed.DownloadInfo;

public class DownloadListActivityTest extends ScreenTestSupport {
    /**
     * Counted to see when the screen asks for the download indicator to refresh.
     */
    private static final String INDICATOR = "com.example.translate.ACTION_UPDATE_DOWNLOAD_INDICAT";
    /**
     * BaseTitle's bar colour, which also marks the selected tab.
     */
    private static final int BLUE = Color.argb(255, 1, 114, 195);

    private int indicatorBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += INDICATOR.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private int background(int id) {
        // Throws ClassCastException if the background is not a plain colour.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void openingShowsTitleTabsCurrentRowsAndMarksThemViewed() {
        // The running row belongs to the downloading tab; the finished one does not.
        insert(1, "http://h/a", "词典", 1, 2, "/sdcard/a.apk", 100, 50);
        insert(2, "http://h/b", "语音包", 5, 3, "/sdcard/b.mp3", 10, 10);
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("com.example.translateIFLY_DOWNLOAD_UNFINISH", 3).commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted so the test can see that opening the screen cancels it.
        nm.notify(1013, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        open(null);

        BaseTitle title = (BaseTitle) activity.findViewById(R.id.download_activity_title);
        // Child 1 is the title label, because BaseTitle adds the back label first.
        assertEquals("下载管理", ((TextView) title.getChildAt(1)).getText().toString());
        assertEquals("下载中", ((TextView) activity.findViewById(R.id.downloading_tab)).getText().toString());
        assertEquals("已完成", ((TextView) activity.findViewById(R.id.finish_tab)).getText().toString());
        assertEquals(BLUE, background(R.id.downloading_tab));
        assertEquals(1, rowCount());
        assertEquals("词典", text(row(0), R.id.download_title));
        // Opening resets the stored unfinished count from 3 to 0, marks both rows viewed and sends
        // two indicator broadcasts.
        assertEquals(0, app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("com.example.translateIFLY_DOWNLOAD_UNFINISH", -1));
        assertNull(shadowOf(nm).getNotification(1013));
        assertEquals(1, column(1, "view_flag"));
        assertEquals(1, column(2, "view_flag"));
        assertEquals(2, indicatorBroadcasts());
    }

    @Test
    public void actionIntentChoosesTabOnLaunchAndOnNewIntent() {
        insert(1, "http://h/a", "词典", 1, 3, "/sdcard/a.apk", 10, 10);

        open("com.example.translate.ACTION_SOWNLOAD_FINISH");
        assertEquals(BLUE, background(R.id.finish_tab));
        assertEquals(1, rowCount());

        // Mirrors the lifecycle. The error action switches to the downloading tab, where the
        // finished row is absent and the empty view shows.
        controller.pause().newIntent(new Intent("com.example.translate.ACTION_SOWNLOAD_ERROR")).resume();
        assertEquals(BLUE, background(R.id.downloading_tab));
        assertEquals(0, rowCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_download).getVisibility());
    }

    @Test
    public void tappingTabsSwitchesListAndColours() {
        insert(1, "http://h/a", "词典", 1, 2, "/sdcard/a.apk", 100, 50);
        open(null);

        activity.findViewById(R.id.finish_tab).performClick();
        idle();
        assertEquals(BLUE, background(R.id.finish_tab));
        // Colour of an unselected tab.
        assertEquals(Color.argb(255, 26, 27, 27), background(R.id.downloading_tab));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_download).getVisibility());

        activity.findViewById(R.id.downloading_tab).performClick();
        idle();
        assertEquals(BLUE, background(R.id.downloading_tab));
        assertEquals(1, rowCount());
    }

    @Test
    public void backInTitleBarClosesScreen() {
        open(null);
        ((BaseTitle) activity.findViewById(R.id.download_activity_title)).getBackView().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void providerEventsPatchOrReloadRows() {
        insert(1, "http://h/a", "词典", 1, 2, "/sdcard/a.apk", 1000, 0);
        open(null);
        DownloadBroadcastSender sender = new DownloadBroadcastSender(app);
        DownloadInfo info = new DownloadInfo();
        info.setId(1);
        info.setUrl("http://h/a");
        info.setStatus(2);
        info.setTotalLength(1000);
        info.setCurrentLength(500);

        // The table still holds 0 of 1000, so the 50% shown comes from the broadcast's info, not
        // from a reload.
        sender.sendRunning(info);
        idle();
        assertEquals("50%-" + Formatter.formatFileSize(app, 1000), text(row(0), R.id.complete_text));

        // Cleared first, so its return to 1 and the extra indicator broadcast can only come from
        // the error event.
        db.execSQL("UPDATE downloads SET view_flag = 0");
        int before = indicatorBroadcasts();
        info.setStatus(5);
        info.setErrorCode(801701);
        sender.sendError(info);
        idle();
        assertEquals("下载失败，点击重试", text(row(0), R.id.download_tips));
        assertEquals(1, column(1, "view_flag"));
        assertEquals(before + 1, indicatorBroadcasts());

        // The table is marked finished before the event because the screen reloads from it; the
        // row then leaves the downloading tab.
        db.execSQL("UPDATE downloads SET status = 3, view_flag = 0");
        info.setStatus(3);
        sender.sendFinished(info);
        idle();
        assertEquals(0, rowCount());
        assertEquals(1, column(1, "view_flag"));
        assertEquals(before + 2, indicatorBroadcasts());
    }

    @Test
    public void rowsShowTitleTipsProgressFolderAndButton() {
        // A null title shows a default text; 300 of 1000 shows 30%.
        insert(1, "http://h/a", null, 1, 4, "/sdcard/a.apk", 1000, 300);
        insert(2, "http://h/b", "b", 1, 5, "/sdcard/b.apk", 1000, 300);
        insert(3, "http://h/c", "c", 1, 1, "/sdcard/c.apk", 0, 0);
        insert(4, "http://h/d", "d", 1, 2, "/sdcard/d.apk", 3, 1);
        insert(5, "http://h/e", "e", 3, 3, "/sdcard/dl/e.zip", 2048, 2048);
        // With retry_cnt 2 the failed row shows a different tip from the one DownloadActionsTest
        // expects after a single retry.
        db.execSQL("UPDATE downloads SET retry_cnt = 2 WHERE id = 2");
        open(null);

        View paused = row(0);
        assertEquals("当前任务", text(paused, R.id.download_title));
        assertEquals("已暂停，点击继续", text(paused, R.id.download_tips));
        assertEquals("30%-" + Formatter.formatFileSize(app, 1000), text(paused, R.id.complete_text));
        assertEquals("取消", text(paused, R.id.download_cancel_tips));
        assertEquals(R.drawable.download_btn_close, shadowOf(((ImageView) paused.findViewById(R.id.download_cancel))
                .getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, paused.findViewById(R.id.download_path).getVisibility());
        assertEquals("下载失败，点击继续", text(row(1), R.id.download_tips));
        assertEquals("等待下载", text(row(2), R.id.download_tips));
        assertEquals("正在下载，点击暂停", text(row(3), R.id.download_tips));
        // 33.3 percent shows as 33%.
        assertEquals("33%-" + Formatter.formatFileSize(app, 3), text(row(3), R.id.complete_text));

        activity.findViewById(R.id.finish_tab).performClick();
        idle();
        View done = row(0);
        assertEquals("下载完成", text(done, R.id.download_tips));
        // A finished row shows its folder with a trailing slash and only the total size, and its
        // button deletes.
        assertEquals("/sdcard/dl/", text(done, R.id.download_path));
        assertEquals(Formatter.formatFileSize(app, 2048), text(done, R.id.complete_text));
        assertEquals("删除", text(done, R.id.download_cancel_tips));
        assertEquals(R.drawable.download_btn_delete, shadowOf(((ImageView) done.findViewById(R.id.download_cancel))
                .getBackground()).getCreatedFromResId());
    }

    @Test
    public void tappingFinishedRowOpensItByType() throws Exception {
        File dir = app.getFilesDir();
        File apk = new File(dir, "a.apk");
        File txt = new File(dir, "b.txt");
        File mp3 = new File(dir, "c.mp3");
        for (File f : new File[] { apk, txt, mp3 }) {
            Files.write(f.toPath(), new byte[] { 1 });
        }
        // Rows point at an apk, a txt, an mp3 and an apk that does not exist.
        insert(1, "http://h/a", "a", 1, 3, apk.getPath(), 1, 1);
        insert(2, "http://h/b", "b", 4, 3, txt.getPath(), 1, 1);
        insert(3, "http://h/c", "c", 5, 3, mp3.getPath(), 1, 1);
        insert(4, "http://h/d", "d", 1, 3, new File(dir, "gone.apk").getPath(), 1, 1);
        open("com.example.translate.ACTION_SOWNLOAD_FINISH");

        tap(0);
        // The apk goes to the installer with the package-archive type and a file uri.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        tap(1);
        // The type comes from the extension lookup.
        assertEquals("text/plain", shadowOf(app).getNextStartedActivity().getType());
        tap(2);
        Intent audio = shadowOf(activity).getNextStartedActivity();
        assertEquals("audio/*", audio.getType());
        assertEquals(Uri.fromFile(mp3), audio.getData());
        tap(3);
        // A missing file shows a toast instead.
        assertEquals("该文件不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installedPackageMarksItsDownloadViewed() throws Exception {
        File apk = new File(app.getFilesDir(), "a.apk");
        Files.write(apk.toPath(), new byte[] { 1 });
        insert(1, "http://h/a", "a", 1, 3, apk.getPath(), 1, 1);
        open("com.example.translate.ACTION_SOWNLOAD_FINISH");
        // The tap makes the provider remember this url for the install report. view_flag is
        // cleared afterwards, so the check below sees only the broadcast's effect.
        tap(0);
        db.execSQL("UPDATE downloads SET view_flag = 0");

        // The package: uri is needed to match the provider's package filter.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        idle();
        assertEquals(1, column(1, "view_flag"));
    }
}
