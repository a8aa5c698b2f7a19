/*
 * Runs the app's main camera screen, where a face-tracking FURenderer turns each camera frame into
 * an avatar texture that the GLSurfaceView shows and that can be saved as a photo or recorded to
 * video. CameraRenderer calls onDrawFrame on the GL thread, and each frame goes to FURenderer,
 * then to the video encoder while one is attached, then to the photo check, so a capture asked for
 * on the UI thread is served on the next frame. Buttons switch between the single-avatar,
 * two-avatar and background panels, and EventBus events and dialog callbacks change the loaded
 * effects and the UI. Recording state is shared through AnymojiApplication flags, the static
 * mIsStoping flag and mLock, while a 24-hour invite countdown with a gift icon is driven by values
 * kept in KeyValueUtil.
 */
package com.solvera.anymoji.main;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.faceunity.FURenderer;
import com.faceunity.encoder.MediaAudioEncoder;
import com.faceunity.encoder.MediaEncoder;
import com.faceunity.encoder.MediaMuxerWrapper;
import com.faceunity.encoder.MediaVideoEncoder;
import com.faceunity.entity.Effect;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.BitmapUtil;
import com.faceunity.utils.Constant;
import com.faceunity.utils.MiscUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.gson.Gson;
import com.solvera.anymoji.R;
import com.solvera.anymoji.animoji.AnimojiDoubleFragment;
import com.solvera.anymoji.animoji.AnimojiSingleFragment;
import com.solvera.anymoji.animoji.SubscribeStateChangeEvent;
import com.solvera.anymoji.app.AnimojiDataManager;
import com.solvera.anymoji.app.AnymojiApplication;
import com.solvera.anymoji.launch.LaunchActivity;
import com.solvera.anymoji.main.dialog.AnymojiOpenLinkDialog;
import com.solvera.anymoji.main.dialog.AnymojiSucessTaskDialog;
import com.solvera.anymoji.main.utils.AnymojiRequestUtils;
import com.solvera.anymoji.main.utils.LogUtil;
import com.solvera.anymoji.main.utils.dipp.DipperStatisticsHelper;
import com.solvera.anymoji.record.ResultActivity;
import com.solvera.anymoji.record.SquareVideoActivity;
import com.solvera.anymoji.renderer.CameraRenderer;
import com.solvera.anymoji.setting.SettingActivity;
import com.solvera.anymoji.subscription.PurchaseCompleteDialogFragment;
import com.solvera.anymoji.ui.RecordBtn;
import com.solvera.anymoji.utils.BoomojiFileManager;
import com.solvera.anymoji.utils.Constants;
import com.solvera.anymoji.utils.FastClickUtil;
import com.solvera.anymoji.utils.FileStorageHelper;
import com.solvera.anymoji.utils.FlurryUtil;
import com.solvera.anymoji.utils.KeyValueUtil;
import com.solvera.anymoji.utils.NetworkUtils;
import com.solvera.anymoji.utils.ToastLinkUtil;
import com.orhanobut.logger.Logger;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the renderer, sensor, FURenderer and dialog callback interfaces itself, so every
 * callback lands on this one object; callbacks that may arrive off the UI thread hop back to it
 * through runOnUiThread or mHandler before touching views.
 */
public class MainActivity extends AppCompatActivity implements CameraRenderer.OnRendererStatusListener,
        SensorEventListener, FURenderer.OnFUDebugListener, AnymojiOpenLinkDialog.ActionCallBlack, FURenderer.OnTrackingStatusChangedListener, AnymojiRequestUtils.ActionCallBlack, FURenderer.OnBundleLoadCompleteListener, AnymojiSucessTaskDialog.ActionCallBlack {

    /**
     * Static, so every instance of this activity shares the same lock, and two stopRecording calls
     * never interleave.
     */
    private static final Object mLock = new Object();
    /**
     * Static and volatile so the GL and UI threads see the same value. It is true from the moment
     * a running recording is told to stop until gotoResultActivity clears it 500 ms after opening
     * the video screen, and while it is true the record, stop and back inputs are ignored.
     */
    public static volatile boolean mIsStoping = false;
    protected CameraRenderer mCameraRenderer;
    protected GLSurfaceView mGLSurfaceView;
    protected ImageButton mSettingButton;
    private AppCompatImageView mCameraImageView;
    protected AppCompatImageView mAnimojiImageView;
    protected AppCompatImageView mFilterImageView;
    protected CustomRecyclerView mFilterPageRecyclerView;
    /**
     * Set to true here and never changed in this class, so onDrawFrame always takes the path that
     * passes FURenderer both the NV21 bytes and the camera texture.
     */
    private volatile boolean isDoubleInputType = true;
    /**
     * Built in initFURenderer before the GL surface exists, because onSurfaceCreated, onDrawFrame
     * and the sensor callback all call it without a null check.
     */
    protected FURenderer mFURenderer; // 用于人脸检测的
    protected ImageButton FollowUsFromInstagramButton;
    protected RecordBtn mTakePicBtn;                     //底部
    private LinearLayout mRightLayout;
    private LinearLayout mLeftLayout;
    private AppCompatImageView mBackgroundView;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    private RelativeLayout filter_bottom_layout;
    private RelativeLayout bottom_layout;
    /**
     * Set in onResume and cleared in onPause; the purchase-complete dialog is shown only while it
     * is true.
     */
    private boolean mIsResumed = false;
    /**
     * Stays false while the cover view is shown; only onBundleLoadComplete with what == 1 sets it
     * true, and startRecord does nothing until then.
     */
    private boolean mCanRecord = false;
    private View mMainCoverView;
    private FrameLayout mMainBackgroundLayout;
    private FrameLayout mMainSingleFrameLayout;
    private FrameLayout mMainDoubleFrameLayout;
    private LinearLayout mMainDoubleLayout;
    private LinearLayout mMainSingleLayout;
    private SimpleDraweeView mMainSingleView;
    private SimpleDraweeView mMainDoubleLeftView;
    private SimpleDraweeView mMainDoubleRightView;
    private AppCompatTextView mBringFaceView;
    /**
     * Guards takePhoto against a second request until the bitmap listener has finished saving the
     * previous one.
     */
    protected volatile boolean mTakePicing = false;
    /**
     * Set on the UI thread by takePhoto and read on the GL thread by checkPic, which is why it is
     * volatile.
     */
    protected volatile boolean mIsNeedTakePic = false;
    protected File mOutFile;
    /**
     * Timestamp of the first frame fed to the encoder in the current recording, in the units
     * sendRecordingData receives; 0 means not yet set, and onStopped puts it back to 0.
     */
    private volatile long mStartTime = 0;
    /**
     * True from the start of startRecording until stopRecording runs or the start fails; onPause
     * and onBackPressed read it to decide whether a recording is live.
     */
    protected boolean isCaptureing = false;
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable(); // rxjava
    private Handler mHandler = new Handler();
    private MediaMuxerWrapper mMuxer; // 视频的封装器
    /**
     * Assigned on the GL thread once the video encoder is prepared and cleared when it stops;
     * sendRecordingData feeds frames only while it is non-null.
     */
    private MediaVideoEncoder mVideoEncoder; //视频的编码
    private boolean mIsPaused = false;
    protected ConstraintLayout mClOperationView;
    /**
     * Chooses which placeholder views onTrackingStatusChanged updates; the single and double panel
     * buttons keep it in step with the mode they give FURenderer.
     */
    private FURenderer.Mode mCurrentMode = FURenderer.Mode.SINGLE;
    /**
     * Wall-clock time in milliseconds of the last record start, which stopRecord uses to ignore
     * stops that come less than a second later.
     */
    private long mStart = 0;
    /**
     * The double and background fragments are created on the first tap of their buttons only;
     * onDestroy clears these flags when this is the task root.
     */
    private boolean mIsDoubleInited = false;
    private boolean mIsBackgroundInited = false;
    /**
     * Reused copy buffer for the NV21 path of onDrawFrame; it is reallocated only when the frame
     * size changes.
     */
    private byte[] mFuNV21Byte;
    private CountDownTimer countDownTimer;
    private TextView text_time;
    private SimpleDraweeView image_gift;
    private InterstitialAd mInterstitialAd;
    /**
     * One shared Runnable instance, so the flip button can remove a pending switch before posting
     * a new one.
     */
    private Runnable changeCamera = new Runnable() {
        @Override
        public void run() {
            mCameraRenderer.changeCamera();
        }
    };
    /**
     * Called by BitmapUtil.glReadBitmap with the captured frame; it writes a JPEG, opens the
     * result screen and releases the capture flags.
     */
    protected BitmapUtil.OnReadBitmapListener mOnReadBitmapListener = new BitmapUtil.OnReadBitmapListener() {

        @Override
        public void onReadBitmapListener(Bitmap bitmap) {
            // The file name carries the current date from MiscUtil.getCurrentDate, so each capture
            // gets its own name in Constant.photoFilePath.
            String fileName = "anymoji_" + MiscUtil.getCurrentDate() + ".jpg";
            String savePath = MiscUtil.saveBitmap(bitmap, Constant.photoFilePath, fileName);
            // mOutFile is set even when saving fails; only a non-null path returned by saveBitmap
            // leads to the result screen.
            mOutFile = new File(Constant.photoFilePath, fileName);
            if (savePath != null) {

                //跳转到 ResultActivity
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The listener may run off the UI thread, so starting the activity is
                        // posted to it; the photo path travels under
                        // SquareVideoActivity.VIDEO_PATH, the same key the video flow uses.
                        Intent intent = new Intent(
                                MainActivity.this,
                                ResultActivity.class);
                        intent.putExtra(
                                SquareVideoActivity.VIDEO_PATH,
                                mOutFile.getAbsolutePath());
                        startActivity(intent);
                    }
                });

                // The media-scanner broadcast makes the new JPEG visible to gallery apps.
                File file = new File(savePath);
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(file)));
            }
            // Both flags are cleared whether or not the save worked, so the shutter can be used
            // again after a failure.
            mIsNeedTakePic = false;
            mTakePicing = false;
        }
    };
    /**
     * Receives encoder lifecycle callbacks for the video and audio encoders made in
     * startRecording; only the video encoder's events drive the UI.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {

        @Override
        public void onPrepared(MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                final MediaVideoEncoder videoEncoder = (MediaVideoEncoder) encoder;
                // Queued onto the GL thread because EGL14.eglGetCurrentContext returns the
                // renderer's context only there; the encoder shares that context to draw the
                // rendered texture into its input surface.
                mGLSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        videoEncoder.setEglContext(EGL14.eglGetCurrentContext());
                        // Publishing the encoder only after its EGL context is set means
                        // onDrawFrame never sends frames to an encoder that cannot draw them yet.
                        mVideoEncoder = videoEncoder;

                        // Without a subscription the watermark texture is always made; with one it
                        // is made only when isHasWaterMark reports the watermark option is on.
                        if (!KeyValueUtil.INSTANCE.getBoolean("has_subscribed")) {
                            mCameraRenderer.createWatermarkTexture();
                        } else {
                            if (KeyValueUtil.INSTANCE.isHasWaterMark("has_watermark")) {
                                mCameraRenderer.createWatermarkTexture();
                            }
                        }
                    }
                });
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Resets the record button's elapsed time display to zero at the start of
                        // each recording.
                        mTakePicBtn.setSecond(0);
                    }
                });
            }
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            // Clearing this first stops onDrawFrame from sending more frames to an encoder that
            // has already stopped.
            mVideoEncoder = null;
            runOnUiThread(new Runnable() {
                public void run() {
                    if (encoder instanceof MediaVideoEncoder) {
                        Logger.d("encoder = MediaVideoEncoder");
                        // Only the video encoder's stop opens the playback screen; the audio
                        // encoder's stop is just logged.
                        gotoResultActivity(mOutFile.getAbsolutePath(), false, "");
                    }
                    if (encoder instanceof MediaAudioEncoder) {
                        Logger.d("encoder = MediaAudioEncoder");
                    }
                    Logger.d("stop encoder success");
                    Logger.d("video path=" + mOutFile.getAbsolutePath());
                    // The assignment inside the call resets mStartTime and the button display
                    // together, ready for the next recording.
                    mTakePicBtn.setSecond(mStartTime = 0);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("onCreate 开始加载so 库");
        super.onCreate(savedInstanceState);
        // Starts the remote config fetch before the task-root check, so it also runs for an
        // instance that finishes straight away.
        initFbConfig(MainActivity.this);
        // An instance that is not the root of its task finishes at once, so only one copy of this
        // screen sets up the camera.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // Missing any of the three permissions sends the user to LaunchActivity and ends this
        // screen before any view or camera setup.
        if (!checkPermission()) {
            startActivity(new Intent(
                  this,
                  LaunchActivity.class));
            finish();
            return;
        }

        // FURenderer must exist before the GL surface is created, since CameraRenderer calls
        // onSurfaceCreated and onDrawFrame here, and they use it directly.
        initFURenderer(false);  // 加载模型

        // Checking first avoids the exception EventBus throws when the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        //拷贝视频
        this.copyRawFile();
        
        AnymojiRequestUtils.getInstance().getCreateLink();
        AnymojiRequestUtils.getInstance().getOpenLinkCount();
        // Registers this activity for finishTaskCount and finishSucess callbacks from the shared
        // request helper.
        AnymojiRequestUtils.getInstance().setAddCallBlack(this);

        AnimojiDataManager.INSTANCE.stop();

        // The flag is static and can be left true by an earlier instance, so each new screen
        // starts with recording input enabled.
        mIsStoping = false;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_base);
        Logger.d("setContentView");

        mGLSurfaceView = findViewById(R.id.fu_base_gl_surface);
        // The renderer targets OpenGL ES 2.0, so the context version must be set before
        // setRenderer.
        mGLSurfaceView.setEGLContextClientVersion(2);
        mCameraRenderer = new CameraRenderer(this,
              mGLSurfaceView, this);
        mGLSurfaceView.setRenderer(mCameraRenderer);
        // In this mode the surface draws only when a render is requested, so frames appear at the
        // pace requests are made rather than continuously.
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); //android 重力
        // The accelerometer drives the face-tracking orientation in onSensorChanged; the listener
        // is added in onResume and removed in onPause.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        //Image  Button
        FollowUsFromInstagramButton = findViewById(R.id.follow_us_from_instagram_view);
        mCameraImageView = findViewById(R.id.maincamera_view);                                          // 翻转
        mAnimojiImageView = findViewById(R.id.main_single_view);                                        // 单人
        mFilterImageView = findViewById(R.id.main_double_view);                                         // 双人
        image_gift = findViewById(R.id.image_gift);
        mFilterPageRecyclerView = findViewById(R.id.filter_page_recyclerview);                          // 选中项目 recycview
        mSettingButton = findViewById(R.id.setting_menu);                                               // 设置顶部
        mMainSingleView = findViewById(R.id.main_single_placeholder_view);
        mTakePicBtn = findViewById(R.id.fu_base_take_pic);                                              // 底部
        bottom_layout = findViewById(R.id.bottom_layout);
        mBringFaceView = findViewById(R.id.bring_your_face_view);
        mLeftLayout = findViewById(R.id.left_layout);
        mRightLayout = findViewById(R.id.right_layout);                                                 // right
        mBackgroundView = findViewById(R.id.main_background_view);
        mMainCoverView = findViewById(R.id.main_cover_view);                                            // view 主页面
        mMainSingleFrameLayout = findViewById(R.id.main_single_container);
        mMainBackgroundLayout = findViewById(R.id.main_background_container);
        mMainDoubleFrameLayout = findViewById(R.id.main_double_container);
        mMainDoubleLeftView = findViewById(R.id.main_double_left_placeholder_view);
        mMainDoubleRightView = findViewById(R.id.main_double_right_placeholder_view);
        mMainSingleLayout = findViewById(R.id.main_single_layout);
        mMainDoubleLayout = findViewById(R.id.main_double_layout);
        text_time= findViewById(R.id.text_time);
        FlurryUtil.logEnterHome();

      /**
       *  anymoji_long_time 记录首次进入的时间
       *  anymoji_link_count  达到 5 次即完成任务
       */
        if (KeyValueUtil.INSTANCE.getString("anymoji_link_Sucess") == null) {  // 首次安装 生成 anymoji_long_time 时间
            // A stored time of 0 means this is the first launch: it records now as the start of
            // the 24-hour invite window and starts the full countdown.
            if (KeyValueUtil.INSTANCE.getLong("anymoji_long_time") == 0) {
                KeyValueUtil.INSTANCE.put("anymoji_long_time", System.currentTimeMillis());
                // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; the L suffix keeps the product
                // in long arithmetic.
                long timeLine = 24 * 60 * 60 * 1000L;
                initData(timeLine);
                loadInviteFriend(image_gift);
            } else {
                // Remaining time is 24 hours minus the time since the stored start; for example, a
                // start 10 hours ago leaves 86,400,000 − 36,000,000 = 50,400,000 ms, that is 14
                // hours.
                long timeLine = 24 * 60 * 60 * 1000L - (System.currentTimeMillis() - KeyValueUtil.INSTANCE.getLong("anymoji_long_time")); //减去 倒计时
                LogUtil.d("anymojiSucessInfo=timeLine=" + timeLine + "24 * 60 * 60 * 1000" + 24 * 60 * 60 * 1000);
                if (timeLine > 0) {
                    initData(timeLine);
                    loadInviteFriend(image_gift);
                    // Reaching 5 opened links before the window ends completes the task: the
                    // countdown is hidden and the success marker is stored, so later launches skip
                    // this block.
                    if (KeyValueUtil.INSTANCE.getInt("anymoji_link_count") >= 5) {
                        text_time.setVisibility(View.GONE);
                        image_gift.setVisibility(View.GONE);
                        KeyValueUtil.INSTANCE.put("anymoji_link_Sucess", "sucess");
                    }
                } else {
                    KeyValueUtil.INSTANCE.getInt("anymoji_link_count");
                    // The window has already run out, so the timer and gift icon are hidden
                    // without starting a countdown.
                    text_time.setVisibility(View.GONE);
                    image_gift.setVisibility(View.GONE);

                }
            }
        } else {
            // The success marker is already stored, so the invite countdown is never shown again.
            text_time.setVisibility(View.GONE);
            image_gift.setVisibility(View.GONE);
        }
        // RecordBtn reports a short tap as takePic and a press-and-hold as startRecord and
        // stopRecord.
        mTakePicBtn.setOnRecordListener(new RecordBtn.OnRecordListener() {
            @Override
            public void takePic() {
                takePhoto();
            }

            @Override
            public void startRecord() {
                // No new recording while the previous one is still stopping, so the output file is
                // not reopened while encoders are writing it.
                if (mIsStoping) {
                    return;
                }

                // Recording is blocked until the avatar bundle has loaded and the cover view is
                // gone.
                if (!mCanRecord) {
                    return;
                }

                // The start time and the global recording flag are set before startRecording,
                // which clears the flag itself if the muxer cannot be created.
                mStart = System.currentTimeMillis();
                AnymojiApplication.Companion.setMIsRecording(true);
                startRecording();
            }

            @Override
            public void stopRecord() {
                if (mIsStoping) {
                    return;
                }

                // A stop that comes less than 1000 ms after the start is ignored and the recording
                // keeps running; for example, a release 600 ms after the press does nothing.
                if (System.currentTimeMillis() - mStart < 1000) {
                    return;
                }

                stopRecording();
            }
        });

        mClOperationView = findViewById(R.id.cl_operation_view);
        filter_bottom_layout=  findViewById(R.id. filter_bottom_layout);
        // #80000000 is black with alpha 0x80, a half-transparent backdrop behind the filter row.
        filter_bottom_layout.setBackgroundColor(Color.parseColor("#80000000"));
        // 设置全局点击 事件
        mAnimojiImageView.setOnClickListener(new View.OnClickListener() {  // 单人
            @Override
            public void onClick(View v) {
                // Taps that come too soon after an earlier tap are dropped by FastClickUtil.
                if (!FastClickUtil.INSTANCE.isNotFastClick()) {
                    return;
                }
                // Mode and panel changes are refused while a recording is running, so the encoded
                // output does not switch avatar mid-clip.
                if (AnymojiApplication.Companion.getMIsRecording()) return;   // 正在录制

                // Single mode tracks one face; the renderer limit, mode, local mode and global
                // mode are all updated together so the tracking callback and the fragments agree.
                mFURenderer.setMaxFaces(1);
                mFURenderer.setMode(FURenderer.Mode.SINGLE);

                mCurrentMode = FURenderer.Mode.SINGLE;
                AnymojiApplication.Companion.setMMode(FURenderer.Mode.SINGLE);
                mMainSingleLayout.setVisibility(View.VISIBLE);
                mMainDoubleLayout.setVisibility(View.GONE);
                mMainBackgroundLayout.setVisibility(View.GONE);
                mMainSingleFrameLayout.setVisibility(View.VISIBLE);
                mMainDoubleFrameLayout.setVisibility(View.GONE);
                mAnimojiImageView.setImageResource(R.drawable.cc_cam_avatar_pressed);
                mBackgroundView.setImageResource(R.drawable.cc_cam_background_normal);
                mFilterImageView.setImageResource(R.drawable.cc_cam_double_normal);
                // Reloads the single avatar kept in AnymojiApplication, so coming back from double
                // mode shows the avatar chosen earlier.
                mFURenderer.onEffectSelected(AnymojiApplication.Companion.getAvatarSingleEffect());
            }
        });

        mBackgroundView.setOnClickListener(new View.OnClickListener() {  // 背景
            @Override
            public void onClick(View view) {
                if (!FastClickUtil.INSTANCE.isNotFastClick()) {
                    return;
                }
                if (AnymojiApplication.Companion.getMIsRecording()) return;

                // The background fragment is created once and then only shown or hidden by
                // changing its container's visibility.
                if (!mIsBackgroundInited) {
                    mIsBackgroundInited = true;
                    getSupportFragmentManager()
                          .beginTransaction()
                          .replace(R.id.main_background_container,
                                new BackgroundDialogFragment()).commitAllowingStateLoss();
                }

                // The background tab changes only panels and icons; the tracking mode and loaded
                // avatars stay as they were.
                mAnimojiImageView.setImageResource(R.drawable.cc_cam_avatar_normal);
                mBackgroundView.setImageResource(R.drawable.cc_cam_background_pressed);
                mFilterImageView.setImageResource(R.drawable.cc_cam_double_normal);
                mMainBackgroundLayout.setVisibility(View.VISIBLE); //背景容器
                mMainSingleFrameLayout.setVisibility(View.GONE);
                mMainDoubleFrameLayout.setVisibility(View.GONE);
            }

        });

        mFilterImageView.setOnClickListener(new View.OnClickListener() {  // 双人
            @Override
            public void onClick(View view) {
                if (!FastClickUtil.INSTANCE.isNotFastClick()) {
                    return;
                }
                if (AnymojiApplication.Companion.getMIsRecording()) return;

                // Double mode tracks up to two faces; both placeholders are reset so guides show
                // until faces are found.
                mFURenderer.setMaxFaces(2);
                mFURenderer.setMode(FURenderer.Mode.DOUBLE);
                AnymojiApplication.Companion.setMMode(FURenderer.Mode.DOUBLE);
                mCurrentMode = FURenderer.Mode.DOUBLE;
                mMainSingleLayout.setVisibility(View.GONE);
                mMainDoubleLayout.setVisibility(View.VISIBLE);
                showLeftPlaceHolderView();
                showRightPlaceHolderView();
                // The double fragment is created on the first visit only; later taps reuse it
                // inside its container.
                if (!mIsDoubleInited) {
                    mIsDoubleInited = true;
                    getSupportFragmentManager()
                          .beginTransaction()
                          .replace(R.id.main_double_container,
                                new AnimojiDoubleFragment()).commitAllowingStateLoss();  // 创建 AnimojiDoubleFragment
                }

                mMainBackgroundLayout.setVisibility(View.GONE);
                mMainSingleFrameLayout.setVisibility(View.GONE);
                mMainDoubleFrameLayout.setVisibility(View.VISIBLE);
                mAnimojiImageView.setImageResource(R.drawable.cc_cam_avatar_normal);
                mBackgroundView.setImageResource(R.drawable.cc_cam_background_normal);
                mFilterImageView.setImageResource(R.drawable.cc_cam_double_pressed);

                // A current position of 2, the value onDestroy restores, is passed on as -1; any
                // other position is handed to FURenderer unchanged with the selected effect list.
                if (AnimojiDoubleFragment.Companion.getMCurrentPosition() == 2) {
                    mFURenderer.onEffectsSelected(AnymojiApplication.Companion.getMSelectedEffects(), -1);
                } else {
                    mFURenderer.onEffectsSelected(AnymojiApplication.Companion.getMSelectedEffects(), AnimojiDoubleFragment.Companion.getMCurrentPosition());
                }
            }
        });

        // image_gift点击事件
        image_gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FastClickUtil.INSTANCE.isNotFastClick()) {
                    return;
                }
                // Refreshes the opened-link count before showing the invite dialog, so its
                // callbacks can report progress.
                AnymojiRequestUtils.getInstance().getOpenLinkCount();
                anymojiOpenLinkDialog = AnymojiOpenLinkDialog.newInstance("");  // AnymojiOpenLinkDialog介绍视图
                anymojiOpenLinkDialog.setAddCallBlack(MainActivity.this);
                anymojiOpenLinkDialog.show(getFragmentManager(), "OK");
                // The first-tap statistic is sent once per install, guarded by a stored flag.
                if (!KeyValueUtil.INSTANCE.getBoolean("is_first_open_link")) {
                    KeyValueUtil.INSTANCE.put("is_first_open_link", true);
                    DipperStatisticsHelper.clickP2AFirstApp("help_link_tap");
                }
            }
        });

        //设置
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!FastClickUtil.INSTANCE.isNotFastClick()) {
                    return;
                }

                if (AnymojiApplication.Companion.getMIsRecording()) return;

                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                // Uses a bottom-in enter animation for the settings screen instead of the default
                // transition.
                overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent);  //设置的界面是从底部进入的
            }
        });

        FollowUsFromInstagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!FastClickUtil.INSTANCE.isNotFastClick()) {
                    return;
                }

                if (AnymojiApplication.Companion.getMIsRecording()) return;

                new FollowUsDialogFragment().show(getSupportFragmentManager(), "FollowUsDialogFragment");
            }
        });

        // 翻转 BTN
        mCameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button passes 1000 to the fast-click check, where the other buttons use its
                // default, because a camera switch is slower to finish.
                if (!FastClickUtil.INSTANCE.isNotFastClick(1000)) {
                    return;
                }

                if (AnymojiApplication.Companion.getMIsRecording()) return;

                if (mCameraRenderer != null) {
                    // The icon is picked from the camera type before the switch runs.
                    if (mCameraRenderer.getmCurrentCameraType() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        mCameraImageView.setImageResource(R.drawable.cc_cam_turn_face);
                    } else {
                        mCameraImageView.setImageResource(R.drawable.cc_cam_turn);
                    }
                }

                //切换相机
                mCameraImageView.removeCallbacks(changeCamera);
                // Removing any pending switch before posting means quick repeated taps queue at
                // most one camera change.
                mCameraImageView.post(changeCamera);
            }
        });

        // These keys are reset on every creation of the screen, so the filter and lens state do
        // not carry over from an earlier run.
        KeyValueUtil.INSTANCE.put("selected_filter", "Normal");
        KeyValueUtil.INSTANCE.put("is_first_use_lens", false);

        // Runs after all views are bound, because initAnimoji sets their visibility and loads the
        // single fragment.
        initAnimoji();
    }


    // 添加广告
    private void initAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.d("onAdLoaded");
                Logger.e("ads onAdLoaded .......");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Logger.d("onAdClosed");
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Logger.d("onAdFailedToLoad " + i);
                if (NetworkUtils.isConnected()) {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Logger.d("onAdOpened");
            }
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.d("onAdClicked");
            }
        });

        if (KeyValueUtil.INSTANCE.getBoolean("has_subscribed")) {
            return;
        }
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Only sets flags; the capture itself happens on the GL thread in checkPic on the next drawn
     * frame.
     */
    public void takePhoto() {
        if (mTakePicing) {
            return;
        }
        mIsNeedTakePic = true;
        mTakePicing = true;
    }

    //UI
    public void showBottomView() {
        bottom_layout.setVisibility(View.VISIBLE);
    }


    /**
     * Called on the GL thread for every frame, but returns at once unless takePhoto asked for a
     * capture.
     */
    protected void checkPic(int texId,
                            float[] mtx, int texWidth, int texHeight) {
        if (!mIsNeedTakePic) {
            return;
        }
        Logger.d("checkPic mIsNeedTakePic=" + mIsNeedTakePic);
        // Cleared before reading, so exactly one frame is captured per request even though the
        // read calls back later.
        mIsNeedTakePic = false;

        // Same watermark rule as for video: always applied without a subscription, and with one
        // only when the watermark option is on; null as the last argument reads the frame without
        // it.
        if (KeyValueUtil.INSTANCE.getBoolean("has_subscribed")) {
            if (KeyValueUtil.INSTANCE.isHasWaterMark("has_watermark")) {
                mCameraRenderer.createWatermarkTexture();
                BitmapUtil.glReadBitmap(texId, mtx, GlUtil.IDENTITY_MATRIX, texWidth,
                        texHeight, mOnReadBitmapListener, false, mCameraRenderer
                                .getProgramTextureWatermark());
            } else {
                BitmapUtil.glReadBitmap(texId, mtx, GlUtil.IDENTITY_MATRIX, texWidth, texHeight, mOnReadBitmapListener, false, null);
            }
        } else {
            mCameraRenderer.createWatermarkTexture();
            BitmapUtil.glReadBitmap(texId, mtx, GlUtil.IDENTITY_MATRIX, texWidth,
                    texHeight, mOnReadBitmapListener, false, mCameraRenderer
                            .getProgramTextureWatermark());
        }
    }


    /**
     * Puts the screen in its starting state: single mode shown, cover visible and recording
     * blocked until the bundle-load callback, with the single fragment placed in its container.
     */
    private void initAnimoji() {
        mCanRecord = false;
        mMainCoverView.setVisibility(View.VISIBLE);
        mMainSingleLayout.setVisibility(View.VISIBLE);
        mMainDoubleLayout.setVisibility(View.GONE);
        getSupportFragmentManager()          //是一个Activity方法，并返回一个FragmentManager实例
                .beginTransaction()           // beginTransaction() 来创建一个新的FragmentTransaction实例
                .replace(R.id.main_single_container, //a container View
                        new AnimojiSingleFragment()).commitAllowingStateLoss();   // 使用replace()方法替换容器中现有的任何类型的Fragment，提交事务
        mMainBackgroundLayout.setVisibility(View.GONE);
        mMainSingleFrameLayout.setVisibility(View.VISIBLE);           //container
        mMainDoubleFrameLayout.setVisibility(View.GONE);
        mBringFaceView.setVisibility(View.VISIBLE);
        mMainSingleView.setVisibility(View.VISIBLE);
        showSinglePlaceHolderView();
    }


    /**
     * Runs on the main thread; bundle type 3 is a background, 1 a single avatar and 2 the
     * two-avatar set, and any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEffectChangedEvent(EffectChangedEvent effectChangedEvent) {
        if (effectChangedEvent.getBundleType() == 3) {                          //背景
            mFURenderer.onBackgroundSelected(effectChangedEvent.getEffect());
        } else if (effectChangedEvent.getBundleType() == 1) {             // 单人
            // The rate-us item in the single list opens a rating dialog instead of loading an
            // effect.
            if (effectChangedEvent.getEffect().bundleName().equals("facemoji_rate_us")) {
                new RateUsDialogFragment()
                        .show(getSupportFragmentManager(), "RateUsDialogFragment");
            } else {
                mFURenderer.mMaxFaces = 1;
                mFURenderer.onEffectSelected(effectChangedEvent.getEffect());
            }
        } else if (effectChangedEvent.getBundleType() == 2) {                   //双人
            mFURenderer.mMaxFaces = 2;
            Logger.json(new Gson().toJson(AnymojiApplication.Companion.getMSelectedEffects()));
            // Double selections reload the whole selected list from AnymojiApplication, with the
            // current position from AnimojiDoubleFragment.
            mFURenderer.onEffectsSelected(AnymojiApplication.Companion.getMSelectedEffects(), AnimojiDoubleFragment.Companion.getMCurrentPosition());
        }
    }

    @Override
    public void onDestroy() {
        Logger.d("@@MainActivity onDestroy()");
        // Global selections and the EventBus registration are reset only for the task-root
        // instance, which is the only one that got past onCreate's checks.
        if (isTaskRoot()) {
            // 重置全局选中状态
            mIsBackgroundInited = false;
            mIsDoubleInited = false;
            AnymojiApplication.Companion.setSelectedSingleBundleName("");
            AnymojiApplication.Companion.setCurrentIndex(0);
            // Position 2 is the double fragment's starting value, which the double button turns
            // into -1 when passing it to FURenderer.
            AnimojiDoubleFragment.Companion.setMCurrentPosition(2);
            AnymojiApplication.Companion.setBackgroundEffect(null);
            AnymojiApplication.Companion.setAvatarSingleEffect(null);
            AnymojiApplication.Companion.setSelectedBackgroundName("");
            AnymojiApplication.Companion.getMSelectedEffects().clear();
            EventBus.getDefault().unregister(this);
            mCompositeDisposable.clear();
        }
        // The invite countdown updates this instance's views only.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }


    /**
     * 设置默认道具并创建 FURenderer
     */
    protected void initFURenderer(boolean includeFaceBeauty) {  // 初始化加载模型


        // Sets the default single avatar and default background in AnymojiApplication before the
        // renderer is built, so the fragments find them already selected.
        Effect defaultEffectAvatar = new Effect("facemoji_cow_Animoji", 0, Constants.INSTANCE.getBundlePath() + "default/facemoji_cow_Animoji.bundle", 4, 8, 0);
        AnymojiApplication.Companion.setAvatarSingleEffect(defaultEffectAvatar);
        AnymojiApplication.Companion.setSelectedSingleBundleName("facemoji_cow_Animoji");

        AnymojiApplication.Companion.setMMode(FURenderer.Mode.SINGLE);
        AnymojiApplication.Companion.setSelectedBackgroundName("bg_animoji_color_white");//默认背景道具
        Effect defaultEffectBackground = new Effect("bg_animoji_color_white", 0, Constants.INSTANCE.getBundlePath() + "default/bg_animoji_color_white.bundle", 1, 8, 0);
        AnymojiApplication.Companion.setBackgroundEffect(defaultEffectBackground);

        // Two default avatars fill the double-mode list, at positions 0 and 1, separate from the
        // single default object even though the first uses the same bundle.
        Effect faceMoji_cow_Animoji = new Effect("facemoji_cow_Animoji", 0, Constants.INSTANCE.getBundlePath() + "default/facemoji_cow_Animoji.bundle", 4, 8, 0);
        Effect facemoji_hedgehog_Animoji = new Effect("facemoji_hedgehog_Animoji", 0, Constants.INSTANCE.getBundlePath() + "default/facemoji_hedgehog_Animoji.bundle", 4, 8, 0);

        faceMoji_cow_Animoji.setPosition(0);
        facemoji_hedgehog_Animoji.setPosition(1);

        List<Effect> defaultList = new ArrayList<>();
        defaultList.add(faceMoji_cow_Animoji);
        defaultList.add(facemoji_hedgehog_Animoji);
        AnymojiApplication.Companion.setMSelectedEffects(defaultList);

        // Starts with one face to match the single mode set above; this activity is registered as
        // the debug, bundle-load and tracking listener.
        mFURenderer = new FURenderer.Builder(this).maxFaces(1).inputTextureType(1)
                .setOnFUDebugListener(this)
                .setNeedAnimoji3D(true)
                .defaultEffect(defaultEffectAvatar)
                .setOnBundleLoadCompleteListener(this)
                .defaultBackgroundEffect(defaultEffectBackground)
                .setNeedFaceBeauty(includeFaceBeauty)
                .setOnTrackingStatusChangedListener(this) //人脸检测
                .build();

    }

    /**
     * Waits 500 ms before checking, and shows the purchase dialog only if the screen is resumed
     * and the stored flag says the user has subscribed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribeStateChangeEvent(SubscribeStateChangeEvent subscribeStateChangeEvent) {
        // 订阅状态发现改变

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // resume 状态了才处理
                if (mIsResumed && KeyValueUtil.INSTANCE.getBoolean("has_subscribed")) {
                    new PurchaseCompleteDialogFragment()
                            .show(getSupportFragmentManager(), "PurchaseCompleteDialogFragment");
                }
            }
        }, 500);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (super.onTouchEvent(event)) {
            return true;
        }
        // When showAutoFocus returns false, touches are not used for focusing.
        if (!showAutoFocus()) {
            return false;
        }
        // Only a single-finger press triggers focus, at the raw screen coordinates of the touch.
        if (event.getPointerCount() == 1) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mCameraRenderer.handleFocus(event.getRawX(), event.getRawY());
                return true;
            }
        }
        return false;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        Logger.d("@@MainActivity onResume");
        // The renderer is set up on every resume and torn down on every pause, mirroring onPause's
        // onPause then onDestroy order.
        mCameraRenderer.onCreate();
        mCameraRenderer.onResume();
        mSensorManager.registerListener(
                this, mSensor, SensorManager.SENSOR_DELAY_NORMAL) ;
        // The cover is shown again and recording blocked until the bundle-load callback reports
        // what == 1.
        mMainCoverView.setVisibility(View.VISIBLE);
        mCanRecord = false;
    }

    /**
     * All three permissions must be granted; any one missing makes onCreate send the user to
     * LaunchActivity.
     */
    private boolean checkPermission() {  //android权限不足的情況
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("@@MainActivity onPause()");
        mIsPaused = true;
        mIsResumed = false;
        // The sensor and camera are released on pause, and a live recording is stopped so the
        // encoders do not outlive the camera.
        mSensorManager.unregisterListener(this);
        mCameraRenderer.onPause();
        mCameraRenderer.onDestroy();
        mMainCoverView.setVisibility(View.VISIBLE);
        mCanRecord = false;
        if (isCaptureing) {
            stopRecording();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * May be called off the UI thread, so the view change is posted to mHandler; only what == 1
     * lifts the cover and enables recording.
     */
    @Override
    public void onBundleLoadComplete(final int what) {
        Logger.d("MainActivity onBundleLoadComplete what=" + what);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (what == 1) {
                    mMainCoverView.setVisibility(View.GONE);
                    mCanRecord = true;
                }
            }
        });

    }

    /**
     * Status is compared with face counts: in single mode any positive value hides the guide, and
     * in double mode 2 hides both guides while 1 hides only the left one.
     */
    @Override
    public void onTrackingStatusChanged(final int status) {
        Logger.d("MainActivity onTrackingStatusChanged status=" + status);
        runOnUiThread(new Runnable() {
            public void run() {
                // Updates are made only for the current mode, so the other mode's placeholders
                // keep their state.
                if (mCurrentMode == FURenderer.Mode.SINGLE) {
                    if (status > 0) {
                        mBringFaceView.setVisibility(View.GONE);
                        mMainSingleView.setVisibility(View.INVISIBLE);
                    } else {
                        mBringFaceView.setVisibility(View.VISIBLE);
                        mMainSingleView.setVisibility(View.VISIBLE);
                        showSinglePlaceHolderView();
                    }
                }
                if (mCurrentMode == FURenderer.Mode.DOUBLE) {
                    // With two faces tracked the left and right guides and the bring-your-face
                    // text are all hidden.
                    if (status == 2) {
                        mBringFaceView.setVisibility(View.GONE);
                        mMainDoubleLeftView.setVisibility(View.GONE);
                        mMainDoubleRightView.setVisibility(View.GONE);
                    } else if (status == 1) {
                        mBringFaceView.setVisibility(View.VISIBLE);
                        mMainDoubleLeftView.setVisibility(View.INVISIBLE);
                        // With one face tracked the left guide is made invisible but keeps its
                        // space, while the right guide stays and restarts its animation.
                        mMainDoubleRightView.setVisibility(View.VISIBLE);
                        showRightPlaceHolderView();
                    } else {
                        mBringFaceView.setVisibility(View.VISIBLE);
                        mMainDoubleLeftView.setVisibility(View.VISIBLE);
                        mMainDoubleRightView.setVisibility(View.VISIBLE);
                        showLeftPlaceHolderView();
                        showRightPlaceHolderView();
                    }
                }
            }
        });
    }


    /**
     * Builds a res: URI from the drawable id and lets Fresco play it as an animation; the left and
     * right versions below do the same for the double-mode views.
     */
    private void showSinglePlaceHolderView() {
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.anymoji_face_line))
                .build();
        PipelineDraweeController controller = (PipelineDraweeController)
                Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .build();
        mMainSingleView.setController(controller);
    }

    private void showLeftPlaceHolderView() {
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.anymoji_face_line))
                .build();
        PipelineDraweeController controller = (PipelineDraweeController)
                Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .build();
        mMainDoubleLeftView.setController(controller);
    }

    private void showRightPlaceHolderView() {
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.anymoji_face_line))
                .build();
        PipelineDraweeController controller = (PipelineDraweeController)
                Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .build();
        mMainDoubleRightView.setController(controller);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Forwards surface creation so FURenderer can set up its GL state on the GL thread.
        mFURenderer.onSurfaceCreated();
    }


    // 人脸数据检测
    @Override
    public int onDrawFrame(byte[] cameraNV21Byte, int cameraTextureId,
                           int cameraWidth, int cameraHeight, float[] mtx, long timeStamp) {
        // Runs on the GL thread for each camera frame; the returned texture id is what
        // CameraRenderer draws, and 0 is returned when no NV21 data arrives in single-input mode.
        int fuTextureId = 0;
        if (isDoubleInputType) { // 双tex 进入
            fuTextureId = mFURenderer.onDrawFrame(cameraNV21Byte, cameraTextureId, cameraWidth, cameraHeight);
        } else if (cameraNV21Byte != null) {
            // The buffer is reused across frames and reallocated only when the frame length
            // changes, and the copy keeps FURenderer's input separate from the camera's buffer.
            if (mFuNV21Byte == null || mFuNV21Byte.length != cameraNV21Byte
                    .length) {
                mFuNV21Byte = new byte[cameraNV21Byte.length];
            }
            System.arraycopy(cameraNV21Byte, 0, mFuNV21Byte, 0,
                    cameraNV21Byte.length);
            fuTextureId = mFURenderer.onDrawFrame(mFuNV21Byte,
                    cameraWidth, cameraHeight);
        }

        // The timestamp is divided by Constant.NANO_IN_ONE_MILLI_SECOND before it reaches the
        // recorder and the button's timer.
        sendRecordingData(fuTextureId, mtx, timeStamp / Constant.NANO_IN_ONE_MILLI_SECOND);

        // Width and height go in swapped order, matching the video encoder, which also gets the
        // camera height before the width.
        checkPic(fuTextureId, mtx, cameraHeight, cameraWidth);

        return fuTextureId;
    }

    @Override
    public void onSurfaceDestroy() {
        mFURenderer.onSurfaceDestroyed();
    }

    @Override
    public void onFpsChange(double fps, double renderTime) {
    }

    public void closeFilterDialog() {
    }

    @Override
    public void onCameraChange(int currentCameraType, int cameraOrientation) {
        mFURenderer.onCameraChange(currentCameraType, cameraOrientation);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }


    /**
     * Protected hook; returning false turns off tap-to-focus in onTouchEvent.
     */
    protected boolean showAutoFocus() {
        return true;
    }

    /**
     * Sets FURenderer's tracking angle from the accelerometer axis that carries most of gravity.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { // 加速传感器
            float[] accelerometerValues = event.values;
            float curX = accelerometerValues[0];
            float curY = accelerometerValues[1];
            float curZ = accelerometerValues[2];
            // Readings where both X and Y are 3 or less in magnitude leave the orientation as it
            // was; for example x = 9.5, y = 1 gives 0, and x = 1, y = -9.5 gives 270.
            if (Math.abs(curX) > 3 || Math.abs(curY) > 3) {
                if (Math.abs(curX) > Math.abs(curY)) {
                    mFURenderer.setTrackOrientation(curX > 0 ? 0 : 180);
                } else {
                    mFURenderer.setTrackOrientation(curY > 0 ? 90 : 270);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Runs on the GL thread for every frame, but sends frames only while the video encoder is
     * attached, and it also updates the elapsed time on the record button.
     */
    protected void sendRecordingData(final int texID,
                                     final float[] tex_mtx, final long timeStamp) {
        if (mVideoEncoder != null) {
            // Without a subscription a frame is sent only once the watermark program exists, so no
            // unwatermarked frames are encoded.
            if (KeyValueUtil.INSTANCE.getBoolean(
                    "has_subscribed")) {
                if (KeyValueUtil.INSTANCE.getBoolean("has_watermark")) {
                    if (mCameraRenderer != null && mCameraRenderer.getProgramTextureWatermark() != null) {
                        mVideoEncoder.frameAvailableSoon(texID, tex_mtx,
                                GlUtil.IDENTITY_MATRIX, mCameraRenderer
                                        .getProgramTextureWatermark());
                    }
                } else {
                    mVideoEncoder.frameAvailableSoon(texID, tex_mtx,
                            GlUtil.IDENTITY_MATRIX, null);
                }
            } else {
                if (mCameraRenderer != null && mCameraRenderer
                        .getProgramTextureWatermark() != null) {
                    mVideoEncoder.frameAvailableSoon(texID, tex_mtx,
                            GlUtil.IDENTITY_MATRIX, mCameraRenderer
                                    .getProgramTextureWatermark());
                }
            }
            // The first frame sent sets the base time; onStopped resets it to 0 for the next
            // recording.
            if (mStartTime == 0) {
                mStartTime = timeStamp;
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    // A zero difference, the first frame, is not shown, so the button keeps the 0
                    // that onPrepared set.
                    if ((timeStamp - mStartTime) == 0) {
                        return;
                    }
                    mTakePicBtn.setSecond(timeStamp - mStartTime);
                }
            });
        }
    }

    /**
     * Opens the muxer on a fixed file and creates the video and audio encoders on it; the video
     * encoder reaches mVideoEncoder later, through onPrepared.
     */
    protected void startRecording() {
        try {
            isCaptureing = true;
            // Clearing the stop flag here lets a recording start again after an earlier stop
            // finished.
            mIsStoping = false;
            AnymojiApplication.Companion.setViewPagerCanScroll(false);

            // Every recording writes to the same capture/video.mp4 in the app's external files
            // directory, so a new recording replaces the last one.
            String fileName = "/video.mp4";
            File dirFile = getExternalFilesDir("capture");
            String oldPath = dirFile.getAbsolutePath() + fileName;
            mOutFile = new File(oldPath);
            // A missing directory is created together with an empty file, and an existing file is
            // deleted and recreated, so the muxer always starts from an empty file.
            if (!mOutFile.getParentFile().exists()) {
                mOutFile.getParentFile().mkdirs();
                mOutFile.createNewFile();
            } else {
                if (mOutFile.exists()) {
                    mOutFile.delete();
                    mOutFile.createNewFile();
                }
            }
            //建一个对应视频的封装器  ->MediaMuxerWrapper
            mMuxer = new MediaMuxerWrapper(
                    mOutFile.getAbsolutePath());
            // The filter list stops scrolling for the length of the recording; gotoResultActivity
            // or the IOException handler turns it back on.
            mFilterPageRecyclerView.setCanScroll(false);

            //建一个对应视频的编码  ->MediaEncoder
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener,
                    mCameraRenderer.getCameraHeight(), mCameraRenderer
                    .getCameraWidth());
            // The encoder instances are not kept here; their callbacks go to
            // mMediaEncoderListener, which tracks the video one.
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            // The muxer is prepared before recording starts, which is the order this code relies
            // on for encoding to begin.
            mMuxer.prepare();    // 封装器
            mMuxer.startRecording();   // 开始 编码

        } catch (IOException e) {

            // On IOException the failure is logged and the flags set above are cleared, so the
            // buttons work again.
            Logger.d("startCapture:", e);
            isCaptureing = false;
            AnymojiApplication.Companion.setMIsRecording(false);
            AnymojiApplication.Companion.setViewPagerCanScroll(true);
            mFilterPageRecyclerView.setCanScroll(true);
            mTakePicBtn.resetRecordButton();
        }
    }

    @Override
    public void onBackPressed() {
        // While a recording is in progress or stopping, back does nothing.
        if (mIsStoping) {
            return;
        }
        // A recording that is still capturing but not yet stopping also blocks back; only an idle
        // screen finishes.
        if (!isCaptureing) {
            finish();
        }
    }

    /**
     * Can be called from the record button and from onPause; the lock plus the stop flag mean the
     * muxer is told to stop at most once per recording.
     */
    protected void stopRecording() {
        synchronized (mLock) {
            // The capture state is read before clearing, so a stop with no live recording leaves
            // mIsStoping false and does not block the next start.
            boolean wasCaptureing = isCaptureing;
            isCaptureing = false;
            if (mIsStoping) {
                return;
            }
            // A running recording stays stopping until the result screen opens, so no new
            // recording reuses the file that its encoders are still writing.
            mIsStoping = wasCaptureing;
            mTakePicBtn.resetRecordButton();
            if (mMuxer != null) {
                // Stopping the muxer ends the encoders, which then call onStopped and so open the
                // result screen.
                mMuxer.stopRecording();  // 结束编码
            }
            System.gc();
        }
    }

    /**
     * 视频录制结束跳转到SquareVideoActivity页面
     */
    private void gotoResultActivity(String filePath, boolean isAR, String sticker) {

        // Opens the playback screen with the recorded file path and no transition animation.
        Intent intent = new Intent(this, SquareVideoActivity.class);
        intent.putExtra(SquareVideoActivity.VIDEO_PATH, filePath);
        startActivity(intent);
        overridePendingTransition(0, 0);

        // Half a second later this screen's controls, scrolling and the global recording flag are
        // restored, and mIsStoping is cleared so a new recording can start.
        mLeftLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnymojiApplication.Companion.setMIsRecording(false);
                mLeftLayout.setVisibility(View.VISIBLE);
                mRightLayout.setVisibility(View.VISIBLE);
                mFilterImageView.setVisibility(View.VISIBLE);
                mAnimojiImageView.setVisibility(View.VISIBLE);
                mSettingButton.setVisibility(View.VISIBLE);
                mFilterPageRecyclerView.setCanScroll(true);
                mTakePicBtn.setVisibility(View.VISIBLE);
                AnymojiApplication.Companion.setViewPagerCanScroll(true);
                mIsStoping = false;
            }
        }, 500);
    }


    private void loadInviteFriend(SimpleDraweeView view) {
        try {
            view.setVisibility(View.VISIBLE);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("res://" + getPackageName() + "/" + R.drawable.lockxh)).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setAutoPlayAnimations(true).build();
            view.setController(controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ticks once a second for startSuplus milliseconds, writing the remaining time as
     * hours:minutes:seconds into text_time.
     */
    public void initData(long startSuplus) {
        // 倒计时，显示 时:分:秒
        countDownTimer = new CountDownTimer(startSuplus, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining milliseconds; for example 3,723,000 ms gives day 0, hour 1,
                // min 2 and s 3, shown as 1:02:03.
                long day = millisUntilFinished / (24 * 60 * 60 * 1000);
                long surplus = millisUntilFinished - (day * 24 * 60 * 60 * 1000);
                long hour = (surplus / (60 * 60 * 1000));
                surplus = surplus - hour * (60 * 60 * 1000);
                long min = surplus / (60 * 1000);
                surplus = surplus - min * (60 * 1000);
                long s = surplus / (1000);
                // Minutes and seconds of 9 or less get a leading zero, while hours are shown
                // without padding.
                if (min > 9 && s > 9) {
                    text_time.setText(hour + ":" + min + ":" + s);
                } else if (min <= 9 && s > 9) {
                    text_time.setText(hour + ":0" + min + ":" + s);
                } else if (min > 9 && s <= 9) {
                    text_time.setText(hour + ":" + min + ":0" + s);
                } else if (min <= 9 && s <= 9) {
                    text_time.setText(hour + ":0" + min + ":0" + s);
                }
            }

            @Override
            public void onFinish() {
                text_time.setVisibility(View.GONE);
                image_gift.setVisibility(View.GONE);
                KeyValueUtil.INSTANCE.put("anymoji_link_Sucess", "sucess");
            }
        };
        countDownTimer.start();
    }


    /**
     * Reposts the stored subscription state as an event, which reaches onSubscribeStateChangeEvent
     * in every registered subscriber, this activity included.
     */
    @Override
    public void finishTaskCount(int count) {
        LogUtil.d("anymojiSucessInfo=anymojiSucessCountBean=刷新列表" + KeyValueUtil.INSTANCE.getBoolean("has_subscribed"));
        EventBus.getDefault().post(new SubscribeStateChangeEvent(KeyValueUtil.INSTANCE.getBoolean("has_subscribed")));
    }

    private AnymojiOpenLinkDialog anymojiOpenLinkDialog;

    /**
     * Acts only when no success marker is stored yet, so the success dialog appears at most once;
     * the marker is written at once and the UI change comes 500 ms later.
     */
    @Override
    public void finishSucess(int count) {

        if (KeyValueUtil.INSTANCE.getString("anymoji_link_Sucess") == null) {
            KeyValueUtil.INSTANCE.put("anymoji_link_Sucess", "sucess");
            LogUtil.d("anymojiSucessInfo=anymojiSucessCountBean=" + count);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    text_time.setVisibility(View.GONE);
                    image_gift.setVisibility(View.GONE);
                    // Closes the open-link dialog if it is still shown, then opens a new success
                    // dialog held in a local variable rather than the field.
                    if (anymojiOpenLinkDialog != null) {
                        anymojiOpenLinkDialog.dismiss();
                    }
                    AnymojiSucessTaskDialog anymojiOpenLinkDialog = AnymojiSucessTaskDialog.newInstance();
                    anymojiOpenLinkDialog.show(getFragmentManager(), "OK");
                    anymojiOpenLinkDialog.setAddCallBlack(MainActivity.this);
                }
            }, 500);
        }
    }

    /**
     * Dialog dismissal only drops the stored reference to the open-link dialog.
     */
    @Override
    public void onDimissFinish() {
        anymojiOpenLinkDialog = null;
    }

    @Override
    public void onDimissClick() {
        anymojiOpenLinkDialog = null;
        // Copies the preset share text followed by the stored create-link URL to the clipboard,
        // then shows a toast telling the user to share it.
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(getResources().getString(R.string.s_linkshare_preset) + KeyValueUtil.INSTANCE.getString("anymoji_create_url"));
        ToastLinkUtil.showFailTaskToast(this, "Link's copied,share more to get it sooner.");
    }

    /**
     * Sets a minimum fetch interval of 3600 seconds and defaults from remote_config_defaults, then
     * fetches and activates; the listener is tied to the given activity's lifecycle.
     */
    public void initFbConfig(Activity activity) {

        final FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        instance.setConfigSettings(configSettings);
        instance.setDefaultsAsync(R.xml.remote_config_defaults);
        LogUtil.d("initFbConfig .....start ......");
        instance.fetchAndActivate()
                .addOnCompleteListener(activity, task -> {
                    // On success every remote value is copied into KeyValueUtil as a string under
                    // its own key; on failure nothing is stored.
                    if (task.isSuccessful()) {
                        LogUtil.d("initFbConfig .....Config params updated: " + task.getResult() + " /// task....");
                        //获取 remote config 数据   fb
                        Map<String, FirebaseRemoteConfigValue> metaMap = instance.getAll();
                        for (Object key : metaMap.keySet()) {

                            LogUtil.d("initFbConfig ..... " + key + "........" + metaMap.get(key).asString());
                            KeyValueUtil.INSTANCE.put(key.toString(), metaMap.get(key).asString());
                        }

                    } else {
                        LogUtil.d("initFbConfig .....Config params no isSuccessful: ");
                    }

                });
    }


    /**
     * Copies the bundled raw video to the path given by BoomojiFileManager.getRawVideoPath under
     * the name anymojii_snap.mp4 on every creation of the screen.
     */
    private void copyRawFile() {
        FileStorageHelper.copyFilesFromRaw(this, R.raw.anymojii_snap, "anymojii_snap.mp4",
                BoomojiFileManager.newInstance(this).getRawVideoPath());
    }
}
