/*
 * Base for one step run by ResourceLoader. It holds the started, completed and stoped flags, the
 * task's share of the loader's 100-point bar, and its progress within itself. Subclasses start
 * their work in start and finish through completedCallBack or errorCallBack, both of which go
 * through the single loader; the constructor takes the loader's mHandler, so getInstance must work
 * before a task is built.
 */
package com.alterio.autoupdate;

import android.os.Handler;
import android.os.Message;

public abstract class Task
{
    /**
     * Percent done within this task alone, 0 to 100.
     */
    private volatile int currentProcess;

    protected byte      taskType;

    public final byte   TASK_TYPE_DOWNLOAD = 1;

    public final byte   TASK_TYPE_UNZIP    = 2;

    protected boolean   started, completed;

    protected volatile boolean stoped;

    /**
     * Task任务id
     */
    protected int       taskId;
    /**
     * 提示信息
     */
    protected String    tipText;

    /**
     * 出错信息
     */
    protected String    errorText;

    /**
     * This task's weight on the whole bar, set by reComputeSize; the weights of all tasks add up
     * to 100.
     */
    private volatile int totalProcess;

    /**
     * currentProcess scaled to totalProcess; ResourceLoader.update sums this value over all tasks.
     */
    private volatile int currenttotalProcess;

    protected Handler mHandler;
    
    /**
     * -1 means there is no prerequisite; otherwise completedCallBack compares it with other task
     * ids through getTask.
     */
    protected int needTaskId = -1;
    
    /**
     * 执行完毕后的回调
     */
    public void completedCallBack()
    {
        completed = true;
        // started is cleared so that the loader's completedCallBack counts this task through its
        // completed flag alone.
        started = false;
        ResourceLoader.getInstance().completedCallBack(this);
    }


    /**
     * 执行出错后的回调
     */
    public void errorCallBack(int msgType)
    {
        Message msg = new Message();
        // The task itself rides in msg.obj so the handler knows which task to offer for retry.
        msg.what = msgType;
        msg.obj = this;
        mHandler.sendMessage(msg);
    }
    
    public boolean isCancelled() {
    	return false;
    }

    /**
     * 开始执行
     */
    public void start()
    {
        started = true;
        
        
    }

    /**
     * 终止执行
     */
    public void stop()
    {
        stoped = true;
        ResourceLoader.getInstance().stopedCallBack(this);
    }
    
    
    /**
     * 继续任务
     */
    public void retry() { };

    /**
     * 每个任务执行的具体内容，需要子类实现。<br>
     * 不需要手动调用，由子类的start()方法调用。
     */
    public abstract void doing();

    /**
     * 进度<br>
     * 进度单位，只支持 1/100,1/100,1/100……,以便支持动态更新。
     */
    public abstract void update();

    public int getCurrentProcess()
    {
        synchronized (this)
        {
            return currentProcess;
        }
    }

    public void setCurrentProcess(int currentProcess)
    {
        synchronized (this)
        {
            this.currentProcess = currentProcess;
        }
    }
    
    public int getTotalProcess()
    {
        synchronized (this)
        {
            return totalProcess;
        }
    }
    
    public void setTotalProcess(int totalProcess)
    {
        synchronized (this)
        {
            this.totalProcess = totalProcess;
        }
    }
    
    
    public int getCurrenttotalProcess()
    {
        synchronized (this)
        {
            return currenttotalProcess;
        }
    }
    
    public void setCurrenttotalProcess(int currenttotalProcess)
    {
        synchronized (this)
        {
            this.currenttotalProcess = currenttotalProcess;
        }
    }

    public Task(int taskId)
    {
        this.taskId = taskId;
        mHandler = ResourceLoader.getInstance().mHandler;
    }

}
