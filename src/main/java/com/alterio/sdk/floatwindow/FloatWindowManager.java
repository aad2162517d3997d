/*
 * Controls a draggable floating button and a popup menu bar on one activity. FloatWindowView
 * reports drags through a Handler: a move hides the menu, and a snap to the left or right edge is
 * recorded in currentOrientation. updateMenuLayout uses that value to open the menu beside the
 * button. Items registered with addMeun are built into the bar the first time showMenuBar runs.
 * The bar is then kept until dismiss clears it, so items added later appear only after that. show
 * must run before showMenuBar, because the menu layout reads the button's position.
 */
package com.alterio.sdk.floatwindow;

import android.app.Activity;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.alterio.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class FloatWindowManager {
	/**
	 * Message codes that FloatWindowView sends through the handler. MESSAGE_TO_LEFT and
	 * MESSAGE_TO_RIGHT also serve as the values of currentOrientation.
	 */
	public static final int MESSAGE_MOVE = 1;
	public static final int MESSAGE_ORIENTATION_CHANGE = 2;
	public static final int MESSAGE_TO_LEFT = 3;
	public static final int MESSAGE_TO_RIGHT = 4;
	private int currentOrientation = MESSAGE_TO_LEFT;
	private Activity context;
	private FloatWindowMenuBar menuBar;
	private List<FloatWindowMenuBean> menus;
	private FloatWindowView floatWindow;
	private Handler handler;

	public FloatWindowManager(Activity activity) {
		context = activity;
		menus = new ArrayList<FloatWindowMenuBean>();
		// The Handler uses the looper of the thread that builds the manager. Returning false lets
		// the Handler's own empty handleMessage run as well.
		handler = new Handler(new Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_MOVE:
					hidenMenuBar();
					break;
				case MESSAGE_ORIENTATION_CHANGE:
					break;
				case MESSAGE_TO_LEFT:
					changeOrientation(MESSAGE_TO_LEFT);
					break;
				case MESSAGE_TO_RIGHT:
					changeOrientation(MESSAGE_TO_RIGHT);
					break;
				}
				return false;
			}
		});
	}

	private void changeOrientation(int orientation) {
		currentOrientation = orientation;
	}

	private void createFloatWindow(int x, int y) {
		floatWindow = new FloatWindowView(context);
		// The button is 60 dp square; at density 2.0 that is 120 px.
		floatWindow.setWidth(getPixelByDip(60));
		floatWindow.setHeight(getPixelByDip(60));
		floatWindow.setHandler(handler);
		floatWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//如果菜单正在显示，则隐藏菜单
				if (menuBar != null && menuBar.isShowing()) {
					floatWindow.setBackgroundResource(R.drawable.ddl_float_window_in);
					hidenMenuBar();
				} else {
					floatWindow.setBackgroundResource(R.drawable.ddl_float_window);
					//否则显示菜单
					showMenuBar();
				}
			}
		});
		// A newly created button is treated as docked on the left.
		currentOrientation = MESSAGE_TO_LEFT;
		// The point is stored on the view so updateMenuLayout can place the menu beside the
		// button.
		floatWindow.point.x = x;
		floatWindow.point.y = y;
		floatWindow.showAtLocation(getRootView(context), Gravity.LEFT | Gravity.TOP, x, y);
	}

	private void createMenuBar() {
		menuBar = new FloatWindowMenuBar(context);
		for (FloatWindowMenuBean menu : menus) {
			// Each non-null listener is wrapped so the menu hides before the item's action runs;
			// null listeners stay null.
			final OnClickListener listener = menu.getOnclick();
			if (listener != null) {
				menu.setOnclick(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hidenMenuBar();
						listener.onClick(v);
					}
				});
			}
			menuBar.addMenu(menu);
		}
	}

	private int getPixelByDip(int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// 把DIP值转换成PIX
		return (int) (density * dip + 0.5f);
	}
	
	private static View getRootView(Activity context){
		// Uses the first child of the content frame as the popup anchor, so the activity must
		// already have set its content view.
		return ((ViewGroup)context.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void removeFloatMenu() {
		if (menuBar != null) {
			menuBar.dismiss();
			// Cleared so that the next showMenuBar builds a fresh bar from the current menus list.
			menuBar = null;
		}
	}

	private void removeFloatWindow() {
		if (floatWindow != null) {
			floatWindow.dismiss();
			floatWindow = null;
		}
	}

	private void updateMenuLayout() {
		int gravity;
		int x, y = floatWindow.point.y;
		if (currentOrientation == MESSAGE_TO_LEFT) {
			gravity = Gravity.LEFT | Gravity.TOP;
			// On the left, the menu starts where the button ends; for example, x 0 plus width 120
			// gives 120.
			x = floatWindow.point.x + floatWindow.getWidth();
			menuBar.setBackgroundResource(R.drawable.ddl_background_selected);
		} else {
			gravity = Gravity.RIGHT | Gravity.TOP;
			// With RIGHT gravity, x is an offset from the right edge, so the menu's right edge
			// sits one button width in from the screen edge.
			x = floatWindow.getWidth();
			menuBar.setBackgroundResource(R.drawable.ddl_float_backgroun);
		}
		menuBar.showAtLocation(getRootView(context), gravity, x, y);
	}

	/**
	 * A duplicate, meaning the same icon id and the same text, is ignored. New items are inserted
	 * at the front, so the bar lists them newest first.
	 */
	public void addMeun(String menuText, int imageResource, View.OnClickListener listener) {
		for (FloatWindowMenuBean view : menus) {
			if (view.getIconId() == imageResource && view.getText().equals(menuText)) {
				return;
			}
		}
		FloatWindowMenuBean bean = new FloatWindowMenuBean();
		bean.setText(menuText);
		bean.setIconId(imageResource);
		bean.setOnclick(listener);
		menus.add(0, bean);
	}

	/**
	 * Removes both popups and clears both references, so the next show and showMenuBar rebuild
	 * them.
	 */
	public void dismiss() {
		removeFloatWindow();
		removeFloatMenu();
	}

	/**
	 * 隐藏菜单栏
	 */
	public void hidenMenuBar() {
		if (menuBar != null && menuBar.isShowing()) {
			menuBar.dismiss();
			// Switches the button back to its collapsed image when the menu closes.
			floatWindow.setBackgroundResource(R.drawable.ddl_float_window_in);
		}
	}

	public void show() {
		// The default position is the left edge, 200 px down.
		this.show(0, 200);
	}

	public void show(int x, int y) {
		// The coordinates are used only when creating or re-showing the button; if it is already
		// showing, the call does nothing.
		if (floatWindow == null) {
			createFloatWindow(x, y);
		} else if (!floatWindow.isShowing()) {
			floatWindow.showAtLocation(getRootView(context), Gravity.LEFT | Gravity.TOP, x, y);
		}
	}

	/**
	 * 显示菜单栏
	 */
	public void showMenuBar() {
		if (menuBar == null) {
			createMenuBar();
		}
		updateMenuLayout();
	}

}
