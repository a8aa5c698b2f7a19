/*
 * Puts an activity's window into sticky immersive full screen.
 */
package com.solvera.anymoji.utils

import android.app.Activity
import android.view.View
import android.view.WindowManager

object FullScreenUtils {

    /** Hides the status and navigation bars; they come back for a moment on a swipe. */
    fun fullScreen(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The LAYOUT flags lay content out as if the bars were hidden, so it does not shift when a
        // swipe brings them back. The assignment replaces any earlier visibility flags instead of
        // adding to them.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
