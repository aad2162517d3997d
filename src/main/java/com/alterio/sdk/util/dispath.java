/*
 * Submits CallBacks to the shared thread pool and cancels them by Future, interrupting them if
 * running; showProgress and hiddenProgress have empty bodies.
 */
package com.alterio.sdk.util;

import android.content.Context;

import java.util.concurrent.Future;

public class dispath {

	public static Future<?> async(CallBack b) {
		return ThreadPoolManager.sharedManager().start(b);
	}

	public static void cancel(Future<?> f) {
		hiddenProgress();

		if (f != null && !f.isCancelled()) {
			f.cancel(true);
		}
	}

	public static void showProgress(Context context, Future<?> f) {
	}

	public static void hiddenProgress() {
	}
}
