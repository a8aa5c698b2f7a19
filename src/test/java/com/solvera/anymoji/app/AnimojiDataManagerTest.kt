/*
 * Checks when the catalogue loader fetches from the stub server and what it stores: categories and
 * animojis go into ObjectBox, and the server's version goes into key-value storage. Each test
 * first resets the stored version to 0, so a fetch is due unless the test changes that. The loader
 * must skip the fetch when offline, and also when the stored version already equals the server's.
 */
package com.solvera.anymoji.app

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solvera.anymoji.StubServer
import com.solvera.anymoji.entity.AnimojiCategoryEntity
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.launch.LaunchActivity
import com.solvera.anymoji.utils.KeyValueUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnimojiDataManagerTest {
    /**
     * Getters rather than cached boxes, so each access uses the box store as it is at that moment.
     */
    private val categories get() = ObjectBox.boxStore.boxFor(AnimojiCategoryEntity::class.java)
    private val animojis get() = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)
    /**
     * Read from the stub's version file instead of hard-coded, so "version": 7 there gives 7 here.
     */
    private val serverVersion by lazy {
        Regex("\"version\"\\s*:\\s*(\\d+)").find(StubServer.get("anymoji/android_version.json"))!!.groupValues[1].toInt()
    }

    @Before
    fun setUp() {
        StubServer.start()
        ApplicationProvider.getApplicationContext<AnymojiApplication>()
        KeyValueUtil.put("new_last_update_version", 0) // KeyValueUtil keeps one SharedPreferences per JVM
    }

    /** Idles the main looper for up to [ms], stopping early once [done] holds. */
    private fun idleUntil(ms: Long = 5000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
    }

    @Test
    fun launchWithConnectionStoresCatalogueAndVersion() {
        KeyValueUtil.put("appsflyerid", null as String?) // a first start: the launcher stores it after the load starts
        Robolectric.buildActivity(LaunchActivity::class.java).create()
        idleUntil { KeyValueUtil.getInt("new_last_update_version") == serverVersion }
        assertEquals(serverVersion, KeyValueUtil.getInt("new_last_update_version"))
        // The stub catalogue gives three categories in this order and nine animojis. The fox keeps
        // its server fields and has no local bundle yet.
        assertEquals(listOf("Avatar", "AnimojiBg", "LivePhoto"), categories.all.map { it.categoryName })
        assertEquals(9, animojis.count())
        val fox = animojis.all.single { it.bundleName == "facemoji_fox_Animoji" }
        assertEquals(listOf("1", "bundles/facemoji_fox_Animoji.zip", "4"), listOf(fox.categoryId, fox.bundleURL, "${fox.lockType}"))
        assertEquals(null, fox.localBundlePath)
    }

    @Test
    fun noFetchOfflineOrWhileVersionUnchanged() {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        // With no active network, the launch must not fetch, and no categories appear within 1.5
        // s.
        shadowOf(cm).setActiveNetworkInfo(null)
        Robolectric.buildActivity(LaunchActivity::class.java).create()
        idleUntil(1500)
        assertEquals(0L, categories.count())

        // The stored version now equals the server's, and the network is still absent, so this
        // direct loadData call must store nothing either.
        KeyValueUtil.put("new_last_update_version", serverVersion)
        AnimojiDataManager.loadData()
        idleUntil(1500)
        assertEquals(0L, categories.count())
        assertTrue(animojis.isEmpty)
    }
}
