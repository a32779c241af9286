package com.tellerel.sdk2.utils;

import android.app.Activity;
import android.content.res.Configuration;

public class AppUtils {
    /**
     * True when the activity is in landscape, by its resources' configuration.
     */
    public static boolean isLand(Activity activity) {
        // Square or undefined orientations count as not landscape.
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
