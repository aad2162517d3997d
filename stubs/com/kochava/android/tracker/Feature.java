// Stand-in for the Kochava tracker (an outside analytics service): events are logged and kept.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Feature {
    private static boolean debug;
    /** Every event sent, as "name=value", oldest first. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public Feature(Context context, String appId) {
        Log.d("Kochava", "tracker for " + appId);
    }

    public static void setErrorDebug(boolean enabled) {
        debug = enabled;
    }

    public static void enableDebug(boolean enabled) {
        debug = enabled;
    }

    public void event(String name, String value) {
        events.add(name + "=" + value);
        if (debug) {
            Log.d("Kochava", "event " + name + "=" + value);
        }
    }
}
