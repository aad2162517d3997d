// Stand-in for Unity's player (the game engine that loads this SDK), not rebuilt here: a plain
// view in place of the game, and UnitySendMessage logs each message and keeps it for a run to read.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends TextView {
    public static Activity currentActivity;
    /** Every message sent, as "object.method(message)", oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setText("Unity game");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        setTextColor(Color.WHITE);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        Log.i("Unity", "UnitySendMessage " + line);
        messages.add(line);
    }
}
