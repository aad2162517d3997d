/*
 * Reports the client device as manufacturer plus model, the OS release string, and the default
 * display's size in pixels with its diagonal in inches, all as plain strings.
 */
package com.alterio.sdk.gpPayUtil;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class Helper {
    public static final String getClientDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
    
    public static final String getClientOsVersion() {
        return Build.VERSION.RELEASE;
    }
    
    public static final String getClientScreen(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        double inchWidth = screenWidth / dm.xdpi;
        double inchHeight = screenHeight / dm.ydpi;
        // Diagonal from physical width and height: 1080 x 1920 pixels at 480 dpi both ways gives
        // 2.25 and 4 inches, so sqrt(21.0625), about 4.59; %s prints the double unrounded.
        double inchScreen = Math.sqrt(Math.pow(inchWidth, 2) + Math.pow(inchHeight, 2));
        return String.format("%s x %s pixels, %s inches", screenWidth, screenHeight, inchScreen);
    }
}
