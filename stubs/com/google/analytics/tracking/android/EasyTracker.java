// Stand-in for Google Analytics v3 (an outside analytics service): sent hits are logged and kept.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    private static EasyTracker instance;
    /** Every hit sent, oldest first. */
    public static final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /**
     * Unlike Google Analytics, which dispatches the hit to its servers, this stub only logs it and
     * keeps it in hits.
     */
    public void send(Map<String, String> params) {
        hits.add(params);
        Log.d("GAV3", "send " + params);
    }

    public void activityStart(Activity activity) {
        Log.d("GAV3", "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("GAV3", "activityStop " + activity.getClass().getSimpleName());
    }
}
