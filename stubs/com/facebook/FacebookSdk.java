// Stand-in for the Facebook SDK (an outside sign-in and sharing service), not rebuilt here.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.d("Facebook", "sdkInitialize");
    }
}
