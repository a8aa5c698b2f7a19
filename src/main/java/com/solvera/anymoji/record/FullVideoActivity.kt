/*
 * Builds one ExoPlayer per activity instance, binds it to the PlayerView and loops the file named
 * by VIDEO_PATH; SQUARE_VIDEO picks the scale mode. Playback follows the lifecycle through
 * playWhenReady, and the player is released in onDestroy.
 */
package com.solvera.anymoji.record

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.solvera.anymoji.R

/**
 * Plays a recording full screen in a loop; a tap anywhere or the close button goes back.
 */
class FullVideoActivity : AppCompatActivity() {

    private lateinit var mExoPlayer: ExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is set on the window before the content view exists, so the screen stays on for
        // the whole playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_video)
        val playerView = findViewById<PlayerView>(R.id.full_video_play_view)
        // A square result is shown whole; otherwise the video fills the screen.
        playerView.resizeMode = if (intent.getBooleanExtra(SQUARE_VIDEO, false))
            AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(this)
        playerView.player = mExoPlayer
        val path = intent.getStringExtra(VIDEO_PATH)
        // Without a path the player is never prepared and the view shows no video.
        if (path != null) {
            val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "anymoji"))
            val videoSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(path))
            mExoPlayer.playWhenReady = true
            // LoopingMediaSource repeats the clip indefinitely, and playback starts as soon as the
            // player is ready.
            mExoPlayer.prepare(LoopingMediaSource(videoSource))
        }
        val close = View.OnClickListener { finish() }
        playerView.setOnClickListener(close)
        findViewById<View>(R.id.full_video_close).setOnClickListener(close)
    }

    override fun onResume() {
        super.onResume()
        mExoPlayer.playWhenReady = true
    }

    /**
     * Pausing through playWhenReady keeps the loaded media, so onResume continues from the same
     * position without preparing again.
     */
    override fun onPause() {
        super.onPause()
        mExoPlayer.playWhenReady = false
    }

    override fun finish() {
        super.finish()
        // The scale transition must be set right after finish to replace the default exit
        // animation.
        overridePendingTransition(R.anim.scale_in, R.anim.scale_out)
    }

    override fun onDestroy() {
        // Frees the player and its decoders; it must not be used after this.
        mExoPlayer.release()
        super.onDestroy()
    }

    companion object {
        const val VIDEO_PATH = "com.nixi.anymoji.main.VIDEO_PATH"
        const val SQUARE_VIDEO = "com.nixi.anymoji.record.SQUARE_VIDEO"
    }
}
