/*
 * Checks that starting the application fills the filter table from CartoonFilterEnum. There must
 * be one row per constant, in enum order, each with the enum's image resource id, and the VIP flag
 * set on every filter from the third one on. The write happens on a background scheduler, so the
 * table is polled instead of read at once.
 */
package com.solvera.anymoji.app

import androidx.test.core.app.ApplicationProvider
import com.solvera.anymoji.StubServer
import com.solvera.anymoji.entity.FilterEntity
import com.solvera.anymoji.utils.CartoonFilterEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnymojiApplicationTest {
    private val enumNames = CartoonFilterEnum.values().map { it.name }

    /** initFilter writes on the io scheduler: waits until the table holds exactly the enum's filters. */
    private fun awaitFilters(): List<FilterEntity> {
        val box = ObjectBox.boxStore.boxFor(FilterEntity::class.java)
        // Polls up to 100 times at 50 ms intervals, about 5 s. After that it returns whatever the
        // table holds, so the caller's assert shows the difference.
        repeat(100) {
            val all = box.all.sortedBy { it.id }
            if (all.map { it.name } == enumNames) return all
            Thread.sleep(50)
        }
        return box.all.sortedBy { it.id }
    }

    @Test
    fun startFillsTheFilterTableFromTheEnum() {
        StubServer.start()
        val app = ApplicationProvider.getApplicationContext<AnymojiApplication>()
        assertSame(app, AnymojiApplication.instance)
        val filters = awaitFilters()
        assertEquals(enumNames, filters.map { it.name })
        assertEquals(CartoonFilterEnum.values().map { it.imageResId }, filters.map { it.resourceId })
        assertEquals(enumNames.indices.map { it >= 2 }, filters.map { it.isVip })
    }

    @Test
    fun secondStartRebuildsTheFilterTable() {
        val app = ApplicationProvider.getApplicationContext<AnymojiApplication>()
        awaitFilters()
        // A stale extra row is added and the store closed before onCreate runs again; the table
        // must come back holding exactly the enum's filters, without the stale row.
        ObjectBox.boxStore.boxFor(FilterEntity::class.java).put(FilterEntity("stale", 0, 9))
        ObjectBox.boxStore.close()
        app.onCreate()
        assertEquals(enumNames, awaitFilters().map { it.name })
    }
}
