/*
 * Runs a list of update tasks, downloads and extractions, as one job: it splits a 100-point
 * progress bar among them, asks the user to confirm once every download knows its size, starts
 * tasks one at a time as each finishes, and reports progress, failures and the end of the job.
 * Tasks post message codes to mHandler, which each Task captures in its constructor. mHandler
 * drives the dialogs and a once-per-second tick, and passes completion and stop codes on to the
 * externalHandler given to init. The single instance comes from getInstance, which needs
 * AutoUpdate.activity first. init must run before start, addTask or any callback, because they all
 * walk allTask.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Strings;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ResourceLoader
{

    /**
     * Run order of the tasks: start and completedCallBack walk it front to back, and reComputeSize
     * gives the last entry the leftover share of the bar.
     */
    private Vector<Task>      allTask;

    /**
     * 总共要下载数据大小
     */
    private long              totalBytes;
    /**
     * Scratch total for getCurDownSize; it means something only between the resets around that
     * call.
     */
    private long              curDownSize;

    /**
     * Posts the one-second progress tick; it is replaced each time the tick is started and
     * cancelled by stop.
     */
    private Timer             timer;

    /**
     * Sum of the tasks' weighted progress built up inside update; update sets it back to 0 after
     * each report.
     */
    private volatile int      currentProcess;

    /**
     * Receives the codes this loader passes on: 10000036 as is, 10000015 when every task has
     * completed and 10000035 when every task has stopped or completed.
     */
    private Handler           externalHandler;

    /**
     * Retry prompt built once in getInstance and shared by every failure; retryMessageBox reuses
     * it.
     */
    private AlertDialog       alertDialog;
    private static ResourceLoader instance;

    /**
     * Last progress value sent as an event, so the same milestone is not sent twice in a row.
     */
    private int  downLoadFlag = 0;
    
    /**
     * Clears progress and gives an empty task list; externalHandler and the size totals are left
     * as they were.
     */
    public void init()
    {
        setCurrentProcess(0);
        allTask = new Vector<Task>();
    }

    /**
     * 初始化下载管理器，传入需要下载的资源
     * 
     * @param vector
     *            需要下载的资源
     * @param externalHandler
     *            管理器可更新当前下载的资源，并通知资源下载完毕时调用
     */
    public void init(Vector<Task> vector, Handler externalHandler)
    {
        // The caller's vector is kept itself, not copied, so later addTask and removeTask calls
        // change that vector too; a null vector falls back to an empty list and reComputeSize then
        // returns at once.
        this.allTask = vector;
        this.externalHandler = externalHandler;
        if (vector == null)
        {
            this.init();
        }
        reComputeSize();
    }

    /**
     * Bound to the Looper of the thread that first calls getInstance, so dialog work posted from
     * task threads and the Timer thread runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler()
                            {
                                @Override
                                public void handleMessage(Message msg)
                                {
                                    switch (msg.what)
                                    {
                                        // Only raises the AutoUpdate.needInstallApk flag; no
                                        // dialog is shown.
                                        case 10000013:
                                            // 需要安装新的apk
                                            AutoUpdate.needInstallApk = true;
                                            break;

                                        case 10000017:
                                        {
                                            // Sends a 202 event through SDKManager for the
                                            // failure, then shows the retry prompt for the task
                                            // carried in msg.obj.
                                            Message failedMsg = new Message();
                                            failedMsg.what = 202;
                                            Bundle failedData = new Bundle();
                                            failedData.putString("event_name", "sbxz");
                                            failedData.putString("event_value", "下载失败");
                                            failedMsg.setData(failedData);
                                            SDKManager.sendMessage(failedMsg);
                                            // 下载失败弹出提示框，点击“重试”重新开始下载，点击“取消”关闭游戏。
                                            retryMessageBox((Task) msg.obj);
                                            break;
                                        }

                                        // Same prompt without the event; UnZipTask posts this code
                                        // when extraction fails and when free space is too low.
                                        case 10000021:
                                            retryMessageBox((Task) msg.obj);
                                            break;

                                        case 10000022:
                                            // 检测文件
                                            AutoUpdate.dialog.setTipMessage(AutoUpdate.activity
                                                    .getString(ResourceUtil.getStringId(AutoUpdate.activity,
                                                            "ddl_checking_file")));
                                            break;

                                        case 10000023:
                                            // The prompt appears only if the device really has no
                                            // connection; otherwise the message is ignored.
                                            networkMessageBox((Task) msg.obj);
                                            break;

                                        case 10000024:
                                            // UnZipTask.update posts this after scaling its share,
                                            // so the sum over all tasks is built on the handler
                                            // thread.
                                            update();
                                            break;

                                        case 10000033:
                                        {
                                            // 开始下载
                                            Task downloadTask = (Task) msg.obj;
                                            // Posted by start(Task) and retry so the dialog shows
                                            // the tip of the task being run.
                                            AutoUpdate.dialog.setTipMessage(downloadTask.tipText);
                                            break;
                                        }

                                        case 10000036:
                                            externalHandler.sendEmptyMessage(10000036);
                                            break;

                                        case 10000037:
                                        {
                                            // 统计下载总大小，所有下载任务都取到大小后再确认更新
                                            totalBytes = 0;
                                            int downloadCount = 0;
                                            int sizedCount = 0;
                                            for (Task task : allTask)
                                            {
                                                if (task instanceof DownloadTask)
                                                {
                                                    DownloadTask downloadTask = (DownloadTask) task;
                                                    if (downloadTask.getTotalBytes() > 0)
                                                    {
                                                        sizedCount++;
                                                        totalBytes += downloadTask.getTotalBytes();
                                                    }
                                                    downloadCount++;
                                                }
                                            }
                                            if (downloadCount == sizedCount && needConfirm)
                                            {
                                                // Cleared before the dialog so later size messages
                                                // do not open it again, and so start() from the
                                                // dialog's Yes button is not blocked by the
                                                // needConfirm check.
                                                needConfirm = false;
                                                confirmUpdate();
                                            }
                                            break;
                                        }

                                        // getCurDownSize() adds onto curDownSize, so the field is
                                        // zeroed before and after each use. Otherwise a tick would
                                        // add the full downloaded total again.
                                        case 10000038:
                                        	curDownSize = 0;
                                        	curDownSize = getCurDownSize();
                                            AutoUpdate.dialog.setDownUpdate(curDownSize, totalBytes);
                                            curDownSize = 0;
                                            // Progress is cleared here as well, so a tick always
                                            // leaves currentProcess at 0, the same state update
                                            // leaves it in.
                                            setCurrentProcess(0);
                                            break;

                                        case 10000039:
                                            // Any earlier timer is cancelled so repeated starts
                                            // leave only one ticker; the new one posts 10000038
                                            // after one second and then once per second from the
                                            // Timer's own thread.
                                            if (timer != null)
                                            {
                                                timer.cancel();
                                            }
                                            timer = new Timer();
                                            timer.schedule(new TimerTask()
                                            {

                                                @Override
                                                public void run()
                                                {
                                                    mHandler.sendEmptyMessage(10000038);
                                                }
                                            }, 1000, 1000);
                                            
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            };

    /**
     * Shows its own dialog, separate from the shared retry prompt, giving the bytes still to fetch
     * (totalBytes minus getCurDownSize) in readable units. Yes starts the job and shows the
     * progress view; No ends the process with System.exit(0).
     */
    public void confirmUpdate()
    {
    	final AlertDialog dialog = new AlertDialog(AutoUpdate.activity);
    	dialog.initDialog();
    	dialog.setMessage(AutoUpdate.activity.getResources().getString(
                ResourceUtil.getStringId(AutoUpdate.activity, "ddl_new_res_why"),
                Strings.getUnitFileSize(totalBytes - getCurDownSize())));
    	
    	Button btnYes = dialog.getButtonYes();
    	btnYes.setText(AutoUpdate.activity.getResources().getString(
                ResourceUtil.getStringId(AutoUpdate.activity, "ddl_new_res_why_confirm")));
    	btnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.myDialogCancel();
				start();
				AutoUpdate.dialog.showProcess();
			}
		});
    	Button btnNo = dialog.getButtonNo();
    	btnNo.setText(AutoUpdate.activity.getResources().getString(
                ResourceUtil.getStringId(AutoUpdate.activity, "ddl_cancel")));
    	btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.myDialogCancel();
				System.exit(0);
			}
		});
    	dialog.myDialogShow();
    }
    
    public static ResourceLoader getInstance()
    {
        // Created on the first call, which also builds the shared retry dialog with the app-name
        // title, so AutoUpdate.activity must already be set.
        if(instance == null)
        {
            instance = new ResourceLoader();
            instance.alertDialog = new AlertDialog(AutoUpdate.activity);
            instance.alertDialog.initDialog();
            instance.alertDialog.setTitle(AutoUpdate.activity.getResources().getString(
                    ResourceUtil.getStringId(AutoUpdate.activity, "ddl_app_name")));
        }
        
        return instance;
    }
    
    //网络断开时弹出重试提示框
    private void networkMessageBox(Task task)
    {
        if(!isNetworkAvailable(AutoUpdate.activity))
        {
            retryMessageBox(task);
        }
    }
    
    private void  retryMessageBox(final Task task)
    {
        // While the dialog is visible, further calls do nothing, so only the first failing task's
        // errorText and retry target are shown. The button listeners are set again on each call so
        // they act on the current task.
        if (alertDialog != null && alertDialog.isShowing() == false)
        {
            alertDialog.setMessage(task.errorText);
            
            Button btnYes= alertDialog.getButtonYes();
            btnYes.setText(AutoUpdate.activity.getResources().getString(
                    ResourceUtil.getStringId(AutoUpdate.activity, "ddl_retry")));
            btnYes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    alertDialog.myDialogCancel();
                    // The dialog is closed before retry so a new failure can show it again.
                    retry(task);
                }
            });
            
            Button btnNo = alertDialog.getButtonNo();
            btnNo.setText(AutoUpdate.activity.getResources().getString(
                    ResourceUtil.getStringId(AutoUpdate.activity, "ddl_cancel")));
            btnNo.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    alertDialog.myDialogCancel();
                    System.exit(0);
                }
            });
            alertDialog.myDialogShow();
        }
    }
    private long getCurDownSize(){
    	// Adds each download task's downloaded bytes onto the curDownSize field rather than onto a
    	// local, so the result is right only when the field is 0 on entry. Example: 3 MB and 4 MB
    	// downloaded with the field at 0 returns 7 MB.
    	for(Task task : allTask)
    	{
    		if(task instanceof DownloadTask)
            {
                
                DownloadTask downloadTask = ((DownloadTask)task);
                curDownSize += downloadTask.getDownloadedBytes();
            }
    	}
    	return curDownSize;
    }

    /**
     * 判断当前网络连接是否可用
     * 
     * @param context
     *            上下文环境
     * @return
     */
    public static boolean isNetworkAvailable(Context context)
    {
        // Any exception, such as a SecurityException without the network-state permission or a
        // null context, is reported as no connection.
        boolean isConn = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo neti = cm.getActiveNetworkInfo();
            if (neti != null && neti.isConnected())
            {
                isConn = true;
            }
        }
        catch (Exception e)
        {
            isConn = false;
            e.printStackTrace();
        }
        return isConn;
    }


    /**
     * 重新计算下载大小
     */
    private void reComputeSize()
    {

        if (allTask == null || allTask.size() == 0)
        {
            return;
        }

        /**
         * 任务进度
         */
        int averageProcess = 100 / allTask.size();

        /**
         * 需要下载数据大小
         */
        totalBytes = 0;
        curDownSize = 0;
        // Set again only if some task is a DownloadTask, so a job with only extractions can start
        // without the size confirmation.
        needConfirm = false;
        for (int i = 0; i < allTask.size(); i++)
        {
            Task task = allTask.get(i);
            if (i == allTask.size() - 1)
            {
                task.setTotalProcess(100 - averageProcess * (allTask.size() - 1));
            }
            else
            {
                task.setTotalProcess(averageProcess);
            }

            if (task instanceof DownloadTask)
            {
                
                DownloadTask downloadTask = ((DownloadTask) task);
                needConfirm = true;
                
                // Each download works out its full size and the bytes already on disk; message
                // 10000037 later reads these through getTotalBytes and getDownloadedBytes.
                downloadTask.computeTotalSize();
                
                downloadTask.computeDownloadedSize();
                
            }
        }
    }
    private void start(Task task)
    {
        // A task already started or completed is not started again, but the tip message is still
        // posted so the dialog text follows the task.
        if(task.started != true && task.completed != true)
        {
            task.started = true;
            task.start();
        }
        Message msg = new Message();
        msg.what = 10000033;
        msg.obj = task;
        mHandler.sendMessage(msg);
        
    }

    private Task getTask(int needTaskId)
    {
        // Returns the first task with that id, or null when none matches.
        for (Task task : this.allTask)
        {
            if (task.taskId == needTaskId)
            {
                return task;
            }
        }
        return null;
    }

    /**
     * 添加资源
     * @param task
     */
    public void addTask(Task task)
    {
        if (task != null)
        {
            // The id is the list size at insertion, so ids match list positions only while nothing
            // has been removed; a null task is ignored.
            task.taskId = allTask.size();
            allTask.add(task);
            reComputeSize();
        }
    }

    /**
     * 移除资源
     * @param taskId
     */
    public void removeTask(int taskId)
    {
        for (Task task : allTask)
        {
            if (task.taskId == taskId)
            {
                // Leaving the loop right after the removal avoids going on with a Vector iterator
                // after the list changed. An unknown id removes nothing, but the shares are still
                // worked out again.
                allTask.remove(task);
                break;
            }
        }
        reComputeSize();
    }

    /**
     * 资源执行完成时回调
     */
    public void completedCallBack(Task finishTask)
    {
        // Walks the tasks in order and counts completed ones until it reaches the first task that
        // is neither started nor completed. It starts that task and stops scanning, so the end
        // code is sent only when no such task exists and every task counted as completed. Example:
        // A done and B pending starts B and counts 1 of 2; when B finishes, 2 of 2 sends 10000015.
        int completedNumber = 0;
        Iterator<Task> iter = allTask.iterator();
        while (iter.hasNext())
        {
            Task task = iter.next();

            if (!task.started && task.completed != true)
            {
                // The prerequisite checked is the finishing task's needTaskId: the pending task
                // starts only if that task is already completed, or at once when needTaskId is
                // negative.
                if(finishTask.needTaskId >= 0){
                	
                    if(getTask(finishTask.needTaskId).completed == true){
                    	start(task);
                    }
                }
                else
                {
                	start(task);
                }
                break;
            }
            else
            {
                if (task.completed == true)
                {
                    completedNumber += 1;
                }
            }

        }

        if (completedNumber == allTask.size())
        {
            externalHandler.sendEmptyMessage(10000015);
        }
    }

    /**
     * 资源中止时回调
     */
    void stopedCallBack(Task stopedTask)
    {
        // Counts tasks that are stopped or completed; when that covers the whole list, the end
        // code is sent and the list is emptied.
        int stopCount = 0;
        Iterator<Task> iter = allTask.iterator();
        while (iter.hasNext())
        {
            Task task = iter.next();
            if (task.stoped == true || task.completed == true)
            {
                stopCount++;
                
                Log.d("Unity", "stopedCallBack stopCount2:" + task.stoped);

            }
        }
        
        if(stopCount == allTask.size())
        {
            externalHandler.sendEmptyMessage(10000035);
            allTask.clear();
        }
        
    }

    public void retry(Task task)
    {
        Message msg = new Message();
        // The tip is posted before task.retry() runs. The base Task.retry does nothing, while
        // UnZipTask.retry starts the extraction again.
        msg.what = 10000033;
        msg.obj = task;
        mHandler.sendMessage(msg);
        task.retry();
    }

    /**
     * Blocks start while a size confirmation is pending: reComputeSize sets it when there are
     * downloads, and message 10000037 or setNeedConfirm clears it.
     */
    private boolean needConfirm = false;
	/**
	 * Chooses the "all" or "small" label in progress events; start sets it from the suffix of the
	 * resource URL.
	 */
	private boolean isAllZip = false;

    /**
     * 开始所有任务
     */
    public void start()
    {
        // Does nothing while a confirmation is pending; in that case the dialog's Yes button calls
        // this again once needConfirm has been cleared.
        if(needConfirm == false){
            // 增加打点
            Message message = new Message();
            message.what = 202;
            Bundle data = new Bundle();
            data.putString("event_name", "gxks");
            data.putString("event_value", "更新开始");
            message.setData(data);
            SDKManager.sendMessage(message);
            
            String resUrl = AutoUpdate.getResUrl(AutoUpdate.config.curresver);
            if(resUrl.endsWith("all.zip") || resUrl.endsWith("baseall.zip"))
            {
            	isAllZip = true;
            }else
            {
            	isAllZip = false;
            }
            
            Log.d("Unity","======all zip:"+isAllZip);
            // Only the first task is started here, since the loop breaks; each later task is
            // started by completedCallBack when the task before it finishes.
            Iterator<Task> iter = allTask.iterator();
            while (iter.hasNext())
            {
                Task task = iter.next();
                start(task);
                
                //如果有任务需要依赖其它任务，请在此判断处理
                
                break;
            }
            
            // Starts the one-second tick and pushes a first progress report at once.
            mHandler.sendEmptyMessage(10000039);
            update();
        }
    }

    
    /**
     * 终止所有任务
     */
    public void stop()
    {
        // Each task.stop() reports to stopedCallBack on its own, then the tick timer is cancelled.
        Iterator<Task> iter = allTask.iterator();
        while (iter.hasNext())
        {
            Task task = iter.next();
            task.stop();
        }
        
        if (timer != null)
        {
            timer.cancel();
        }
    }

    public int getCurrentProcess()
    {
        synchronized (this)
        {
            return currentProcess;
        }
    }

    /**
     * 进度<br>
     * 进度单位，只支持 1/100,1/100,1/100……,以便支持动态更新。
     */
    public void update()
    {
        synchronized (this)
        {
            // Sums each task's already-weighted share into currentProcess. Example: two tasks of
            // weight 50, one done (50) and one half done (25), give 75.
            Iterator<Task> iter = allTask.iterator();
            while (iter.hasNext())
            {
                Task task = iter.next();
                
                setCurrentProcess(getCurrentProcess() + task.getCurrenttotalProcess());
            }
            // An event is sent when the total is 1 or a multiple of 10, lies from 1 to 100 and
            // differs from the last one sent; event_name comes out as, for example, "xzjd_all_30".
            if((currentProcess%10 == 0 || currentProcess == 1) && currentProcess != 0 && currentProcess <= 100 && currentProcess != downLoadFlag){
            	downLoadFlag = currentProcess;
            	Message message = new Message();
                message.what = 202;
                String event_name= "xzjd_";
                String event_name_value= "";
                String event_value = "_"+currentProcess;
                if(AssetsResToSdCardTask.isAssetsUnzip)
                {
                	event_name += "assets";
                	event_name_value += "assets资源解压进度";
                }else{
                	if(isAllZip)
                	{
                		event_name += "all";
                		event_name_value += "AllZip下载进度";
                	}else{
                		event_name += "small";
                		event_name_value += "SmallZip下载进度";
                	}
                }
                
                Bundle data = new Bundle();
                data.putString("event_name", event_name+event_value);
                data.putString("event_value", event_name_value+event_value);
                message.setData(data);
                SDKManager.sendMessage(message);
            }
            
            AutoUpdate.dialog.setProgress(currentProcess);
            // Reset after the dialog is updated so the next call adds up from zero instead of
            // adding onto the old total.
            setCurrentProcess(0);
            
        }
    }

    public void setCurrentProcess(int currentProcess)
    {
        synchronized (this)
        {
            this.currentProcess = currentProcess;
        }
    }

	/**
	 * Lets a caller clear the gate so start runs without the size dialog, or set it to hold start
	 * back.
	 */
	public void setNeedConfirm(boolean needConfirm) {
		this.needConfirm = needConfirm;
	}
}
