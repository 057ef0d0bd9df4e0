package com.quasadex.app.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and density conversions, read from the context's display metrics.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        // Follows the current orientation, so width and height swap when the device turns.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel, e.g. 10dp is
     * 15px at density 1.5.
     */
    public static int dp2px(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 then truncating rounds only for dp >= 0. e.g. -1dp at density 2 gives -1, not
        // -2.
        return (int) (dp * metrics.density + 0.5f);
    }
}
