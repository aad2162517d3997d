// Stand-in for the Facebook SDK's share dialog: keeps what it was asked to show and answers the
// registered callback with success.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;

public class ShareDialog {
    /** The content of the last show, or null. */
    public static Object lastShown;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(Object content) {
        lastShown = content;
        if (callback != null) {
            callback.onSuccess(new Sharer.Result());
        }
    }
}
