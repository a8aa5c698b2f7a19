/*
 * Runs an input method whose view shows a GL camera preview with a face effect, an avatar grid and
 * record controls. onCreate sets the file paths and the default avatar, copies the bundled assets
 * once, and loads the grid from the local repository. It loads the grid again after the server
 * catalogue has been stored. Camera frames pass through FURenderer in onDrawFrame and, while a
 * recording runs, on to the video encoder. After stopRecording, showRecordResultView crops the
 * clip and loops it for saving or sending. The camera pauses when the view hides, when a result is
 * shown, or when the service ends.
 */
package com.solvera.anymoji.keyboard

import android.content.ClipDescription
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import android.inputmethodservice.InputMethodService
import android.view.inputmethod.EditorInfo

import androidx.core.content.FileProvider
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.faceunity.FURenderer
import com.faceunity.encoder.MediaAudioEncoder
import com.faceunity.encoder.MediaMuxerWrapper
import com.faceunity.encoder.MediaVideoEncoder
import com.faceunity.entity.Effect
import com.faceunity.gles.core.GlUtil
import com.faceunity.utils.Constant
import com.faceunity.utils.FileUtils
import com.faceunity.utils.MiscUtil
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.solvera.anymoji.R
import com.solvera.anymoji.animoji.AnimojiChangedEvent
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.main.repository.AnimojiRepository
import com.solvera.anymoji.network.AnimojiNetwork
import com.solvera.anymoji.renderer.CameraRenderer
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.ui.RecordBtn
import com.solvera.anymoji.utils.Constants
import com.solvera.anymoji.utils.KeyValueUtil
import com.solvera.anymoji.utils.SuperCamUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import me.drakeet.multitype.MultiTypeAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The Anymoji keyboard: a camera preview with the selected avatar, an avatar grid and a record
 * button. A recording is cropped to a square, played back, and can be saved or sent to the app
 * being typed in.
 */
class KeyboardAnymojiService : InputMethodService(), CameraRenderer.OnRendererStatusListener,
    KeyboardViewBinder.AnimojiClickListener {

    /**
     * Set by onCreateInputView and null before that, so helpers that need the view return early.
     */
    var mView: View? = null
    var mExoPlayer: ExoPlayer? = null
    /**
     * The raw recording written by the muxer; it is deleted and rewritten for every new recording.
     */
    lateinit var mOutFile: File
    /**
     * Save and send read this path, not the path emitted to playClip.
     */
    var mClipVideoPath: String? = null
    lateinit var mKeyboardGLSurfaceView: GLSurfaceView
    lateinit var mKeyboardCameraRenderer: CameraRenderer
    /**
     * sendRecordingData hands frames to the encoder only while this is non-null.
     */
    var mVideoEncoder: MediaVideoEncoder? = null
    /**
     * A main-looper handler, used to move record-button updates off the drawing thread and to
     * delay stopRecording.
     */
    val mHandler = Handler(Looper.getMainLooper())
    lateinit var mKeyboardRecordBtn: RecordBtn

    private lateinit var mFURenderer: FURenderer
    private var mMuxer: MediaMuxerWrapper? = null
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * The same list instance is handed to mAdapter, so changing its entries and then calling a
     * notify method updates the grid.
     */
    private val mAnimojiList = mutableListOf<Any>()
    private val mAdapter = MultiTypeAdapter()
    private val mSuperCamUtil by lazy { SuperCamUtil() }
    /**
     * Volatile because sendRecordingData sets it from the drawing callback, while startRecording
     * resets it on the main thread.
     */
    @Volatile
    private var mStartTime = 0L
    /**
     * Wall-clock start of the current recording; stopRecording uses it to enforce the minimum
     * length.
     */
    private var mRecordStart = 0L

    override fun onCreate() {
        super.onCreate()
        // Registered for AnimojiChangedEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this)
        // Inside the FileProvider's "capture" folder, so the clip can be handed to other apps.
        val dir = getExternalFilesDir("capture") ?: filesDir
        mOutFile = File(dir, "keyboard_video.mp4")
        mClipVideoPath = File(dir, "keyboard_clip.mp4").absolutePath
        // A selection kept from an earlier run stays; only an empty name falls back to the default
        // avatar.
        if (AnymojiApplication.keyboardSelectedBundleName.isEmpty()) {
            AnymojiApplication.keyboardSelectedBundleName = DEFAULT_AVATAR
        }
        // These paths point into the default folder that copyAssets fills.
        val avatar = Effect(DEFAULT_AVATAR, 0, Constants.bundlePath + "default/$DEFAULT_AVATAR.bundle", 4, 8, 0)
        val background = Effect("bg_animoji_color_white", 0, Constants.bundlePath + "default/bg_animoji_color_white.bundle", 1, 8, 0)
        mFURenderer = FURenderer.Builder(this).maxFaces(1).inputTextureType(1).setNeedAnimoji3D(true)
            .defaultEffect(avatar).defaultBackgroundEffect(background).setNeedFaceBeauty(false).build()
        mAdapter.register(AnimojiEntity::class.java, KeyboardViewBinder(this))
        mAdapter.setItems(mAnimojiList)
        // The bundled effects are copied once, as LaunchActivity does on first launch.
        if (!KeyValueUtil.getBoolean("is_data_copied")) {
            mCompositeDisposable.add(Observable.fromCallable { copyAssets() }
                .subscribeOn(Schedulers.io())
                .subscribe(CopyAssetsSuccessConsumer, CopyAssetsErrorConsumer))
        }
        // Shows whatever is stored now, before the network reply arrives.
        loadAnimojis()
        // The mapper stores a fresh catalogue from the server; the grid is then read again.
        mCompositeDisposable.add(AnimojiNetwork.animojiApi.getAll()
            .subscribeOn(Schedulers.io())
            .map(GetAnimojisMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { loadAnimojis() }, Consumer { it.printStackTrace() }))
    }

    override fun onCreateInputView(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.keyboard_anymoji_view, null)
        mView = view
        mKeyboardGLSurfaceView = view.findViewById(R.id.keyboard_gl_surface_view)
        mKeyboardGLSurfaceView.setEGLContextClientVersion(2)
        mKeyboardCameraRenderer = CameraRenderer(this, mKeyboardGLSurfaceView, this)
        mKeyboardGLSurfaceView.setRenderer(mKeyboardCameraRenderer)
        // Frames are drawn only when a render is requested, not continuously.
        mKeyboardGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        val recyclerView = view.findViewById<RecyclerView>(R.id.keyboard_animoji_recyclerview)
        recyclerView.layoutManager = GridLayoutManager(this, 5)
        recyclerView.adapter = mAdapter
        mKeyboardRecordBtn = view.findViewById(R.id.keyboard_record_btn)
        mKeyboardRecordBtn.setOnRecordListener(object : RecordBtn.OnRecordListener {
            // A short tap does not record; the user is told to hold the button instead.
            override fun takePic() {
                Toast.makeText(this@KeyboardAnymojiService, R.string.s_keyboard_hold_to_record, Toast.LENGTH_SHORT).show()
            }

            override fun startRecord() {
                startRecording()
            }

            override fun stopRecord() {
                stopRecording()
            }
        })
        view.findViewById<View>(R.id.keyboard_switch_camera_view).setOnClickListener {
            // Camera switching is ignored while a muxer exists, that is, during a recording.
            if (mMuxer == null) mKeyboardCameraRenderer.changeCamera()
        }
        view.findViewById<View>(R.id.keyboard_result_close).setOnClickListener { closeRecordResultView() }
        view.findViewById<View>(R.id.keyboard_result_save).setOnClickListener { copy2SDCard() }
        view.findViewById<View>(R.id.keyboard_result_send).setOnClickListener { sendClip() }
        return view
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Lock badges follow the subscription state, which may have changed in the app.
        mAdapter.notifyDataSetChanged()
        // While a clip is shown, the camera stays off until closeRecordResultView resumes it.
        if (!isResultShown()) resumeCamera()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        pauseCamera()
        // Pauses playback but keeps the player for when the view returns.
        mExoPlayer?.playWhenReady = false
    }

    override fun onFinishInput() {
        super.onFinishInput()
        // Leaving the text field drops the clip on show and frees the player.
        if (ExoPlayerRef(this).get() != null) {
            mExoPlayer?.release()
            mExoPlayer = null
            // closeRecordResultView restarts the camera only if the input view is still shown.
            if (isResultShown()) closeRecordResultView()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The system rebuilds the input view for the new configuration; the old preview lets go
        // of the camera first.
        if (ConfigurationViewRef(this).get() != null) pauseCamera()
        super.onConfigurationChanged(newConfig)
        if (ConfigurationViewRef(this).get() != null && isInputViewShown && !isResultShown()) resumeCamera()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // Disposes the running loads, copies and clip jobs, so their callbacks do not run against
        // a torn-down view.
        mCompositeDisposable.clear()
        mSuperCamUtil.stop()
        // pauseCamera also ends a recording that is still running.
        pauseCamera()
        mExoPlayer?.release()
        mExoPlayer = null
        // Cleared last, which drops any delayed stopRecording and any pending button updates.
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnimojiChangedEvent(animojiChangedEvent: AnimojiChangedEvent) {
        // The subscriber runs on the io scheduler, and its result is applied on the main thread.
        mCompositeDisposable.add(Observable.create(AnimojiChangedSubscriber(animojiChangedEvent))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { entity ->
                val index = mAnimojiList.indexOfFirst { it is AnimojiEntity && it.bundleName == entity.bundleName }
                if (index >= 0) {
                    mAnimojiList[index] = entity
                    mAdapter.notifyItemChanged(index)
                }
            }, AnimojiChangedErrorConsumer))
    }

    /**
     * Called when the video encoder has stopped: crops the recording to a square, then loops it.
     */
    fun showRecordResultView() {
        val view = mView ?: return
        // The camera stops before the result layout covers it.
        pauseCamera()
        view.findViewById<View>(R.id.keyboard_camera_layout).visibility = View.GONE
        view.findViewById<View>(R.id.keyboard_result_layout).visibility = View.VISIBLE
        view.findViewById<View>(R.id.keyboard_loading_view).visibility = View.VISIBLE
        mCompositeDisposable.add(Observable.create(ClipVideoSubscriber(this))
            .subscribeOn(Schedulers.io())
            .timeout(30, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { path ->
                view.findViewById<View>(R.id.keyboard_loading_view).visibility = View.GONE
                playClip(path)
            }, Consumer {
                it.printStackTrace()
                Toast.makeText(this, R.string.s_keyboard_clip_failed, Toast.LENGTH_SHORT).show()
                closeRecordResultView()
            }))
    }

    override fun onSubscribe(animoji: AnimojiEntity) {
        // Saves the tapped avatar's bundleName under purchase_lens before the subscription screen
        // opens.
        KeyValueUtil.put("purchase_lens", animoji.bundleName)
        // NEW_TASK is needed because a service has no activity task to start into.
        startActivity(Intent(this, SubscriptionActivity::class.java)
            .putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_LENS")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onInvite(animoji: AnimojiEntity) {
        // Invites are tracked inside the app, so the app is opened.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onAnimojiClick(animoji: AnimojiEntity) {
        // An avatar whose bundle has not been downloaded yet has no path and cannot be picked.
        val path = animoji.localBundlePath ?: return
        AnymojiApplication.keyboardSelectedBundleName = animoji.bundleName
        // Every tile is rebound, so both the old and the new selection redraw.
        mAdapter.notifyDataSetChanged()
        // The third Effect argument is 4 when multiFace is true and 1 otherwise; the built-in
        // avatars have multiFace false.
        mFURenderer.onEffectSelected(Effect(animoji.bundleName, 0, path, if (animoji.multiFace) 4 else 1, 8, 0))
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        mFURenderer.onSurfaceCreated()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    }

    override fun onDrawFrame(cameraNV21Byte: ByteArray?, cameraTextureId: Int, cameraWidth: Int, cameraHeight: Int,
                             mtx: FloatArray?, timeStamp: Long): Int {
        val fuTextureId = mFURenderer.onDrawFrame(cameraNV21Byte, cameraTextureId, cameraWidth, cameraHeight)
        // The timestamp is divided by Constant.NANO_IN_ONE_MILLI_SECOND before it reaches the
        // record timer.
        sendRecordingData(fuTextureId, mtx, timeStamp / Constant.NANO_IN_ONE_MILLI_SECOND)
        // The effect texture is both returned to the renderer and sent to the encoder.
        return fuTextureId
    }

    override fun onSurfaceDestroy() {
        mFURenderer.onSurfaceDestroyed()
    }

    override fun onCameraChange(currentCameraType: Int, cameraOrientation: Int) {
        mFURenderer.onCameraChange(currentCameraType, cameraOrientation)
    }

    /**
     * Same watermark rule as the app: subscribers without the watermark setting record without it.
     */
    private fun sendRecordingData(texId: Int, mtx: FloatArray?, timeStamp: Long) {
        val encoder = mVideoEncoder ?: return
        val watermark = mKeyboardCameraRenderer.programTextureWatermark
        // Example: a subscriber with has_watermark off records frames without a watermark.
        // Everyone else gets the watermark program, and while the renderer has none, no frame is
        // passed on, though the timer below still runs.
        if (KeyValueUtil.getBoolean("has_subscribed") && !KeyValueUtil.isHasWaterMark("has_watermark")) {
            encoder.frameAvailableSoon(texId, mtx, GlUtil.IDENTITY_MATRIX, null)
        } else if (watermark != null) {
            encoder.frameAvailableSoon(texId, mtx, GlUtil.IDENTITY_MATRIX, watermark)
        }
        // The first frame after startRecording fixes time zero; later frames post the elapsed
        // value to the button.
        if (mStartTime == 0L) mStartTime = timeStamp
        val elapsed = timeStamp - mStartTime
        // Posted because this runs on the drawing thread, while the button is a view.
        if (elapsed > 0) mHandler.post { mKeyboardRecordBtn.setSecond(elapsed) }
    }

    private fun startRecording() {
        // A second start during a recording, or while a clip is shown, is ignored.
        if (mMuxer != null || isResultShown()) return
        try {
            mOutFile.parentFile?.mkdirs()
            // Removes the previous recording so the muxer writes a fresh file.
            if (mOutFile.exists()) mOutFile.delete()
            val muxer = MediaMuxerWrapper(mOutFile.absolutePath)
            val listener = ServiceMediaEncoderListener(this)
            // The encoders are created for the muxer and not kept here; the video size is given as
            // the renderer's height, then its width.
            MediaVideoEncoder(muxer, listener, mKeyboardCameraRenderer.cameraHeight, mKeyboardCameraRenderer.cameraWidth)
            MediaAudioEncoder(muxer, listener)
            muxer.prepare()
            muxer.startRecording()
            // Stored only after prepare and start succeed, so a failed start leaves mMuxer null
            // and the record button reset.
            mMuxer = muxer
            // Cleared so the next drawn frame becomes time zero for the timer.
            mStartTime = 0L
            mRecordStart = System.currentTimeMillis()
        } catch (e: Exception) {
            e.printStackTrace()
            mKeyboardRecordBtn.resetRecordButton()
        }
    }

    private fun stopRecording() {
        val muxer = mMuxer ?: return
        // As in the app, a recording lasts at least one second.
        val wait = 1000L - (System.currentTimeMillis() - mRecordStart)
        if (wait > 0) {
            // The retry checks mMuxer again, so it does nothing if the recording was already
            // stopped.
            mHandler.postDelayed({ stopRecording() }, wait)
            return
        }
        // Cleared before stopping, so the retry and the other guards see no recording from here
        // on.
        mMuxer = null
        mKeyboardRecordBtn.resetRecordButton()
        muxer.stopRecording()
    }

    private fun playClip(path: String) {
        // Reuses the player kept from an earlier clip; a new one is created only after a release
        // has cleared it.
        if (ExoPlayerRef(this).get() == null) mExoPlayer = ExoPlayerFactory.newSimpleInstance(this)
        val player = mExoPlayer ?: return
        mView?.findViewById<PlayerView>(R.id.keyboard_player_view)?.player = player
        val source = ExtractorMediaSource.Factory(DefaultDataSourceFactory(this, Util.getUserAgent(this, "anymoji")))
            .createMediaSource(Uri.fromFile(File(path)))
        // Set before prepare, so playback begins as soon as the clip is ready; LoopingMediaSource
        // replays it without end.
        player.playWhenReady = true
        player.prepare(LoopingMediaSource(source))
    }

    private fun closeRecordResultView() {
        // The player is stopped but kept for the next clip; onFinishInput releases it.
        mExoPlayer?.stop()
        val view = mView ?: return
        view.findViewById<View>(R.id.keyboard_result_layout).visibility = View.GONE
        view.findViewById<View>(R.id.keyboard_camera_layout).visibility = View.VISIBLE
        // Only while the keyboard is visible; otherwise onStartInputView resumes the camera.
        if (isInputViewShown) resumeCamera()
    }

    /**
     * False while the input view does not exist yet.
     */
    private fun isResultShown(): Boolean =
        mView?.findViewById<View>(R.id.keyboard_result_layout)?.visibility == View.VISIBLE

    private fun resumeCamera() {
        // The renderer is created and then resumed, the reverse of pauseCamera's onPause followed
        // by onDestroy.
        if (this::mKeyboardCameraRenderer.isInitialized) {
            mKeyboardCameraRenderer.onCreate()
            mKeyboardCameraRenderer.onResume()
        }
    }

    private fun pauseCamera() {
        // A running recording is ended first. Zeroing mRecordStart skips the one-second wait, so
        // the stop happens now.
        if (mMuxer != null) {
            mRecordStart = 0L
            stopRecording()
        }
        // Before onCreateInputView there is no renderer, as when a keyboard that was never shown
        // is destroyed.
        if (this::mKeyboardCameraRenderer.isInitialized) {
            mKeyboardCameraRenderer.onPause()
            mKeyboardCameraRenderer.onDestroy()
        }
    }

    /**
     * Saves the cropped clip to the camera folder of shared storage.
     */
    private fun copy2SDCard() {
        val clip = mClipVideoPath
        // Saving works only while a player exists, that is, after a clip was shown and before
        // onFinishInput released the player.
        if (ExoPlayerRef(this).get() == null || clip == null) return
        val externalPath = File(Constant.cameraFilePath, "anymoji_" + MiscUtil.getCurrentDate() + ".mp4").absolutePath
        // The copy runs on the io scheduler; the callable returns the destination path for the
        // success consumer.
        mCompositeDisposable.add(Observable.fromCallable {
            FileUtils.copyFile(File(clip), File(externalPath))
            externalPath
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // The scan broadcast makes the media store pick up the new file, so galleries list
                // it.
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(it))))
                Toast.makeText(this, R.string.s_saved, Toast.LENGTH_SHORT).show()
            }, Copy2SDCardErrorConsumer(externalPath)))
    }

    /**
     * Commits the clip into the text field when the editor accepts videos, otherwise offers it
     * through the share sheet.
     */
    private fun sendClip() {
        val clip = mClipVideoPath ?: return
        val uri = try {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths; in that case nothing is sent.
            FileProvider.getUriForFile(this, "com.solvera.anymoji.fileprovider", File(clip))
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        val editorInfo = currentInputEditorInfo
        val inputConnection = currentInputConnection
        if (editorInfo != null && inputConnection != null &&
            EditorInfoCompat.getContentMimeTypes(editorInfo).any { ClipDescription.compareMimeTypes(VIDEO_MP4, it) }) {
            val content = InputContentInfoCompat(uri, ClipDescription("Anymoji", arrayOf(VIDEO_MP4)), null)
            // A refused commit falls through to the share sheet.
            if (InputConnectionCompat.commitContent(inputConnection, editorInfo, content,
                    InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)) return
        }
        val intent = Intent(Intent.ACTION_SEND).setType(VIDEO_MP4).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK because the chooser is started from the service.
        startActivity(Intent.createChooser(intent, getString(R.string.share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun loadAnimojis() {
        mCompositeDisposable.add(Observable.fromCallable<List<AnimojiEntity>> {
            // Only the category named Avatar is shown; when it is missing, the grid holds just the
            // built-in avatars.
            val category = AnimojiRepository().getAnimojiCategory("Avatar")
            if (category == null) emptyList() else AnimojiRepository().getAnimojiEntities(category.categoryId)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { entities ->
                val showTask = KeyValueUtil.getBoolean("anymoji_showTask")
                mAnimojiList.clear()
                // The two built-in avatars always come first.
                mAnimojiList.addAll(defaultAnimojis())
                // Example: task items with lockType 5 appear only when anymoji_showTask is true.
                mAnimojiList.addAll(entities.filter { showTask || it.lockType != 5 })
                mAdapter.notifyDataSetChanged()
                // Any earlier download run is stopped before a new one starts for this list, which
                // also includes the hidden task items.
                mSuperCamUtil.stop()
                mSuperCamUtil.downloadAnimojis(entities)
            }, Consumer { it.printStackTrace() }))
    }

    private fun defaultAnimojis(): List<AnimojiEntity> = listOf(DEFAULT_AVATAR, "facemoji_hedgehog_Animoji").map {
        // Id -1 and a local bundle path make these usable at once. lockType 0 keeps them free, and
        // multiFace false makes onAnimojiClick pass 1.
        AnimojiEntity(-1, it, "", "${Constants.bundlePath}default/$it.png", "", "${Constants.bundlePath}default/$it.bundle",
            "", 0, System.currentTimeMillis(), System.currentTimeMillis(), true, 0, false, true, 0)
    }

    /**
     * Copies the three root bundles and the default folder, like LaunchActivity.
     */
    private fun copyAssets(): String {
        // From the asset root only the three ROOT_BUNDLES are taken. Every entry of the default
        // folder is taken with its folder prefix, so default/x.bundle lands at
        // Constants.bundlePath + default/x.bundle.
        val names = (assets.list("") ?: arrayOf<String>()).filter { it in ROOT_BUNDLES } +
                (assets.list("default") ?: arrayOf<String>()).map { "default/$it" }
        for (name in names) {
            // An asset that cannot be opened or copied throws, which ends the whole copy in
            // CopyAssetsErrorConsumer.
            FileUtils.copyFile(assets.open(name), File(Constants.bundlePath + name))
        }
        return ""
    }

    companion object {
        /**
         * Used when no keyboard selection is saved, and as the first grid item.
         */
        private const val DEFAULT_AVATAR = "facemoji_cow_Animoji"
        private const val VIDEO_MP4 = "video/mp4"
        /**
         * The root assets copied in addition to the default folder.
         */
        private val ROOT_BUNDLES = listOf("face_beautification.bundle", "fuzzytoonfilter.bundle", "fxaa.bundle")
    }
}
