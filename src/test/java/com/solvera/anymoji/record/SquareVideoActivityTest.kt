/*
 * Runs the square-result screen end to end under Robolectric against real mp4 files made by the
 * ffmpeg command-line tool. Their metadata is registered with Robolectric's MediaMetadataRetriever
 * shadow, which answers only from what addMetadata stored. Each test starts the activity on a
 * recorded clip and waits with waitUntil for the background crop to raise mIsClipOk. It then
 * checks the cropped file with ffprobe or raw frame bytes, or taps save, share, full-screen and
 * exit targets. Fake packages installed in the shadow PackageManager decide which share apps
 * exist. Calling describe() again after cropping changes the duration the screen sees for
 * mExternalPath.
 */
package com.solvera.anymoji.record

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.faceunity.utils.Constant
import com.google.android.exoplayer2.ui.PlayerView
import com.solvera.anymoji.R
import com.solvera.anymoji.ResultSettingsTestKit.clearBanners
import com.solvera.anymoji.ResultSettingsTestKit.idle
import com.solvera.anymoji.ResultSettingsTestKit.tap
import com.solvera.anymoji.ResultSettingsTestKit.texts
import com.solvera.anymoji.ResultSettingsTestKit.waitUntil
import com.solvera.anymoji.main.FailedToSnapchatDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SquareVideoActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A new temp folder per test, so files left by one test never satisfy another's existence
     * checks.
     */
    private lateinit var dir: File

    @Before
    fun setUp() {
        clearBanners()
        dir = Files.createTempDirectory("square").toFile()
    }

    /** Makes a real portrait mp4 with ffmpeg ([filter] draws it) and tells Robolectric's retriever its metadata. */
    private fun video(name: String, filter: String = "testsrc=size=360x640:rate=25", seconds: Int = 2): File {
        val file = File(dir, name)
        // lavfi takes the filter graph itself as input, -t cuts it to the given seconds, and
        // yuv420p picks a pixel format common decoders accept.
        ffmpeg("-f", "lavfi", "-i", filter, "-t", "$seconds", "-pix_fmt", "yuv420p", file.path)
        // The duration is seconds*1000, so the default clip reports 2000 ms at 360x640 until
        // describe is called again for the same path.
        describe(file.path, seconds * 1000)
        return file
    }

    /**
     * The share tests call this again on mExternalPath to change the duration the screen reads for
     * the saved copy.
     */
    private fun describe(path: String, durationMs: Int, w: Int = 360, h: Int = 640) {
        addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "$w")
        addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "$h")
        addMetadata(path, METADATA_KEY_DURATION, "$durationMs")
    }

    private fun ffmpeg(vararg args: String): ByteArray {
        // Stdin is closed, existing output is overwritten and only errors are logged; stderr is
        // discarded so it cannot fill a pipe and stall the process.
        val p = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-y", "-loglevel", "error") + args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Stdout is drained before waitFor, so a large raw frame cannot block ffmpeg on a full
        // pipe; a nonzero exit then fails the test.
        val out = p.inputStream.readBytes()
        assertEquals(0, p.waitFor())
        return out
    }

    private fun size(file: String): String {
        // Prints the first video stream's width and height as "w,h", for example "360,360" for the
        // centred crop of a 360x640 clip.
        val p = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0", file).start()
        return String(p.inputStream.readBytes()).trim()
    }

    private fun start(video: File): ActivityController<SquareVideoActivity> =
        Robolectric.buildActivity(SquareVideoActivity::class.java,
            Intent(app, SquareVideoActivity::class.java).putExtra(SquareVideoActivity.VIDEO_PATH, video.path)).setup()

    private fun cropped(c: ActivityController<SquareVideoActivity>): SquareVideoActivity {
        val a = c.get()
        // mIsClipOk is the flag the finished crop sets; if waitUntil gives up before it turns
        // true, the test fails here.
        assertTrue(waitUntil { a.mIsClipOk })
        return a
    }

    private fun install(pkg: String, activity: String? = null) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        if (activity != null) {
            val cn = ComponentName(pkg, activity)
            pm.addActivityIfNotPresent(cn)
            pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("video/*") })
        }
    }

    @Test
    fun cropsPlaysSavesSharesAndOpensFullScreen() {
        install("com.example.messenger", "com.example.messenger.Send")
        val c = start(video("rec.mp4"))
        val a = c.get()
        // The progress view shows while the crop runs and is hidden once mIsClipOk is set.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.square_loading_progress_view).visibility)
        cropped(c)
        assertEquals(View.GONE, a.findViewById<View>(R.id.square_loading_progress_view).visibility)
        // A 360x640 source becomes 360x360, the side being the shorter dimension.
        assertEquals("360,360", size(a.mClipVideoPath!!))
        val player = a.findViewById<PlayerView>(R.id.square_video_play_view).player!!
        assertEquals(Uri.parse(a.mClipVideoPath), player.currentMediaItem!!.playbackProperties!!.uri)
        assertTrue(player.playWhenReady)

        tap(a, R.id.square_video_save)
        // Saving finishes asynchronously, so the file is read only after the saved banner appears.
        assertTrue(waitUntil { texts(a).contains(a.getString(R.string.s_saved)) })
        val saved = File(a.mExternalPath)
        // The saved copy lands in the camera folder with the same length as the cropped clip.
        assertEquals(File(Constant.cameraFilePath).canonicalPath, saved.parentFile.canonicalPath)
        assertEquals(File(a.mClipVideoPath).length(), saved.length())

        tap(a, R.id.square_video_share)
        // Share wraps a SEND intent in a chooser whose stream is a FileProvider content URI for
        // the saved copy rather than a file path.
        val chooser = waitFor(a)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.solvera.anymoji.fileprovider", uri.authority)
        assertEquals(FileProvider.getUriForFile(app, "com.solvera.anymoji.fileprovider", saved), uri)

        // Tapping the small player opens the full-screen screen with the square flag and a path
        // set.
        tap(a, R.id.square_video_play_view)
        val full = shadowOf(a).nextStartedActivity
        assertEquals(FullVideoActivity::class.java.name, full.component!!.className)
        assertTrue(full.getBooleanExtra(FullVideoActivity.SQUARE_VIDEO, false))
        assertNotNull(full.getStringExtra(FullVideoActivity.VIDEO_PATH))
    }

    /**
     * nextStartedActivity removes what it returns, so each poll consumes at most one queued
     * intent.
     */
    private fun waitFor(a: SquareVideoActivity): Intent {
        var started: Intent? = null
        assertTrue(waitUntil { started = shadowOf(a).nextStartedActivity; started != null })
        return started!!
    }

    @Test
    fun sharesSayNotInstalledWithoutTheAppsAndStartWithThem() {
        val a = cropped(start(video("rec.mp4")))
        // Registers a 2000 ms duration on mExternalPath so share paths that query the saved copy
        // get an answer.
        describe(a.mExternalPath, 2000)
        tap(a, R.id.square_share_instagram)
        assertTrue(texts(a).contains("Instagram Not Installed"))
        // The hashtag text reaches the clipboard even when the target app is missing.
        assertEquals("#animoji #anymoji", (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        tap(a, R.id.square_share_snapchat)
        // This share target answers asynchronously, hence waitUntil; the other two banners are
        // checked at once.
        assertTrue(waitUntil { texts(a).contains("Snapchat Not Installed") })
        tap(a, R.id.share_tiktok)
        assertTrue(texts(a).contains("TikTok Not Installed"))
        // None of the missing-app taps started anything.
        assertNull(shadowOf(a).nextStartedActivity)

        // Only the first package gets a SEND-capable activity; the other two exist as bare
        // packages.
        install("com.instagram.android", "com.instagram.share.ADD_TO_STORY")
        install("com.snapchat.android")
        install("com.zhiliaoapp.musically")
        // Clears the not-installed banners so the last assertion sees only what the installed taps
        // raise.
        clearBanners()
        tap(a, R.id.square_share_instagram)
        // This share arrives wrapped in a chooser; the inner intent targets the package and
        // carries a content URI as its data.
        val insta = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.instagram.android", insta.`package`)
        assertEquals("content", insta.data!!.scheme)
        tap(a, R.id.square_share_snapchat)
        val snap = waitFor(a)
        assertEquals("com.snapchat.android", snap.`package`)
        assertEquals("content", snap.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        // Log cleared so only this tap's output counts; that share is judged by its SDK log tag,
        // not by a started activity.
        ShadowLog.clear()
        tap(a, R.id.share_tiktok)
        assertTrue(ShadowLog.getLogsForTag("TikTokOpenApi").isNotEmpty())
        assertFalse(texts(a).any { it.endsWith("Not Installed") })
    }

    @Test
    fun brokenInputSaysUnknownErrorAndBackThenCloses() {
        // The metadata makes the text file look like a 2-second clip, so the crop must end in the
        // unknown-error banner with mIsClipOk still false.
        val broken = File(dir, "broken.mp4").apply { writeText("not a video") }
        describe(broken.path, 2000)
        val a = start(broken).get()
        assertTrue(waitUntil { texts(a).contains("Unknown error.") })
        assertFalse(a.mIsClipOk)
        // Back after a failed crop still finishes the screen.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun cropKeepsTheCentredSquare() {
        // red 140-row bands above and below a green 360x360 middle: a centred crop keeps only green
        val a = cropped(start(video("bands.mp4", "color=c=red:size=360x640:rate=25,drawbox=y=140:w=360:h=360:color=lime:t=fill")))
        // Decodes the first frame of the crop to packed RGB, 3 bytes per pixel, written to stdout.
        val rgb = ffmpeg("-i", a.mClipVideoPath!!, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-")
        // 360*360*3 = 388800 bytes proves a 360x360 frame.
        assertEquals(360 * 360 * 3, rgb.size)
        for (row in listOf(2, 180, 357)) {
            // Offset of column 180 in the given row; for row 2 it is (2*360+180)*3 = 2700. The
            // centred crop drops (640-360)/2 = 140 rows from the top, so crop row 2 is source row
            // 142, just inside the green box that starts at y=140.
            val i = (row * 360 + 180) * 3
            // Bytes are signed in Kotlin, so masking with 0xff restores 0..255.
            val (r, g) = (rgb[i].toInt() and 0xff) to (rgb[i + 1].toInt() and 0xff)
            // Loose bounds allow for colour loss from yuv420p encoding; a red band kept at the top
            // or bottom would fail row 2 or 357.
            assertTrue("row $row is r=$r g=$g", g > 200 && r < 60)
        }
    }

    @Test
    fun snapchatTakesClipsUpTo15SecondsAndLongerOnesGetTheDialog() {
        install("com.snapchat.android")
        val a = cropped(start(video("rec.mp4")))
        // 15000 ms is the boundary: exactly 15 s still launches the share, while 15001 shows the
        // dialog and starts nothing.
        describe(a.mExternalPath, 15000)
        tap(a, R.id.square_share_snapchat)
        assertEquals("com.snapchat.android", waitFor(a).`package`)
        describe(a.mExternalPath, 15001)
        tap(a, R.id.square_share_snapchat)
        assertTrue(waitUntil { a.supportFragmentManager.findFragmentByTag("FailedToSnapchatDialogFragment") is FailedToSnapchatDialogFragment })
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun leavingByCameraOrCloseDeletesUnsavedFilesAndKeepsSavedOnes() {
        val rec = video("rec.mp4")
        val a = cropped(start(rec))
        // Leaving by the camera button without saving removes both the source recording and the
        // file at mExternalPath.
        tap(a, R.id.square_result_camera_view)
        assertTrue(waitUntil { a.isFinishing })
        assertFalse(rec.exists())
        assertFalse(File(a.mExternalPath).exists())

        val closed = start(video("rec1.mp4")) // the close button leaves no empty file in the camera folder either
        tap(cropped(closed), R.id.square_video_close)
        // The file is checked only after destroy, so cleanup that runs anywhere up to onDestroy
        // counts.
        closed.pause().stop().destroy()
        assertFalse(File(closed.get().mExternalPath).exists())

        val rec2 = video("rec2.mp4")
        val saved = start(rec2)
        val b = cropped(saved)
        tap(b, R.id.square_video_save)
        assertTrue(waitUntil { texts(b).contains(b.getString(R.string.s_saved)) })
        tap(b, R.id.square_result_camera_view)
        assertTrue(waitUntil { b.isFinishing })
        // Once saved, leaving keeps the source recording, and after destroy the saved copy still
        // matches the crop's length.
        assertTrue(rec2.exists())
        saved.pause().stop().destroy()
        assertEquals(File(b.mClipVideoPath).length(), File(b.mExternalPath).length())
    }
}
