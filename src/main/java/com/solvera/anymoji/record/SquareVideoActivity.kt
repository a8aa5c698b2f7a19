/*
 * Shows the result of a recording: it crops the recorded video to a centered square with an
 * ffmpeg-style command through EpEditor, plays the cropped clip in a loop, and lets the user save
 * or share it. onCreate reserves an empty public output file, prepares a private clip file, starts
 * the crop in the background and wires up the buttons. The crop result sets mIsClipOk and
 * mCanBack, which gate saving, Snapchat and generic sharing, and the back key. Saving, Snapchat
 * and generic sharing copy the private clip into the public file on an IO thread before using it,
 * while the TikTok and Instagram shares send the uncropped recording. onDestroy frees the player
 * and removes the public file unless saveVideo succeeded.
 */
package com.solvera.anymoji.record

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider

import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory
import com.faceunity.FURenderer
import com.faceunity.utils.Constant
import com.faceunity.utils.FileUtils
import com.faceunity.utils.MiscUtil
import com.githang.statusbar.StatusBarCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.main.FailedToSnapchatDialogFragment
import com.solvera.anymoji.main.SnapchatShareDelegate
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.FlurryUtil
import com.solvera.anymoji.utils.Toast2Util
import com.solvera.anymoji.utils.ToastUtil
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import VideoHandle.EpEditor
import VideoHandle.OnEditorListener

/**
 * Implements IApiEventHandler to receive callbacks from the TikTok open SDK; onErrorIntent answers
 * with a long toast, and onReq does nothing.
 */
class SquareVideoActivity : AppCompatActivity(), IApiEventHandler {

    override fun onResp(resp: BaseResp?) {
        TODO("not implemented")
    }

    override fun onErrorIntent(intent: Intent?) {
        Toast.makeText(this, "Intent Error", Toast.LENGTH_LONG).show()
    }

    override fun onReq(req: BaseReq?) {
    }

    /**
     * Set only after saveVideo's copy succeeds; while it is false, deleteTempVideo and onDestroy
     * delete the public output file.
     */
    private var mIsSaved = false
    /**
     * Last playback position in ms, sampled on each tick of the progress loop.
     */
    private var mCurrentPosition: Long = 0
    /**
     * Private cropped clip at filesDir/clip.mp4, set by initClipVideoPath before clipVideo writes
     * to it; every copy to mExternalPath starts from this file.
     */
    var mClipVideoPath: String? = null
    /**
     * Uncropped recording passed in the VIDEO_PATH extra; it is the crop input and the file sent
     * to TikTok, Instagram and FullVideoActivity.
     */
    var mVideoPath: String? = null
    /**
     * Public output file under Constant.cameraFilePath, named anymoji_ plus the current date; it
     * is created empty in onCreate and filled by copies from the clip.
     */
    lateinit var mExternalPath: String
    lateinit var mExoPlayer: ExoPlayer
    private lateinit var mHandler: Handler
    /**
     * Delay between progress ticks in ms; 41 ms gives about 24 updates per second.
     */
    private val TIME: Long = 41
    /**
     * True once the crop has succeeded; save, Snapchat and system share do nothing before then.
     */
    var mIsClipOk = false
    /**
     * Holds the crop subscription so that onDestroy can clear it.
     */
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Stays false until the crop finishes, whether it succeeds or fails, so back presses are
     * ignored while the clip is being produced.
     */
    private var mCanBack = false

    private var mNeedShowAiError = false

    /**
     * Progress loop: each message 0 that arrives while the player wants to play updates the bar
     * and schedules the next tick TIME ms later. Once playWhenReady is false, the loop stops
     * because nothing is rescheduled; onPause also drops any pending messages.
     */
    private val mVideoCallback = object : Handler.Callback {
        override fun handleMessage(msg: Message?): Boolean {
            if (msg?.what == 0 && mExoPlayer.playWhenReady) {
                val time = mExoPlayer.currentPosition
                val duration = mExoPlayer.duration

                // Gives a percent from 0 to 100 using integer math; for example, position 3000 ms
                // of 12000 ms gives 3000*100/12000 = 25.
                val percent = time * 100 / duration
                findViewById<ProgressBar>(R.id.square_video_progress_view).progress = percent.toInt()
                mCurrentPosition = mExoPlayer.currentPosition
                mHandler.sendEmptyMessageDelayed(0, TIME)
            }
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps the screen on while this screen is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_square_result)
        StatusBarCompat.setStatusBarColor(this, Color.parseColor("#FFFFFF"))
        mVideoPath = intent.getStringExtra(VIDEO_PATH)
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(this)
        // A fresh empty target is made each time: missing parent folders are created, and any file
        // left at the same path is deleted first.
        mExternalPath = File(Constant.cameraFilePath, "anymoji_" + MiscUtil.getCurrentDate() + ".mp4").absolutePath
        val targetFile = File(mExternalPath)
        if (!targetFile.parentFile.exists()) {
            targetFile.parentFile.mkdirs()
            targetFile.createNewFile()
        } else {
            if (targetFile.exists()) {
                targetFile.delete()
                targetFile.createNewFile()
            } else {
                targetFile.createNewFile()
            }
        }
        // The clip path must be reset before clipVideo starts, because the crop command writes to
        // it.
        initClipVideoPath()
        clipVideo()
        // Both bars are shown at once; whichever way the crop ends, the loading bar is hidden
        // again.
        findViewById<ProgressBar>(R.id.square_loading_progress_view).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.square_video_progress_view).visibility = View.VISIBLE
        // Logs the selected resources and the recording mode, single or double, through
        // FlurryUtil.
        if (AnymojiApplication.selectedSingleBundleName != null) {
            AnymojiApplication.selectedSingleBundleName?.let { FlurryUtil.logAnymojiResourceUse(it) }
        }
        if(AnymojiApplication.selectedBackgroundName!=null){
            AnymojiApplication.selectedBackgroundName?.let { FlurryUtil.logBackgroundResourceUse(it) }
        }
        FlurryUtil.logRecord(if (AnymojiApplication.mMode == FURenderer.Mode.SINGLE) FlurryUtil.VALUE_SINGLE else FlurryUtil.VALUE_DOUBLE, FlurryUtil.VALUE_APP)
        // FastClickUtil.isNotFastClick guards each button against repeated taps.
        findViewById<AppCompatImageButton>(R.id.square_video_close).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                finish()
            }
        }
        // Created on the main looper so that progress ticks can touch views. Ticks begin only
        // after the crop result reaches the main thread, which happens after onCreate returns, so
        // the handler exists by then.
        mHandler = Handler(Looper.getMainLooper(), mVideoCallback)
        // Save works only after the crop has succeeded; saveVideo copies the clip to the public
        // file.
        findViewById<AppCompatTextView>(R.id.square_video_save).setOnClickListener {
            if (FastClickUtil.isNotFastClick() && mIsClipOk) {
                FlurryUtil.logShare(FlurryUtil.VALUE_SAVE)
                saveVideo()
            }
        }
        // The camera button leaves this screen once deleteTempVideo has removed the files.
        findViewById<AppCompatImageView>(R.id.square_result_camera_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                deleteTempVideo()
            }
        }
        // Snapchat share: the clip is first copied to the public file on an IO thread, and then
        // its length decides on the main thread which path to take.
        findViewById<AppCompatTextView>(R.id.square_share_snapchat).setOnClickListener {
            if (FastClickUtil.isNotFastClick() && mIsClipOk) {
                FlurryUtil.logShare(FlurryUtil.VALUE_SNAPCHAT)
                Observable.fromCallable {
                    FileUtils.copyFile(File(mClipVideoPath), File(mExternalPath))
                }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Logger.d("复制视频到$mExternalPath 成功")
                        val videoDuration = getVideoDuration(mExternalPath)
                        Logger.d("分享到snapchat的视频时长为:$videoDuration")
                        // Duration is in ms. Anything longer than 15000 ms opens
                        // FailedToSnapchatDialogFragment with the public file path instead of
                        // sharing; for example, a 16000 ms clip takes this branch, while a 12000
                        // ms clip goes to shareToSnapChat.
                        if (videoDuration > 15000) {
                            // The public file is written again from the clip before the dialog
                            // receives its path.
                            if (!File(mExternalPath).exists()) {
                                FileUtils.copyFile(File(mClipVideoPath), File(mExternalPath))
                            } else {
                                File(mExternalPath).delete()
                                FileUtils.copyFile(File(mClipVideoPath), File(mExternalPath))
                            }
                            FailedToSnapchatDialogFragment(mExternalPath).show(
                                    supportFragmentManager, "FailedToSnapchatDialogFragment")
                        } else {
                            shareToSnapChat()
                        }

                    }, {
                        it.printStackTrace()
                        Logger.d("复制视频到$mExternalPath 失败")
                    })
            }
        }
        // The Instagram share does not wait for the crop; it sends the uncropped recording after
        // putting the hashtag text on the clipboard.
        findViewById<AppCompatTextView>(R.id.square_share_instagram).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                FlurryUtil.logShare(FlurryUtil.VALUE_INSTAGRAM)
                copyKeyword()
                shareVideoToInstagram()
            }
        }
        // Generic share copies the clip to the public file first; systemShare then checks
        // mIsClipOk itself.
        findViewById<AppCompatTextView>(R.id.square_video_share).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                FlurryUtil.logShare(FlurryUtil.VALUE_MORE)
                Observable.fromCallable {
                    FileUtils.copyFile(File(mClipVideoPath), File(mExternalPath))
                }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Logger.d("复制视频到$mExternalPath 成功")
                        systemShare()
                    }, {
                        it.printStackTrace()
                        Logger.d("复制视频到$mExternalPath 失败")
                    })
            }
        }
        findViewById<AppCompatTextView>(R.id.share_tiktok).setOnClickListener {
            if(FastClickUtil.isNotFastClick()){
                FlurryUtil.logShare(FlurryUtil.VALUE_TIKTOK)
                shareToTiktok()
            }
        }
    }

    /**
     * Returns with a toast when the TikTok package is not installed; getPackageInfo throws
     * NameNotFoundException for a missing package, which maps to false. Otherwise it wraps the
     * recording path in a VideoObject inside MediaContent and hands the Share.Request to the SDK.
     */
    private fun shareToTiktok() {
        var hasTiktok = try {
            this.packageManager.getPackageInfo("com.zhiliaoapp.musically", 0)
            true
        } catch (e: Exception) {
            false
        }
        Logger.e("hasTiktok:"+hasTiktok)
        if (!hasTiktok){
            ToastUtil.showFailToast(this, "TikTok Not Installed")
            return
        }
        val api = TikTokOpenApiFactory.create(this)
        val response = Share.Request()
        val videoPaths = ArrayList<String>()
        // The !! throws if mVideoPath is null; the uncropped recording is shared here, not the
        // clip.
        videoPaths.add(mVideoPath!!)
        val videoObject = VideoObject()
        videoObject.mVideoPaths = videoPaths
        val mediaContent = MediaContent()
        mediaContent.mMediaObject = videoObject
        response.mMediaContent = mediaContent
        api.share(response)
    }

    /**
     * Puts fixed hashtag text on the clipboard under the label instagram, ahead of the Instagram
     * share.
     */
    private fun copyKeyword() {
        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cmb?.setPrimaryClip(ClipData.newPlainText("instagram", "#animoji #anymoji"))
    }

    private fun shareVideoToInstagram() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(AnymojiApplication.instance, "com.solvera.anymoji.fileprovider", File(mVideoPath))
            shareIntent.`package` = "com.instagram.android"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.setDataAndType(uri, "video/*")
            if (shareIntent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.share)))
            } else {
                ToastUtil.showFailToast(this, "Instagram Not Installed")
            }
        } else {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "video/*"
                putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(mVideoPath)))
            }
            shareIntent.`package` = "com.instagram.android"
            if (shareIntent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.share)))
            } else {
                ToastUtil.showFailToast(this, "Instagram Not Installed")
            }
        }
    }

    /**
     * Reads the container's duration metadata in ms and converts it to Int; the retriever is
     * released before the value is returned.
     */
    fun getVideoDuration(videoPath: String): Int {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoPath)
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        return duration.toInt()
    }

    /**
     * Runs only after the crop. Shares the public copy as video/mp4 through a chooser, using a
     * content URI with a read grant on API 24 and above and a file URI below that; shows a toast
     * if no app accepts ACTION_SEND.
     */
    fun systemShare() {
        if (mIsClipOk) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val uri = FileProvider.getUriForFile(this, "com.solvera.anymoji.fileprovider", File(mExternalPath))
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.setDataAndType(uri, "video/mp4")
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(Intent.createChooser(intent, resources.getString(R.string.share)))
                } else {
                    ToastUtil.showFailToast(this, "Message Not Installed")
                }
            } else {
                val intent = Intent(Intent.ACTION_SEND)
                intent.setDataAndType(Uri.fromFile(File(mExternalPath)), "video/mp4")
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(Intent.createChooser(intent, resources.getString(R.string.share)))
                } else {
                    ToastUtil.showFailToast(this, "Message Not Installed")
                }
            }
        }
    }

    /**
     * Points mClipVideoPath at filesDir/clip.mp4 and replaces any clip from an earlier run with an
     * empty file.
     */
    private fun initClipVideoPath() {
        mClipVideoPath = filesDir.toString() + "/clip.mp4"
        val file = File(mClipVideoPath)
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
            file.createNewFile()
        } else {
            file.delete()
            file.createNewFile()
        }
    }

    /**
     * Runs the crop on an IO thread: it reads width, height and duration from the recording, then
     * EpEditor runs the crop command with that duration. Success emits the clip path, and failure
     * emits IllegalArgumentException. On the main thread, a result unlocks back and the buttons
     * and starts playback, while an error or a 30 s timeout shows a toast instead; both outcomes
     * hide the loading bar.
     */
    private fun clipVideo() {
        mCompositeDisposable.add(Observable.create<String> {
            val metaRetriever = MediaMetadataRetriever()
            metaRetriever.setDataSource(mVideoPath)
            val videoWidth = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            val videoHeight = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            val duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
            metaRetriever.release()
            // crop a width x width square, vertically centered
            val diff = (videoHeight - videoWidth) / 2
            // Example: a 720x1280 video gives diff = (1280 - 720) / 2 = 280, so crop=720:720:0:280
            // keeps rows 280 to 999. The -y flag lets the command overwrite the empty clip file
            // made by initClipVideoPath.
            EpEditor.execCmd("-y -i $mVideoPath -vf crop=$videoWidth:$videoWidth:0:$diff $mClipVideoPath", duration, object : OnEditorListener {
                override fun onSuccess() {
                    Logger.d("裁剪视频成功")
                    Logger.d("裁剪后的视频路径为$mClipVideoPath")
                    it.onNext(mClipVideoPath!!)
                    it.onComplete()
                }

                override fun onFailure() {
                    it.onError(IllegalArgumentException())
                    Logger.d("裁剪视频失败")
                }

                override fun onProgress(progress: Float) {
                }
            })
        }.subscribeOn(Schedulers.io())
            .timeout(30, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                        mCanBack = true
                        findViewById<ProgressBar>(R.id.square_loading_progress_view).visibility = View.GONE
                        mIsClipOk = true
                        initPlayerView(it)
                    }, {
                        it.printStackTrace()
                        mCanBack = true
                        ToastUtil.showFailToast(this, "Unknown error.")
                        findViewById<ProgressBar>(R.id.square_loading_progress_view).visibility = View.GONE
                    }))
    }

    /**
     * Nothing happens when mVideoPath is null. Otherwise, on an IO thread and only if nothing was
     * saved, it deletes both the recording and the public file, then finishes whether or not the
     * deletion worked.
     */
    private fun deleteTempVideo() {
        if (mVideoPath != null) {
            Observable.fromCallable {
                if (!mIsSaved) {
                    val sourceFile = File(mVideoPath)
                    val targetFile = File(mExternalPath)
                    if (sourceFile.exists()) {
                        sourceFile.delete()
                    }
                    if (targetFile.exists()) {
                        targetFile.delete()
                    }
                }
            }.subscribeOn(Schedulers.io())
                .subscribe({
                        Logger.d("删除视频 成功")
                        finish()
                    }, {
                        it.printStackTrace()
                        Logger.d("删除视频 失败")
                        finish()
                    })
        }
    }

    /**
     * Copies the clip over the public file, deleting any existing one first. On success it marks
     * the file as saved so onDestroy keeps it, asks the media scanner to index it and shows a
     * toast; a failure is only logged and leaves mIsSaved false.
     */
    private fun saveVideo() {
        Observable.fromCallable {
            if (!File(mExternalPath).exists()) {
                FileUtils.copyFile(File(mClipVideoPath), File(mExternalPath))
            } else {
                File(mExternalPath).delete()
                FileUtils.copyFile(File(mClipVideoPath), File(mExternalPath))
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mIsSaved = true
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(mExternalPath))))
                Toast2Util.showSuccessToast(this, getString(R.string.s_saved))
                Logger.d("保存视频 到 $mExternalPath 成功")
            }, {
                it.printStackTrace()
                Logger.d("保存视频 到 $mExternalPath 失败")
            })
    }

    override fun onResume() {
        super.onResume()
        Logger.d("onResume")
        // Resuming playback also restarts the progress loop, because the player listener reacts
        // when the player is ready and should play.
        mExoPlayer?.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        Logger.d("onPause")
        // Disables the transition animation; removeCallbacksAndMessages(null) drops every pending
        // tick, so the bar stops.
        overridePendingTransition(0, 0)
        mExoPlayer?.playWhenReady = false
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Back is ignored until the crop has finished or failed.
     */
    override fun onBackPressed() {
        if (mCanBack) {
            super.onBackPressed()
        }
    }

    /**
     * Checks that Snapchat is installed the same way shareToTiktok checks for TikTok, then hands
     * the public file and a fixed link to SnapchatShareDelegate; any exception from the delegate
     * becomes a failure toast.
     */
    fun shareToSnapChat() {
        val hasSnapchat = try {
            this.packageManager.getPackageInfo("com.snapchat.android", 0)
            true
        } catch (e: Exception) {
            false
        }
        if (!hasSnapchat){
            ToastUtil.showFailToast(this, "Snapchat Not Installed")
            return
        }
        try {
            val snapchatShareDelegate = SnapchatShareDelegate(this)
            snapchatShareDelegate.shareVideo(mExternalPath, null, "https://get.app.example/", null)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.showFailToast(this, "Failed to share.")
        }
    }

    override fun onDestroy() {
        // Drops the clip subscription so its callbacks do not touch views after destroy, then
        // frees the player. An unsaved result leaves no file in the public camera folder.
        mCompositeDisposable.clear()
        mExoPlayer.release()
        if (!mIsSaved) {
            File(mExternalPath).delete()
        }
        super.onDestroy()
    }

    /**
     * Does nothing for a null path. Otherwise it attaches the player to the view, loads the path
     * through a looping source so the clip repeats without end, and starts playback at once. The
     * listener starts the progress loop each time the player becomes ready while it should be
     * playing.
     */
    private fun initPlayerView(path: String?) {
        if (path != null) {
            findViewById<PlayerView>(R.id.square_video_play_view).player = mExoPlayer
            val dataSourceFactory = DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "supercam")
            )
            val videoSource = ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(path))
            mExoPlayer?.playWhenReady = true
            val loopSource = LoopingMediaSource(videoSource)
            mExoPlayer?.prepare(loopSource)
            mExoPlayer?.addListener(object : Player.EventListener {
                override fun onLoadingChanged(isLoading: Boolean) {
                    super.onLoadingChanged(isLoading)
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    super.onPlayerStateChanged(playWhenReady, playbackState)
                    if (playWhenReady) {
                        if (playbackState == Player.STATE_READY) {
                            Logger.d("Exoplayer  onPlayerStateChanged")
                            Logger.d("Exoplayer mExoPlayer?.duration=" + mExoPlayer?.duration + " mExoPlayer?.currentPosition=" + mExoPlayer?.currentPosition)
                            mHandler.sendEmptyMessageDelayed(0, TIME)
                        }
                    }
                }
            })

            // Tapping the video opens FullVideoActivity with the uncropped recording and the
            // SQUARE_VIDEO flag, using request code 1001 and the scale animations.
            findViewById<PlayerView>(R.id.square_video_play_view).setOnClickListener {
                if (FastClickUtil.isNotFastClick()) {
                    val intent = Intent(this@SquareVideoActivity,
                        FullVideoActivity::class.java)
                    intent.putExtra(FullVideoActivity.VIDEO_PATH, mVideoPath)
                    intent.putExtra(FullVideoActivity.SQUARE_VIDEO, true)
                    startActivityForResult(intent, 1001)
                    overridePendingTransition(R.anim.scale_out, R.anim.scale_in)
                }
            }
        }
    }

    companion object {
        /**
         * Intent extra key for the recording path, read in onCreate.
         */
        const val VIDEO_PATH = "com.boo.supercam.main.VIDEO_PATH"
        const val NEED_SHOW_AI_ERROR = "com.boo.supercam.main.NEED_SHOW_AI_ERROR"
        const val ERROR_STR = "com.boo.supercam.main.ERROR_STR"
    }
}
