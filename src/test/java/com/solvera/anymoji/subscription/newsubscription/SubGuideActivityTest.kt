package com.solvera.anymoji.subscription.newsubscription

import android.view.KeyEvent
import android.view.View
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
    @Test
    fun eachPageContinuesToTheNextAndTheLastToTheSplashOffer() {
        Screens.reset()
        val fm = Robolectric.buildActivity(SubGuideActivity::class.java).setup().get().supportFragmentManager
        val pages = listOf(SubVideoAFragment::class.java, SubVideoBFragment::class.java, SubVideoCFragment::class.java)
            .map { fm.findFragmentByTag(it.simpleName)!! }
        val buttons = listOf(R.id.btn_sub_a_continue, R.id.btn_sub_b_continue, R.id.btn_sub_c_continue)
        for (i in 0..2) {
            assertEquals(listOf(0, 1, 2).map { it != i }, pages.map { it.isHidden })
            Screens.idle(600)
            pages[i].requireView().findViewById<View>(buttons[i]).performClick()
            Screens.idle(100)
        }
        assertEquals(SplashSubscriptionActivity::class.java.name, Screens.next()?.component?.className)
    }

    @Test
    fun pagesWhoseViewIsRebuiltStillContinue() {
        Screens.reset()
        val fm = Robolectric.buildActivity(SubGuideActivity::class.java).setup().get().supportFragmentManager
        val pages = listOf(SubVideoAFragment::class.java, SubVideoBFragment::class.java, SubVideoCFragment::class.java)
            .map { fm.findFragmentByTag(it.simpleName)!! }
        val buttons = listOf(R.id.btn_sub_a_continue, R.id.btn_sub_b_continue, R.id.btn_sub_c_continue)
        for (i in 0..2) {
            fm.beginTransaction().detach(pages[i]).commitNow()
            fm.beginTransaction().attach(pages[i]).commitNow()
            Screens.idle(600)
            pages[i].requireView().findViewById<View>(buttons[i]).performClick()
            Screens.idle(100)
        }
        assertEquals(SplashSubscriptionActivity::class.java.name, Screens.next()?.component?.className)
    }

    @Test
    fun recreatedGuideKeepsItsThreePagesAndBackStaysBlocked() {
        Screens.reset()
        val controller = Robolectric.buildActivity(SubGuideActivity::class.java).setup().recreate()
        assertEquals(3, controller.get().supportFragmentManager.fragments.size)
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(controller.get().isFinishing)
    }
}
