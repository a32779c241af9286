package com.tellerel.sdk2.utils;

import android.content.res.Resources;

public class ViewUtils {
    /**
     * The screen's width in pixels, by the system resources' display metrics.
     */
    public static int getScreenWidth() {
        // System resources need no activity or context to read.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
