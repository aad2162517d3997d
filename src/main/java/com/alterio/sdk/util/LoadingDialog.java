/*
 * Shows one shared, non-cancelable loading dialog with a looping image animation, and dismisses it
 * on request or after ten seconds. show builds the dialog on first use and keeps it in a static
 * field; on each fresh display it stamps the start time and posts a delayed message, and the
 * handler dismisses only if the latest display has lasted the full duration. hideLoading dismisses
 * the dialog and drops it, so the next show builds a new one.
 */
package com.alterio.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alterio.sdk.R;

public class LoadingDialog {

	private static long startTimestap;

	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			long endTimestap = System.currentTimeMillis();
			long useTimestap = endTimestap - startTimestap;

			if(null!=m_dialog && m_dialog.isShowing()){
				// Timing counts from the latest show: shown at 0, hidden, shown again at 4000 ms,
				// the first message sees 6000 ms and skips, and the second, at 14000 ms,
				// dismisses.
				if(useTimestap>=DIALOG_MAX_DURATION){
					m_dialog.dismiss();
				}
			}

		}
	};

	private static Dialog creatDialog(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.ddl_loading, null);
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.ddl_loading_layout);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.ddl_loading_img);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);

		Dialog dialog = new Dialog(context,R.style.loading_dialog);
		dialog.setCancelable(false);
		dialog.setContentView(layout,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		return dialog;
	}
	
	private static Dialog m_dialog;
	private static final int DIALOG_MAX_DURATION = 10000;

	public static void hideLoading() {
		if (m_dialog != null){
			m_dialog.dismiss();
			m_dialog = null;
		}
	}
	
	public static void show(Context ctx) {
		if (m_dialog == null) {
			m_dialog = creatDialog(ctx);
		}
		try{
			if(!m_dialog.isShowing()){
				m_dialog.show();
				startTimestap = System.currentTimeMillis();
				mHandler.sendMessageDelayed(new Message(), DIALOG_MAX_DURATION);
			}
		}catch(Exception e){
			hideLoading();
		}
	}

}
