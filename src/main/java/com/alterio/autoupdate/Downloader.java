/*
 * Drives a resumable, multi-threaded HTTP download of one file and then verifies it. A Downloader
 * is built either from a saved Config, which restores the pieces and the byte count they hold, or
 * from raw task fields, in which case the first toStart asks the server for the size in init0 and
 * cuts it into one Piece per thread. toStart then prepares the files through checkAndCreateConfig
 * and launches PieceLoader threads. These threads share the tasks queue, report bytes through
 * growReadBytes and split their pieces for idle loaders, while a timer saves piece progress. Once
 * all bytes are counted, processWhenOk renames the temporary file, checks its MD5 and reports
 * success or an error to the DownloadTask.
 */
package com.alterio.autoupdate;

import android.os.Handler;
import android.util.Log;

import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.UtilMD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Downloader {

  /**
   * Lifecycle values for state: NONE until init0 succeeds, READY once pieces exist, LOADING while
   * loaders run, and PAUSED or STOPPED as set by toPause and toStop.
   */
  private static final int STATE_NONE = 0;
  private static final int STATE_READY = 1;
  private static final int STATE_LOADING = 2;
  private static final int STATE_PAUSED = 3;
  private static final int STATE_STOPPED = 4;

  DownloadTask task;

  public static int _CURDOWNLOAD = -1;

  private Handler mHandler;
  private int threads = 0;
  private Config config;
  /**
   * True means checkAndCreateConfig must wipe earlier files and write a new config; false means
   * the download continues from the process file and the saved pieces.
   */
  private AtomicBoolean isFirst = new AtomicBoolean(true);
  /**
   * Set once pieces exist, so toStart calls init0 only until it succeeds.
   */
  private AtomicBoolean isInit = new AtomicBoolean(false);
  /**
   * Lets processWhenOk run its work only once, although several loaders may call it.
   */
  private AtomicBoolean isFinished = new AtomicBoolean(false);
  private AtomicBoolean isComputeToastSize = new AtomicBoolean(false);
  /**
   * fileSave is the final path; fileProcess is that path with "_" appended, the file loaders write
   * into and that is renamed to fileSave at the end.
   */
  private File fileSave, fileProcess;
  private String url, taskid, name;
  /**
   * readBytes counts every byte held, including bytes restored from saved pieces.
   */
  private volatile long totalBytes = 0, readBytes = 0;
  /**
   * Counts only the bytes received by this instance.
   */
  private long readBytesNow = 0;
  /**
   * readBytes at the last progress notice; together with nPerCount it limits task updates to about
   * one per percent.
   */
  private long nLastNoticeCount = 0;
  private long nPerCount = 0;
  /**
   * Cleared when a resumed download finds no process file, so that processWhenOk skips the rename.
   */
  private boolean bHasTempDownLoadData = true;
  /**
   * Queue of unclaimed pieces shared with every PieceLoader, which wait and notify on it; tasksAll
   * keeps every piece, claimed or split, and is what gets saved to the config.
   */
  private Vector<Piece> tasks = new Vector<Piece>();
  private Vector<Piece> tasksAll = new Vector<Piece>();
  /**
   * Loaders waiting for work; while this is non-empty, running loaders split their pieces.
   */
  private Vector<PieceLoader> frees = new Vector<PieceLoader>();
  private List<PieceLoader> loaders = new ArrayList<PieceLoader>();
  private int state = STATE_NONE;
  private Timer timer;

  private XMLConfig mXmlConfig;

  /**
   * Resumes from a saved Config and uses only its first URL. If the known length exceeds the space
   * AutoUpdate reports, it fails. Otherwise it reloads the pieces, counts their bytes and becomes
   * READY with isFirst false, so toStart continues the download rather than restarting it.
   */
  public Downloader(Handler handler, XMLConfig xmlConfig, Config config, DownloadTask task) {
    this.task = task;
    this.mHandler = handler;
    this.mXmlConfig = xmlConfig;
    this.config = config;
    this.taskid = this.config.getId();
    this.name = this.config.getName();
    this.url = this.config.getURLs().get(0);
    this.fileSave = new File(this.config.getSave());
    this.threads = this.config.getThreads();

    setTotalBytes(this.config.getLength());

    if (getTotalBytes() > AutoUpdate.getCurrentAvailableMemorySize()) {
      // The size is shown in megabytes rounded up: 5,500,000 bytes gives 5.245, so the string is
      // "6.0".
      task.errorText =
          AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
              "ddl_extract_sd_failed"),
              String.valueOf((Math.ceil(totalBytes / (1024.0 * 1024)))));
      task.errorCallBack(10000017);
      return;
    }

    List<Piece> tmpPieces = this.config.loadPieces();
    for (Piece p : tmpPieces) {
      tasksAll.add(p);
      tasks.add(p);
    }
    for (Piece p : tasksAll) {
      // Bytes a piece holds are pos - start, capped at its full length end - start + 1; start 0,
      // pos 500 and end 999 count 500, and pos 1010 counts 1000.
      long tmp = p.getPos() > p.getEnd() + 1 ? p.getEnd() - p.getStart() + 1
          : p.getPos() - p.getStart();
      readBytesIncrment(tmp);
    }

    // Integer division, so a length below 100 bytes gives 0 and every chunk then triggers a
    // notice.
    nPerCount = getTotalBytes() / 100;
    isInit.set(true);
    isFirst.set(false);
    state = STATE_READY;
    this.task.update();
  }

  /**
   * Starts a fresh download without touching network or disk; the length comes from the task,
   * which computeTotalSize can fill in beforehand, and init0 runs on the first toStart.
   */
  public Downloader(Handler handler, XMLConfig xmlConfig, String taskid, String name, String url,
      String save, int threads, DownloadTask task) {
    this.mHandler = handler;
    this.mXmlConfig = xmlConfig;
    this.taskid = taskid;
    this.name = name;
    this.url = url;
    this.fileSave = new File(save);
    this.threads = threads;
    this.task = task;

    setTotalBytes(task.getTotalBytes());
  }

  /**
   * Prepares the files and returns whether loaders may start. A fresh download deletes the old
   * save, process and config files, creates an empty process file and saves a new config. A resume
   * needs the process file. Without it, an incomplete download is discarded with an error and a
   * complete one goes straight to processWhenOk, and both cases return false.
   */
  private boolean checkAndCreateConfig() {
    synchronized (this) {
      try {
        if (isFirst.get()) {
          String save = fileSave.getAbsolutePath();
          File fSave = new File(save);
          File fProcess = new File(save + "_");
          File fLog = new File(save + "_config");

          if (null != fSave && fSave.exists()) fSave.delete();
          if (null != fProcess && fProcess.exists()) fProcess.delete();
          if (null != fLog && fLog.exists()) fLog.delete();

          try {
            fSave = new File(save);
            fProcess = new File(save + "_");
            fLog = new File(save + "_config");
            fProcess.createNewFile();
          } catch (Exception e) {
          }

          fileSave = fSave;
          fileProcess = fProcess;

          isFirst.set(false);
          // Replaces config so that it records the length and thread count found by init0.
          config =
              ConfigFactory.createConfig(taskid, name, url, this.fileSave.getAbsolutePath(),
                  getTotalBytes(), threads);
          config.savePieces(tasksAll);
          return true;
        } else {
          fileProcess = new File(fileSave.getAbsolutePath() + "_");
          if (null == fileProcess || !fileProcess.exists()) {
            bHasTempDownLoadData = false;
            if (getReadBytes() < getTotalBytes()) {
              config.delete();
              if (null != fileSave && fileSave.exists()) fileSave.delete();
              task.errorText =
                  AutoUpdate.activity.getResources().getString(
                      ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
              task.errorCallBack(10000017);
            } else {
              processWhenOk();
            }
            return false;
          } else {
            return true;
          }
        }
      } catch (Exception e) {
        task.errorText =
            AutoUpdate.activity.getResources().getString(
                ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
        task.errorCallBack(10000017);
      }
      return false;
    }
  }

  /**
   * Accepts the zip only if it has an entry named config/version.txt; File.separator is "/" on
   * Android. An unreadable zip or a missing entry sets the error text, calls errorCallBack and
   * returns false. The finally block closes the zip even on the early true return.
   */
  private boolean checkVersionFile(File fileSave){
	  	 Log.d("Unity", "======checkVersionFile:"+fileSave.getAbsolutePath());
	  	 try {
			ZipFile zipFile = new ZipFile(fileSave);
			try {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				final String CONFIG_VERSION_FILE_PATH = "config"+File.separator+"version.txt";
				while (entries.hasMoreElements()) {
			            final ZipEntry entry = entries.nextElement();
			            String entryName = entry.getName();
			            if (CONFIG_VERSION_FILE_PATH.equals(entryName)){
			               return true;
			            }
				}
			} finally {
				zipFile.close();
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    task.errorText = AutoUpdate.activity.getResources().getString(
						ResourceUtil.getStringId(AutoUpdate.activity, "ddl_allzip_no_versiontxt_failed"));
	    task.errorCallBack(10000017);
		return false;
  }
  /**
   * 计算已下载数据大小
   */
  public static void computeDownloadedSize(Config config, DownloadTask task) {
    // Sums the bytes the saved pieces hold, by the same rule as the resuming constructor, into the
    // task; a null config leaves the task untouched.
    if (config != null) {
      List<Piece> tmpPieces = config.loadPieces();
      Vector<Piece> tasks = new Vector<Piece>();
      long totalCompleted = 0;

      for (Piece p : tmpPieces) {
        tasks.add(p);
      }
      for (Piece p : tasks) {
        long tmp = p.getPos() > p.getEnd() + 1 ? p.getEnd() - p.getStart() + 1
            : p.getPos() - p.getStart();
        totalCompleted += tmp;
      }

      task.setDownloadedBytes(totalCompleted);
    }
  }

  /**
   * 计算下载的总大小
   * 
   * @param downloadUrl 需下载文件的URL
   */
  public static void computeTotalSize(final String downloadUrl, final Handler handler,
      final DownloadTask downloadTask) {
    // Opens the connection on a new thread. On success it stores the length in the task and posts
    // message 10000037; on any exception it reports through the task instead.
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          URL url = new URL(downloadUrl);
          HttpURLConnection con = (HttpURLConnection) url.openConnection();

          // Identity encoding stops the server from compressing, so the length matches the bytes
          // written to disk.
          con.setRequestProperty("Accept-Encoding", "identity");
          con.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);
          con.setReadTimeout(AutoUpdate.OVARTIME_READ);
          long length = con.getContentLength();
          con.disconnect();
          downloadTask.setTotalBytes(length);
          handler.sendEmptyMessage(10000037);
        } catch (Exception e) {
          downloadTask.errorText =
              AutoUpdate.activity.getResources().getString(
                  ResourceUtil.getStringId(AutoUpdate.activity, "ddl_update_exception"));
          downloadTask.errorCallBack(10000017);
        }
      }
    });
    thread.start();
  }

  /**
   * Reads the length, creates the config, then checks free space and a positive size before
   * cutting the range into pieces. Any failure reports through the task and leaves isInit false,
   * so toStart starts no loaders and a later toStart tries again.
   */
  private void init0() {
    try {
      URL u = new URL(url);
      HttpURLConnection con = (HttpURLConnection) u.openConnection();

      con.setRequestProperty("Accept-Encoding", "identity");
      con.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);
      con.setReadTimeout(AutoUpdate.OVARTIME_READ);
      // getContentLength is an int and is -1 when the server sends no length; the size check below
      // turns that into a network error.
      long length = con.getContentLength();
      setTotalBytes(length);

      config =
          ConfigFactory.createConfig(taskid, name, url, this.fileSave.getAbsolutePath(),
              length, threads);
      con.connect();
      con.disconnect();

      if (getTotalBytes() > AutoUpdate.getCurrentAvailableMemorySize()) {
        task.errorText =
            AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
                "ddl_extract_sd_failed"), String.valueOf((Math.ceil(length / (1024.0 * 1024)))));
        task.errorCallBack(10000017);
        return;
      }

      if (getTotalBytes() <= 0) {
        state = STATE_NONE;
        task.errorText =
            AutoUpdate.activity.getResources().getString(
                ResourceUtil.getStringId(AutoUpdate.activity, "ddl_network_error"));
        task.errorCallBack(10000023);
        return;
      }
    } catch (FileNotFoundException e) {
      task.errorText =
          AutoUpdate.activity.getResources().getString(
              ResourceUtil.getStringId(AutoUpdate.activity, "ddl_res_error"));
      task.errorCallBack(10000017);
      return;
    } catch (Exception e) {
      task.errorText =
          AutoUpdate.activity.getResources().getString(
              ResourceUtil.getStringId(AutoUpdate.activity, "ddl_update_exception"));
      task.errorCallBack(10000017);
      return;
    }

    nPerCount = totalBytes / 100;

    SendDownLoadMsg(10000024);
    // Each thread gets ceil(total / threads) bytes and the last one takes the rest: 1000 bytes
    // over 3 threads gives 0-333, 334-667 and 668-999, each starting with pos equal to start.
    long per = (long) Math.ceil(totalBytes / ((double) threads));

    tasksAll.clear();
    tasks.clear();
    for (int n = 0; n < threads; n++) {
      long st = n * per;
      long end = n == (threads - 1) ? totalBytes - 1 : st + per - 1;
      Piece p = new Piece(st, st, end);
      tasksAll.add(p);
      tasks.add(p);
    }
    isInit.set(true);
    // Makes checkAndCreateConfig discard old files and write a fresh config.
    isFirst.set(true);
    state = STATE_READY;
  }

  /**
   * Starts one PieceLoader per thread over the shared queue, plus a timer that saves progress at
   * once and then every 6 seconds.
   */
  private void loading() {
    loaders.clear();
    for (int n = 0; n < threads; n++) {
      PieceLoader pw = new PieceLoader(this, tasks);
      pw.start();
      loaders.add(pw);
    }
    timer = new Timer();
    timer.schedule(new MyTimerTask(), 0, 6000);
  }

  private long readBytesIncrment(long step) {
    synchronized (this) {
      setReadBytes(getReadBytes() + step);
      return getReadBytes();
    }
  }

  public void SendDownLoadMsg(int key) {
    synchronized (this) {
      if (mHandler != null) {
        mHandler.sendEmptyMessage(key);
      }
    }
  }

  public void addFreeLoader(PieceLoader pw) {
    synchronized (this) {
      frees.add(pw);
    }
  }

  /**
   * Called by a loader, while it holds the tasks lock, with a piece cut from its own; saving
   * straight away lets a later resume keep the split.
   */
  public void addTask(Piece p) {
    synchronized (this) {
      tasksAll.add(p);
      tasks.add(p);
      config.savePieces(tasksAll);
    }
  }

  public File getFileProcess() {
    return fileProcess;
  }

  public File getFileSave() {
    return fileSave;
  }

  public long getReadBytes() {
    synchronized (this) {
      return readBytes;
    }
  }

  public long getReadBytesNow() {
    return readBytesNow;
  }

  public long getTotalBytes() {
    synchronized (this) {
      return totalBytes;
    }
  }

  public String getURL() {
    return url;
  }

  /**
   * Called by loaders after each chunk. It updates the task once progress has moved at least
   * nPerCount bytes since the last notice, or when the total is reached. With 1,000,000 bytes the
   * step is 10,000, so after a notice at 20,000, reaching 30,000 triggers the next one.
   */
  public void growReadBytes(long step) {
    synchronized (this) {
      readBytesNow += step;
      readBytesIncrment(step);

      if ((getReadBytes() - nLastNoticeCount) >= nPerCount) {
        nLastNoticeCount = getReadBytes();
        task.setDownloadedBytes(getReadBytes());
        task.update();
      }
      else if (getReadBytes() >= getTotalBytes()) {
        nLastNoticeCount = getReadBytes();
        task.setDownloadedBytes(getReadBytes());
        task.update();
      }
    }
  }

  /**
   * Loaders check this after each chunk to decide whether to split their piece.
   */
  public boolean isFreeLoader() {
    synchronized (this) {
      return frees.size() > 0;
    }
  }

  public boolean isLoading() {
    return state == STATE_LOADING;
  }

  public boolean isNone() {
    return state == STATE_NONE;
  }

  /**
   * Complete once the counted bytes reach the expected size, so a size of 0 or less is complete at
   * once.
   */
  public boolean isOk() {
    synchronized (this) {
      return getReadBytes() >= getTotalBytes();
    }
  }

  public boolean isPaused() {
    return state == STATE_PAUSED;
  }

  public boolean isReady() {
    return state == STATE_READY;
  }

  public boolean isStopped() {
    return state == STATE_STOPPED;
  }

  /**
   * Saves the pieces, renames the process file into place, stops the timer and hashes the file.
   * The hash is compared with the MD5 from XMLConfig that the file name and extension select. The
   * isFinished check under the lock lets only the first caller proceed. Only apk and zip
   * extensions are checked.
   */
  public void processWhenOk() {
    synchronized (this) {
      if (!isFinished.get()) {
        boolean isMD5 = false;
        isFinished.set(true);

        config.savePieces(tasksAll);

        if (bHasTempDownLoadData) {
          fileProcess.renameTo(fileSave);
        }
        if (null != timer) timer.cancel();
        // Name and extension come from the last "/" and the last ".": ".../base3.zip" gives name
        // "base3" and extension "zip".
        String strPath = fileSave.getAbsolutePath();
        String strName =
            strPath.substring(strPath.lastIndexOf("/") + 1, strPath.lastIndexOf("."));
        String strPostfix = strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length());

        String md5 = "";
        try {
          // For extall the dialog loses its cancel listener before verification starts.
          if (strName.equalsIgnoreCase("extall")) {
            AutoUpdate.dialog.setOnCancelListener(null);
          }
          SendDownLoadMsg(10000022);
          md5 = UtilMD5.getFileMD5String(fileSave);
        } catch (IOException e1) {
        }

        // A matching apk is recorded as ApkTempFile; a mismatch deletes the config and the file
        // and reports an error.
        if (strPostfix.equals("apk")) {
          if (md5.equalsIgnoreCase(mXmlConfig.md5Apk)) {
            mXmlConfig.ApkTempFile = strPath;
            SendDownLoadMsg(10000013);
            task.completedCallBack();
          } else {
            this.config.delete();
            this.fileSave.delete();
            task.errorText =
                AutoUpdate.activity.getResources().getString(
                    ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
            task.errorCallBack(10000017);
          }
        } else if (strPostfix.equals("zip")) {
          // Zip names select the expected hash: baseall, all and extall each have their own, while
          // baseN and a plain number N look up index N. baseall must contain config/version.txt
          // only once its hash matches; all must always contain it.
          if (strName.equals("baseall")) {
            // 下载基础资源包
            isMD5 = md5.equalsIgnoreCase(mXmlConfig.md5BaseResAll);
            // 检查标记文件是否存在
            if(isMD5==true){
            	// checkVersionFile has already reported the error, so no completion callback
            	// follows.
            	if(!checkVersionFile(fileSave)){
            		return;
            	}
            }
          } else if (strName.equals("all")) {
            // 下载基础资源包和动态资源包
            isMD5 = md5.equalsIgnoreCase(mXmlConfig.md5AllRes);
            if(!checkVersionFile(fileSave)){
        		return;
        	}
          } else if (strName.equalsIgnoreCase("extall")) {
            isMD5 = md5.equalsIgnoreCase(mXmlConfig.md5ExtResAll);
          } else if (strName.startsWith("base")) {
            // 下载第N包基础资源包
            int index = Integer.parseInt(strName.substring("base".length()));
            String key = mXmlConfig.GetMd5ResByIndex(index);
            isMD5 = md5.equalsIgnoreCase(key);
          } else {
            // 下载第N包动态资源包
            int index = Integer.parseInt(strName);
            String key = mXmlConfig.GetMd5ResByIndex(index);
            isMD5 = md5.equalsIgnoreCase(key);
          }

          // md5校验通过
          if (isMD5) {
            // The target version is baseResVersionUpdated when base resources are included,
            // otherwise svrresver; a numbered package advances the current version only while it
            // is below that target.
            int resVer = AppStateSaved.isWithBaseRes()?AutoUpdate.config.baseResVersionUpdated:AutoUpdate.config.svrresver;
            // 整包不增加当前资源版本号
            if(!strName.endsWith("all")) {
              if (resVer > AutoUpdate.config.curresver) {
                AutoUpdate.config.AddCurVer();
              }
            }
            int savedResVer = AutoUpdate.getResAllVersion();
            if (savedResVer != -1){
              // 信任本地保存的版本号
              AutoUpdate.config.curresver = savedResVer;
            }
            task.completedCallBack();
          } else {
            this.config.delete();
            this.fileSave.delete();

            // Stops the loaders and removes the process file as well.
            toDelete();
            task.errorText =
                AutoUpdate.activity.getResources().getString(
                    ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
            task.errorCallBack(10000017);
            
            if ("extall".equals(strName)) {
              SendDownLoadMsg(10000036);
            }
          }
        }
      }
    }
  }

  public void removeFreeLoader(PieceLoader pw) {
    synchronized (this) {
      frees.remove(pw);
    }
  }

  public void setReadBytes(long readBytes) {
    synchronized (this) {
      this.readBytes = readBytes;
    }
  }

  public void setTotalBytes(long totalBytes) {
    synchronized (this) {
      this.totalBytes = totalBytes;
    }
  }

  /**
   * Stops first so loaders stop writing, then removes the final file, the process file and the
   * config; always returns true.
   */
  public boolean toDelete() {
    toStop();
    if (null != fileSave && fileSave.exists()) {
      fileSave.delete();
    }
    if (null != fileProcess && fileProcess.exists()) {
      fileProcess.delete();
    }
    if (null != config) {
      config.delete();
    }
    return true;
  }

  /**
   * Only changes state; each loader notices it before taking a piece or after its current chunk,
   * and waits on its own monitor until toStart calls toContinue.
   */
  public void toPause() {
    state = STATE_PAUSED;
  }

  /**
   * Does nothing while loading. From PAUSED it wakes every loader. Otherwise it runs init0 if
   * needed, reports the current count and starts loading when checkAndCreateConfig agrees. A
   * STOPPED download starts nothing, because only READY passes the check.
   */
  public void toStart() {
    if (!isLoading()) {
      if (isPaused()) {
        state = STATE_LOADING;
        for (PieceLoader pw : loaders) {
          pw.toContinue();
        }
      } else {
        if (!isInit.get()) {
          init0();
        }

        if (isInit.get() && state == STATE_READY) {
          task.setDownloadedBytes(getReadBytes());
          task.update();
          if (checkAndCreateConfig()) {
            state = STATE_LOADING;
            loading();
          }
        }
      }
    }
  }

  /**
   * Acts only while loading or paused: cancels the timer, saves the pieces for a later resume and
   * tells each loader to quit at its next check.
   */
  public void toStop() {
    synchronized (this) {
      try {
        if (isLoading() || isPaused()) {
          if (timer != null) timer.cancel();
          config.savePieces(tasksAll);
          state = STATE_STOPPED;
          for (PieceLoader pw : loaders) {
            pw.setRunning(false);
          }
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Saves the piece list each tick so saved progress lags by at most about six seconds; once
   * complete it cancels itself after a last save.
   */
  private class MyTimerTask extends TimerTask {
    @Override
    public void run() {
      try {
        if (isOk()) {
          cancel();
        }
        config.savePieces(tasksAll);
      }
      catch (Exception e) {
      }
    }
  }
}
