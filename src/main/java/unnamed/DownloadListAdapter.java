/*
 * Backs a list of download rows. The list of DownloadInfo to show and a separate cache used only
 * for titles are both handed in from outside, and getView binds each entry to a recycled row
 * through a ViewHolder. Row text, the progress bar and the cancel/delete button depend on the
 * entry's numeric status, and finished rows show the folder and size instead of a bar. Touching
 * the button cancels the task by URL through DownloadManagerProvider; for a finished task it also
 * deletes the file on disk.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pauloq.translate.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Rows shown, in order; a row's position is its index in this list.
	 */
	private List<DownloadInfo> downloadInfos;
	/**
	 * Read only by findTitle; its entries need not match downloadInfos one to one.
	 */
	private ArrayList<DownloadInfo> downloadCache;
	
	public DownloadListAdapter(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Swaps the reference only and refreshes nothing, so the caller must notify the adapter after
	 * setting a new list.
	 */
	public void setList(List<DownloadInfo> infos) {
		Log2.log("DownloadListAdapter", "setDownloadInfoList");
		this.downloadInfos = infos;
	}
	
	public void setDownloadCacheList(ArrayList<DownloadInfo> cache) {
		this.downloadCache = cache;
		Log2.log("DownloadListAdapter", "setDownloadCashList");	
	}
	
	@Override
	public int getCount() {
		return downloadInfos != null ? downloadInfos.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return downloadInfos != null ? downloadInfos.get(position) : null;
	}
	
	/**
	 * The position doubles as the id, so ids are not stable when the list changes order or size.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and then reused; the ViewHolder kept in the tag avoids repeating
		// the findViewById lookups on every rebind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.download_item, null);
			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.download_title);
			holder.path = convertView.findViewById(R.id.download_path);
			holder.tips = convertView.findViewById(R.id.download_tips);
			holder.progress = convertView.findViewById(R.id.download_progress);
			holder.completeText = convertView.findViewById(R.id.complete_text);
			holder.cancelTips = convertView.findViewById(R.id.download_cancel_tips);
			holder.cancelButton = convertView.findViewById(R.id.download_cancel);
			holder.icon = convertView.findViewById(R.id.download_icon);
			holder.cancelLayout = convertView.findViewById(R.id.download_cancel_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// With a null list or an out-of-range position, the recycled row keeps whatever it was
		// last bound to.
		if ((downloadInfos != null) && (position >= 0) && (position < downloadInfos.size())) {
			final DownloadInfo info = downloadInfos.get(position);
			
			// status 3: download finished
			if (info.getStatus() == 3) {
				// Finished rows turn the button into delete and show the file's folder; all other
				// rows show cancel and hide the folder line.
				holder.cancelTips.setText("删除");
				holder.cancelButton.setBackgroundResource(R.drawable.download_btn_delete);
				holder.path.setVisibility(View.VISIBLE);
				if (info.getFilePath() != null) {
					holder.path.setText(getDirectory(info.getFilePath()));
				}
			} else {
				holder.cancelTips.setText("取消");
				holder.cancelButton.setBackgroundResource(R.drawable.download_btn_close);
				holder.path.setVisibility(View.GONE);
			}
			
			// The title comes from the cache by id, not from this info object.
			holder.title.setText(findTitle(info.getId()));
			
			long totalBytes = info.getTotalLength();
			
			// status 4: paused, 5: failed, 1: pending, 3: finished, otherwise running
			if (info.getStatus() == 4) {
				holder.tips.setText("已暂停，点击继续");
				holder.tips.setTextColor(Color.argb(255, 108, 108, 108));
				holder.completeText.setText(formatProgress(info));
				holder.progress.setVisibility(View.VISIBLE);
				// Paused, failed and pending rows compute the bar as current*100/total in double;
				// for example, 300 of 1200 bytes gives 25.
				holder.progress.setProgress((int) (info.getCurrentLength() * 100d / info.getTotalLength()));
			} else if (info.getStatus() == 5) {
				Log2.log("DownloadListAdapter","info.getRetryCnt() = "+info.getRetryCnt());
				 
				// A retry count above 1 picks the continue wording, and 0 or 1 picks the retry
				// wording.
				if(info.getRetryCnt()>1 ){
					holder.tips.setText("下载失败，点击继续");
				}else{
					holder.tips.setText("下载失败，点击重试");
				}
				
				holder.completeText.setText(formatProgress(info));
				holder.tips.setTextColor(Color.argb(255, 108, 108, 108));
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setProgress((int) (info.getCurrentLength() * 100d / info.getTotalLength()));
			} else if (info.getStatus() == 1) {
				holder.tips.setTextColor(Color.argb(255, 108, 108, 108));
				holder.tips.setText(context.getResources().getText(R.string.download_pending));
				holder.completeText.setText(formatProgress(info));
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setProgress((int) (info.getCurrentLength() * 100d / info.getTotalLength()));
			} else if (info.getStatus() == 3) {
				// Types 3 and 8 get a plain completed label; other types are offered as something
				// to open.
				if (info.getType() == 3 || info.getType() == 8) {
					holder.tips.setText("下载完成");
				} else {
					holder.tips.setText("点击打开");
				}
				
				holder.progress.setVisibility(View.GONE);
				holder.completeText.setVisibility(View.VISIBLE);
				holder.tips.setTextColor(Color.argb(255, 108, 108, 108));
				holder.completeText.setText(Formatter.formatFileSize(context, totalBytes));
			} else {
				holder.progress.setVisibility(View.VISIBLE);
				holder.tips.setTextColor(Color.argb(255, 108, 108, 108));
				StringBuilder sb = new StringBuilder();
				// With a total of 0 or less, the text stays empty and setProgress is not called.
				if (totalBytes > 0) {
					long currentBytes = info.getCurrentLength();
					int percent = (int) (currentBytes * 100 / totalBytes);
					sb.append(percent).append("%");
					sb.append("-");
					sb.append(Formatter.formatFileSize(context, totalBytes));
					
					holder.progress.setProgress((int) (currentBytes * 100d / totalBytes));
				}
				
				Log2.log("DownloadListAdapter","sb.toString() = "+sb.toString());
				
				holder.tips.setText("正在下载，点击暂停");
				holder.completeText.setText(sb.toString());
				
				Log2.log("DownloadListAdapter","pos = "+position+" sb.tostring = "+sb.toString());
			}
			
			// A new listener is attached on every bind, so a recycled row acts on the info it now
			// shows rather than the one it showed before.
			holder.cancelLayout.setOnTouchListener(new View.OnTouchListener() {
				float downX = 0;
				float downY = 0;
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true for DOWN keeps the later MOVE and UP events coming to this
					// listener; unlisted actions return false.
					boolean ret = true;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						downY = event.getY();
						
						// Pressing on an unfinished type-1 task that has a title opens it through
						// DownloadOpener at once, before any UP.
						if (info.getStatus() != 3 && info.getType() == 1) {
							String title = info.getTitle();
							if (!TextUtils.isEmpty(title) && context != null) {
								DownloadOpener.open(context);
							}
						}
						break;
					
					case MotionEvent.ACTION_UP:
						// a tap only counts if the finger moved no more than 20 px
						if (info.getStatus() == 3) {
							Log2.log("DownloadListAdapter","start deletedialog");
							// For example, a press at (100, 50) released at (115, 62) moves 15 and
							// 12 and counts as a tap; a release at (125, 50) moves 25 and is
							// ignored.
							if (!(Math.abs(event.getX() - downX) > 20)
									&& !(Math.abs(event.getY() - downY) > 20)) {
								removeDownload(info,true);
							}
						} else {
							if (!(Math.abs(event.getX() - downX) > 20)
									&& !(Math.abs(event.getY() - downY) > 20)) {
								removeDownload(info,false);
							}
						}
						break;
					
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_CANCEL:
						break;
					
					default:
						ret = false;
						break;
					}
					return ret;
				}
			});
			
		}
		
		return convertView;
	}
	
	/**
	 * For example, 512000 of 2048000 bytes gives "25%-" followed by the formatted total. The
	 * percent uses long integer division, so it rounds down, and a total of 0 or less returns an
	 * empty string.
	 */
	private String  formatProgress(DownloadInfo info) {
		StringBuilder sb = new StringBuilder();
		String retvalue="";
		if (info.getTotalLength() > 0) {
			long currentBytes = info.getCurrentLength();
			int percent = (int) (currentBytes * 100 / info.getTotalLength());
			
			sb.append(percent).append("%");
			sb.append("-");
			sb.append(Formatter.formatFileSize(context, info.getTotalLength()));
			Log2.log("DownloadListAdapter","getFormatByte sb.tostring = "+sb.toString());
			retvalue=sb.toString();
		}else{
			Log2.log("DownloadListAdapter","getFormatByte sb.tostring = null");
		}
		return retvalue;
	}
	
	/**
	 * A linear scan that returns the first cached entry with a matching id. An id of 0 or less, a
	 * null cache, no match or a null title all give the default label.
	 */
	private String findTitle(long id) {
		if ((downloadCache != null) && (id > 0)) {
			for (DownloadInfo item : downloadCache) {
				if (item.getId() == id) {
					
					Log2.log("DownloadListAdapter","getTitle = "+item.getTitle());					
					return item.getTitle() != null ? item.getTitle() : "当前任务";
				}
			}
		}
		return "当前任务";
	}
	
	/**
	 * Keeps everything up to and including the last slash; for example, "/sdcard/dl/a.apk" gives
	 * "/sdcard/dl/". A path with no slash, a slash only at index 0, or a trailing slash gives an
	 * empty string.
	 */
	private String getDirectory(String path) {
		String directory = "";
		if (path != null) {
			int index = path.lastIndexOf("/");
			if (index > 0 && index < path.length() - 1) {
				directory = path.substring(0, index + 1);
			}
		}
		return directory;
	}
	
	/**
	 * Cancels through the provider singleton built on the application context. issuccess, which is
	 * true only for finished rows, also removes the downloaded file from disk.
	 */
	private void removeDownload(DownloadInfo info ,boolean issuccess) {
		
		if(info !=null ){
			DownloadManagerProvider.getInstance(context.getApplicationContext()).cancel(info.getUrl());
			
		}		 				 
		 
		if(issuccess && info.getFilePath() != null){
			deleteFile(info.getFilePath());
		 
		}
			
	}
	
	/**
	 * Does nothing when the file is already gone.
	 */
	private void deleteFile(String filepath){
		File dfile=new File(filepath);
		if(dfile.exists()){
			dfile.delete();
		}		
	}
	
	/**
	 * Holds a row's child views; instances are created only inside getView and stored as the row's
	 * tag.
	 */
	static class ViewHolder {
		TextView title;
		TextView path;
		TextView tips;
		TextView completeText;
		TextView cancelTips;
		ProgressBar progress;
		ImageView cancelButton;
    	ImageView icon;
		LinearLayout cancelLayout;

		private ViewHolder() {}
	}
}
