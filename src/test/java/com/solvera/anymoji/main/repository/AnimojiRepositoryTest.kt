/*
 * Checks AnimojiRepository.updateLocalAnimojiEntitys against the ObjectBox rows directly. A first
 * update seeds four avatars, and the test then edits stored rows as downloads and invite unlocks
 * would. A second update with a changed list must keep, reset or delete each row as expected.
 * Finally updateAnimojiEntity must restart an avatar's createdAt.
 */
package com.solvera.anymoji.main.repository

import androidx.test.core.app.ApplicationProvider
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.app.ObjectBox
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.model.AnimojiCategory
import com.solvera.anymoji.model.AnimojiCategory.Animoji
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnimojiRepositoryTest {
    @Test
    fun updateKeepsUnchangedDownloadsAndInviteUnlocksAndDropsUnlisted() {
        ApplicationProvider.getApplicationContext<AnymojiApplication>()
        val repository = AnimojiRepository()
        val box = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)
        // single fails when a name is missing or stored twice, so duplicate rows from repeated
        // updates are caught.
        fun byName(name: String) = box.all.single { it.bundleName == name }
        repository.updateLocalAnimojiEntitys(listOf(AnimojiCategory("1", "Avatar", listOf(
            Animoji("cat", "i", "cat.zip", 0, 2), Animoji("dog", "i", "dog.zip", 1, 1), Animoji("fox", "i", "fox.zip", 3, 3),
            Animoji("gone", "i", "gone.zip", 0, 4)))))
        // cat is marked downloaded with a type and createdAt and stays unchanged in the next list,
        // so all three values must survive.
        box.put(byName("cat").apply { localBundlePath = "/b/cat.bundle"; type = 2; createdAt = 5 })
        box.put(byName("dog").apply { lockType = 6 }) // unlocked by invites
        // fox is downloaded, but its zip and lockType change in the second list, so its local path
        // is cleared while createdAt is kept.
        box.put(byName("fox").apply { localBundlePath = "/b/fox.bundle"; createdAt = 5 })

        repository.updateLocalAnimojiEntitys(listOf(AnimojiCategory("2", "Avatar", listOf(
            Animoji("cat", "i", "cat.zip", 0, 2), Animoji("dog", "i", "dog.zip", 1, 1), Animoji("fox", "i", "fox2.zip", 4, 3)))))

        // Only the categories from the latest update remain.
        assertEquals(listOf("2" to "Avatar"), repository.animojiCategories.map { it.categoryId to it.categoryName })
        // The order dog, cat, fox matches the ascending last argument of each Animoji (1, 2, 3),
        // not the order of the list.
        assertEquals(listOf("dog", "cat", "fox"), repository.getAnimojiEntities("2").map { it.bundleName })
        assertEquals(listOf("/b/cat.bundle", "2", "5"), byName("cat").run { listOf(localBundlePath, "$type", "$createdAt") })
        assertEquals(6, byName("dog").lockType)
        byName("fox").run { assertNull(localBundlePath); assertEquals(4, lockType); assertEquals(5L, createdAt) }
        // gone is absent from the second list, so its row is deleted, leaving three.
        assertEquals(3L, box.count())

        val before = System.currentTimeMillis()
        repository.updateAnimojiEntity("cat") // an ad was watched: lockType 3's 24-hour window restarts
        // createdAt becomes the current time, so it is at least the time read before the call.
        assertTrue(byName("cat").createdAt >= before)
    }
}
