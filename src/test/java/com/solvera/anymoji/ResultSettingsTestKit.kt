/*
 * Helpers for Robolectric screen tests. idle advances the paused main looper, and waitUntil mixes
 * real sleeps with looper time so both background threads and posted work can finish. tap resets
 * the click throttle before clicking, and texts gathers text for assertions.
 */
package com.solvera.anymoji

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solvera.anymoji.utils.FastClickUtil
import de.keyboardsurfer.android.widget.crouton.Crouton
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Small drivers shared by the result, settings, web and words screen tests. */
object ResultSettingsTestKit {
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Polls (real time + main looper) until [done] holds or about 30 s pass; returns the last answer. */
    fun waitUntil(done: () -> Boolean): Boolean {
        // Each round sleeps 50 ms of real time and runs 50 ms of looper time, so 600 rounds cap
        // the wait at about 30 s.
        repeat(600) { if (done()) return true; Thread.sleep(50); idle(50) }
        return done()
    }

    /** Taps the view as a user would: FastClickUtil's shared clock is reset first, so one tap always counts. */
    fun tap(activity: Activity, id: Int) {
        // performClick skips touch handling and calls the click listener directly.
        FastClickUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(FastClickUtil, 0L)
        activity.findViewById<View>(id).performClick()
    }

    /** Texts of every TextView shown in the activity's window (Crouton banners included). */
    fun texts(activity: Activity): List<String> {
        idle()
        val out = ArrayList<String>()
        fun walk(v: View) {
            // The walk is depth-first, so texts come in view-tree order; visibility is not
            // checked.
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Drops banners queued by an earlier test (Crouton's manager is a process-wide singleton). */
    fun clearBanners() = Crouton.cancelAllCroutons()
}
