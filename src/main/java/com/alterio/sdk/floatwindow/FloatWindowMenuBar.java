/*
 * A popup whose content is a horizontal LinearLayout of menu items. addMenu builds each item as a
 * vertical column holding a 20×17 dp icon button over a small white label. The same listener is
 * attached to both the icon and the column, so a tap on either one runs it. The popup has no
 * background of its own; setBackgroundResource paints the inner layout instead.
 */
package com.alterio.sdk.floatwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 菜单栏
 */
public class FloatWindowMenuBar extends PopupWindow {

	private LinearLayout popupView;
	private Context context;

	public FloatWindowMenuBar(Context context) {
		super(context);
		this.context = context;
		popupView = new LinearLayout(context);
		popupView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		setContentView(popupView);
		// With a null popup background, the visible background comes only from popupView through
		// setBackgroundResource.
		setBackgroundDrawable(null);
	}

	private int getPixelByDip(int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// 把DIP值转换成PIX
		return (int) (density * dip + 0.5f);
	}

	
	@SuppressLint("NewApi")
	void addMenu(FloatWindowMenuBean view) {
		LinearLayout menu = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		// The 15 dp side margins space neighbouring items apart in the row.
		params.leftMargin = getPixelByDip(15);
		params.rightMargin = getPixelByDip(15);
		params.topMargin = getPixelByDip(1);
		menu.setLayoutParams(params);
		menu.setOrientation(LinearLayout.VERTICAL);
		Button icon = new Button(context);
		icon.setLayoutParams(new LinearLayout.LayoutParams(getPixelByDip(20),getPixelByDip(17)));
		// A drawable takes precedence over a resource id. An id of 0 means no icon, which leaves
		// the button's default background.
		if (view.getIconDrawable()!=null) {
			icon.setBackgroundDrawable(view.getIconDrawable());
		}else if(view.getIconId()!=0){
			icon.setBackgroundResource(view.getIconId());
		}
		icon.setOnClickListener(view.getOnclick());
		menu.addView(icon);
		TextView text = new TextView(context);
		LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textparams.topMargin = getPixelByDip(8);
		text.setLayoutParams(textparams);
		text.setText(view.getText());
		text.setTextColor(Color.WHITE);
		text.setTextSize(10);
		menu.addView(text);
		// The label is not clickable itself, so taps on it or on the margins reach this column
		// listener; the icon button handles its own taps.
		menu.setOnClickListener(view.getOnclick());
		popupView.addView(menu);
	}

	public void setBackgroundResource(int resourceId) {
		popupView.setBackgroundResource(resourceId);
	}
}
