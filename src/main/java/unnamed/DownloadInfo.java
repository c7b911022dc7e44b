/*
 * Plain holder for one row of the downloads table. DownloadManagerProvider fills every field from
 * a query, changes status, lengths, error code, retry count and range during a transfer, and
 * writes those back by id. It has no logic of its own, and view_flag has no field here.
 */
package unnamed;

import java.io.Serializable;

/**
 * One download, as a row of the provider's downloads table. Serializable, as it travels as the
 * DOWNLOAD_INFO extra.
 */
public class DownloadInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String url;
	private String title;
	private int type;
	/**
	 * 1 pending, 2 running, 3 finished, 4 stopped and 5 failed, as DownloadManagerProvider sets
	 * them.
	 */
	private int status;
	private String filePath;
	/**
	 * -1 when the server gave no length; set to the bytes received when the download finishes.
	 */
	private long totalLength;
	private long currentLength;
	private int errorCode;
	/**
	 * Goes up by one each time a failed download is resumed.
	 */
	private int retryCnt;
	private int visibility;
	/**
	 * Offset the latest transfer began at: the resume point, or 0 when the server sent the whole
	 * file.
	 */
	private long range;
	private String additionalInfo;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
	}

	public long getCurrentLength() {
		return currentLength;
	}

	public void setCurrentLength(long currentLength) {
		this.currentLength = currentLength;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getRetryCnt() {
		return retryCnt;
	}

	public void setRetryCnt(int retryCnt) {
		this.retryCnt = retryCnt;
	}

	public int getVisibility() {
		return visibility;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public long getRange() {
		return range;
	}

	public void setRange(long range) {
		this.range = range;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
}
