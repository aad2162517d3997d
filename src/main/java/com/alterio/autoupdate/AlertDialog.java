/*
 * Wraps an Android Dialog made in the constructor. initDialog inflates the layout, finds the
 * title, message and both buttons, and sets the view as content. Callers then fill the text and
 * attach their own click listeners through getButtonYes and getButtonNo. Last, they show, cancel
 * or dismiss it.
 */
package com.alterio.autoupdate;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alterio.sdk.util.ResourceUtil;

/**
 * The updater's message box: a title, a message and a yes and a no button (layout
 * ddl_alert_dialog). initDialog must run before the other calls.
 */
public class AlertDialog {

	private Context context;
	private Dialog dialog;
	private TextView title;
	private TextView message;
	private Button buttonYes;
	private Button buttonNo;

	public AlertDialog(Context context) {
		this.context = context;
		// The theme is the style resource named "dialog", looked up by name at run time.
		dialog = new Dialog(context, ResourceUtil.getStyleId(context, "dialog"));
		// The back key and outside taps leave the dialog open, so it closes only through
		// myDialogCancel or colseDialog.
		dialog.setCancelable(false);
	}

	public void initDialog() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(ResourceUtil.getLayoutId(context, "ddl_alert_dialog"), null);
		title = (TextView) view.findViewById(ResourceUtil.getId(context, "ddl_alert_title"));
		message = (TextView) view.findViewById(ResourceUtil.getId(context, "ddl_alert_message"));
		buttonYes = (Button) view.findViewById(ResourceUtil.getId(context, "ddl_alert_yes"));
		buttonNo = (Button) view.findViewById(ResourceUtil.getId(context, "ddl_alert_no"));
		dialog.setContentView(view);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public Button getButtonYes() {
		return buttonYes;
	}

	public Button getButtonNo() {
		return buttonNo;
	}

	public void myDialogShow() {
		dialog.show();
	}

	public void myDialogCancel() {
		dialog.cancel();
	}

	/**
	 * Unlike myDialogCancel, dismiss does not run a cancel listener.
	 */
	public void colseDialog() {
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
}
