/*
 * Base Runnable for background work; dispath_main passes a MainCallBack to one static handler,
 * which runs it on that handler's looper thread; null is ignored.
 */
package com.alterio.sdk.util;

import android.os.Handler;
import android.os.Message;

public abstract class CallBack implements Runnable {

	private final static Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			MainCallBack b = (MainCallBack) msg.obj;
			b.run();
		}
	};

	public void dispath_main(MainCallBack callBack) {
		if (callBack != null ) {
			Message msg = Message.obtain();
			msg.obj = callBack;
			myHandler.sendMessage(msg);
		}
	}

	
}
