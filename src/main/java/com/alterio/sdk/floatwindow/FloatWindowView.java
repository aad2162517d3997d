/*
 * A popup showing one image that the user can drag around the screen. onTouch tracks raw screen
 * coordinates. Once the finger moves more than 20 px from where it went down, the popup follows it
 * and MESSAGE_MOVE is sent. A release after a drag snaps the button to the nearer side edge and
 * reports that side. A release without a drag calls the click listener. setHandler must be called
 * before any touch arrives, because the handler is used without a null check.
 */
package com.alterio.sdk.floatwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.alterio.sdk.R;

/**
 * 悬浮窗
 */
@SuppressLint("ClickableViewAccessibility") 
public class FloatWindowView extends PopupWindow implements OnClickListener, OnTouchListener {
	/**
	 * The drag threshold in pixels, checked on each axis separately.
	 */
	private final int MOVESPEED = 20;
	private Runnable callback;
	private int mCurrentInScreenX;
	private int mCurrentInScreenY;
	private int mDownInScreenX;
	private int mDownInScreenY;
	private int mScreenWidth;
	private int mScreenHeight;
	private View.OnClickListener mOnClickListener;
	private Handler handler;
	private ImageView imageView;
	private final LinearLayout popupView;
	/**
	 * Package-visible so FloatWindowManager can read the button's position; it is updated on every
	 * drag step and every snap.
	 */
	Point point = new Point();

	public FloatWindowView(Context context) {
		// The screen size is read once, here, and updatePosition uses it for snapping.
		mScreenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		popupView = new LinearLayout(context);
		popupView.setLayoutParams(params);
		popupView.setOnTouchListener(this);
		imageView = new ImageView(context);
		imageView.setBackgroundResource(R.drawable.ddl_float_window_in);
		popupView.addView(imageView);
		// An alpha of 200 out of 255 makes the idle button slightly transparent.
		imageView.getBackground().setAlpha(200);
		setContentView(popupView);
	}

	private boolean isMoved() {
		// For example, a touch down at (100, 300) and a current point of (115, 330) gives dx 15,
		// which is within the threshold, but dy 30, which exceeds it, so this counts as moved.
		return (Math.abs(mDownInScreenX - mCurrentInScreenX) > MOVESPEED || Math.abs(mDownInScreenY - mCurrentInScreenY) > MOVESPEED);
	}

	private void updatePosition() {
		point.x = mCurrentInScreenX;
		point.y = mCurrentInScreenY;
		// 判断位置
		if (point.x < mScreenWidth / 2) {
			point.x = 0;
			handler.sendEmptyMessage(FloatWindowManager.MESSAGE_TO_LEFT);
		} else {
			point.x = mScreenWidth - getWidth() / 2;
			handler.sendEmptyMessage(FloatWindowManager.MESSAGE_TO_RIGHT);
		}
		// Keeps the button from dropping below the screen. For example, with a height of 1920 and
		// a 120 px button, any y above 1860 becomes 1800.
		if (point.y > mScreenHeight - getHeight() / 2) {
			point.y = mScreenHeight - getHeight();
		}
		// Passing -1 for width and height keeps the current size, and true forces the update.
		update(point.x, point.y, -1, -1, true);
	}

	private void updateViewPosition() {
		point.x = mCurrentInScreenX;
		point.y = mCurrentInScreenY;
		update(point.x, point.y, -1, -1, true);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw coordinates are screen-based, so they stay consistent while the popup moves under
		// the finger.
		mCurrentInScreenX = (int) event.getRawX();
		mCurrentInScreenY = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownInScreenX = (int) event.getRawX();
			mDownInScreenY = (int) event.getRawY();
			if (callback != null) {
				handler.removeCallbacks(callback);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Compared against the down point, so small jitter during a tap does not move the
			// button. Coming back within 20 px stops the following.
			if (isMoved()) {
				mCurrentInScreenX = (int) event.getRawX();
				mCurrentInScreenY = (int) event.getRawY();
				updateViewPosition();
				// Tells the manager to hide the menu while the button is dragged.
				handler.sendEmptyMessage(FloatWindowManager.MESSAGE_MOVE);
				if (imageView.getVisibility() == View.VISIBLE) {
					imageView.setBackgroundResource(R.drawable.ddl_float_window_in);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// The click decision uses the final position only, so dragging away and back to within
			// 20 px of the start still counts as a click.
			if (!isMoved()) {
				if (this.mOnClickListener != null) {
					// The image view is passed as the clicked view.
					mOnClickListener.onClick(this.imageView);
				}
			} else {
				updatePosition();
			}
			break;
		}
		// Consuming every event keeps the whole gesture, from down through move to up, coming to
		// this listener.
		return true;
	}
	
	public void setBackgroundResource(int resId){
		if(imageView!=null){
			imageView.setBackgroundResource(resId);
		}
	}

	@Override
	public void setContentView(View contentView) {
		// A null content view is ignored, so the popup keeps its existing content.
		if (contentView != null) {
			super.setContentView(contentView);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

}
