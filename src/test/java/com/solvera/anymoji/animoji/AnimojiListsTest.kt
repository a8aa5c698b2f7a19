/*
 * Checks the avatar, double-avatar and background lists away from their real screen. Pages are
 * added to a bare FragmentActivity, and binders are driven directly through a MultiTypeAdapter.
 * Entities are written straight into ObjectBox so that each pager page can be shown to read only
 * its own category. Each binder check binds a cell, fakes its icon-loaded callback, rebinds the
 * same holder to another item and taps it; any listener call lands in the shared calls list, which
 * must stay empty.
 */
package com.solvera.anymoji.animoji

import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.image.ImmutableQualityInfo
import com.solvera.anymoji.R
import com.solvera.anymoji.Screens
import com.solvera.anymoji.app.ObjectBox
import com.solvera.anymoji.entity.AnimojiCategoryEntity
import com.solvera.anymoji.entity.AnimojiEntity
import io.reactivex.plugins.RxJavaPlugins
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The avatar, double and background lists as MainActivity's fragments build them. */
@RunWith(RobolectricTestRunner::class)
class AnimojiListsTest {
    /**
     * Shared by all three binder checks, so a stray call from any binder fails that check's
     * assertion.
     */
    private val calls = mutableListOf<String>()

    private fun host() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * commitNow makes the page's view exist as soon as this returns.
     */
    private fun show(host: FragmentActivity, page: Fragment) =
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()

    private fun entity(name: String, categoryId: String = "1") =
        AnimojiEntity(0, name, categoryId, "file:///x/$name.png", null, "/x/$name.bundle", null, 0, System.currentTimeMillis())

    @Test
    fun eachPagerPageLoadsItsOwnCategory() {
        ObjectBox.boxStore.boxFor(AnimojiCategoryEntity::class.java)
            .put(AnimojiCategoryEntity(0, "cat-avatar", "Avatar"), AnimojiCategoryEntity(0, "cat-other", "Other"))
        ObjectBox.boxStore.boxFor(AnimojiEntity::class.java).put(entity("in_avatar", "cat-avatar"), entity("in_other", "cat-other"))
        val host = host()
        // The adapter gets category ids in page order, so page 0 should read only cat-avatar's
        // entities and page 1 only cat-other's.
        val pages = AnimojiFragmentPageAdapter(host.supportFragmentManager, listOf("cat-avatar", "cat-other"))
        fun loaded(position: Int): List<String> {
            val page = pages.getItem(position).also { show(host, it) }
            val list = page.requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview)
            Screens.idle(1000)
            // The first three items are dropped; what is left must be the page's ObjectBox
            // entities, in order.
            return (list.adapter as MultiTypeAdapter).items.drop(3).map { (it as AnimojiEntity).bundleName }
        }
        assertEquals(listOf("in_avatar"), loaded(0))
        assertEquals(listOf("in_other"), loaded(1))
    }

    @Test
    fun doubleListLeftBeforeItsLoadEndsDropsTheLoad() {
        val errors = mutableListOf<Throwable>()
        // Any error that reaches RxJava's global handler, such as one raised after its subscriber
        // was disposed, is collected here instead of thrown. The handler is reset before asserting
        // so it does not carry over into other tests.
        RxJavaPlugins.setErrorHandler { errors += it }
        val host = host()
        val page = AnimojiDoubleFragment()
        show(host, page)
        // The page is removed at once, before its load can finish; the following 1 s of idling
        // lets that load end while nothing is subscribed.
        host.supportFragmentManager.beginTransaction().remove(page).commitNow()
        Screens.idle(1000)
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Suppress("UNCHECKED_CAST")
    private fun rebindThenTap(binder: ItemViewBinder<AnimojiEntity, *>): List<String> {
        val adapter = MultiTypeAdapter(listOf(entity("first"), entity("second"))).apply { register(AnimojiEntity::class.java, binder) }
        val holder = adapter.createViewHolder(FrameLayout(ApplicationProvider.getApplicationContext()), adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        // Fresco cannot decode here, so the first icon's "image set" callback is delivered as after a load
        val icon = holder.itemView.findViewById<SimpleDraweeView>(R.id.animoji_view).controller!!
        // The controller's listener is not public, so reflection fetches it in order to send the
        // callback a finished Fresco load would send.
        val listener = AbstractDraweeController::class.java.getDeclaredMethod("getControllerListener").apply { isAccessible = true }
        (listener.invoke(icon) as ControllerListener<Any>).onFinalImageSet("id", object : ImageInfo {
            override fun getWidth() = 64
            override fun getHeight() = 64
            override fun getQualityInfo() = ImmutableQualityInfo.FULL_QUALITY
            override fun getExtras() = emptyMap<String, Any>()
        }, null)
        adapter.bindViewHolder(holder, 1) // recycled for the second item, whose icon has not loaded yet
        Screens.reset()
        // The tap lands on the recycled cell, whose new item has no icon yet, so no listener may
        // be called for either item.
        holder.itemView.performClick()
        return calls
    }

    @Test
    fun recycledCellsTakeNoTapForTheirPreviousItem() {
        // All three binders get the same scenario, and the prefix on each recorded call names the
        // binder that let the tap through.
        assertEquals(emptyList<String>(), rebindThenTap(AnimojiSingleViewBinder(object : AnimojiSingleViewBinder.AnimojiClickListener {
            override fun onAnimojiClick(animojiEntity: AnimojiEntity) { calls += "single:" + animojiEntity.bundleName }
            override fun onInvite(animojiEntity: AnimojiEntity) {}
            override fun onSubscribe(animojiEntity: AnimojiEntity) {}
        })))
        assertEquals(emptyList<String>(), rebindThenTap(AnimojiDoubleViewBinder(object : AnimojiDoubleViewBinder.AnimojiDoubleClickListener {
            override fun onAnimojiClick(animojiEntity: AnimojiEntity) { calls += "double:" + animojiEntity.bundleName }
            override fun onSubscribe(animojiEntity: AnimojiEntity) {}
            override fun onInvite(animojiEntity: AnimojiEntity) {}
        })))
        assertEquals(emptyList<String>(), rebindThenTap(BackGroundViewBinder(object : BackGroundViewBinder.AnimojiClickListener {
            override fun onAnimojiClick(animojiEntity: AnimojiEntity) { calls += "background:" + animojiEntity.bundleName }
            override fun onInvite(animojiEntity: AnimojiEntity) {}
            override fun onSubscribe(animojiEntity: AnimojiEntity) {}
        })))
    }
}
