/*
 * Robolectric tests for KeyboardViewBinder, run through a real MultiTypeAdapter. Each test builds
 * AnimojiEntity rows with item, binds them with bind, reads the lock badge with badge and taps the
 * cell with tap. The listener registered on the adapter appends "kind:bundleName" strings to
 * calls. Screens.reset and keyboardSelectedBundleName are set before binding, because the
 * assertions check the state the cell was bound under. calls is shared for the whole test, so it
 * is cleared between phases.
 */
package com.solvera.anymoji.keyboard

import android.view.View
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.controller.ControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.image.ImmutableQualityInfo
import com.solvera.anymoji.R
import com.solvera.anymoji.Screens
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.utils.KeyValueUtil
import me.drakeet.multitype.MultiTypeAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardViewBinderTest {
    /**
     * Records each listener call in order as "subscribe:", "invite:" or "click:" followed by the
     * bundle name. The assertions compare the whole list exactly, so a duplicate or missing
     * callback fails them.
     */
    private val calls = mutableListOf<String>()
    /**
     * The adapter holds one item at a time, and bind replaces its items, so position 0 is always
     * the entity under test.
     */
    private val adapter = MultiTypeAdapter().apply {
        register(AnimojiEntity::class.java, KeyboardViewBinder(object : KeyboardViewBinder.AnimojiClickListener {
            override fun onSubscribe(animoji: AnimojiEntity) { calls += "subscribe:" + animoji.bundleName }
            override fun onInvite(animoji: AnimojiEntity) { calls += "invite:" + animoji.bundleName }
            override fun onAnimojiClick(animoji: AnimojiEntity) { calls += "click:" + animoji.bundleName }
        }))
    }

    /**
     * A fixed 64×64 full-quality ImageInfo, passed to onFinalImageSet in bind as the loaded
     * image's info.
     */
    private val loaded = object : ImageInfo {
        override fun getWidth() = 64
        override fun getHeight() = 64
        override fun getQualityInfo() = ImmutableQualityInfo.FULL_QUALITY
        override fun getExtras() = emptyMap<String, Any>()
    }

    /**
     * Builds an entity with id 0. local decides whether a bundle path is set. createdAt defaults
     * to now, so a lockType 3 item counts as fresh unless an older time is passed.
     */
    private fun item(name: String, lockType: Int, createdAt: Long = System.currentTimeMillis(), local: Boolean = true) =
        AnimojiEntity(0, name, "1", "file:///x/$name.png", null, if (local) "/x/$name.bundle" else null, null, lockType, createdAt)

    /** Binds [a] into a cell ([into] a recycled one); Fresco cannot decode here, so its "image set" callback is delivered as after a load. */
    @Suppress("UNCHECKED_CAST")
    private fun bind(a: AnimojiEntity, into: KeyboardViewBinder.ViewHolder? = null, imageSet: Boolean = true): View {
        adapter.items = listOf(a)
        // With no recycled holder given, a new one is created for position 0's view type. Passing
        // the same holder twice rebinds it, as a RecyclerView does on recycle.
        val holder = into ?: adapter.createViewHolder(FrameLayout(ApplicationProvider.getApplicationContext()), adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        // With imageSet false the controller's listener is never called, which leaves a cell whose
        // new image has not loaded yet.
        if (!imageSet) return holder.itemView
        (holder as KeyboardViewBinder.ViewHolder).animojiView.controller?.let { c ->
            val get = AbstractDraweeController::class.java.getDeclaredMethod("getControllerListener").apply { isAccessible = true }
            (get.invoke(c) as ControllerListener<Any>).onFinalImageSet("id", loaded, null)
        }
        return holder.itemView
    }

    /** Lock badge's drawable, or null when none shows. */
    private fun badge(v: View): Int? = v.findViewById<View>(R.id.subscribe_image_view).let {
        // createdFromResId gives the drawable resource the ImageView was set from, so the
        // assertions compare resource ids.
        if (it.visibility != View.VISIBLE) null else shadowOf((it as android.widget.ImageView).drawable).createdFromResId
    }

    /**
     * Passes the stored has_subscribed value back into Screens.reset, so resetting before each tap
     * keeps the subscription state the cell was bound under.
     */
    private fun tap(v: View) { Screens.reset(subscribed = KeyValueUtil.getBoolean("has_subscribed")); v.performClick() }

    @Test
    fun locksShowBadgesAndRouteTapsUnlessSubscribed() {
        Screens.reset()
        // 25 * 3600 * 1000 ms is 25 hours ago, so ad_old is past a 24-hour window and shows the ad
        // badge, while ad_new shows none.
        val old = System.currentTimeMillis() - 25 * 3600 * 1000L
        // Without a subscription, lockType 4, 3, 1 and 0 show the subscribe badge, the ad badge
        // (once old), the invite badge and no badge. Taps follow the same split, except that
        // ad-locked items call onAnimojiClick.
        val cases = listOf(item("sub", 4), item("ad_old", 3, old), item("ad_new", 3), item("invite", 1), item("free", 0))
        val views = cases.map { bind(it) }
        assertEquals(listOf(R.drawable.supercam_cam_icon_subscribe_s, R.drawable.supercam_cam_icon_ad, null,
            R.drawable.supercam_cam_icon_invite_s, null), views.map { badge(it) })
        views.forEach { tap(it) }
        assertEquals(listOf("subscribe:sub", "click:ad_old", "click:ad_new", "invite:invite", "click:free"), calls)

        calls.clear()
        // Once subscribed, neither lockType 4 nor lockType 1 shows a badge, and both taps go to
        // onAnimojiClick.
        Screens.reset(subscribed = true)
        val subscribed = listOf(item("sub", 4), item("invite", 1)).map { bind(it) }
        assertEquals(listOf(null, null), subscribed.map { badge(it) })
        subscribed.forEach { tap(it) }
        assertEquals(listOf("click:sub", "click:invite"), calls)
    }

    @Test
    fun marksTheKeyboardsAvatarAndLeavesUndownloadedOnesUntappable() {
        Screens.reset()
        // Set before binding so that the chosen cell gets the selected background.
        AnymojiApplication.keyboardSelectedBundleName = "chosen"
        val chosen = bind(item("chosen", 0)).findViewById<View>(R.id.animoji_background_view)
        val other = bind(item("other", 0)).findViewById<View>(R.id.animoji_background_view)
        assertEquals(R.drawable.animoji_background_yellow_selected_bg, shadowOf(chosen.background).createdFromResId)
        assertEquals(R.drawable.animoji_background_normal_bg, shadowOf(other.background).createdFromResId)
        // local false leaves the bundle path null, and a cell bound to such an item gets no click
        // listener.
        val missing = bind(item("missing", 0, local = false))
        assertFalse(missing.hasOnClickListeners())
        // a recycled cell takes no tap for its previous avatar before the new one's image is set
        val cell = adapter.createViewHolder(FrameLayout(ApplicationProvider.getApplicationContext()), 0) as KeyboardViewBinder.ViewHolder
        bind(item("old", 0), cell)
        // The new item's image is never set, so this tap must reach no listener.
        tap(bind(item("new", 0), cell, imageSet = false))
        assertEquals(emptyList<String>(), calls)
    }
}
