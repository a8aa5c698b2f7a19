/*
 * Thin wrappers over Log.d; String.valueOf makes a null message print as the text null.
 */
package com.solvera.anymoji.main.utils;

import android.util.Log;

/**
 * Debug logging to logcat; the one-argument form uses the app's tag.
 */
public final class LogUtil {

    private static final String TAG = "Anymoji";

    private LogUtil() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
