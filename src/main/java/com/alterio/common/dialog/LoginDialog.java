/*
 * Wraps a platform AlertDialog with one OK button and a message that setText fills. The dismiss
 * hook built in the constructor passes every dismissal, by OK or otherwise, to the listener set
 * later.
 */
package com.alterio.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The tip shown before login (the version file's "tmsg"); dismissing it tells the listener.
 */
public class LoginDialog {

	public interface DialogDismissLinstener {
		void dialogDismissLinstener();
	}

	private AlertDialog dialog;
	private DialogDismissLinstener dismissLinstener;

	public LoginDialog(Activity activity) {
		dialog = new AlertDialog.Builder(activity)
				.setMessage("")
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// With no listener set, a dismissal tells no one; the listener may be set any time
				// after the dialog is built.
				if (dismissLinstener != null) {
					dismissLinstener.dialogDismissLinstener();
				}
			}
		});
	}

	public void showDialog() {
		dialog.show();
	}

	public void setText(String text) {
		dialog.setMessage(text);
	}

	public void setDialogDismissLinstener(DialogDismissLinstener linstener) {
		dismissLinstener = linstener;
	}
}
