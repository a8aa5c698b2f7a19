/*
 * Robolectric tests of GuideSubActivity's continue flow. tapThrough builds the activity, clicks
 * its one continue button three times and records the caption after each click. The tests then
 * read which screen Screens reports as started next: the splash offer, tagged as coming from the
 * guidance, in the default state, and MainActivity when Screens is reset as subscribed.
 */
package com.solvera.anymoji.subscription.newsubscription

import android.view.View
import android.widget.TextView
import com.solvera.anymoji.R
import com.solvera.anymoji.Screens
import com.solvera.anymoji.main.MainActivity
import com.solvera.anymoji.subscription.SplashSubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideSubActivityTest {
    private fun tapThrough(): List<String> {
        val activity = Robolectric.buildActivity(GuideSubActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.tv_sub_a)
        // Each caption is read after its click, so the list never holds the starting text; the
        // third entry is the caption left showing when the next screen is started.
        return (1..3).map { activity.findViewById<View>(R.id.btn_sub_a_continue).performClick(); text.text.toString() }
    }

    @Test
    fun continueStepsThroughThreeVideosThenOpensTheSplashOffer() {
        // Reset runs before the activity is built, so state left by another test cannot decide
        // where the last click leads.
        Screens.reset()
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        // Expected captions per click: celeb after the first, multi after the second, still multi
        // after the third.
        assertEquals(listOf(app.getString(R.string.s_splash_celeb), app.getString(R.string.s_splash_multi), app.getString(R.string.s_splash_multi)), tapThrough())
        val next = Screens.next()!!
        assertEquals(SplashSubscriptionActivity::class.java.name, next.component?.className)
        assertEquals(SplashSubscriptionActivity.FROM_GUIDANCE, next.getStringExtra(SplashSubscriptionActivity.FROM))
    }

    @Test
    fun subscribedUserLeavesTheGuideForMain() {
        Screens.reset(subscribed = true)
        tapThrough()
        assertEquals(MainActivity::class.java.name, Screens.next()?.component?.className)
    }
}
