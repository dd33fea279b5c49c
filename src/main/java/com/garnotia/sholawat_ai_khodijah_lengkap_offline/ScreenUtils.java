/*
 * Reads display size and orientation from the context's resources to decide layout.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The display's width in pixels when held in portrait, that is its shorter side.
     */
    static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Independent of orientation: a 1080×1920 display gives 1080 whether it is held upright or
        // turned.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * In landscape the grid gets as many columns as fit at their portrait width.
     */
    static boolean shouldAdaptColumns(Context context) {
        // Square or undefined orientations count as not landscape.
        return context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
    }
}
