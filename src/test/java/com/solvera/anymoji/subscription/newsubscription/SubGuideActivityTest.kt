/*
 * Tests SubGuideActivity, whose three video pages are fragments found by their classes' simple
 * names as tags. continueThroughThePages runs a per-page hook, lets time pass through Screens,
 * clicks that page's own continue button and expects the splash offer after the third page. The
 * hook lets one test check that only the current page is visible and another check that a page
 * whose view was rebuilt still continues. A last test recreates the activity and checks that the
 * page fragments are not added again and that back does not finish it.
 */
package com.solvera.anymoji.subscription.newsubscription

import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.solvera.anymoji.R
import com.solvera.anymoji.Screens
import com.solvera.anymoji.subscription.SplashSubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubGuideActivityTest {
    /** Opens the guide and taps each page's continue button in turn, after [before] on that page; the last leads to the offer. */
    private fun continueThroughThePages(before: (pages: List<Fragment>, i: Int) -> Unit) {
        Screens.reset()
        val fm = Robolectric.buildActivity(SubGuideActivity::class.java).setup().get().supportFragmentManager
        val pages = listOf(SubVideoAFragment::class.java, SubVideoBFragment::class.java, SubVideoCFragment::class.java)
            .map { fm.findFragmentByTag(it.simpleName)!! }
        val buttons = listOf(R.id.btn_sub_a_continue, R.id.btn_sub_b_continue, R.id.btn_sub_c_continue)
        // pages and buttons are indexed together, so both lists must keep the A, B, C order.
        for (i in 0..2) {
            before(pages, i)
            Screens.idle(600)
            pages[i].requireView().findViewById<View>(buttons[i]).performClick()
            Screens.idle(100)
        }
        assertEquals(SplashSubscriptionActivity::class.java.name, Screens.next()?.component?.className)
    }

    /**
     * For page i, every page but i is expected hidden; for example, i = 1 gives [true, false,
     * true].
     */
    @Test
    fun eachPageContinuesToTheNextAndTheLastToTheSplashOffer() = continueThroughThePages { pages, i ->
        assertEquals(listOf(0, 1, 2).map { it != i }, pages.map { it.isHidden })
    }

    @Test
    fun pagesWhoseViewIsRebuiltStillContinue() = continueThroughThePages { pages, i ->
        pages[i].parentFragmentManager.beginTransaction().detach(pages[i]).commitNow()
        pages[i].parentFragmentManager.beginTransaction().attach(pages[i]).commitNow()
    }

    @Test
    fun recreatedGuideKeepsItsThreePagesAndBackStaysBlocked() {
        Screens.reset()
        // recreate rebuilds the activity from saved state; a count of 3 shows the restored pages
        // were not added a second time.
        val controller = Robolectric.buildActivity(SubGuideActivity::class.java).setup().recreate()
        assertEquals(3, controller.get().supportFragmentManager.fragments.size)
        // A full press, down then up, is sent, so back handling on either event is covered.
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(controller.get().isFinishing)
    }
}
