/*
 * Describes one menu item: its label, an icon given as either a Drawable or a resource id, and a
 * click listener. FloatWindowMenuBar uses the drawable when it is set and falls back to the id.
 * FloatWindowManager replaces the listener with one that first hides the menu.
 */
package com.alterio.sdk.floatwindow;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

public class FloatWindowMenuBean {

	private Drawable iconDrawable;
	private int iconId;
	private OnClickListener onclick;
	private String text;

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public int getIconId() {
		return iconId;
	}

	public OnClickListener getOnclick() {
		return onclick;
	}

	public String getText() {
		return text;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public void setOnclick(OnClickListener onclick) {
		this.onclick = onclick;
	}

	public void setText(String text) {
		this.text = text;
	}

}
