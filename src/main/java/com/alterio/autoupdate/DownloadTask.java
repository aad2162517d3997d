/*
 * Downloads one URL as a Task and turns byte counts into progress. start() sends a start event and
 * runs doing() on a new thread. doing() checks the network, then builds a DownLoadMgr that resumes
 * from AutoUpdate.downloadxml when IsContinueDownLoad(url) is true, or starts fresh otherwise, and
 * starts it unless the task was stopped. The download code receives this task and fills
 * downloadedBytes and totalBytes through the setters, and update() converts them to a percentage.
 */
package com.alterio.autoupdate;

import android.os.Bundle;
import android.os.Message;

import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.util.ResourceUtil;

import java.io.File;

/**
 * @ClassName: DownloadTask 
 * @Description: 网络下载
 */
public class DownloadTask extends Task {

	
	/**
	 * volatile, and also read and written under this task's monitor, because the download threads
	 * and the UI side both touch it.
	 */
	private volatile long downloadedBytes;
	private volatile long totalBytes;
	private String url; // 下载地址
	/**
	 * volatile, so the stop thread sees the manager that doing() assigned on its own thread.
	 */
	private volatile DownLoadMgr dm;
	
	public DownloadTask(int taskId, String url) {
		super(taskId);
		this.taskType = TASK_TYPE_DOWNLOAD;
		this.url = url;
	}

	@Override
	public void doing() {
		try {
			if (!ResourceLoader.isNetworkAvailable(AutoUpdate.activity)) {
				errorCallBack(10000023);
			} else {
				// Takes the text between the last "/" and the last ".", so ".../res_2.zip" gives
				// "res_2". A URL with no "." after its last "/" makes substring throw, and the
				// catch below reports a download error.
				String fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
				if (AutoUpdate.IsContinueDownLoad(url)) {
					// 继续下载url文件
					dm = new DownLoadMgr(mHandler, AutoUpdate.config, AutoUpdate.downloadxml, this);
				} else {
					// A fresh download uses the server version from the config as its task id.
					dm = new DownLoadMgr(mHandler, AutoUpdate.config, Integer.toString(AutoUpdate.config.svrapkver), fileName, url, getSavePath(url), this);
				}
				// a stop that came before dm was set has already run: the download is not started
				if (!stoped) {
					dm.toStart();
				}
			}
		} catch (Exception e) {
			// Any exception from building or starting the manager ends in this same error code.
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
			errorCallBack(10000017);
		}
	}

	@Override
	public void start() {
		super.start();
		// 开始下载具体文件
		Message msg = new Message();
        msg.what = 202;
        Bundle bundle = new Bundle();
        bundle.putString("event_name", "ksxz");
        bundle.putString("event_value", "开始下载");
        msg.setData(bundle);
        SDKManager.sendMessage(msg);
		new Thread(new Runnable(){
			public void run(){
				doing();
			}
		}).start();
	}
	
	@Override
	public void stop() {
		// An unfinished download is stopped off the caller's thread. If dm is still null, only the
		// task is marked stopped, and doing() then does not start it.
		if (completed) {
			super.stop();
		} else {
			new Thread(new Runnable(){
				public void run(){
					if (dm != null) {
						dm.toStop();
					}
					// Called on the new thread after toStop() returns, so the task is marked
					// stopped only once the manager has been told to stop.
					DownloadTask.super.stop();
				}
			}).start();
		}
		
	}
	
	@Override
	public void update() {
		// 下载任务进行中
		synchronized (this) {
			if (getTotalBytes() > 0) {
				// Example: 30 of 120 bytes gives 25. The overall value is then 25 / 100 times
				// getTotalProcess().
				int percentage = (int) (100.0 * ((double) getDownloadedBytes() / getTotalBytes()));
				setCurrentProcess(percentage);
				setCurrenttotalProcess((int)(getCurrentProcess() / 100.f * getTotalProcess()));
				mHandler.sendEmptyMessage(10000024);
			}
		}
	}
	
	@Override
	public void retry() {	
		super.retry();
		// Counters are cleared and the total is fetched again before start(), so the next run does
		// not show the old progress.
		setTotalBytes(0);
		setDownloadedBytes(0);
		setCurrentProcess(0);
		setCurrenttotalProcess(0);
		computeTotalSize();
		start();
	}
	
	public void computeDownloadedSize() {
		// Downloaded bytes are counted only for a download that can be resumed; otherwise the
		// counter keeps its current value.
		if (AutoUpdate.IsContinueDownLoad(this.url)) {
			DownLoadMgr.computeDownloadedSize(AutoUpdate.downloadxml, this);
		}
	}
	
	public void computeTotalSize() {
		DownLoadMgr.computeTotalSize(url, mHandler, this);
	}
	
	public long getDownloadedBytes() {
		synchronized (this) {
			return downloadedBytes;
		}
	}

	public long getTotalBytes() {
		synchronized (this) {
			return totalBytes;
		}
	}

	public void setDownloadedBytes(long downloadedBytes) {
		synchronized (this) {
			this.downloadedBytes = downloadedBytes;
		}
	}

	public void setTotalBytes(long totalBytes) {
		synchronized (this) {
			this.totalBytes = totalBytes;
		}
	}
	
	/**
	 * Builds SD path + dirbase + "config" + separator + name + "." + extension from the URL. For
	 * example, a URL ending in "/res_2.zip" is saved as "config/res_2.zip" under that base.
	 */
	public static String getSavePath(String url) {
		String fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
		String ext = url.substring(url.lastIndexOf(".") + 1, url.length());
		StringBuilder path = new StringBuilder(AutoUpdate.getSDPath())
			.append(AutoUpdate.config.dirbase).append("config").append(File.separator).append(fileName)
			.append(".").append(ext);
		return path.toString();
	}

	@Override
	public void completedCallBack() {
		super.completedCallBack();
		Message msg = new Message();
        msg.what = 202;
        Bundle bundle = new Bundle();
        bundle.putString("event_name", "wcxz");
        bundle.putString("event_value", "完成下载");
        msg.setData(bundle);
        SDKManager.sendMessage(msg);
	}
	
}
