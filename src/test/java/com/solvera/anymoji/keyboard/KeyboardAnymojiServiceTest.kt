/*
 * Runs the keyboard input method service after one launch of the app has prepared its data, and
 * checks the avatar grid, the record-and-crop flow, and the crop step on its own. open() does the
 * launch, waits for the copied-data flag, creates the service and attaches its window the way a
 * shown keyboard is attached. Real video comes from an ffmpeg process on the machine running the
 * tests, and the retriever is given matching metadata by hand. The service controller is kept so
 * the service can be destroyed after each test.
 */
package com.solvera.anymoji.keyboard

import android.app.Application
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.exoplayer2.ui.PlayerView
import com.solvera.anymoji.R
import com.solvera.anymoji.StubServer
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.launch.LaunchActivity
import com.solvera.anymoji.utils.KeyValueUtil
import io.reactivex.Observable
import me.drakeet.multitype.MultiTypeAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyboardAnymojiServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var controller: ServiceController<KeyboardAnymojiService>? = null

    @After
    fun close() { controller?.destroy() }

    /**
     * Advances the looper 50 ms at a time and checks until() after each step, sleeping 10 ms of
     * real time in between; 1000 ms gives 20 steps. Returns whether until() held, with one final
     * check after the last step.
     */
    private fun idle(ms: Long = 1000, until: () -> Boolean = { false }): Boolean {
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return true
            Thread.sleep(10)
        }
        return until()
    }

    /** The app was launched once (the keyboard is set up from it); then the system creates the keyboard and shows it. */
    private fun open(): KeyboardAnymojiService {
        StubServer.start()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idle(5000) { KeyValueUtil.getBoolean("is_data_copied") }
        // Drains the activities the launch started, leaving the queue empty.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // Only create() runs here; the input view is then built and shown by hand.
        controller = Robolectric.buildService(KeyboardAnymojiService::class.java).create()
        val service = controller!!.get()
        // As showWindow does: the input view goes into the IME window's input frame, which is shown; the window
        // (as wide as the screen, as tall as its content) is attached.
        val view = service.onCreateInputView()
        service.setInputView(view)
        (view.parent as View).visibility = View.VISIBLE
        app.getSystemService(WindowManager::class.java).addView(service.window.window!!.decorView,
            WindowManager.LayoutParams(-1, -2, WindowManager.LayoutParams.TYPE_APPLICATION, 0, 0))
        service.onStartInputView(EditorInfo(), false)
        return service
    }

    /**
     * Bundle names of the grid in adapter order; every item is cast to AnimojiEntity.
     */
    private fun names(s: KeyboardAnymojiService) =
        (s.mView!!.findViewById<RecyclerView>(R.id.keyboard_animoji_recyclerview).adapter as MultiTypeAdapter).items.map { (it as AnimojiEntity).bundleName }

    private fun ffmpeg(vararg args: String): ByteArray {
        // Log output is discarded. Stdout is read fully before waitFor so a large output cannot
        // stall the process, and a non-zero exit fails the test.
        val p = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-y", "-loglevel", "error") + args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.readBytes()
        assertEquals(0, p.waitFor())
        return out
    }

    /** What the encoder writes on a device: a portrait mp4 at [file], described to Robolectric's retriever. */
    private fun recording(file: File, filter: String = "testsrc=size=360x640:rate=25") {
        // One second of frames from an ffmpeg filter source, as yuv420p in mp4. The metadata lines
        // then report 360 by 640 and 1000 ms, matching the default filter.
        ffmpeg("-f", "lavfi", "-i", filter, "-t", "1", "-pix_fmt", "yuv420p", "-f", "mp4", file.path)
        addMetadata(file.path, METADATA_KEY_VIDEO_WIDTH, "360")
        addMetadata(file.path, METADATA_KEY_VIDEO_HEIGHT, "640")
        addMetadata(file.path, METADATA_KEY_DURATION, "1000")
    }

    /**
     * One touch at (10, 10) with the current uptime as event time and 0 as down time.
     */
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    @Test
    fun showsAvatarGridFromObjectBoxAndMarksTheChosenOne() {
        val s = open()
        assertTrue(idle(8000) { names(s).size == 6 })
        // the two bundled avatars, then the server's Avatar category as stored in ObjectBox
        assertEquals(listOf("facemoji_cow_Animoji", "facemoji_hedgehog_Animoji", "facemoji_cat_Animoji",
            "facemoji_dog_Animoji", "facemoji_panda_Animoji", "facemoji_fox_Animoji"), names(s))
        val view = s.mView!!
        // 300 dp in pixels, so 300 at density 1.0 or 600 at 2.0.
        assertEquals((300 * view.resources.displayMetrics.density).toInt(), view.height) // a keyboard, not the whole screen
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.keyboard_camera_layout).visibility)
        val grid = view.findViewById<RecyclerView>(R.id.keyboard_animoji_recyclerview)
        // At least five rows have been laid out in the attached window.
        assertTrue(grid.childCount >= 5)

        // Fresco cannot decode thumbnails here (no native imagepipeline), so the grid's click target is called,
        // once the cat's bundle has downloaded (a row without one can't be chosen)
        fun cat() = (grid.adapter as MultiTypeAdapter).items[2] as AnimojiEntity
        // Index 2 is the cat, after the two bundled avatars.
        assertTrue(idle(8000) { cat().localBundlePath != null })
        s.onAnimojiClick(cat())
        assertEquals("facemoji_cat_Animoji", AnymojiApplication.keyboardSelectedBundleName)
    }

    @Test
    fun recordPressAndReleaseCropsTheClipAndShowsIt() {
        val s = open()
        val btn = s.mKeyboardRecordBtn
        // The press with 400 ms of looper time starts the recording, and the real 1.1 s sleep lets
        // the encoder threads run past one second before release.
        touch(btn, MotionEvent.ACTION_DOWN); idle(400)
        assertTrue(s.mOutFile.exists()) // the muxer has started the recording
        Thread.sleep(1100)
        idle(100)
        touch(btn, MotionEvent.ACTION_UP)
        // the encoders stop on their own threads and then post the result view; on a device the muxer leaves the
        // recording in mOutFile (here Robolectric's codec leaves it empty), so the recording is put there first
        repeat(100) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(50) }
        recording(s.mOutFile)
        val player = s.mView!!.findViewById<PlayerView>(R.id.keyboard_player_view)
        assertTrue(idle(15000) { player.player != null })
        assertEquals(View.VISIBLE, s.mView!!.findViewById<View>(R.id.keyboard_result_layout).visibility)
        assertEquals(View.GONE, s.mView!!.findViewById<View>(R.id.keyboard_loading_view).visibility)
        // The player plays the cropped clip, not the raw recording, and that clip file is
        // non-empty.
        assertEquals(Uri.fromFile(File(s.mClipVideoPath!!)), player.player!!.currentMediaItem!!.playbackProperties!!.uri)
        assertTrue(File(s.mClipVideoPath!!).length() > 0)
    }

    @Test
    fun cropCommandCutsTheCentredSquareAndReportsFailure() {
        val s = open()
        // red frame with a lime square in the middle (y 140..500): only a centred 360x360 crop is all lime
        recording(s.mOutFile, "color=c=red:size=360x640:rate=25,drawbox=y=140:w=360:h=360:color=lime:t=fill")
        // The subscriber emits the clip path on success, and blockingFirst runs the crop on this
        // thread.
        assertEquals(s.mClipVideoPath, Observable.create(ClipVideoSubscriber(s)).blockingFirst())
        // Decodes the clip's first frame to raw RGB, three bytes per pixel.
        val rgb = ffmpeg("-i", s.mClipVideoPath!!, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-")
        // 360 x 360 x 3 = 388800 bytes, so the crop is square at the full 360 width.
        assertEquals(360 * 360 * 3, rgb.size)
        // Every 37th pixel is sampled, and each needs red under 60 and green over 200, so no red
        // from outside the square made it in.
        for (i in rgb.indices step 3 * 37) assertTrue(rgb[i].toInt() and 0xFF < 60 && rgb[i + 1].toInt() and 0xFF > 200)

        // Bytes that are not a video make the crop fail. materialize turns that error into a
        // notification, so it is checked instead of thrown.
        s.mOutFile.writeText("not a video")
        val error = Observable.create(ClipVideoSubscriber(s)).materialize().blockingFirst().error
        assertTrue(error is IllegalArgumentException)
    }
}
