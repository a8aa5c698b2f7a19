/*
 * Hosts the subscription pages through the app's own adapter in a ViewPager and checks that the
 * page's video player follows the activity lifecycle. It must play when resumed, stop on pause,
 * and play again after resume and after the activity is recreated.
 */
package com.solvera.anymoji.subscription

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.ui.PlayerView
import com.solvera.anymoji.R
import com.solvera.anymoji.Screens
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscribeFragmentTest {
    /** A screen that shows the subscription pages in a pager, through the app's adapter. */
    class PagerHost : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(ViewPager(this).apply {
                // A fixed id lets the fragment manager match restored page fragments to the pager
                // after recreate.
                id = android.R.id.list
                adapter = SubscribeFragmentPageAdapter(supportFragmentManager, listOf(com.solvera.anymoji.model.Subscribe(R.raw.subscribe_video)))
            })
        }
    }

    /**
     * single() fails if recreate left more than one page fragment, and the player is looked up
     * fresh each call because recreate replaces the view.
     */
    private fun FragmentActivity.player() =
        supportFragmentManager.fragments.single().requireView().findViewById<PlayerView>(R.id.subscribe_video_play_view).player!!

    @Test
    fun pageComesBackWhenTheScreenIsRecreatedAndPlaysOnlyWhileResumed() {
        val controller = Robolectric.buildActivity(PagerHost::class.java).setup()
        Screens.idle(300)
        assertTrue(controller.get().player().playWhenReady)
        controller.pause()
        assertFalse(controller.get().player().playWhenReady)
        controller.resume()
        assertTrue(controller.get().player().playWhenReady)
        controller.recreate()
        Screens.idle(300)
        assertTrue(controller.get().player().playWhenReady)
    }
}
