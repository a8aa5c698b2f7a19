/*
 * Shows a permission screen with one row each for camera, microphone and storage plus an
 * enable-all button, and moves on to MainActivity once all three are granted. Each row tap sets
 * its clicked flag and requests only its own permission under its own request code; the button
 * asks for all four at once. onRequestPermissionsResult refreshes the icons through the check
 * methods and, for each permission still denied, sets a no-access icon and shows
 * PermissionDialogFragment with an explanation. onResume repeats the checks, logs each grant once
 * per activity instance and leaves when checkPermission passes.
 */
package com.solvera.anymoji.permission

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.githang.statusbar.StatusBarCompat
import com.solvera.anymoji.R
import com.solvera.anymoji.main.MainActivity
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.FlurryUtil
import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable

class PermissionActivity : AppCompatActivity() {
    /** Disposables deposit  */
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Set by the row taps; the check methods show the fail icon for a denied permission only after
     * its row was tapped, so untouched rows keep their initial image.
     */
    private var mCameraClicked: Boolean = false
    private var mMicrClicked: Boolean = false
    private var mStorageClicked: Boolean = false
    protected var needPermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )
    private var mIsShowPurchaseSuccessDialog = false//是否显示购买成功弹窗
    companion object {
        /**
         * Intent extra key read at the end of onCreate; a missing extra counts as false.
         */
        const val SHOW_PURCHASE_SUCCESS_DIALOG = "com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG"
    }
    /**
     * Guards the redirect in onResume: while true, granted permissions do not open MainActivity.
     */
    private var mIsIniting = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        StatusBarCompat.setStatusBarColor(this, Color.parseColor("#FFFFFF"))
        // Tapping when the camera is already granted only sets the flag; otherwise request code
        // 1001 sends the answer to the camera branch of onRequestPermissionsResult.
        findViewById<RelativeLayout>(R.id.permission_camera_layout).setOnClickListener {
            // A false result from the fast-click check drops the tap before any state changes.
            if (!FastClickUtil.isNotFastClick()) return@setOnClickListener

            mCameraClicked = true
            if (ContextCompat.checkSelfPermission(
                    this@PermissionActivity,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@PermissionActivity,
                    arrayOf(Manifest.permission.CAMERA),
                    1001
                )
            }
        }
        FlurryUtil.logAuth("page_show")
        Logger.d("PermissionActivity page_show")
        // Request code 1002 sends the answer to the microphone branch; as with the camera row, the
        // flag is set even when the permission is already granted.
        findViewById<RelativeLayout>(R.id.permission_mic_layout).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) return@setOnClickListener
            mMicrClicked = true
            //动态申请权限
            if (ContextCompat.checkSelfPermission(
                    this@PermissionActivity,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@PermissionActivity,
                    arrayOf(Manifest.permission.RECORD_AUDIO), 1002
                )
            }
        }

        // This storage row asks for both write and read storage access under 1003, but only the
        // write grant decides its icon and the redirect.
        findViewById<RelativeLayout>(R.id.permission_audio_layout).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) return@setOnClickListener
            mStorageClicked = true
            //动态申请权限
            if (ContextCompat.checkSelfPermission(
                    this@PermissionActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@PermissionActivity,
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 1003
                )
            }
        }

        // Requests all four permissions under 1004 whatever is already granted; the clicked flags
        // are not touched, so fail icons from the check methods appear only for rows tapped
        // earlier, and the result handler sets the no-access icons itself.
        findViewById<RelativeLayout>(R.id.btn_enable_all).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) return@setOnClickListener
            //动态申请权限
            ActivityCompat.requestPermissions( this@PermissionActivity,
                arrayOf(Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE),1004)
        }


        startIndexAnimation()
        // False when the launching intent lacks the extra.
        mIsShowPurchaseSuccessDialog =
            intent.getBooleanExtra(SHOW_PURCHASE_SUCCESS_DIALOG, false)
    }

    /**
     * Loops the shake_x animation on the enable image; INFINITE with RESTART replays it from the
     * start each cycle until the view's animation is cleared.
     */
    private fun startIndexAnimation() {
        val shakeAnimation: Animation = AnimationUtils.loadAnimation(this, R.anim.shake_x)
        shakeAnimation.repeatCount = Animation.INFINITE
        shakeAnimation.repeatMode = Animation.RESTART
        val imageOpen: ImageView = findViewById(R.id.enable_image_open)
        imageOpen.startAnimation(shakeAnimation)
    }

    // 接收请求权限回调
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty grantResults, as when the request is interrupted, skips all handling; onResume
        // refreshes the icons again anyway.
        if (grantResults.isNotEmpty()) {
            // Calls the check with type 1 so the icon updates without logging; if the camera is
            // still denied, the fail icon the check just set is replaced by the no-access icon and
            // an explanation dialog opens.
            if (requestCode == 1001) {
                checkCameraPermission(1)
                if (ContextCompat.checkSelfPermission(
                        this@PermissionActivity,
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    findViewById<AppCompatImageView>(R.id.permission_camera_image_view)
                        .setImageResource(R.drawable.cc_access_no)
                    PermissionDialogFragment(getString(R.string.s_use_camera)).show(
                        supportFragmentManager,
                        "PermissionDialogFragment"
                    )
                }
            }
            // Same sequence as the camera branch, for the microphone row and its own message.
            if (requestCode == 1002) {
                checkMicroPhonePermission(1)
                if (ContextCompat.checkSelfPermission(
                        this@PermissionActivity,
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    findViewById<AppCompatImageView>(R.id.permission_mic_image_view)
                        .setImageResource(R.drawable.cc_access_no)
                    PermissionDialogFragment(getString(R.string.s_allow_mic_access)).show(
                        supportFragmentManager,
                        "PermissionDialogFragment"
                    )
                }
            }
            // The storage branch judges only WRITE_EXTERNAL_STORAGE, even though READ was
            // requested with it.
            if (requestCode == 1003) {
                checkStoragePermission(1)
                if (ContextCompat.checkSelfPermission(
                        this@PermissionActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    findViewById<AppCompatImageView>(R.id.permission_audio_image_view)
                        .setImageResource(R.drawable.cc_access_no)
                    PermissionDialogFragment(getString(R.string.s_allow_photo_access)).show(
                        supportFragmentManager,
                        "PermissionDialogFragment"
                    )
                }
            }

            // Handles the enable-all answer by running the storage, microphone and camera steps in
            // turn; each denied permission opens its own dialog under the same tag, so denying
            // camera and microphone but granting storage opens two dialogs, the microphone one
            // first.
            if (requestCode == 1004) {
                Logger.d("permission 1004")
                checkStoragePermission(1)
                if (ContextCompat.checkSelfPermission(
                        this@PermissionActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    findViewById<AppCompatImageView>(R.id.permission_audio_image_view)
                        .setImageResource(R.drawable.cc_access_no)
                    PermissionDialogFragment(getString(R.string.s_allow_photo_access)).show(
                        supportFragmentManager,
                        "PermissionDialogFragment"
                    )
                    Logger.d("permission 1111111")
                }

                checkMicroPhonePermission(1)
                if (ContextCompat.checkSelfPermission(
                        this@PermissionActivity,
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    findViewById<AppCompatImageView>(R.id.permission_mic_image_view)
                        .setImageResource(R.drawable.cc_access_no)
                    PermissionDialogFragment(getString(R.string.s_allow_mic_access)).show(
                        supportFragmentManager,
                        "PermissionDialogFragment"
                    )
                    Logger.d("permission 22222")
                }

                checkCameraPermission(1)
                if (ContextCompat.checkSelfPermission(this@PermissionActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    findViewById<AppCompatImageView>(R.id.permission_camera_image_view)
                        .setImageResource(R.drawable.cc_access_no)
                    PermissionDialogFragment(getString(R.string.s_use_camera)).show(
                        supportFragmentManager,
                        "PermissionDialogFragment"
                    )
                    Logger.d("permission 33333")
                }
            }
        }
    }

    /**
     * Runs on first display and on every return, for example from the system settings, so icons
     * and the redirect follow changes made outside this screen; type 0 lets each grant be logged.
     */
    override fun onResume() {
        super.onResume()
        Logger.d("PermissionActivity onResume")
        checkCameraPermission(0)
        checkMicroPhonePermission(0)
        checkStoragePermission(0)
        // Needs all three permissions and a false mIsIniting; finish removes this screen, so going
        // back from MainActivity does not return here.
        if (checkPermission() && !mIsIniting) {
            val layout = findViewById<RelativeLayout>(R.id.btn_enable_all)
            layout.visibility = View.GONE
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // * * * * * * * * * * * * * * * * * * *  权限检查start  * * * * * * * * * * * * * * * * * * *

    private var hasCam: Boolean = false
    /**
     * hasCam, hasMic and hasPhoto make each grant be logged at most once per activity instance; a
     * new instance logs again.
     */
    private var hasMic: Boolean = false
    private var hasPhoto: Boolean = false
    /**
     * Sets the granted icon whenever the camera is allowed, logs the grant only for type 0 and
     * only the first time, and shows the fail icon only after the camera row was tapped; a denied,
     * untapped row is left as it is.
     */
    private fun checkCameraPermission(type: Int) {
        Logger.d("permission check cam")
        if (ContextCompat.checkSelfPermission(
                this@PermissionActivity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            findViewById<AppCompatImageView>(R.id.permission_camera_image_view).setImageResource(R.drawable.anymoji_access_ok)
            if (type == 0 && !hasCam) {
                FlurryUtil.logAuth("camera")
                Logger.d("PermissionActivity camera")
                hasCam = true
            }
        } else if (mCameraClicked) {
            Logger.d("permission check cam111")
            findViewById<AppCompatImageView>(R.id.permission_camera_image_view)
                .setImageResource(R.drawable.anymoji_access_fail)
        }
    }

    /**
     * Same rules as checkCameraPermission, applied to RECORD_AUDIO with hasMic and mMicrClicked.
     */
    private fun checkMicroPhonePermission(type: Int) {
        Logger.d("permission checkphone")
        if (ContextCompat.checkSelfPermission(this@PermissionActivity, Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED) {
            findViewById<AppCompatImageView>(R.id.permission_mic_image_view).setImageResource(R.drawable.anymoji_access_ok)
            if (type == 0 && !hasMic) {
                FlurryUtil.logAuth("mic")
                Logger.d("PermissionActivity mic")
                hasMic = true
            }
        } else if (mMicrClicked) {
            findViewById<AppCompatImageView>(R.id.permission_mic_image_view).setImageResource(
                R.drawable.anymoji_access_fail
            )
        }
    }

    /**
     * Same rules for storage, judged by WRITE_EXTERNAL_STORAGE alone, with hasPhoto and
     * mStorageClicked.
     */
    private fun checkStoragePermission(type: Int) {
        Logger.d("permission checkaudio")
        if (ContextCompat.checkSelfPermission(
                this@PermissionActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            findViewById<AppCompatImageView>(R.id.permission_audio_image_view).setImageResource(R.drawable.anymoji_access_ok)
            if (type == 0 && !hasPhoto) {
                FlurryUtil.logAuth("photo")
                Logger.d("PermissionActivity photo")
                hasPhoto = true
            }
        } else if (mStorageClicked) {
            findViewById<AppCompatImageView>(R.id.permission_audio_image_view).setImageResource(R.drawable.anymoji_access_fail)
        }
    }

    /**
     * True only when camera, microphone and write storage are all granted; READ_EXTERNAL_STORAGE
     * is not checked here.
     */
    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this@PermissionActivity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            this@PermissionActivity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            this@PermissionActivity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    // * * * * * * * * * * * * * * * * * * *  权限检查END  * * * * * * * * * * * * * * * * * * *
    override fun onBackPressed() {
        super.onBackPressed()

    }

    /**
     * clear disposes whatever the container holds while leaving it usable, and runs before the
     * superclass teardown.
     */
    override fun onDestroy() {
        mCompositeDisposable.clear()
        super.onDestroy()
    }
}
