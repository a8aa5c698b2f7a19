/*
 * Shows dialog fragments over a real MainActivity and checks two things. First, each dialog's main
 * button must dismiss it and start the expected screen with the expected extras. Second, dialogs
 * must come back after the activity is recreated. Permissions are granted before the activity is
 * built. The main looper is idled by hand, since shows, dismissals and started activities are only
 * processed when it runs.
 */
package com.solvera.anymoji.main

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import com.solvera.anymoji.R
import com.solvera.anymoji.animoji.AdvertiseDialogFragment
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.utils.FastClickUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The four dialogs that no screen opens yet, shown over the main screen as their callers would. */
@RunWith(RobolectricTestRunner::class)
class DialogFragmentsTest {
    @Test
    fun eachDialogOpensWithItsLayoutAndItsMainButtonActs() {
        val app = ApplicationProvider.getApplicationContext<AnymojiApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // lastClickTime is static, so a larger value left by an earlier test would make every tap
        // here look too fast.
        FastClickUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L) // clock restarts per test
        // Drains the started-activity queue, so nextStartedActivity later returns only what a
        // dialog button started.
        generateSequence { shadowOf(main).nextStartedActivity }.count() // drop what the screen started itself

        // Shows the dialog under tag, checks that it is visible and taps the button with id
        // button. It then checks that the dialog is gone and returns the activity the tap started,
        // or null.
        fun tap(dialog: DialogFragment, tag: String, button: Int): Intent? {
            dialog.show(main.supportFragmentManager, tag)
            looper.idleFor(Duration.ofMillis(600)) // also clears FastClickUtil's interval
            assertTrue(dialog.dialog!!.isShowing)
            // performClick returns true only when a click listener is set, so a button without one
            // fails here.
            assertTrue(dialog.requireView().findViewById<View>(button).performClick())
            looper.idle()
            // isAdded false shows that the button also dismissed the dialog, not only started a
            // screen.
            assertFalse(dialog.isAdded)
            return shadowOf(main).nextStartedActivity
        }

        // The share dialog's subscribe button must open SubscriptionActivity and mark it as coming
        // from a filter.
        val share = tap(ShareDialogFragment(1, "filter_comic", 2), "share", R.id.subscribe_button)!!
        assertEquals(SubscriptionActivity::class.java.name, share.component!!.className)
        assertEquals("com.nixi.anymoji.subscription.FROM_FILTER", share.getStringExtra("com.nixi.anymoji.subscription.FROM"))

        val live = tap(LivePhotoDialogFragment(), "live", R.id.livephoto_subscribe_button)!!
        assertEquals("com.nixi.anymoji.subscription.FROM_MAIN", live.getStringExtra("com.nixi.anymoji.subscription.FROM"))

        val follow = tap(FollowUsDialogFragment(), "follow", R.id.follow_us_instagram_button)!!
        // The follow button opens a VIEW intent on the profile address rather than an in-app
        // screen.
        assertEquals(Intent.ACTION_VIEW to "https://www.instagram.com/example.profile/", follow.action to follow.dataString)

        val ad = tap(AdvertiseDialogFragment("facemoji_panda_Animoji", 3), "ad", R.id.subscribe_layout)!!
        assertEquals(SubscriptionActivity::class.java.name, ad.component!!.className)
    }

    @Test
    fun dialogsComeBackWhenTheScreenIsRecreatedAndBackRemovesTheShareDialog() {
        val app = ApplicationProvider.getApplicationContext<AnymojiApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShareDialogFragment(1, "filter_comic", 2).show(screen.get().supportFragmentManager, "share")
        FailedToSnapchatDialogFragment("/x/clip.mp4").show(screen.get().supportFragmentManager, "snapchat")
        AdvertiseDialogFragment("facemoji_panda_Animoji", 3).show(screen.get().supportFragmentManager, "ad")
        shadowOf(Looper.getMainLooper()).idle()
        // recreate destroys and rebuilds the activity as a rotation would, so the fragment manager
        // must restore all three dialogs from saved state.
        screen.recreate() // a rotation
        shadowOf(Looper.getMainLooper()).idle()
        fun dialog(tag: String) = screen.get().supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
        assertTrue(listOf("share", "snapchat", "ad").all { dialog(it)?.dialog?.isShowing == true })
        // Back on the share dialog's own Dialog must remove the fragment, so its tag no longer
        // resolves.
        dialog("share")!!.dialog!!.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, dialog("share"))
    }
}
