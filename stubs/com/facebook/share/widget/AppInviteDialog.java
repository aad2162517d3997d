// Stand-in for the Facebook SDK's app invite dialog: keeps what it was asked to show and answers
// the last registered callback with success.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    /** The content of the last show, or null. */
    public static AppInviteContent lastShown;
    private static FacebookCallback<Result> callback;

    public static class Result {
    }

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        AppInviteDialog.callback = callback;
    }

    public static void show(Activity activity, AppInviteContent content) {
        lastShown = content;
        if (callback != null) {
            callback.onSuccess(new Result());
        }
    }
}
