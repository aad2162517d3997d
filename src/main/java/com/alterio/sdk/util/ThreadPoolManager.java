package com.alterio.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolManager {
	/* 最大线程个数： max thread for thread pool **/
	private static final int MAX_POOL_SIZE = 8;
	private ExecutorService threadPool;

	/**
	 * sleep time before submitting when no runnable is passed in
	 **/
	private static final int SLEEP_TIME = 200;

	/**
	 * volatile is needed for double-checked locking, so other threads never see a half-built
	 * instance.
	 */
	private static volatile ThreadPoolManager sharedManagerInstance;

	private ThreadPoolManager() {
		// At most 8 tasks run at once; extra tasks wait in the pool's unbounded queue.
		threadPool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
	}

	public static ThreadPoolManager sharedManager() {
		if (sharedManagerInstance == null) {
			synchronized (ThreadPoolManager.class) {
				if (sharedManagerInstance == null) {
					sharedManagerInstance = new ThreadPoolManager();
				}
			}
		}
		return sharedManagerInstance;
	}

	/**
	 * only queries the pool state; the shared pool is kept running
	 **/
	public void stop() {
		threadPool.isShutdown();
	}

	/**
	 * start runnable
	 **/
	public Future<?> start(final Runnable runnable) {
		// wait runnable
		if (runnable == null) {
			// A null runnable still waits 200 ms, then submit rejects it with
			// NullPointerException.
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}

		return threadPool.submit(runnable);
	}

}
