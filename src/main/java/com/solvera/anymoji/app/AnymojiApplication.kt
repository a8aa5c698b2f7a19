/*
 * Sets up process-wide services when the app process starts, and keeps mutable state shared across
 * screens in companion fields. onCreate sets the singleton instance first and then initializes
 * crash reporting, image loading, logging, analytics, attribution, the ObjectBox store, social
 * SDKs and push, so the store exists before initFilter writes to it. initFilter rebuilds the
 * filter table on an IO thread: each cartoon filter becomes a FilterEntity, the first two free and
 * the rest marked VIP, replacing every stored row in one transaction. The push token and device
 * info are uploaded asynchronously, and put/get keep long values in a private preferences file.
 */
package com.solvera.anymoji.app

import android.content.Context
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.android.billingclient.api.SkuDetails
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import com.faceunity.FURenderer
import com.faceunity.entity.Effect
import com.flurry.android.FlurryAgent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.solvera.anymoji.entity.FilterEntity
import com.solvera.anymoji.model.PushRequest
import com.solvera.anymoji.network.PushNetwork
import com.solvera.anymoji.utils.CartoonFilterEnum
import com.solvera.anymoji.utils.FlurryUtil
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Locale

open class AnymojiApplication : MultiDexApplication(), AppsFlyerConversionListener {
    companion object {
        /**
         * Assigned at the start of onCreate; because it is lateinit, reading it before then
         * throws.
         */
        lateinit var instance: AnymojiApplication
        var isViewPagerCanScroll: Boolean = true

        var selectedSingleBundleName: String = ""

        var keyboardSelectedBundleName = ""

        //背景虚拟道具
        var backgroundEffect: Effect? = null

        //选中的背景名称
        var selectedBackgroundName: String? = null

        //大头贴道具
        var avatarSingleEffect: Effect? = null

        private const val FLURRY_API_KEY = "YOUR_FLURRY_API_KEY"
        private const val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"

        var mFrom: String? = null

        var mSkuDetails: List<SkuDetails>? = null

        var mIsRecording = false

        var currentIndex = 0

        var mMode = FURenderer.Mode.SINGLE

        var mSelectedEffects: MutableList<Effect> = ArrayList<Effect>()

    }

    override fun onCreate() {
        super.onCreate()
        // Must come before initAppsFlyer, which passes this instance to the attribution SDK as its
        // context.
        instance = this
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", true)
        Fresco.initialize(this)
        FlurryUtil.logApplication("Start")
        initLogger()
        initAppsFlyer()
        initFlurry()
        // Has to run before initFilter, which writes through ObjectBox.boxStore; that property is
        // lateinit and throws if read before initBoxStore has built it.
        initObjectbox()
        initFacebook()
        initFirebase()
        initFilter()
        uploadInfo()
        initTiktok()
        // Errors that RxJava cannot deliver, for example from a stream whose subscriber is already
        // disposed, are only printed here instead of going to the default handler, which rethrows
        // them and crashes the app.
        RxJavaPlugins.setErrorHandler { t -> t.printStackTrace() }
        FlurryUtil.logApplication("Finish")
    }

    private fun initTiktok() {
        TikTokOpenApiFactory.init(TikTokOpenConfig("YOUR_TIKTOK_CLIENT_KEY"))
    }

    private fun initFacebook() {
        FlurryUtil.logApplication("initFacebook")
        FacebookSdk.sdkInitialize(this)
    }

    private fun initFilter() {
        FlurryUtil.logApplication("initFilter")
        // The emitted empty string only signals success; the subscriber ignores the value.
        Observable.create<String> {
            val allFilter = CartoonFilterEnum.getAllCartoonFilters()
            val list = mutableListOf<FilterEntity>()
            // The first two filters are free, the rest are VIP-only
            allFilter.forEachIndexed { index, cartoonFilter ->
                if (index < 2) {
                    // Example: with five filters, indices 0 and 1 are stored as free, and indices
                    // 2 to 4 get isVIP = true.
                    list.add(
                        FilterEntity(
                            name = cartoonFilter.name,
                            resId = cartoonFilter.imageResId,
                            style = cartoonFilter.style
                        )
                    )
                } else {
                    list.add(
                        FilterEntity(
                            name = cartoonFilter.name,
                            resId = cartoonFilter.imageResId,
                            style = cartoonFilter.style,
                            isVIP = true
                        )
                    )
                }
            }
            val box = ObjectBox.boxStore.boxFor(FilterEntity::class.java)

            // removeAll and put share one transaction, so readers never see a half-filled table;
            // if put throws, the removal is rolled back and the error reaches the onError logger
            // below.
            ObjectBox.boxStore.runInTx {
                box.removeAll()
                box.put(list)
            }
            it.onNext("")
            it.onComplete()
        }.subscribeOn(Schedulers.io())
            .subscribe({
                Logger.d("滤镜数据插入数据库成功")
            }, {
                Logger.e(it, "滤镜数据插入数据库失败")
            })
    }

    private fun initLogger() {
        FlurryUtil.logApplication("initLogger")
        val formatStrategy = PrettyFormatStrategy
            .newBuilder()
            .showThreadInfo(false)
            .methodCount(0)
            .methodOffset(7)
            .tag("@@anymoji@@")
            .build()
        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                // Returning false for every priority means this adapter prints none of the Logger
                // output.
                return false
            }
        })

    }

    private fun initFlurry() {
        FlurryUtil.logApplication("initFlurry")
        FlurryAgent.Builder()
            .withLogEnabled(true)
            .withCaptureUncaughtExceptions(false)
            .withContinueSessionMillis(10000)
            .withLogLevel(Log.VERBOSE)
            .build(this, FLURRY_API_KEY)
    }

    /**
     * 获取消息token
     */
    private fun initFirebase() {
        FlurryUtil.logApplication("initFirebase")
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // On failure the exception is logged and nothing is uploaded; this listener
                    // does not retry.
                    if (!task.isSuccessful) {
                        Logger.d("getInstanceId failed", task.exception)
                        return
                    }

                    // Get new Instance ID token
                    val token = task.result?.token
                    if (null != token) {
                        // Log and upload
                        Logger.d(token)
                        uploadToken(token)
                    }
                }
            })
    }

    private fun uploadToken(token: String) {
        val locale = Locale.getDefault()
        val country = locale.country
        // The token is sent with the default locale's country code, which is an empty string when
        // the locale has no region.
        PushNetwork.pushApi.uploadToken(PushRequest(country, token))
            .subscribeOn(Schedulers.io())
            .subscribe({
                Logger.d("上传token 成功")
            }, {
                Logger.d("上传token 失败")
                it.printStackTrace()
            })
    }

    private fun initAppsFlyer() {
        FlurryUtil.logApplication("initAppsFlyer")
        // Registers this class as the conversion listener, but its four callbacks below are empty,
        // so attribution results are received and dropped.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, AnymojiApplication.instance, this)
        AppsFlyerLib.getInstance().startTracking(AnymojiApplication.instance)
    }

    /**
     * 初始化数据库 objectbox
     */
    private fun initObjectbox() {
        FlurryUtil.logApplication("initObjectbox")
        ObjectBox.initBoxStore(this)
    }

    private fun uploadInfo() {
        FlurryUtil.logApplication("uploadInfo")
        // Failure is logged without the throwable, and the upload is not retried.
        PushNetwork.pushApi.uploadInfo().subscribeOn(Schedulers.io())
            .subscribe({
                Logger.d("上传信息成功")
            }, {
                Logger.d("上传信息失败")
            })
    }


    /* --- Appsflyer --- */

    override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
    }

    override fun onAttributionFailure(err: String?) {
    }

    override fun onInstallConversionDataLoaded(data: MutableMap<String, String>?) {
    }

    override fun onInstallConversionFailure(err: String?) {
    }

    /**
     * commit writes synchronously on the calling thread, and its boolean result is ignored.
     */
    fun put(name: String, length: Long) {
        getSharedPreferences("anymoji", Context.MODE_PRIVATE)
            .edit()
            .putLong(name, length)
            .commit()
    }

    fun get(name: String): Long {
        // Returns -1 when nothing is stored under name, so a stored -1 cannot be told apart from a
        // missing key.
        return getSharedPreferences("anymoji", Context.MODE_PRIVATE)
            .getLong(name, -1)
    }
}
