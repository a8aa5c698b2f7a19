/*
 * Checks the banner's auto-scroll timer by pumping the main looper in 80 ms steps and summing
 * horizontal scroll deltas through a scroll listener. Setting the list twice must not start a
 * second timer, and detaching the view must stop scrolling until it is attached again.
 */
package com.solvera.anymoji.subscription

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solvera.anymoji.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecyclerViewBannerTest {
    /**
     * Each tick advances the main looper clock 80 ms and runs whatever became due.
     */
    private fun ticks(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80)) }

    @Test
    fun refreshedListKeepsOneTimerAndARemovedBannerStopsUntilAddedAgain() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = RecyclerViewBanner(activity)
        activity.setContentView(banner, ViewGroup.LayoutParams(300, 100))
        var moved = 0
        banner.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) { moved += dx }
        })
        val list = listOf(Subscribe(R.drawable.launch_splash), Subscribe(R.drawable.animoji_default_icon))
        banner.setList(list)
        // A second timer from this repeat call would double the count below to 40.
        banner.setList(list)
        // Warm-up ticks let scrolling start before counting; ten ticks at 2 px each then give 20.
        ticks(5)
        moved = 0
        ticks(10)
        assertEquals(20, moved) // 2 px every 80 ms
        (banner.parent as ViewGroup).removeView(banner)
        moved = 0
        ticks(10)
        // Detached from its parent, the banner moves nothing over ten ticks.
        assertEquals(0, moved)
        activity.setContentView(banner, ViewGroup.LayoutParams(300, 100))
        ticks(10)
        assertEquals(20, moved)
    }
}
