// Stand-in for the Facebook SDK (an outside sign-in and sharing service), not rebuilt here.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private static boolean initialized;

    public static void sdkInitialize(Context context) {
        initialized = true;
        Log.d("Facebook", "sdkInitialize");
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
