/*
 * Drives Robolectric screen tests. idle advances the main looper in steps, reset clears
 * process-wide state between tests, next waits for the app's next activity intent, and banner
 * reads a Crouton's text.
 */
package com.solvera.anymoji

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.KeyValueUtil
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Small drivers shared by the screen tests. */
object Screens {
    /** Runs the main looper for [ms] of fake time, also letting real-time work (io, delay) finish. */
    fun idle(ms: Long = 700) = repeat((ms / 100).toInt()) {
        // Each 100 ms of looper time is followed by 20 ms of real sleep for background threads.
        // idle(700) runs 7 steps, and any ms under 100 runs none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
    }

    /** Clears the static state that outlives one test's Application (taps' clock, stored flags). */
    fun reset(subscribed: Boolean = false, firstOpenDone: Boolean = false) {
        FastClickUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        KeyValueUtil.put("has_subscribed", subscribed)
        KeyValueUtil.put("is_first_open_app", firstOpenDone)
    }

    /** The next activity started by the app (system permission prompts skipped), waiting up to [ms]. */
    fun next(ms: Long = 6000): Intent? {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        repeat((ms / 100).toInt()) {
            // Drains the started-activity queue until it finds an intent other than a permission
            // request. Permission intents read along the way are used up.
            generateSequence { app.nextStartedActivity }.firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }?.let { return it }
            idle(100)
        }
        return null
    }

    /** Text of the Crouton banner (ToastUtil) shown on [activity], if any. */
    fun banner(activity: Activity): String? = activity.findViewById<TextView>(R.id.content)?.text?.toString()
}
