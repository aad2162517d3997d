// Stand-in for Google Analytics v3 (an outside analytics service).
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Ignores trackingId and returns the one shared EasyTracker, unlike Google Analytics, which
     * gives a tracker per id.
     */
    public EasyTracker getTracker(String trackingId) {
        return EasyTracker.getInstance(null);
    }
}
