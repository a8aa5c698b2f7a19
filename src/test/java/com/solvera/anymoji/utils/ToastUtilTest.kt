/*
 * Shows a distinct text through each of the three toast helpers in turn on a SettingActivity, then
 * advances the main looper until that text appears somewhere in the window's view tree.
 */
package com.solvera.anymoji.utils

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solvera.anymoji.setting.SettingActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** ToastUtil, Toast2Util and ToastLinkUtil each show their text in a banner over the calling screen. */
@RunWith(RobolectricTestRunner::class)
class ToastUtilTest {
    /**
     * Collects the text of every TextView under view, depth first, so a banner nested inside
     * layouts is still found.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun eachHelperShowsItsText() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val shows = listOf<(String) -> Unit>({ ToastUtil.showFailToast(activity, it) }, { Toast2Util.showSuccessToast(activity, it) },
            { ToastLinkUtil.showFailTaskToast(activity, it) })
        shows.forEachIndexed { i, show ->
            show("banner $i")
            var seen = false
            // Advances the main looper 50 ms at a time, at most 200 steps or 10 s of looper time,
            // and stops advancing once the text is seen.
            repeat(200) { if (!seen) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); seen = "banner $i" in texts(activity.window.decorView) } }
            assertTrue("banner $i", seen)
        }
    }
}
