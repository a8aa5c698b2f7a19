/*
 * Runs the launch screen: it shows a splash image, copies effect bundles out of the APK assets on
 * background threads, and then routes to the main, permission or subscription screen. Routing
 * starts only once the GooglePay object built in onCreate calls back through onRestoreSuccess or
 * onRestoreFailure. If the assets have not been copied yet, routing waits for that copy; otherwise
 * it waits 1500 ms. The key-value flags "is_data_copied", "has_subscribed" and
 * "is_first_open_app", together with the three runtime permissions, decide the screen.
 * mIsBackPressed is checked before every routing call, so a user who pressed back does not get a
 * new screen.
 */
package com.solvera.anymoji.launch

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.billingclient.api.SkuDetails
import com.appsflyer.AppsFlyerLib
import com.facebook.drawee.view.SimpleDraweeView
import com.faceunity.utils.FileUtils
import com.flurry.android.FlurryAgent
import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnimojiDataManager
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.googlepay.GooglePay
import com.solvera.anymoji.googlepay.GooglePayListener
import com.solvera.anymoji.main.MainActivity
import com.solvera.anymoji.permission.PermissionActivity
import com.solvera.anymoji.permission.PermissionDialogFragment
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.subscription.newsubscription.GuideSubActivity
import com.solvera.anymoji.utils.Constants
import com.solvera.anymoji.utils.FlurryUtil
import com.solvera.anymoji.utils.FullScreenUtils
import com.solvera.anymoji.utils.KeyValueUtil
import com.solvera.anymoji.utils.NetworkUtils
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Launch activity
 */
class LaunchActivity : AppCompatActivity(), GooglePayListener {
    /**
     * Set only by onBackPressed and read before each gotoUI call, so no screen opens after the
     * user has left.
     */
    private var mIsBackPressed = false
    /**
     * Set from outside through setNeedCheckPermissionOnResume. While it is true, each onResume
     * either restarts the billing flow or finishes the activity.
     */
    private var mNeedCheckPermissionOnResume = false
    /**
     * Built with no arguments while the activity is constructed on the main thread, so the delayed
     * routing blocks posted here run on the main thread.
     */
    private val mHandler = Handler()
    /**
     * Assigned in onCreate and assigned again each time the permission checks pass. The callbacks
     * test isInitialized before destroying it.
     */
    private lateinit var mGooglePay: GooglePay

    /**
     * Read when the activity is constructed. It is stored under "deviceID" only when that key is
     * empty, so the first stored value is kept.
     */
    private val androidId = Settings.Secure.getString(AnymojiApplication.instance.contentResolver,
            Settings.Secure.ANDROID_ID)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        FullScreenUtils.fullScreen(this)

        AppsFlyerLib.getInstance().sendDeepLinkData(this)

        // Data is loaded only when the device is online. This class never tries the load again.
        if (NetworkUtils.isConnected()) {
            AnimojiDataManager.loadData()
        }
        // The listener is this activity, and its restore callbacks are the only route to the next
        // screen.
        mGooglePay = GooglePay(this, this)


        val uri = Uri.parse("res://" + packageName + "/" + R.drawable.launch_splash)
        val gifImageView = findViewById<SimpleDraweeView>(R.id.launch_image_view)
        gifImageView.setImageURI(uri, this)
        // Copies only the default bundle, in the background. Its result is ignored, so it neither
        // routes nor sets "is_data_copied".
        copyDefaultAssetsResources()


        //Flurry
        if (!KeyValueUtil.getBoolean("is_first_open_app")) {
            FlurryUtil.logSplash("launch")
        }
        // Overwritten on every launch, unlike "deviceID".
        KeyValueUtil.put("appsflyerid", AppsFlyerLib.getInstance().getAppsFlyerUID(this))
        if (KeyValueUtil.getString("deviceID") == null) {
            KeyValueUtil.put("deviceID", androidId)
        }
    }

    /**
     * Request codes 1001, 1002 and 1003 are camera, microphone and storage. An empty result array
     * returns at once. If the permission for that code is still denied, a rationale dialog is
     * shown. If all three are granted, a new GooglePay restarts the restore-and-route flow. If
     * only some are granted, nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.size == 0) {
            return
        }
        if (requestCode == 1001) {   //摄像头
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                val rationale = getString(R.string.s_use_camera)
                PermissionDialogFragment(rationale).show(supportFragmentManager, "PermissionDialogFragment")
            } else {
                if (checkPermission()) {
                    mGooglePay = GooglePay(this, this)
                }
            }
        }
        if (requestCode == 1002) {     //音频
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                //此弹窗为自定义弹窗
                val rationale = getString(R.string.s_allow_mic_access)
                PermissionDialogFragment(rationale).show(supportFragmentManager, "PermissionDialogFragment")
            } else {
                if (checkPermission()) {
                    mGooglePay = GooglePay(this, this)
                }
            }
        }
        if (requestCode == 1003) {     //存储
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                val rationale = getString(R.string.s_allow_photo_access)
                PermissionDialogFragment(rationale).show(supportFragmentManager, "PermissionDialogFragment")
            } else {
                if (checkPermission()) {
                    mGooglePay = GooglePay(this, this)

                }
            }
        }
    }

    fun setNeedCheckPermissionOnResume(needCheckPermissionOnResume: Boolean) {
        mNeedCheckPermissionOnResume = needCheckPermissionOnResume
    }

    /**
     * With the flag set, missing permissions end the activity instead of routing.
     */
    override fun onResume() {
        super.onResume()
        //如果需要在onResume时  检查权限
        if (mNeedCheckPermissionOnResume) {
            if (checkPermission()) {
                mGooglePay = GooglePay(this, this)
            } else {
                finish()
            }
        }
    }

    // 判断权限
    private fun checkPermission(): Boolean {
        // True only when camera, audio recording and external storage writing are all granted.
        // gotoUI uses it to choose between MainActivity and PermissionActivity.
        return (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Copies three named bundles from the asset root, then the default bundle, on the io
     * scheduler. The success signal is delayed one second and handled on the main thread, where
     * "is_data_copied" is set and routing runs. On an error the flag stays unset, so the next
     * launch copies again, but routing still happens.
     */
    private fun copyAssetsResources() {
        //copy特效资源

        Observable.fromCallable<String> {
            // An empty path lists the root of the assets folder.
            val files = AnymojiApplication.instance.assets.list("")
            if (files != null && files.isNotEmpty()) {
                for (fileName in files) {
                    if (fileName == "face_beautification.bundle" || fileName == "fuzzytoonfilter.bundle" || fileName == "fxaa.bundle") {
                        val file = File(Constants.bundlePath + fileName)
                        // Either branch leaves an empty file at the target path: a missing
                        // directory is created, and an old file is deleted, before the asset is
                        // copied in.
                        if (!file.parentFile.exists()) {
                            file.parentFile.mkdirs()
                            file.createNewFile()
                        } else {
                            if (file.exists()) {
                                file.delete()
                            }
                            file.createNewFile()
                        }

                        FileUtils.copyFile(AnymojiApplication.instance.assets.open(fileName), file)
                    }
                }
            }

            // The default bundle is copied inside the same callable, so the success signal waits
            // for both copies.
            copyDefaultBundle()

            ""
        }
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    KeyValueUtil.put("is_data_copied", true)
                    //判断权限
                    if (!mIsBackPressed) {
                        gotoUI()
                    }
                }, Consumer { throwable ->
                    throwable.printStackTrace()
                    //备注： 拷贝到路径中出错的时候
                    if (!mIsBackPressed) {

                        gotoUI()
                    }
                })
    }

    /**
     * Both the success and the error are only consumed here. Navigation is left to the restore
     * callbacks.
     */
    private fun copyDefaultAssetsResources() {
        //copy特效资源
        Observable.fromCallable {
            copyDefaultBundle()
            ""
        }
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                }, Consumer { throwable ->
                    throwable.printStackTrace()
                })
    }

    /**
     * Routing table: not subscribed leads to goToSubUi whatever the permissions are. Subscribed
     * with all three permissions leads to MainActivity. Subscribed with any permission missing
     * leads to PermissionActivity. Every branch finishes this activity.
     */
    private fun gotoUI() {
        Logger.d("check permisson ok next")
        //权限检查,再检测订阅
        if (checkPermission()) {
            if (KeyValueUtil.getBoolean("has_subscribed")) {
                if (!KeyValueUtil.getBoolean("is_first_open_app")) {
                    FlurryUtil.logSplash("Home")
                }
                val intent = Intent(this@LaunchActivity, MainActivity::class.java)
                // REORDER_TO_FRONT brings an existing MainActivity in the task to the front
                // instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                finish()
            } else {
                goToSubUi()
            }
        } else {
            if (KeyValueUtil.getBoolean("has_subscribed")) {
                if (!KeyValueUtil.getBoolean("is_first_open_app")) {
                    FlurryUtil.logSplash("Permission")
                }
                //跳转权限
                val intent = Intent(this@LaunchActivity, PermissionActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                goToSubUi()
            }
        }
    }

    /**
     * The lock is this activity instance, so the copy started by onCreate and the copy started by
     * copyAssetsResources never write the same files at the same time.
     */
    @Synchronized
    private fun copyDefaultBundle() {
        // Mirrors assets/default into bundlePath + "default/". A null or empty listing copies
        // nothing. This also runs from onCreate, so it can run twice in one launch, one run after
        // the other.
        val files = AnymojiApplication.instance.assets.list("default")
        if (files != null && files.isNotEmpty()) {
            for (fileName in files) {
                val file = File(Constants.bundlePath + "default/" + fileName)
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                    file.createNewFile()
                } else {
                    if (file.exists()) {
                        file.delete()
                    }
                    file.createNewFile()
                }

                FileUtils.copyFile(AnymojiApplication.instance.assets.open("default/" + fileName), file)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The Flurry session matches the visible lifetime, from onStart to onStop.
        FlurryAgent.onStartSession(this)
    }

    override fun onStop() {
        super.onStop()
        FlurryAgent.onEndSession(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Later getIntent calls see the newest intent rather than the one that created the
        // activity.
        setIntent(intent)
    }

    override fun onBackPressed() {
        // Set before super, which finishes the activity, so any pending delayed or asynchronous
        // routing sees it.
        mIsBackPressed = true
        super.onBackPressed()
    }

    /**
     * Product details and purchase events are not used on this screen. Only the two restore
     * callbacks act.
     */
    override fun onSkuGet(skuList: List<SkuDetails>) {

    }

    /**
     * isPurchase is ignored, and failure below behaves the same way. The billing object is
     * destroyed before routing in both cases.
     */
    override fun onRestoreSuccess(isPurchase: Boolean) {
        Logger.d(" LaunchActivity onRestoreSuccess")
        if (this::mGooglePay.isInitialized) {
            mGooglePay.destroy()
        }
        if (!KeyValueUtil.getBoolean("is_data_copied")) {
            copyAssetsResources()
        } else {
            // Routes after 1500 ms. mIsBackPressed is read when the delay ends, so a back press
            // during the wait stops navigation.
            mHandler.postDelayed({
                if (!mIsBackPressed) {

                    gotoUI()
                }

            }, 1500)

        }
    }

    /**
     * Same path as onRestoreSuccess: copy and route on the first run, otherwise route after 1500
     * ms.
     */
    override fun onRestoreFailure() {
        Logger.d(" LaunchActivity onRestoreFailure")
        if (this::mGooglePay.isInitialized) {
            mGooglePay.destroy()
        }
        if (!KeyValueUtil.getBoolean("is_data_copied")) {
            copyAssetsResources()
        } else {
            mHandler.postDelayed({
                if (!mIsBackPressed) {
                    gotoUI()
                }
            }, 1500)

        }
    }

    override fun onPurchaseSuccess() {

    }

    override fun onPurchaseFailure() {

    }

    override fun onCancel() {

    }

    /**
     * Uses "is_first_open_app" to choose the screen. If it is still false, the flag is set and
     * GuideSubActivity opens. If it is already true, SubscriptionActivity opens. For example, on a
     * fresh install the first unsubscribed launch shows the guide, and later unsubscribed launches
     * show the subscription screen.
     */
    private fun goToSubUi() {
        if (KeyValueUtil.getBoolean("is_first_open_app")) {
            //跳转订阅界面
            if (!KeyValueUtil.getBoolean("is_first_open_app")) {
                FlurryUtil.logSplash("Subscription")
            }
            AnymojiApplication.mFrom = FlurryUtil.VALUE_FROM_FIRST
            val intent = Intent(this@LaunchActivity, SubscriptionActivity::class.java)
            intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_GUIDANCE")
            // CLEAR_TOP removes any activities above an existing instance of the target activity
            // in the task.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        } else {
            // The flag is false in this branch, so the event is always logged here, before the
            // flag is set below.
            if (!KeyValueUtil.getBoolean("is_first_open_app")) {
                FlurryUtil.logSplash("SplashSubscription")
            }
            // Written before the guide starts, so the next unsubscribed launch takes the
            // SubscriptionActivity branch.
            KeyValueUtil.put("is_first_open_app", true)
            AnymojiApplication.mFrom = FlurryUtil.VALUE_FROM_FIRST
            val intent = Intent(this@LaunchActivity, GuideSubActivity::class.java)
            intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_GUIDANCE")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }
}
