/*
 * The final run always hides progress through dispath before calling the subclass's callBack.
 */
package com.alterio.sdk.util;

public abstract class MainCallBack implements Runnable {

	public MainCallBack() {
		super();
		
	} 
	
	@Override
	public final void run() {
		dispath.hiddenProgress();

		callBack();
	}

	public abstract void callBack();

}
