/*
 * Unpacks a zip archive into a target folder on a background thread, as one step in the loader's
 * run. start opens a thread that runs doing and then upZipFile, which first adds up the entry
 * sizes to get fileSize, checks free space, and then copies each entry while passing the bytes
 * done to update. update scales that progress to the task's weight and posts 10000024. On success
 * the archive and its "_config" companion file are deleted, the resource version is saved and
 * completedCallBack runs; failures set errorText and post 10000021 for the retry prompt.
 */
package com.alterio.autoupdate;

import android.os.Bundle;
import android.os.Message;

import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.util.ResourceUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UnZipTask extends Task
{
    private File           zipFile;

    private long           fileSize;
    /**
     * Checked only before each entry, so stop takes effect once the entry being copied is
     * finished.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);
    private long           unzipSize;
    /**
     * Kept as fields, together with os and zfile, so the catch in doing can close whatever was
     * open when the exception was thrown.
     */
    private InputStream    is;
    private OutputStream   os;
    int BUFF_SIZE = 1024;

    private ZipFile    zfile;
    private String folderPath;
    public UnZipTask(int taskId, File zipFile, String targetRootPath)
    {
        super(taskId);
        taskType = TASK_TYPE_UNZIP;
        this.zipFile = zipFile;
        this.folderPath = targetRootPath;
    }
    
    @Override
    public void completedCallBack() {
    	// The loader's callback runs first and may start the next task before the completion event
    	// is sent.
    	super.completedCallBack();
    	//增加打点
    	Message message = new Message();
		message.what = 202;
		Bundle data = new Bundle();
		data.putString("event_name", "jywc");
		data.putString("event_value", "解压完成");
		message.setData(data);
		SDKManager.sendMessage(message);
    }

    @Override
    public void doing()
    {
        
        try
        {
            upZipFile(zipFile, folderPath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Errors while closing are only printed, so the failure event and the retry prompt
            // still follow.
            try
            {
                if (os != null) os.close();
                if (is != null) is.close();
                if (zfile != null) zfile.close();
            }
            catch (IOException closeError)
            {
                closeError.printStackTrace();
            }
            //增加打点
        	Message message = new Message();
    		message.what = 202;
    		Bundle data = new Bundle();
    		data.putString("event_name", "jysb");
    		data.putString("event_value", "解压失败");
    		message.setData(data);
    		SDKManager.sendMessage(message);
            errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_extract_failed"));
            errorCallBack(10000021);
        }
    }
    
    @Override
    public void stop()
    {
        isRunning.set(false);
        super.stop();
    }

    @Override
    public void retry() {
    	super.retry();
    	
    	// Counters and progress go back to zero so the bar starts again from 0; start then
    	// extracts the whole archive again on a new thread.
    	fileSize = 0 ;
    	unzipSize = 0; 
    	setCurrentProcess(0);
    	setCurrenttotalProcess(0);
    	start();
    }

    @Override
    public void start()
    {
        System.out.println("UnZipTask 任务" + taskId + " 开始.....");
        super.start();
        //增加打点
        Message message = new Message();
		message.what = 202;
		Bundle data = new Bundle();
		data.putString("event_name", "jyks");
		data.putString("event_value", "开始解压统计");
		message.setData(data);
		SDKManager.sendMessage(message);
		//开启子线程异步执行doing()。
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                doing();
            }
        }).start();
    }

    /**
     * 进度<br>
     * 进度单位，只支持 1/100,1/100,1/100……,以便支持动态更新。
     */
    @Override
    public void update()
    {

        if (fileSize>0)
        {
            // Example: 30 MB done of fileSize 60 MB gives 50; with a weight of 34 the weighted
            // value is 50/100 × 34 = 17. When fileSize is 0, nothing is reported.
            setCurrentProcess((int) (((double) unzipSize) / fileSize * 100 ));
            setCurrenttotalProcess((int)((float)getCurrentProcess()/100 * getTotalProcess()));
            mHandler.sendEmptyMessage(10000024);
        }
    }

    /**
     * 解压缩功能. 将zipFile文件解压到folderPath目录下.
     * 
     * @throws IOException
     */
    public int upZipFile(File targetFile, String folderPath) throws ZipException, IOException
    {
        
        File desDir = new File(folderPath);
        if (!desDir.exists())
        {
            desDir.mkdirs();
        }
        zfile = new ZipFile(targetFile);
        
        Enumeration<?> sizeList = zfile.entries();
        
        ZipEntry ze = null;
        byte[] buf = new byte[BUFF_SIZE];
        int readLen = 0;
        // 统计解压后文件的总大小
        int totalSize = 0;
        // First pass adds up the uncompressed sizes of all non-directory entries; directories add
        // nothing.
        while (sizeList.hasMoreElements())
        {
            ze = (ZipEntry) sizeList.nextElement();
            if (ze.isDirectory())
            {
                
            }
            else
            {
                totalSize += ze.getSize();
                
            }

        }
        fileSize = totalSize;
        // Needs free space of 2.5 times the archive's length; a 40 MB archive needs 100 MB, and
        // that figure in MB goes into the error text. The method then returns without completing
        // the task.
        long needSpace = (long)(targetFile.length() * 2.5);
        if(needSpace > AutoUpdate.getCurrentAvailableMemorySize())
        {
        	errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_extract_sd_failed"),String.valueOf(needSpace/1024/1024));
        	errorCallBack(10000021);
        	Message message = new Message();
    		message.what = 202;
    		Bundle data = new Bundle();
    		data.putString("event_name", "jysbkjbz");
    		data.putString("event_value", "解压失败空间不足");
    		message.setData(data);
    		SDKManager.sendMessage(message);
    		zfile.close();
    		return 0;
        }
        
        Enumeration<?> zList = zfile.entries();
        
        // With fileSize 0 no entry is extracted, yet the archive is still deleted further down and
        // the task is completed.
        if (fileSize > 0)
        {
            if (fileSize / 1024 / 1024 <= 0)
            {
            }

            long curSize = 0;
            long lastSize = 0;
            long updateSize = 0;
            // Progress is reported about once per 1% of bytes; for example 50,000,000 bytes gives
            // a step of 500,000. With fewer than 100 bytes the step is 0 and every read is
            // reported.
            updateSize = fileSize / 100;

            while (zList.hasMoreElements())
            {
                if(!isRunning.get()){
                    zfile.close();
                    return 0;
                }
                ze = (ZipEntry) zList.nextElement();
                // Runs before any directory or file is created for the entry, so an entry that
                // would land outside folderPath stops the whole extraction.
                checkEntryInFolder(folderPath, ze.getName());
                if (ze.isDirectory())
                {
                    String dirstr = folderPath + ze.getName();

                    // Only directory names have their ISO-8859-1 bytes read again as GB2312; file
                    // paths come from AutoUpdate.getRealFileName instead.
                    dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
                   
                    File f = new File(dirstr);
                    if (!f.exists())
                    {
                        f.mkdir();
                    }
                    continue;
                }
                os = new BufferedOutputStream(new FileOutputStream(AutoUpdate.getRealFileName(folderPath, ze.getName())));
                is = new BufferedInputStream(zfile.getInputStream(ze));
                
                while ((readLen = is.read(buf, 0, BUFF_SIZE)) != -1)
                {
                    
                    os.write(buf, 0, readLen);
                    
                    curSize += readLen;
                    if (curSize - lastSize >= updateSize)
                    {
                        unzipSize = curSize;
                        update();
                        lastSize = curSize;
                    }
                    else if (curSize >= fileSize)
                    {
                        unzipSize = fileSize;
                        
                        update();
                        curSize = fileSize;
                    }
                }
                is.close();
                os.close();
            }
        }

        zfile.close();
        if (targetFile != null && targetFile.exists())
        {
          String zipConfigName = targetFile.getName()+"_config";
          File zipConfigFile = new File(targetFile.getParent()+File.separator+zipConfigName);
          if(zipConfigFile.exists()){
              zipConfigFile.delete();
          }
          targetFile.delete();
          int resVer = AutoUpdate.getResAllVersion();
          // A version of -1 leaves curresver as it was; the local version is saved either way.
          if(resVer != -1){
        	  AutoUpdate.config.curresver = resVer;
          }
          AutoUpdate.SaveLocalVer();
        }
        
        completedCallBack();
        return 0;
    }

    private static void checkEntryInFolder(String folderPath, String entryName) throws IOException
    {
        // Canonical paths resolve ".." and symbolic links. For example, base /data/res with entry
        // "../x" resolves to /data/x, which fails the check and throws; doing then shows the retry
        // prompt. Adding the separator to the prefix keeps /data/res2/x from counting as inside
        // /data/res.
        File base = new File(folderPath).getCanonicalFile();
        String basePath = base.getPath();
        String entryPath = new File(base, entryName).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix))
        {
            throw new ZipException("Invalid zip entry: " + entryName);
        }
    }

}
