/*
 * Plays a bundled video on a loop and offers two actions: closing the screen, and sending an image
 * with invite text to a messaging app. onCreate reads the optional FROM extra, wires both buttons
 * and starts the single player, which the lifecycle callbacks then pause, resume and release.
 * mFrom decides where closing leads: with no extra the activity just finishes, otherwise it opens
 * MainActivity first. Sharing first copies the bundled filter assets into Constant.FILTER_PATH,
 * because the shared image is read from there.
 */
package com.solvera.anymoji.keyboard

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.faceunity.utils.Constant
import com.faceunity.utils.FileUtils
import com.githang.statusbar.StatusBarCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.main.MainActivity
import com.solvera.anymoji.utils.DevUtil
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.FlurryUtil
import com.solvera.anymoji.utils.ToastUtil
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_keyboard_done.*

import java.io.File

class KeyboardDoneActivity : AppCompatActivity() {

    /**
     * Assigned in initPlayerView from onCreate, so onResume, onPause and onDestroy can rely on it
     * being set.
     */
    private lateinit var mExoPlayer: ExoPlayer

    /**
     * Holds the FROM extra, or null when the launching intent has none.
     */
    private var mFrom: String? = null

    companion object {

        /**
         * Intent extra key; getFROM exposes it so callers can set the extra that mFrom reads.
         */
        private var FROM = "FROM"

        fun getFROM(): String {
            return FROM
        }
    }

    /**
     * Set once the player reports STATE_ENDED while playWhenReady is true; onResume then restarts
     * from position 0.
     */
    private var mIsPlayed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keyboard_done)
        StatusBarCompat.setStatusBarColor(this, Color.parseColor("#FFFFFF"))
        mFrom = intent.getStringExtra(FROM)

        keyboard_done_close.setOnClickListener {
            // The click is handled only when FastClickUtil.isNotFastClick() returns true.
            if (FastClickUtil.isNotFastClick()) {
                // Launched with a FROM extra, this starts MainActivity and then finishes; launched
                // without one, it only finishes.
                if (null == mFrom) finish() else {
                    var intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
        keyboard_done_tell_friend_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) shareToMessage()
        }
        initPlayerView(R.raw.subscribe_video)
    }


    // Copies the bundled "filter" assets into Constant.FILTER_PATH, replacing existing files.
    private fun copyFilterImage() {
        // list() may return null, which run skips; an empty array copies nothing.
        val list = AnymojiApplication.instance.assets.list("filter")
        list?.run {
            if (isNotEmpty()) {
                for (pathName in this) {
                    val file = File(Constant.FILTER_PATH + pathName)
                    // With no parent folder, the folders and an empty file are created; otherwise
                    // any old file is deleted and recreated, so the copy starts from an empty
                    // file.
                    if (!file.parentFile.exists()) {
                        file.parentFile.mkdirs()
                        file.createNewFile()
                    } else {
                        if (file.exists()) {
                            file.delete()
                        }
                        file.createNewFile()
                    }
                    // Each asset is opened under "filter/" and written into the matching file.
                    FileUtils.copyFile(AnymojiApplication.instance.assets.open("filter/$pathName"), file)
                }
            }
        }
    }

    private fun shareToMessage() {
        // The copy runs first so the image at FILTER_PATH + "message.png" is rewritten from assets
        // before the URI to it is built.
        copyFilterImage()
        // A null package means there is no target app, so only a failure toast is shown.
        if (null == DevUtil.mesagePackage) {
            ToastUtil.showFailToast(this, "Message Not Installed")
        } else {
            // From API 24 on, file:// URIs can't be shared, so a FileProvider content URI is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                var intent = Intent(Intent.ACTION_SEND)
                // Grants the receiving app read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority must match a FileProvider the app declares.
                var contentUri = FileProvider.getUriForFile(AnymojiApplication.instance, "com.solvera.anymoji.fileprovider", File(Constant.FILTER_PATH + "message.png"))
                intent.type = "image/png"
                // The SMS body is R.string.s_sms formatted with the invite link as its argument.
                intent.putExtra("sms_body", String.format(resources.getString(R.string.s_sms), "https://invite.example/app"))
                intent.putExtra(Intent.EXTRA_STREAM, contentUri)
                // Setting the package limits the send to that app; the chooser is still shown.
                intent.`package` = DevUtil.mesagePackage
                // resolveActivity returns null when no activity accepts this send, so a toast is
                // shown instead of calling startActivity.
                if (intent.resolveActivity(packageManager) != null) {
                    FlurryUtil.logTellFriend()
                    startActivity(Intent.createChooser(intent, resources.getString(R.string.share)))
                } else {
                    ToastUtil.showFailToast(this, "Message Not Installed")
                }
            } else {
                // Below API 24 a plain file URI is used and no read grant flag is added.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(Constant.FILTER_PATH + "message.png")))
                    type = "image/png"
                    putExtra("sms_body", String.format(resources.getString(R.string.s_sms), "https://invite.example/app"))
                    `package` = DevUtil.mesagePackage
                }
                if (intent.resolveActivity(packageManager) != null) {
                    FlurryUtil.logTellFriend()
                    startActivity(Intent.createChooser(intent, resources.getString(R.string.share)))
                } else {
                    ToastUtil.showFailToast(this, "Message Not Installed")
                }
            }
        }
    }

    private fun initPlayerView(name: Int) {
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(this)
        keyboard_done_player_view.player = mExoPlayer
        // Builds a raw resource URI from the resource id.
        val dataSpec = DataSpec(RawResourceDataSource.buildRawResourceUri(name))
        val rawResourceDataSource = RawResourceDataSource(this)
        // The raw data source only knows its uri after open(). That uri feeds the media source
        // below, and the source is closed once it has been read.
        rawResourceDataSource.open(dataSpec)
        val dataSourceFactory = DefaultDataSourceFactory(
                this,
                Util.getUserAgent(this, "celebritycam")
        )
        val extractorsFactory = ExtractorMediaSource.Factory(dataSourceFactory)
        val videoSource =
                extractorsFactory.createMediaSource(
                        Uri.parse(rawResourceDataSource.uri.toString())
                )
        rawResourceDataSource.close()
        // Wrapping the source in LoopingMediaSource makes the clip repeat indefinitely.
        var inputsSource = LoopingMediaSource(videoSource)
        mExoPlayer.prepare(inputsSource)
        mExoPlayer.playWhenReady = true
        mExoPlayer.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // An ended state only counts when the player was set to play.
                if (playWhenReady && playbackState == Player.STATE_ENDED) {
                    mIsPlayed = true
                }
                super.onPlayerStateChanged(playWhenReady, playbackState)
                Logger.d("playWhenReady=$playWhenReady playbackState=$playbackState")
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if (mIsPlayed) {
            // Seeks back to the start of the clip before playing again.
            mExoPlayer.seekTo(0)
            mExoPlayer.playWhenReady = true
        }
        // Playback resumes whether or not the clip had ended.
        mExoPlayer.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        if (mIsPlayed) {
            mExoPlayer.playWhenReady = false
        }
        // Pausing keeps the current position for onResume.
        mExoPlayer.playWhenReady = false
    }

    override fun onDestroy() {
        // Frees the player's resources; it cannot be used after this.
        mExoPlayer.release()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Routes the same way as the close button, but without the fast-click check.
        if (null == mFrom) finish() else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
