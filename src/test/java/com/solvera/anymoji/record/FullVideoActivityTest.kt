/*
 * Drives the two result screens of the record package under Robolectric. Each test builds the
 * activity from an explicit Intent and runs setup() so its views and player exist, then inspects
 * the view tree and taps the close target. The video test passes the path and the square flag as
 * extras and reads the player back from the PlayerView. The photo test first writes a real JPEG to
 * a temp folder so the screen has a decodable file to load.
 */
package com.solvera.anymoji.record

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.solvera.anymoji.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class FullVideoActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun playsTheGivenSquareVideoWholeAndTapCloses() {
        val path = "/sdcard/DCIM/Camera/clip.mp4"
        // setup() drives create, start and resume, so the media item is already set and playback
        // requested by the time the view is looked up.
        val a = Robolectric.buildActivity(FullVideoActivity::class.java, Intent(app, FullVideoActivity::class.java)
            .putExtra(FullVideoActivity.VIDEO_PATH, path).putExtra(FullVideoActivity.SQUARE_VIDEO, true)).setup().get()
        val view = a.findViewById<PlayerView>(R.id.full_video_play_view)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.resizeMode)
        // The path is never opened here; only the URI handed to the player's media item is
        // compared.
        assertEquals(Uri.parse(path), view.player!!.currentMediaItem!!.playbackProperties!!.uri)
        assertTrue(view.player!!.playWhenReady)
        // A tap on the player view itself is what finishes the screen.
        view.performClick()
        assertTrue(a.isFinishing)
    }

    /** ResultActivity (the photo result) shares this file: it is the other result screen of the record package. */
    @Test
    fun resultActivityShowsThePhotoFromItsPath() {
        val photo = File(Files.createTempDirectory("photo").toFile(), "p.jpg")
        // Encoding a 120x80 bitmap lets the decoded size checked below match only if the screen
        // read this very file.
        photo.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val a = Robolectric.buildActivity(ResultActivity::class.java, Intent(app, ResultActivity::class.java)
            .putExtra(SquareVideoActivity.VIDEO_PATH, photo.path)).setup().get()
        val shown = (a.findViewById<ImageView>(R.id.result_image_view).drawable as BitmapDrawable).bitmap
        assertEquals(120, shown.width)
        assertEquals(80, shown.height)
        a.findViewById<View>(R.id.result_close_view).performClick()
        assertTrue(a.isFinishing)
    }
}
