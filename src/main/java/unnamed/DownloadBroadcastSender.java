/*
 * Turns download state changes into Android broadcasts. Each send method builds a fresh Intent
 * with its own action string, copies fields from a DownloadInfo into extras, and sends it through
 * the Context given to the constructor. Receivers tell events apart by action. The error action is
 * shared by sendError and sendErrorCode, so a receiver may get either the full field set or only
 * id and error_code. The set of extra keys differs per event, so a receiver should read only the
 * keys that the matching method writes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class DownloadBroadcastSender {
    /**
     * Used for every sendBroadcast call, so broadcasts go out through whatever Context was passed
     * to the constructor.
     */
    private Context context;

    public DownloadBroadcastSender(Context context) {
        this.context = context;
    }
	
	/**
	 * Marks a task waiting to run; it carries identity, status, path and visibility but no byte
	 * counts.
	 */
	public void sendWaiting(DownloadInfo result) {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.waiting");
		i.putExtra("id", result.getId());
		i.putExtra("url", result.getUrl());
		i.putExtra("type", result.getType());
		i.putExtra("status", result.getStatus());
		i.putExtra("file_path", result.getFilePath());
		i.putExtra("visibility", result.getVisibility());
		context.sendBroadcast(i);
	}
	
	public void sendPending(DownloadInfo result) {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.pendding");
		i.putExtra("id", result.getId());
		i.putExtra("url", result.getUrl());
		i.putExtra("type", result.getType());
		i.putExtra("status", result.getStatus());
		i.putExtra("file_path", result.getFilePath());
		i.putExtra("visibility", result.getVisibility());
		context.sendBroadcast(i);
	}
	
	/**
	 * Full snapshot of a failed task, and the only event here that carries range. It also carries
	 * error_code and both lengths, so a receiver can show how far the task got.
	 */
	public void sendError(DownloadInfo result) {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.error");
		i.putExtra("id", result.getId());
		i.putExtra("url", result.getUrl());
		i.putExtra("type", result.getType());
		i.putExtra("status", result.getStatus());
		i.putExtra("error_code", result.getErrorCode());
		i.putExtra("file_path", result.getFilePath());
		i.putExtra("total_length", result.getTotalLength());
		i.putExtra("current_length", result.getCurrentLength());
		i.putExtra("visibility", result.getVisibility());
		i.putExtra("range", result.getRange());
		context.sendBroadcast(i);
	}
	
	/**
	 * Same action as sendError but with only id and error_code, for failures where no DownloadInfo
	 * is at hand. Receivers reading other keys from this intent get their default values.
	 */
	public void sendErrorCode(int error, long id) {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.error");
		i.putExtra("id", id);
		i.putExtra("error_code", error);
		context.sendBroadcast(i);
	}
	
	/**
	 * Progress event: total_length and current_length let a receiver compute a percentage.
	 */
	public void sendRunning(DownloadInfo result) {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.running");
		i.putExtra("id", result.getId());
		i.putExtra("url", result.getUrl());
		i.putExtra("type", result.getType());
		i.putExtra("status", result.getStatus());
		i.putExtra("total_length", result.getTotalLength());
		i.putExtra("current_length", result.getCurrentLength());
		i.putExtra("file_path", result.getFilePath());
		i.putExtra("visibility", result.getVisibility());
		context.sendBroadcast(i);
	}
	
	/**
	 * The only event that carries additional_info.
	 */
	public void sendFinished(DownloadInfo result) {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.finished");
		i.putExtra("id", result.getId());
		i.putExtra("url", result.getUrl());
		i.putExtra("type", result.getType());
		i.putExtra("additional_info", result.getAdditionalInfo());
		i.putExtra("status", result.getStatus());
		i.putExtra("file_path", result.getFilePath());
		i.putExtra("visibility", result.getVisibility());
		context.sendBroadcast(i);
	}
	
	public void sendStopped(DownloadInfo result) {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.stopped");
		i.putExtra("id", result.getId());
		i.putExtra("url", result.getUrl());
		i.putExtra("type", result.getType());
		i.putExtra("status", result.getStatus());
		i.putExtra("total_length", result.getTotalLength());
		i.putExtra("current_length", result.getCurrentLength());
		i.putExtra("file_path", result.getFilePath());
		i.putExtra("visibility", result.getVisibility());
		context.sendBroadcast(i);
	}
	
	/**
	 * Carries no status or visibility, only what a receiver needs to drop the entry and its file.
	 */
	public void sendRemoved(DownloadInfo result) {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.removed");
		i.putExtra("id", result.getId());
		i.putExtra("url", result.getUrl());
		i.putExtra("type", result.getType());
		i.putExtra("file_path", result.getFilePath());
		context.sendBroadcast(i);
	}
	
	public void sendStarted(DownloadInfo result) {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.started");
		i.putExtra("id", result.getId());
		i.putExtra("url", result.getUrl());
		i.putExtra("file_path", result.getFilePath());
		i.putExtra("status", result.getStatus());
		i.putExtra("type", result.getType());
		i.putExtra("visibility", result.getVisibility());
		context.sendBroadcast(i);
	}
	
	/**
	 * The bulk events carry no extras, so receivers act on the action alone.
	 */
	public void sendAllRemoved() {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.allremoved");
		context.sendBroadcast(i);
	}
	
	public void sendAllStopped() {
		Intent i = new Intent();
		i.setAction("com.example.translatecom.iflytek.yd.download.allstopped");
		context.sendBroadcast(i);
	}
	
}
