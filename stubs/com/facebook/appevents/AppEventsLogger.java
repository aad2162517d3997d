// Stand-in for the Facebook SDK's app event logger: events are logged and kept.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    /** Every event logged, as "name=value", oldest first. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        events.add(eventName + "=" + valueToSum);
        Log.d("Facebook", "logEvent " + eventName + "=" + valueToSum + " " + parameters);
    }
}
