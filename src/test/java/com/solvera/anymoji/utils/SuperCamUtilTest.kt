/*
 * Tests SuperCamUtil.downloadAnimojis from the outside. The test registers itself on the EventBus
 * to collect AnimojiChangedEvent bundle names and adds a Logger adapter that captures every
 * message; await then polls those lists while the downloads run elsewhere. The first test loads
 * the StubServer catalogue into AnimojiRepository and downloads the Avatar category. The second
 * serves hand-built zips from a local socket: one with an entry that climbs out of its folder, one
 * cut short and one empty. Results are read back from the ObjectBox AnimojiEntity box and from
 * files under Constants.bundlePath.
 */
package com.solvera.anymoji.utils

import androidx.test.core.app.ApplicationProvider
import com.orhanobut.logger.LogAdapter
import com.orhanobut.logger.Logger
import com.solvera.anymoji.StubServer
import com.solvera.anymoji.animoji.AnimojiChangedEvent
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.app.ObjectBox
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.main.repository.AnimojiRepository
import com.solvera.anymoji.model.AnimojiCategory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SuperCamUtilTest {
    /**
     * Synchronized lists, because events and log calls can arrive on download threads while the
     * test thread reads them.
     */
    private val changed = Collections.synchronizedList(mutableListOf<String>())
    private val logs = Collections.synchronizedList(mutableListOf<String>())
    /**
     * A getter, so every use asks the store for the box afresh instead of keeping one from before
     * setUp.
     */
    private val box get() = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)

    @Subscribe
    fun onChanged(event: AnimojiChangedEvent) {
        changed.add(event.bundleName)
    }

    @Before
    fun setUp() {
        // Asking for the context makes Robolectric build AnymojiApplication before anything else
        // in the test runs.
        ApplicationProvider.getApplicationContext<AnymojiApplication>()
        EventBus.getDefault().register(this)
        Logger.addLogAdapter(object : LogAdapter {
            override fun isLoggable(priority: Int, tag: String?) = true
            override fun log(priority: Int, tag: String?, message: String) { logs.add(message) }
        })
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        // clearLogAdapters drops every adapter, not only the capturing one, so later tests start
        // with none.
        Logger.clearLogAdapters()
    }

    /**
     * Polls up to 300 times with 50 ms sleeps, about 15 s in all. The final check makes a timeout
     * fail as an assertion.
     */
    private fun await(done: () -> Boolean) {
        repeat(300) { if (!done()) Thread.sleep(50) }
        assertTrue(done())
    }

    /**
     * single throws when no entity, or more than one, has that name, so a missing or duplicated
     * row fails here.
     */
    private fun stored(name: String) = box.all.single { it.bundleName == name }

    /** Files under dir that this process still holds open. */
    private fun openFilesUnder(dir: String) = File("/proc/self/fd").listFiles()!!
        .mapNotNull { runCatching { it.canonicalPath }.getOrNull() }.filter { it.startsWith(File(dir).canonicalPath + "/") }

    @Test
    fun downloadUnzipsBundlesStoresFlagsAndPostsChange() {
        StubServer.start()
        // The stub response wraps the list as {"code":n,"data":[...]}. The regex keeps only the
        // data part, and DOT_MATCHES_ALL lets it span line breaks.
        val catalogue: List<AnimojiCategory> = Gson().fromJson(
            Regex("^\\{\"code\":\\d+,\"data\":(.*)}$", RegexOption.DOT_MATCHES_ALL).find(StubServer.get("anymoji/android_api.json"))!!.groupValues[1],
            object : TypeToken<List<AnimojiCategory>>() {}.type)
        AnimojiRepository().updateLocalAnimojiEntitys(catalogue)
        // !! turns a missing Avatar category into an immediate failure.
        val avatars = AnimojiRepository().getAnimojiEntities(AnimojiRepository().getAnimojiCategory("Avatar")!!.categoryId)
        SuperCamUtil().downloadAnimojis(avatars)
        // One change event per entity is expected; the next line compares the names as sets, so
        // order does not matter.
        await { changed.size == avatars.size }
        assertEquals(avatars.map { it.bundleName }.toSet(), changed.toSet())
        val fox = stored("facemoji_fox_Animoji")
        // File(...).path normalises the stored path before comparing, so a doubled separator does
        // not fail the check.
        assertEquals(Constants.bundlePath + "facemoji_fox_Animoji/facemoji_fox_Animoji.bundle", File(fox.localBundlePath!!).path)
        assertTrue(File(fox.localBundlePath!!).isFile)
        assertEquals(listOf(true, false, 2), listOf(fox.multiFace, fox.hasBeauty, fox.type)) // from its json
        assertFalse(stored("facemoji_panda_Animoji").multiFace)
        // Each zip holds several files, and each json is read back: none of them stays open.
        assertEquals(listOf<String>(), openFilesUnder(Constants.bundlePath))
    }

    /** Serves each path with the given Content-Length and body (a body shorter than the length drops the connection). */
    private fun serve(files: Map<String, Pair<Int, ByteArray>>): Int {
        // Port 0 takes any free port, bound to loopback only; that port goes into the test URLs.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) {
                    socket.use {
                        val reader = it.getInputStream().bufferedReader()
                        // The path comes from the request line, so "GET /slip.zip HTTP/1.1" gives
                        // "/slip.zip". The loop below skips headers up to the blank line.
                        val path = reader.readLine().split(" ")[1]
                        while (reader.readLine().isNotEmpty()) Unit
                        // getValue throws for a path not in the map, and that connection then
                        // closes with no response.
                        val (length, body) = files.getValue(path)
                        // Connection: close plus socket.use end each connection after one reply. A
                        // body shorter than Content-Length therefore reaches the client as an
                        // early end of stream.
                        it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: $length\r\nConnection: close\r\n\r\n".toByteArray() + body)
                    }
                }
            }
        }
        return server.localPort
    }

    /**
     * Each pair is an entry name and its text. use closes the zip stream, which writes the zip's
     * directory before toByteArray reads the bytes.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it.first)); zip.write(it.second.toByteArray()) } }
    }.toByteArray()

    @Test
    fun zipSlipEntriesAreSkippedAndTruncatedOrEmptyZipsDiscarded() {
        // The first entry's name points above the target folder; the other two are a normal bundle
        // and its json.
        val slip = zip("../escape.txt" to "x", "slip_Animoji.bundle" to "b", "slip_Animoji.json" to "{\"multiFace\":false,\"type\":3}")
        val full = zip("trunc_Animoji.bundle" to "b".repeat(4000))
        // trunc announces its full size but sends only the first half of its bytes; empty
        // announces 0 bytes and sends none.
        val port = serve(mapOf("/slip.zip" to (slip.size to slip), "/trunc.zip" to (full.size to full.copyOf(full.size / 2)),
            "/empty.zip" to (0 to ByteArray(0))))
        val list = listOf("slip", "trunc", "empty").map { AnimojiEntity(bundleName = "${it}_Animoji", bundleURL = "http://127.0.0.1:$port/$it.zip") }
        box.put(list)
        SuperCamUtil().downloadAnimojis(list)
        // The wait ends once slip alone has posted a change and exactly two messages with the
        // download-failed text have been logged, one each for trunc and empty.
        await { changed == listOf("slip_Animoji") && logs.count { it.contains("资源下载失败") } == 2 }

        assertFalse(File(Constants.bundlePath, "escape.txt").exists())
        val slipped = stored("slip_Animoji")
        assertTrue(File(slipped.localBundlePath!!).isFile)
        // The json sets only multiFace and type, yet hasBeauty is expected to be true.
        assertEquals(listOf(false, true, 3), listOf(slipped.multiFace, slipped.hasBeauty, slipped.type))
        for (name in listOf("trunc", "empty")) {
            assertNull(stored("${name}_Animoji").localBundlePath)
            // No half-written zip may remain in the download folder for a failed bundle.
            assertFalse(File(Constants.bundlePath + "download/$name.zip").exists())
        }
    }
}
