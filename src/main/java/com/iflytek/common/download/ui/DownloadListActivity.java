/*
 * Shows the app's downloads in two tabs: in-progress items (any status other than 3) and finished
 * items (status 3). refreshView reads the full list from DownloadManagerProvider, and updateLists
 * splits it into the two lists and gives the adapter the list for the current tab. The activity
 * registers itself as a listener in onResume and unregisters in onPause and onDestroy. While
 * registered, status callbacks either trigger a full refresh or update the matching DownloadInfo
 * in downloadingList in place. The shared flag inDownloadingPage is set by incoming intents and
 * tab clicks, and decides both which list is shown and which list a clicked position indexes.
 */
package com.iflytek.common.download.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.business.setting.BaseTitle;
import com.pauloq.translate.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.DownloadInfo;
import unnamed.DownloadListAdapter;
import unnamed.DownloadManagerProvider;
import unnamed.Log2;
import unnamed.SettingsManager;

/**
 * Registered with the provider under the simple class name, so the same key must be used to
 * unregister.
 */
public class DownloadListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        DownloadManagerProvider.DownloadListener {

    private final String TAG = "DownloadListActivity";
    private Context context;
    private BaseTitle titleBar;
    private ListView listView;
    private ArrayList<DownloadInfo> completedList;
    private ArrayList<DownloadInfo> downloadingList;
    private DownloadListAdapter downloadAdapter;
    /**
     * True selects the in-progress tab; it stays true unless an intent or a tab click changes it.
     */
    private boolean inDownloadingPage = true;
    private TextView downloadingTab;
    private TextView finishTab;
    private LinearLayout emptyLayout;
    private LinearLayout listLayout;
    /**
     * Replaced on every handled intent and may become null; here it is only logged.
     */
    private long[] mViewFlagIds;
    /**
     * Message 0 selects the in-progress tab and message 1 the finished tab, using the same colours
     * as updateTabs; onClick posts these messages.
     */
    private Handler tabHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                try {
                    inDownloadingPage = true;
                    downloadingTab.setBackgroundColor(Color.argb(255, 1, 114, 195));
                    downloadingTab.setTextColor(Color.WHITE);
                    finishTab.setBackgroundColor(Color.argb(255, 26, 27, 27));
                    finishTab.setTextColor(Color.argb(255, 108, 108, 108));
                    // The flag must be set before refreshView, because updateLists reads it to
                    // choose which list the adapter shows.
                    refreshView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    inDownloadingPage = false;
                    downloadingTab.setBackgroundColor(Color.argb(255, 26, 27, 27));
                    downloadingTab.setTextColor(Color.argb(255, 108, 108, 108));
                    finishTab.setBackgroundColor(Color.argb(255, 1, 114, 195));
                    finishTab.setTextColor(Color.WHITE);
                    refreshView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since the window feature cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_activity);
        context = this;
        titleBar = findViewById(R.id.download_activity_title);
        titleBar.setTitle("下载管理");
        titleBar.getBackView().setOnClickListener(this);
        // Runs before updateTabs so that a tab chosen by the launching intent is the one
        // highlighted.
        handleIntent(getIntent());

        // Both lists must exist before the first refreshView in onResume, or updateLists returns
        // early and the tab lists stay unset.
        completedList = new ArrayList<DownloadInfo>();
        downloadingList = new ArrayList<DownloadInfo>();

        listView = findViewById(R.id.download_listview);
        emptyLayout = findViewById(R.id.no_download);
        listLayout = findViewById(R.id.download_layout);
        downloadAdapter = new DownloadListAdapter(this);
        listView.setAdapter(downloadAdapter);
        listView.setOnItemClickListener(this);
        updateTabs();

        // The provider is initialised here, so it is ready before onResume registers the listener
        // and reads the list.
        DownloadManagerProvider.getInstance(getApplicationContext()).init();

        // Resets this stored counter to 0 each time the screen is created.
        SettingsManager.getInstance().setInt("com.example.translateIFLY_DOWNLOAD_UNFINISH", 0);
        
        // Dismisses the notification with id 1013 when the screen opens.
        DownloadManagerProvider.getInstance(getApplicationContext()).cancelNotification(1013L);
    }

    /**
     * A null action leaves the tab flag as it is. The finish action selects the finished tab, and
     * the active and error actions select the in-progress tab. Any other action also leaves the
     * flag unchanged.
     */
    private void handleIntent(Intent intent) {
        Log2.d(TAG, "init intent");
        String action = intent.getAction();
        if (action == null) {
            Log2.d(TAG, "action = null");
            return;
        }
        if (action.equals("com.example.translate.ACTION_SOWNLOAD_FINISH")) {
            inDownloadingPage = false;
        } else if (action.equals("com.example.translate.ACTION_ACTIVE")
                || action.equals("com.example.translate.ACTION_SOWNLOAD_ERROR")) {
            inDownloadingPage = true;
        }
        Log2.d(TAG, "mInDownLoadingPage = " + inDownloadingPage);
        // Read on every intent, so a later intent without this extra sets the field back to null.
        mViewFlagIds = intent.getLongArrayExtra("com.example.translate.EXTRA_CLICK_FINISH_ERROR_ID");
        if (null != mViewFlagIds) {
            Log2.d(TAG, "mInDownLoadingPage = " + inDownloadingPage + "mViewFlagIds size = " + mViewFlagIds.length);
            for (int i = 0; i < mViewFlagIds.length; i++) {
                Log2.d(TAG, "mViewFlagIds = " + mViewFlagIds[i]);
            }
        } else {
            Log2.d(TAG, "mViewFlagIds = null");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log2.d(TAG, "onNewIntent");
        // onResume follows onNewIntent when the activity comes to the front, and that is where the
        // lists are reloaded; here only the flag and the tab colours change.
        handleIntent(intent);
        updateTabs();
    }

    /**
     * Looks up both tab views on each call and reattaches the click listeners; tabHandler uses
     * these fields, so this must run before any tab message is handled.
     */
    private void updateTabs() {
        downloadingTab = findViewById(R.id.downloading_tab);
        finishTab = findViewById(R.id.finish_tab);
        if (inDownloadingPage) {
            downloadingTab.setBackgroundColor(Color.argb(255, 1, 114, 195));
            downloadingTab.setTextColor(Color.WHITE);
            finishTab.setBackgroundColor(Color.argb(255, 26, 27, 27));
            finishTab.setTextColor(Color.argb(255, 108, 108, 108));
        } else {
            downloadingTab.setBackgroundColor(Color.argb(255, 26, 27, 27));
            downloadingTab.setTextColor(Color.argb(255, 108, 108, 108));
            finishTab.setBackgroundColor(Color.argb(255, 1, 114, 195));
            finishTab.setTextColor(Color.WHITE);
        }
        downloadingTab.setOnClickListener(this);
        finishTab.setOnClickListener(this);
    }

    /**
     * Only acts on status 3. A missing file shows a toast; type 1 opens through provider.openFile
     * and type 4 through provider.openDownload. Any other type does nothing.
     */
    private void openDownloadedFile(DownloadInfo info) {
        // 状态 3 为下载完成
        if (info.getStatus() == 3) {
            File file = new File(info.getFilePath());
            if (!file.exists()) {
                Log2.d(TAG, "file = " + file.toString());
                Toast.makeText(context, "该文件不存在", Toast.LENGTH_SHORT).show();
            } else if (info.getType() == 1) {
                DownloadManagerProvider.getInstance(getApplicationContext()).openFile(info.getFilePath());
            } else if (info.getType() == 4) {
                DownloadManagerProvider.getInstance(getApplicationContext()).openDownload(info, info.getFilePath());
            }
        }
    }

    /**
     * A null info is ignored; otherwise the download is resumed by its url.
     */
    private void resumeDownload(DownloadInfo info) {
        if (info == null) {
            return;
        }
        DownloadManagerProvider.getInstance(getApplicationContext()).resumeDownload(info.getUrl());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also unregisters here, using the same key passed to registerListener in onResume.
        DownloadManagerProvider.getInstance(getApplicationContext()).unregisterListener(DownloadListActivity.class.getSimpleName());
    }

    /**
     * Splits the items by status. For example, statuses [3, 2, 5] give one finished item and two
     * in-progress items. Status 3 is the only finished state, so error and stopped items stay in
     * the in-progress tab. If the input is null, both lists end up empty and the adapter keeps the
     * list refreshView gave it.
     */
    private void updateLists(ArrayList<DownloadInfo> downloadInfoList) {
        if (null == completedList || null == downloadingList) {
            return;
        }
        completedList.clear();
        downloadingList.clear();
        if (null != downloadInfoList) {
            for (DownloadInfo item : downloadInfoList) {
                if (item.getStatus() == 3) {
                    completedList.add(item);
                } else {
                    downloadingList.add(item);
                }
            }
            if (inDownloadingPage) {
                downloadAdapter.setList(downloadingList);
            } else {
                downloadAdapter.setList(completedList);
            }
        }
    }

    /**
     * The adapter first gets the full list and its cache; updateLists then replaces the adapter
     * list with the current tab's subset, so the order of these calls matters.
     */
    private void refreshView() {
        // 读取所有的DownloadInfo
        ArrayList<DownloadInfo> downloadInfoList = DownloadManagerProvider.getInstance(getApplicationContext()).getDownloadInfoList();

        downloadAdapter.setList(downloadInfoList);
        downloadAdapter.setDownloadCacheList(downloadInfoList);
        updateLists(downloadInfoList);
        // The empty layout is shown only when the selected tab's list is empty; items in the other
        // tab do not count.
        if (inDownloadingPage && downloadingList.size() == 0) {
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else if (!inDownloadingPage && completedList.size() == 0) {
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        downloadAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the item by the "id" extra, which defaults to -1, and searches only downloadingList,
     * so finished items are never updated here. When a match is found, every field is overwritten:
     * missing int or long extras become -1 and missing strings become null.
     */
    private void updateDownloadInfo(Intent intent) {
        long id = intent.getLongExtra("id", -1);
        DownloadInfo curInfo = null;
        for (DownloadInfo info : downloadingList) {
            if (id == info.getId()) {
                curInfo = info;
                Log2.d(TAG, "updateDownloadInfo ||  nameString = " + intent.getStringExtra("title"));
                Log2.d(TAG, "updateDownloadInfo ||  curbyte = " + intent.getLongExtra("current_length", 0));
                break;
            }
        }

        if (null != curInfo) {
            curInfo.setUrl(intent.getStringExtra("url"));
            curInfo.setFilePath(intent.getStringExtra("file_path"));
            curInfo.setStatus(intent.getIntExtra("status", -1));
            curInfo.setErrorCode(intent.getIntExtra("error_code", -1));
            curInfo.setTotalLength(intent.getLongExtra("total_length", -1));
            curInfo.setCurrentLength(intent.getLongExtra("current_length", -1));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops callbacks while the screen is hidden; onResume registers again and refreshes to
        // pick up changes made in the meantime.
        DownloadManagerProvider.getInstance(getApplicationContext()).unregisterListener(DownloadListActivity.class.getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册下载状态监听
        DownloadManagerProvider.getInstance(getApplicationContext()).registerListener(DownloadListActivity.class.getSimpleName(), this);
        // Called after registration so that no change falls between the read and the start of
        // callbacks.
        refreshView();
        // 标记所有下载项并发广播更新下载角标
        refreshDownloadIndicator(downloadingList);
        refreshDownloadIndicator(completedList);
    }

    /**
     * The position indexes the list for the current tab, which matches the list updateLists gave
     * the adapter. Any exception, such as an index outside the list, is logged and the click is
     * ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (inDownloadingPage) {
                int downloadStatus = downloadingList.get(position).getStatus();
                Log2.d(TAG, " mStatus = " + downloadStatus);
                switch (downloadStatus) {
                // Status 2 is running, so a click stops the download; status 4 resumes it and
                // status 5 retries it.
                case 2:
                    // 下载中：停止下载
                    DownloadManagerProvider.getInstance(getApplicationContext()).stopDownload(downloadingList.get(position).getUrl());
                    Log2.d(TAG, "onItemClick || STATUS_RUNNING || url = " + downloadingList.get(position).getUrl());
                    break;
                case 4:
                    // 已停止：继续下载
                    resumeDownload(downloadingList.get(position));
                    Log2.d(TAG, "onItemClick || STATUS_STOPPED || url = " + downloadingList.get(position).getUrl());
                    break;
                case 5:
                    // 下载出错：重新下载
                    String url = downloadingList.get(position).getUrl();

                    // Clears the viewed flag for this url before retrying.
                    DownloadManagerProvider.getInstance(getApplicationContext()).setViewFlag(url, false);
                    resumeDownload(downloadingList.get(position));
                    Log2.d(TAG, "onItemClick || STATUS_ERROR || url = " + url);
                    break;
                default:
                    break;
                }
            } else {
                Log2.d(TAG, " mStatus = " + completedList.get(position).getStatus());
                // Types 5 and 6 open as audio through the local openFile. Other types go through
                // openDownloadedFile, which also checks for status 3.
                if (completedList.get(position).getType() != 5 && completedList.get(position).getType() != 6) {
                    openDownloadedFile(completedList.get(position));
                } else {
                    openFile(completedList.get(position).getFilePath());
                }
            }
        } catch (Exception e) {
            Log2.d(TAG, "onitemclick error");
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadStatusChanged(Intent statusIntent) {
        Log2.d(TAG, "downloadStatusChanged");
        if (null == statusIntent) {
            return;
        }

        // Actions that change membership or status reload the whole list. The running, started and
        // stopped actions only update one item in place and redraw, which avoids a full re-read
        // for each progress event.
        String action = statusIntent.getAction();
        if ("com.example.translatecom.iflytek.yd.download.removed".equals(action)
                || "com.example.translatecom.iflytek.yd.download.allremoved".equals(action)
                || "com.example.translatecom.iflytek.yd.download.pendding".equals(action)
                || "com.example.translatecom.iflytek.yd.download.waiting".equals(action)
                || "com.example.translatecom.iflytek.yd.download.finished".equals(action)) {
            Log2.d(TAG, "action = " + action);
            refreshView();
        } else if ("com.example.translatecom.iflytek.yd.download.running".equals(action)
                || "com.example.translatecom.iflytek.yd.download.started".equals(action)
                || "com.example.translatecom.iflytek.yd.download.stopped".equals(action)) {
            Log2.d(TAG, "action = " + action);
            updateDownloadInfo(statusIntent);
            downloadAdapter.notifyDataSetChanged();
        }

        // 下载完成后
        if ("com.example.translatecom.iflytek.yd.download.finished".equals(action)) {
            DownloadManagerProvider.getInstance(getApplicationContext()).setViewFlag(statusIntent.getStringExtra("url"), true);
            Intent intent = new Intent();
            intent.setAction("com.example.translate.ACTION_UPDATE_DOWNLOAD_INDICAT");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onDownloadError(int errorCode, Intent errorIntent) {
        Log2.d(TAG, "downloadError");
        if (null == errorIntent) {
            return;
        }
        String action = errorIntent.getAction();

        // Only the error action is handled: the item's fields are updated, the url is marked as
        // viewed and the indicator broadcast is sent.
        if ("com.example.translatecom.iflytek.yd.download.error".equals(action)) {
            Log2.d(TAG, "ACTION_DOWNLOAD_ERROR");
            updateDownloadInfo(errorIntent);
            downloadAdapter.notifyDataSetChanged();

            DownloadManagerProvider.getInstance(getApplicationContext()).setViewFlag(errorIntent.getStringExtra("url"), true);
            Intent intent = new Intent();
            intent.setAction("com.example.translate.ACTION_UPDATE_DOWNLOAD_INDICAT");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onInstallResult(Intent installIntent) {
        if (installIntent == null) {
            return;
        }
        // A non-zero install_result marks the url as viewed; 0, or a missing extra, does nothing.
        if (installIntent.getIntExtra("install_result", 0) != 0) {
            String url = installIntent.getStringExtra("url");
            if (null != url) {
                DownloadManagerProvider.getInstance(getApplicationContext()).setViewFlag(url, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tab clicks are routed through tabHandler; the title bar's back view closes the
        // screen.
        if (v.getId() == R.id.downloading_tab) {
            tabHandler.sendEmptyMessage(0);
        } else if (v.getId() == R.id.finish_tab) {
            tabHandler.sendEmptyMessage(1);
        } else if (v == titleBar.getBackView()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log2.d(TAG, "onActivityResult");
        // A RESULT_OK with a serialized DOWNLOAD_INFO removes that download for any request code;
        // DELETE_FILE, which defaults to false, decides whether the local file is deleted as well.
        if (resultCode == Activity.RESULT_OK) {
            Log2.d(TAG, "resultCode = Activity.RESULT_OK");
            boolean deleteFile = data.getBooleanExtra("DELETE_FILE", false);
            DownloadInfo info = (DownloadInfo) data.getSerializableExtra("DOWNLOAD_INFO");
            if (info == null) {
                Log2.d(TAG, "info == null");
            } else {
                Log2.d(TAG, "info.url = " + info.getUrl());
                Log2.d(TAG, "deleteFile = " + deleteFile);
                Log2.d(TAG, "info.filepath = " + info.getFilePath());
                deleteDownload(info, deleteFile);
            }
        } else {
            Log2.d(TAG, "resultCode != Activity.RESULT_OK");
        }
    }

    private void deleteDownload(DownloadInfo info, boolean deleteFile) {
        if (info != null) {
            // Removes the provider record by url first; the file on disk is only touched when
            // deleteFile is true.
            DownloadManagerProvider.getInstance(getApplicationContext()).removeDownload(info.getUrl());
        }

        if (deleteFile) {
            deleteLocalFile(info.getFilePath());
        }
    }

    private void deleteLocalFile(String srcPathName) {
        File srcFile = new File(srcPathName);
        // Does nothing if the path does not exist; the result of delete is not checked.
        if (srcFile.exists()) {
            srcFile.delete();
        }
    }

    /**
     * Marks each item's url as viewed with setViewFlag(url, true), then sends one broadcast so
     * listeners update the download indicator; an empty list still sends the broadcast.
     */
    private void refreshDownloadIndicator(ArrayList<DownloadInfo> list) {
        if (list == null) {
            return;
        }
        for (DownloadInfo downloadInfo : list) {
            DownloadManagerProvider.getInstance(getApplicationContext()).setViewFlag(downloadInfo.getUrl(), true);
        }
        Intent intent = new Intent();
        intent.setAction("com.example.translate.ACTION_UPDATE_DOWNLOAD_INDICAT");
        sendBroadcast(intent);
        Log2.d(TAG, "sendbroadcast DOWNLOAD_CHANGEVIEW");
    }

    // 以音频方式打开文件
    private void openFile(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (filePath != null) {
            File audioFile = new File(filePath);
            if (!audioFile.exists()) {
                Toast.makeText(this, "该文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d(TAG, "audioFile = " + audioFile.toString());
            intent.setDataAndType(Uri.fromFile(audioFile), "audio/*");
            startActivity(intent);
        }
    }
}
