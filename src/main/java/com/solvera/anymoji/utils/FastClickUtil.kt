/*
 * Throttles clicks with one timestamp shared by the whole process.
 */
package com.solvera.anymoji.utils

import android.os.SystemClock

/**
 * Drops repeated taps: a click counts only when the previous counted click is at least the
 * interval ago. One clock is shared by every caller.
 */
object FastClickUtil {

    private const val MIN_CLICK_DELAY_TIME = 500L

    private var lastClickTime = 0L

    fun isNotFastClick(): Boolean = isNotFastClick(MIN_CLICK_DELAY_TIME)

    fun isNotFastClick(interval: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Zero means no click has counted yet, so the first tap always counts. A dropped tap
        // leaves the clock alone: with a 500 ms interval and a counted tap at 1000, a tap at 1300
        // gives false and one at 1500 gives true.
        if (lastClickTime != 0L && now - lastClickTime < interval) {
            return false
        }
        lastClickTime = now
        return true
    }

    /** The same check as isNotFastClick(), for callers that read it as a property. */
    val isNotFastClick: Boolean
        @JvmName("isNotFastClickProperty") get() = isNotFastClick()
}
