/*
 * Worker thread that takes pieces from the queue shared with the Downloader and requests each from
 * its pos to its end with an HTTP Range header. It writes the bytes into the process file at that
 * offset, advancing pos and reporting every chunk. While other loaders are idle it splits its
 * piece to feed them. A failed read puts the piece back in the queue. Pausing makes it wait on its
 * own monitor until toContinue.
 */
package com.alterio.autoupdate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PieceLoader extends Thread {
	private Downloader dl;
	private long timeUsed ;
	private long readBytes;
	private RandomAccessFile out;
	private BufferedInputStream in;
	private byte[] buff = new byte[8192];
	private AtomicBoolean isRunning=new AtomicBoolean(true);
	private List<Piece> tasks;
	
	public PieceLoader(Downloader dl,List<Piece> tasks) {
		this.dl = dl;
		this.tasks = tasks;
	}
	
	public long getReadBytes() {
		return readBytes;
	}
	/**
	 * Bytes per millisecond of read time, or 0 before any timed read.
	 */
	public long getSpeed() {
		return timeUsed > 0 ? readBytes / timeUsed : 0;
	}
	
	public long getTimeUsed(){
		return timeUsed;
	}
	@Override
	public void run() {
		// A paused download blocks here; a stop or setRunning(false) ends the thread at the next
		// check.
		while (!dl.isOk()) {
			synchronized (this) {
				if(dl.isPaused()){
					try { wait(); } catch (InterruptedException e) {}
				}
			}
			if(!isRunning.get() || dl.isStopped()){
				break;
			}
			Piece task = null;
			synchronized (tasks) {
				// Waits on the shared queue until a piece arrives, and returns if the download
				// completes meanwhile.
				while (tasks.isEmpty()) {
					if (dl.isOk()) return;
					try {
						tasks.wait();
					} catch (InterruptedException e) {
					}
				}
				task = tasks.remove(0);
				dl.removeFreeLoader(PieceLoader.this);
			}
			
			try {
				URL u = new URL(dl.getURL());
				HttpURLConnection con = (HttpURLConnection) u.openConnection();
				con.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);//setConnectTimeout：设置连接主机超时（单位：毫秒)
				con.setReadTimeout(AutoUpdate.OVARTIME_READ);//setReadTimeout：设置从主机读取数据超时（单位：毫秒）
				con.setAllowUserInteraction(true);
				con.setRequestProperty("Range", "bytes=" + task.getPos() + "-" + task.getEnd());
				con.setRequestProperty("Accept-Encoding", "identity");
				con.connect();
				in = new BufferedInputStream(con.getInputStream());
				// Seeking to pos lets parallel loaders write their own ranges of the same file.
				out = new RandomAccessFile(dl.getFileProcess(), "rw");
				out.seek(task.getPos());
				int offset = 0;
				while (task.getPos() <= task.getEnd()) {
					long readStart = System.currentTimeMillis();
					if ((offset = in.read(buff, 0, buff.length)) == -1) break;
					if (offset > 0) {
						long posTmp = task.getPos() + offset;
						task.setPos(posTmp);
						// For example, pos 990, end 999 and 20 bytes read give posTmp 1010 and
						// offset 20 - 11 + 1 = 10, which covers bytes 990-999.
						if (posTmp > task.getEnd()) {
							// 只写入本片段范围内的字节
							offset = (int) (offset - (posTmp - task.getEnd()) + 1);
						}
						dl.growReadBytes(offset);
						readBytes += offset;
						out.write(buff, 0, offset);
						timeUsed += System.currentTimeMillis() - readStart;
						// The split happens only while some loader is idle, and the new piece
						// joins the queue under its lock.
						if (dl.isFreeLoader()) {
							Piece ts = task.cutPiece();
							if (ts != null){
								synchronized (tasks) {
									dl.addTask(ts);
									tasks.notifyAll();
								}
							}
						}

						synchronized (this) {
							if(dl.isPaused()){
								try { wait(); } catch (InterruptedException e) {}
							}
						}
						if(!isRunning.get() || dl.isStopped()){
							in.close();
							out.close();
							return;
						}
					}
				}
				out.close();
				in.close();
				
				// The piece is done; if all bytes are counted, processWhenOk finishes the
				// download, and its own guard makes it run once.
				dl.addFreeLoader(PieceLoader.this);
				if (dl.isOk()) {
					dl.processWhenOk();
				}
			} catch (IOException e) {
				// the piece goes back to the queue, from where it stands, and this loader is free again
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException closeError) {
				}
				synchronized (tasks) {
					tasks.add(task);
					tasks.notifyAll();
				}
				dl.addFreeLoader(PieceLoader.this);
			}
		}
	}
	
	public void setRunning(boolean b){
		isRunning.set(b);
	}
	
	public void toContinue() {
		synchronized (this) {
			this.notifyAll();
		}
	}
}
