/*
 * Holds one Downloader and passes control calls and size helpers through to it. The first
 * constructor resumes from a saved Config. The second starts a new download from an id, name, url
 * and save path, with 3 as an extra argument. toStop() drops the Downloader reference, so the
 * later delete, pause and start calls do nothing.
 */
package com.alterio.autoupdate;

import android.os.Handler;

/**
 * 下载任务创建管理类
 * 
 */
public class DownLoadMgr {

	/**
	 * Set by either constructor and set to null by toStop(); the control methods check for null
	 * before forwarding.
	 */
	private Downloader downloader = null;
	private String taskid;
	/**
	 * taskid, name, url and save are set only by the second constructor, and config only by the
	 * first.
	 */
	private String name;
	private String url;
	private String save;
	private Config config;

	public DownLoadMgr(Handler handler, XMLConfig xmlConfig, Config config, DownloadTask downloadTask) {
		this.config = config;
		this.downloader = new Downloader(handler, xmlConfig, this.config, downloadTask);
	}

	public DownLoadMgr(Handler handler, XMLConfig xmlConfig, String taskid,
			String name, String url, String save, DownloadTask downloadTask) {
		this.taskid = taskid;
		this.name = name;
		this.url = url;
		this.save = save;
		this.downloader = new Downloader(handler, xmlConfig, this.taskid, this.name, this.url, this.save, 3, downloadTask);
	}

	public static void computeDownloadedSize(Config config, DownloadTask downloadTask) {
		Downloader.computeDownloadedSize(config, downloadTask);
	}

	public static void computeTotalSize(String url, Handler handler, DownloadTask downloadTask) {
		Downloader.computeTotalSize(url, handler, downloadTask);
	}

	public long getTotalBytes() {
		return this.downloader.getTotalBytes();
	}

	public boolean toDelete() {
		if (downloader != null) {
			return downloader.toDelete();
		}
		return false;
	}

	public void toPause() {
		if (downloader != null) {
			downloader.toPause();
		}
	}

	public void toStart() {
		if (downloader != null) {
			downloader.toStart();
		}
	}

	public void toStop() {
		if (downloader != null) {
			downloader.toStop();
			downloader = null;
		}
	}
}
