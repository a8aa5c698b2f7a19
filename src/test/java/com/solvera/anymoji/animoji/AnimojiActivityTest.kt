/*
 * Drives the avatar picker activity against the stub server. Each test seeds the key-value
 * settings the picker reads, builds the activity, then polls the main looper until the list, the
 * search results or the chosen effect appear. The first test registers itself on the default
 * EventBus, so the effect the picker posts when an avatar is chosen lands in a list it can check,
 * and it unregisters before asserting. The second test stops the activity before its first load
 * ends and checks that the list still fills after a restart.
 */
package com.solvera.anymoji.animoji

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.solvera.anymoji.R
import com.solvera.anymoji.StubServer
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.main.EffectChangedEvent
import com.solvera.anymoji.model.Feedbak
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.KeyValueUtil
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnimojiActivityTest {
    /**
     * Collects every EffectChangedEvent delivered while this instance is registered; the picker
     * test expects exactly one.
     */
    private val effects = mutableListOf<EffectChangedEvent>()

    @Subscribe
    fun onEffect(event: EffectChangedEvent) {
        effects.add(event)
    }

    /**
     * Runs up to 200 rounds, each advancing the looper clock 50 ms (10 s in all) and sleeping 20
     * ms of real time so worker threads can post back. Once done() holds, the remaining rounds do
     * nothing, and the final assert fails the test if it never held.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) { if (!done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) } }
        assertTrue(done())
    }

    @Test
    fun pickerListsSearchesShowsEmptyRowAndChoosesAnAvatar() {
        StubServer.start()
        val app = ApplicationProvider.getApplicationContext<AnymojiApplication>()
        KeyValueUtil.put("appsflyerid", "af-picker-test") // as LaunchActivity stores it before any request
        KeyValueUtil.put("new_last_update_version", 0) // nothing stored yet: the picker fetches the catalogue
        KeyValueUtil.put("open_lens_ui_count", 1) // this is the second opening
        // With notifications off, the check just below expects the enable-notifications dialog to
        // be showing.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        EventBus.getDefault().register(this)
        FastClickUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L) // clock restarts per test
        val intent = Intent(app, AnimojiActivity::class.java).putExtra(AnimojiActivity.TYPE, AnimojiActivity.AVATER_TYPE)
        val activity = Robolectric.buildActivity(AnimojiActivity::class.java, intent).setup().get()
        // Looks up a dialog fragment by its tag, giving null when none is attached.
        fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
        assertTrue(dialog("EnableNotificationDialogFragment")!!.showsDialog)

        val list = activity.findViewById<RecyclerView>(R.id.animoji_recyclerview)
        fun items() = (list.adapter as MultiTypeAdapter?)?.items.orEmpty()
        fun names() = items().map { (it as? AnimojiEntity)?.bundleName ?: it!!.javaClass.simpleName }
        // Six rows: the five stub avatars and then a trailing Feedbak row, which is named by its
        // class because it is not an AnimojiEntity.
        idleUntil { items().size == 6 }
        assertEquals(listOf("facemoji_default_Animoji", "facemoji_cat_Animoji", "facemoji_dog_Animoji", "facemoji_panda_Animoji",
            "facemoji_fox_Animoji", "Feedbak"), names())

        val search = activity.findViewById<EditText>(R.id.animoji_search_edit_view)
        search.setText("pand"); search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil { names() == listOf("facemoji_panda_Animoji") }
        // A search that matches nothing leaves a single EmptyAvatar row, and tapping that row
        // opens the celebrity-request dialog.
        search.setText("zebra"); search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil { items().singleOrNull() is EmptyAvatar }
        // The row must be laid out before its view holder exists to be clicked.
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { dialog("RequestCelebrityDialogFragment")?.dialog?.isShowing == true }
        dialog("RequestCelebrityDialogFragment")!!.dismiss()

        search.setText("") // back to the whole list; the cat's bundle downloads and AnimojiChangedEvent refreshes its row
        // Index 1 is the cat row; the wait ends once its bundle has a local path, so the choice
        // below has a bundle to apply.
        idleUntil { (items().getOrNull(1) as? AnimojiEntity)?.localBundlePath != null }
        // A row takes taps once Fresco has shown its icon, which Robolectric never finishes: choose through the row's listener.
        activity.onAnimojiClick(items()[1] as AnimojiEntity)
        // The event arrives asynchronously. Unregistering right after it keeps events from later
        // tests out of this instance.
        idleUntil { effects.isNotEmpty() }
        EventBus.getDefault().unregister(this)
        // Exactly one event arrives, it names the cat's bundle, and the picker finishes after the
        // choice.
        assertEquals(1, effects.single().bundleType)
        assertEquals("facemoji_cat_Animoji", effects.single().effect.bundleName())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingDuringTheFirstLoadLoadsAgainOnReturn() {
        StubServer.start()
        val app = ApplicationProvider.getApplicationContext<AnymojiApplication>()
        KeyValueUtil.put("appsflyerid", "af-picker-test")
        KeyValueUtil.put("new_last_update_version", 0)
        val intent = Intent(app, AnimojiActivity::class.java).putExtra(AnimojiActivity.TYPE, AnimojiActivity.AVATER_TYPE)
        val screen = Robolectric.buildActivity(AnimojiActivity::class.java, intent).setup()
        // The activity stops before the catalogue arrives, and 2 s of looper time then pass; the
        // load must be redone on restart for the list to reach six rows.
        screen.pause().stop() // left before the catalogue arrived
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        screen.restart().resume()
        val list = screen.get().findViewById<RecyclerView>(R.id.animoji_recyclerview)
        idleUntil { (list.adapter as MultiTypeAdapter?)?.items.orEmpty().size == 6 }
    }
}
