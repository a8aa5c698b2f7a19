/*
 * Converts between dp and px using the display density, and reads the screen height.
 */
package com.solvera.anymoji.utils;

import android.content.Context;

/**
 * Screen size and dp/px conversions, rounded to the nearest pixel.
 */
public final class ScrreenUtil {

    private ScrreenUtil() {
    }

    public static int px2dip(Context context, int pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds non-negative values: at density 2, 25 px gives 12.5 +
        // 0.5, which is cast to 13 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // At density 2, 10.3 dp gives 20.6 + 0.5, which is cast to 21 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /** Screen height in pixels. */
    public static int getScreenHegith(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
