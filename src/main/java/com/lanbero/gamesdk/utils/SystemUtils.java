/*
 * Reads the activity's default display into a new DisplayMetrics, which gives its pixel size and
 * density.
 */
package com.lanbero.gamesdk.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class SystemUtils {
    public static DisplayMetrics getWindowMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}
