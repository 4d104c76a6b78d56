/*
 * Fills the static WIDTH, HEIGHT and INCHES from the activity's default display; the fields stay 0
 * until Option has run once.
 */
package com.altavo.utils.Library;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Reads the display's size in pixels and its diagonal in inches.
 */
public class DisplayManager {

    public enum DisplayManager_MODE { RELEASE }

    public static int WIDTH = 0;
    public static int HEIGHT = 0;
    public static float INCHES = 0;

    public static void Option(Activity activity, DisplayManager_MODE mode) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WIDTH = metrics.widthPixels;
        HEIGHT = metrics.heightPixels;
        // Example: 1080 x 1920 pixels at 400 dpi on both axes gives 2.7 and 4.8 inches, and hypot
        // gives a diagonal of about 5.51 inches.
        INCHES = (float) Math.hypot(WIDTH / metrics.xdpi, HEIGHT / metrics.ydpi);
    }
}
