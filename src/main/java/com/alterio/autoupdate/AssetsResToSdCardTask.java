/*
 * Extracts a zip bundled in the app's assets into a data folder on external storage and reports
 * progress, result and events. start() sends a start event and runs doing() on a new thread, which
 * calls copyAssetsResToSdCard(). That method picks baseall.zip when the asset named by
 * XMLConfig.ASSETSALLRES_BASE opens, otherwise all.zip, and sets the shared AutoUpdate paths.
 * unZip() then checks free space and writes every entry, driving update() as it goes. On success
 * the package type and version are saved and completedCallBack() clears isAssetsUnzip, which
 * copyAssetsResToSdCard() set to true.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.util.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * @ClassName: AssetsResToSdCardTask 
 * @Description: assets包里面的资源解压
 */
public class AssetsResToSdCardTask extends Task {

	/**
	 * Set to true when copyAssetsResToSdCard() begins and set back to false only in
	 * completedCallBack().
	 */
	public static boolean isAssetsUnzip = false;
	
	/**
	 * Kept as a field so the finally block in copyAssetsResToSdCard() can close it when unZip()
	 * throws partway through the entries.
	 */
	private ZipInputStream zipInputStream; // 解压的zip输入流
	/**
	 * Byte length of the zip asset, read in unZip(); it stays 0 until then, so update() reports
	 * nothing before that.
	 */
	private long fileSize; // 解压文件的大小
	/**
	 * Counted in compressed bytes, so that dividing it by fileSize gives the share of the zip
	 * already written.
	 */
	private long unzipSize; // 已经解压的文件大小
	
	public AssetsResToSdCardTask(int taskId) {
		super(taskId);
		this.taskType = TASK_TYPE_UNZIP;
	}

	@Override
	public void doing() {
		copyAssetsResToSdCard();
	}

	@Override
	public void start() {
		super.start();
		// 开始解压assets包
		Message msg = new Message();
        msg.what = 202;
        Bundle bundle = new Bundle();
        bundle.putString("event_name", "ajyks");
        bundle.putString("event_value", "Assets\u89e3\u538b\u5f00\u59cb");
        msg.setData(bundle);
        SDKManager.sendMessage(msg);
		new Thread(new Runnable(){
			public void run(){
				doing();
			}
		}).start();
	}

	@Override
	public void update() {
		// Skips the division while fileSize is still 0. Example: unzipSize 50 of fileSize 200
		// gives 25, and the overall value becomes 25 / 100 times getTotalProcess().
		if (fileSize>0) {
			int percentage = (int) (100.0 * ((double) unzipSize / fileSize));
			setCurrentProcess(percentage);
			setCurrenttotalProcess((int)(getCurrentProcess() / 100.f * getTotalProcess()));
			mHandler.sendEmptyMessage(10000024);
		}
	}
	
	@Override
	public void retry() {
		super.retry();
		// Clears the old counters before start() runs again, so the first update() of the new run
		// does not reuse the last run's ratio.
		fileSize = 0;
		unzipSize = 0;
		setCurrentProcess(0);
		setCurrenttotalProcess(0);
		start();
	}
	
	/**
	 * @Title: copyAssetsResToSdCard 
	 * @Description: Assets解压
	 */
	public void copyAssetsResToSdCard() {
		isAssetsUnzip = true;
		// True means the full all.zip is used; it is stored as "LARGE" after success, and false is
		// stored as "BASE".
		boolean isBase = true;
		// Indexes 1 and 2 of the split are used, so dirbase needs at least two segments after a
		// leading slash. For example "/a/b/" splits to "", "a", "b", which gives DATA_PATH = SD
		// path + "/a/" and MKDIR = "b".
		AutoUpdate._iMkDirs = AutoUpdate.config.dirbase.split("/");
		AutoUpdate.DATA_PATH = AutoUpdate.getSDPath() + "/" + AutoUpdate._iMkDirs[1] + "/";
		AutoUpdate.MKDIR = AutoUpdate._iMkDirs[2];
		// Asset path relative to the assets root: MKDIR, a separator, then the chosen zip name.
		StringBuilder unzipFileName = new StringBuilder(AutoUpdate.MKDIR).append(File.separator);
		// 先判定是否有assets基础包，如果有就解压基础包， 否则解压包含所有资源的assets包
		if (isBaseAllExists(AutoUpdate.activity)) {
			isBase = false;
			// 解压基础资源包
			unzipFileName.append("baseall.zip");
		} else {
			// 解压完整资源包
			unzipFileName.append("all.zip");
		}
		
		// Target folder: DATA_PATH followed by XMLConfig.DIR2 and a separator; unZip() creates it
		// if it is missing.
		StringBuilder unZipfileDir = new StringBuilder(AutoUpdate.DATA_PATH)
				.append(XMLConfig.DIR2).append(File.separator);
		// 包版本文件.txt，最终会转成 version.txt
		AutoUpdate.Version_Path = new StringBuilder(AutoUpdate.getSDPath())
				.append(AutoUpdate.config.dirbase).append("config")
				.append(File.separator).toString();
		AutoUpdate.fromVersionDir = "version8.txt"; // 即将改名的文件

		mHandler.sendEmptyMessage(10000026);
		try {
			// A false result has already been reported inside unZip(), so only the true path does
			// further work here.
			if (unZip(AutoUpdate.activity, unzipFileName.toString(), unZipfileDir.toString())) {
				// Values are put between reset() and refresh(), so the saved state holds this
				// run's package type.
				AppStateSaved.reset();
				AutoUpdate.save_isFirst();
				int curAllVerInBaseAll = AutoUpdate.getResAllVersion();
				if (isBase) {
					// 当前使用的是全包
					AppStateSaved.put("RES_PACKAGE_TYPE", "LARGE");
				} else {
					// 当前使用的是基础包
					AppStateSaved.put("RES_PACKAGE_TYPE", "BASE");
				}
				// -1 from getResAllVersion() leaves curresver and the saved local version as they
				// were.
				if (curAllVerInBaseAll != -1) {
					AutoUpdate.config.curresver = curAllVerInBaseAll;
					AutoUpdate.SaveLocalVer();
				}
				AppStateSaved.refresh();
				// The per-entry sums leave out the zip's headers and directory, so they end below
				// the asset length; setting this equal to fileSize makes the last update() report
				// 100.
				unzipSize = this.fileSize; // 解压完成
				update();
				completedCallBack();
			}
			// false: unZip has already reported why (too little space, or no version file)
		} catch(FileNotFoundException fnfe) {
			Log.e("AssetsResToSdCardTask", "AssetsResToSdCardTask:" + fnfe.getMessage());
			Message msg = new Message();
	        msg.what = 202;
	        Bundle bundle = new Bundle();
	        bundle.putString("event_name", "ajysb");
	        bundle.putString("event_value", "Assets\u89e3\u538b\u5931\u8d25");
	        msg.setData(bundle);
	        SDKManager.sendMessage(msg);
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_zip_notfound_failed"));
			errorCallBack(10000021);
		} catch(Exception e) {
			Log.e("AssetsResToSdCardTask", "AssetsResToSdCardTask:" + e.getMessage());
			Message msg = new Message();
	        msg.what = 202;
	        Bundle bundle = new Bundle();
	        bundle.putString("event_name", "ajysb");
	        bundle.putString("event_value", "Assets\u89e3\u538b\u5931\u8d25");
	        msg.setData(bundle);
	        SDKManager.sendMessage(msg);
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_failed"));
			errorCallBack(10000021);
		} finally {
			// Runs on every path. On success unZip() has already closed the stream, and
			// ZipInputStream ignores a second close.
			try {
				if (zipInputStream != null) zipInputStream.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
		}
	}

	
	/**
	 * Opening the asset is the only test here: any IOException, including a missing asset, gives
	 * false.
	 */
	public boolean isBaseAllExists(Context context) {
		boolean isOk = false;
		try {
			InputStream is = context.getAssets().open(XMLConfig.ASSETSALLRES_BASE);
			is.close();
			isOk = true;
		} catch (IOException e) {
		}
		return isOk;
	}
	
	
	/**
	 * Returns false, after reporting why, when free space is too low or the package has no version
	 * file; asset or I/O errors are thrown to the caller.
	 */
	public boolean unZip(Context c, String assetsfileName, String unzipObjFile) throws IOException {
		File extractFile = new File(unzipObjFile);
		boolean isExistVersion = false; // 包中是否包含了版本文件
		// Creates the target folder before any entry is written.
		SafeMkdirs(extractFile);
		AssetManager assets = c.getAssets();
		// The descriptor is used only to read the length; the data is read again through
		// assets.open() below.
		AssetFileDescriptor afd = assets.openFd(assetsfileName);
		fileSize = afd.getLength();
		afd.close();
		
		// 解压所需空间按压缩包大小的2.5倍估算
		long needSpace = (long) (2.5 * fileSize);
		// Example: a 40 MB zip needs 100 MB free. The figure passed to the message is in whole
		// megabytes, using integer division.
		if (needSpace > AutoUpdate.getCurrentAvailableMemorySize()) {
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_sd_failed"), needSpace/(1024 * 1024));
			Message msg = new Message();
	        msg.what = 202;
	        Bundle bundle = new Bundle();
	        bundle.putString("event_name", "ajysbkjbz");
	        bundle.putString("event_value", "Assets\u89e3\u538b\u5931\u8d25\u7a7a\u95f4\u4e0d\u8db3");
	        msg.setData(bundle);
	        SDKManager.sendMessage(msg);
			errorCallBack(10000021);
			return false;
		}
		InputStream inputStream = assets.open(assetsfileName);
		zipInputStream = new ZipInputStream(inputStream);

		ZipEntry zipEntry = zipInputStream.getNextEntry();
		// One 1 MB buffer is reused for every entry.
		byte[] buffer = new byte[1024 * 1024];
		int count = 0;
		long totalUnzipSize = 0;

		while (zipEntry != null) {
			// 解压目标文件
			File file = new File(unzipObjFile + File.separator + zipEntry.getName());
			// 检查包中是否包含版本文件
			if (("config" + File.separator + "version.txt").equals(zipEntry.getName())) {
				isExistVersion = true;
			}if (!zipEntry.isDirectory()) {
				// 所有zip包内的文件都解压到数据文件夹下
				file.createNewFile();
				// 将压缩文件内容写入到这个文件中
				FileOutputStream fos = new FileOutputStream(file);
				try {
					// read() returns -1 at the end of the current entry, which ends this loop
					// without reading into the next entry.
					while ((count = zipInputStream.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				} finally {
					// 关闭流
					fos.close();
				}

				// Read after the entry's data has been consumed. The sum is clamped to fileSize so
				// the percentage cannot pass 100.
				totalUnzipSize += zipEntry.getCompressedSize();
				unzipSize = totalUnzipSize < fileSize ? totalUnzipSize : fileSize;
				update();
			} else {
				SafeMkdirs(file);
			}
			zipEntry = zipInputStream.getNextEntry();
		}
		zipInputStream.close();
		// Files already extracted stay on disk when this check fails.
		if (!isExistVersion) {
			errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_allzip_no_versiontxt_failed"));
			Message msg = new Message();
	        msg.what = 202;
	        Bundle bundle = new Bundle();
	        bundle.putString("event_name", "ajysb");
	        bundle.putString("event_value", "Assets\u89e3\u538b\u5931\u8d25");
	        msg.setData(bundle);
			SDKManager.sendMessage(msg);
			errorCallBack(10000021);
			return false;
		}
		return true;
	}
	
	/**
	 * @Title: completedCallBack 
	 * @Description: 解压完成后的回调
	 */
	@Override
	public void completedCallBack() {
		super.completedCallBack();
		Message msg = new Message();
        msg.what = 202;
        Bundle bundle = new Bundle();
        bundle.putString("event_name", "ajywc");
        bundle.putString("event_value", "Assets\u89e3\u538b\u5b8c\u6210");
        msg.setData(bundle);
        SDKManager.sendMessage(msg);
        // Cleared only after the completion event has been sent.
        isAssetsUnzip = false;
	}
	
	/**
	 * The boolean result of mkdirs() is ignored; a failure shows up later as an error when a file
	 * is written.
	 */
	static void SafeMkdirs(File file) {
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
}
