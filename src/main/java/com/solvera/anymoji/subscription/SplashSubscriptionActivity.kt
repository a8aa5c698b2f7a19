/*
 * Shows a subscription paywall with a looping background video, a shaking image, policy links and
 * buttons that start a Google Play subscription purchase. Each buy path sets mPurchaseSku and
 * calls subscribeSuperCam, which asks mGooglePay's billManager to start the purchase flow.
 * GooglePay reports back through the GooglePayListener callbacks, which update the restore and
 * purchase flags those buttons check. Prices collected in onSkuGet feed the events logged in
 * onPurchaseSuccess. After a purchase, or a restore the user asked for, a
 * SubscribeStateChangeEvent is posted and the screen closes, going on to MainActivity or
 * PermissionActivity when opened from the guidance flow.
 */
package com.solvera.anymoji.subscription

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.solvera.anymoji.R
import com.solvera.anymoji.animoji.SubscribeStateChangeEvent
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.googlepay.GooglePay
import com.solvera.anymoji.googlepay.GooglePayListener
import com.solvera.anymoji.main.MainActivity
import com.solvera.anymoji.permission.PermissionActivity
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.FlurryUtil
import com.solvera.anymoji.utils.KeyValueUtil
import com.solvera.anymoji.utils.NetworkUtils
import com.solvera.anymoji.utils.ScrreenUtil
import com.solvera.anymoji.utils.Toast2Util
import com.solvera.anymoji.utils.ToastUtil
import com.solvera.anymoji.web.WebActivity
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.activity_splash_subscription.*

import com.solvera.anymoji.subscription.event.SubscribeMonthEvent
import com.solvera.anymoji.subscription.event.SubscribeYearEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SplashSubscriptionActivity : AppCompatActivity(), GooglePayListener {
    companion object {

        /**
         * Intent extra key for the caller's origin; of the origin values, only FROM_GUIDANCE is
         * compared in this class.
         */
        const val FROM = "com.nixi.anymoji.subscription.FROM"
        const val FROM_MAIN = "com.nixi.anymoji.subscription.FROM_MAIN"
        const val FROM_LENS = "com.nixi.anymoji.subscription.FROM_LENS"
        const val FROM_DOWNLOAD = "com.nixi.anymoji.subscription.FROM_DOWNLOAD"
        const val FROM_FILTER = "com.nixi.anymoji.subscription.FROM_FILTER"
        const val FROM_GUIDANCE = "com.nixi.anymoji.subscription.FROM_GUIDANCE"
        const val FROM_SETTING = "com.nixi.anymoji.subscription.FROM_SETTING"


    }

    /**
     * Created in onCreate and replaced when the user taps restore; onDestroy and onPurchaseSuccess
     * check isInitialized before destroying it.
     */
    lateinit var mGooglePay: GooglePay
    /**
     * Set from onRestoreSuccess; picks the purchase-flow overload in subscribeSuperCam.
     */
    private var mIsPurchased = false
    /**
     * True only after the restore link is tapped, and cleared when a purchase starts; restore
     * callbacks show toasts and navigate only while it is true.
     */
    private var mIsRestored = false
    /**
     * Set by onRestoreFailure and cleared by onRestoreSuccess; while true, every subscribe button
     * shows an error toast instead of buying.
     */
    private var mIsRestoreFailure = false
    /**
     * True once a purchase is started here, reset in onStop; onPurchaseFailure shows its toast
     * only while it is true.
     */
    private var mSubscribeButtonClicked = false
    /**
     * SKU of the plan being bought; read by subscribeSuperCam and again by onPurchaseSuccess to
     * choose which price to log.
     */
    private var mPurchaseSku: String? = null
    private var mVideoView: VideoView? = null
    private var mVideoUri: Uri? = null
    private var mIsPlayed = false
    private lateinit var mMediaController: MediaController

    /**
     * Both SKUs write this in onSkuGet, so it ends up holding the currency of the last matching
     * entry in the list.
     */
    private var mCurrency: String? = null
    /**
     * Holds the price of the weekly SKU in whole currency units, converted from micros in
     * onSkuGet.
     */
    private var mMonthPrice: Double = 0.toDouble()
    private var mYearPrice: Double = 0.toDouble()

    private var mFrom: String? = null

    private var mPriceLoged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored subscription skips the paywall: MainActivity when all three permissions are
        // granted, otherwise PermissionActivity with its purchase-success flag.
        if (KeyValueUtil.getBoolean("has_subscribed")) {
            if (checkPermission()) {
                val i = Intent(this, MainActivity::class.java)
                startActivity(i)
                finish()
            } else {
                val intent = Intent(this, PermissionActivity::class.java)
                intent.putExtra("com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG", true)
                startActivity(intent)
                finish()
            }
        }
        // Must come before initContineBtn and every synthetic view access below, which all look
        // views up in this layout.
        setContentView(R.layout.activity_splash_subscription)
        // The plan dialog answers through EventBus (onDestroy unregisters).
        EventBus.getDefault().register(this)

        mVideoView = findViewById(R.id.subscribe_a_video)
        FlurryUtil.logSplashSubscribe("y_3d_4999_s1_a_show", AnymojiApplication.mFrom)

        initContineBtn()
        startIndexAnimation()

        // A missing extra leaves mFrom null, which every check treats as a non-guidance origin.
        mFrom = intent.getStringExtra(FROM)
        // From guidance, closing continues into the app like a finished purchase would; from any
        // other origin it only closes this screen.
        supercam_cam_icon_close.setOnClickListener {
            FlurryUtil.logSplashClose()
            if (FastClickUtil.isNotFastClick) {
                if (mFrom == FROM_GUIDANCE) {
                    if (checkPermission()) {
                        val i = Intent(this, MainActivity::class.java)
                        startActivity(i)
                        finish()
                    } else {
                        val intent = Intent(this, PermissionActivity::class.java)
                        intent.putExtra("com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG", true)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    finish()
                }
            }
        }

        initPlayerView(R.raw.subscribe_video)
        showPolicy(resources.getString(R.string.s_var_1st_wk_policy_new))
        purchase_privacy_policy_view.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        purchase_restore_purchase_view.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        purchase_term_service_view.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        purchase_privacy_policy_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick) {
                openWeb("Privacy Policy", "https://support.example/support/privacy.htm")
            }
        }
        // Offline shows a message; online it marks the restore as user-initiated and builds a new
        // GooglePay, so the restore callbacks that follow show feedback and may close the screen.
        purchase_restore_purchase_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showSuccessToast(this,
                        this.resources.getString(R.string.s_common_network_disconnected))
                } else {
                    mIsRestored = true
                    mGooglePay = GooglePay(this, this)
                }
            }
        }
        // The month layout does not buy directly; it opens SubscribeDialogFragment, and the
        // EventBus handlers below start the purchase.
        subscribe_month_layout.setOnClickListener {
            if (FastClickUtil.isNotFastClick) {
                if (mIsRestoreFailure) {
                    ToastUtil.showFailToast(this, "unknow error.")
                    return@setOnClickListener
                }

                FlurryUtil.logSplashSubscribe("y_3d_4999_s1_a_continue", AnymojiApplication.mFrom)

                SubscribeDialogFragment().show(supportFragmentManager, "SubscribeDialogFragment")
            }
        }
        // The year layout and subscribe_next_btn both buy the yearly SKU through the same checks.
        subscribe_year_layout.setOnClickListener {
            if (FastClickUtil.isNotFastClick) {
                if (mIsRestoreFailure) {
                    ToastUtil.showFailToast(this, "unknow error.")
                    return@setOnClickListener
                }
                FlurryUtil.logSplashSubscribe("y_3d_4999_s1_a_continue", AnymojiApplication.mFrom)

                mSubscribeButtonClicked = true
                mPurchaseSku = "com.solvera.anymoji.subscription.yearly.20200303"
                subscribeSuperCam()
            }
        }
        purchase_term_service_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick) {
                openWeb("Terms of Service", "https://support.example/support/terms.htm")
            }
        }
        // First GooglePay instance; mIsRestored is still false, so any restore callback it
        // triggers only updates flags and the continue button, without toasts.
        mGooglePay = GooglePay(this, this)

        // When offline, subscribe_continue loses its listener; setSubscribeButtonListener attaches
        // it again once a restore callback arrives.
        if (!NetworkUtils.isConnected()) {
            subscribe_continue.setOnClickListener(null)
            ToastUtil.showFailToast(this,
                    this.resources.getString(R.string.s_common_network_disconnected))
        }

        subscribe_next_btn.setOnClickListener {
            if (FastClickUtil.isNotFastClick) {
                if (mIsRestoreFailure) {
                    ToastUtil.showFailToast(this, "unknow error.")
                    return@setOnClickListener
                }
                FlurryUtil.logSplashSubscribe("y_3d_4999_s1_a_continue", AnymojiApplication.mFrom)

                mSubscribeButtonClicked = true
                mPurchaseSku = "com.solvera.anymoji.subscription.yearly.20200303"
                subscribeSuperCam()
            }

        }
    }

    /**
     * The shake replays from its start forever until the view's animation is cleared.
     */
    private fun startIndexAnimation() {
        val shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x)
        shakeAnim.repeatCount = Animation.INFINITE
        shakeAnim.repeatMode = Animation.RESTART
        splash_image_open.startAnimation(shakeAnim)
    }

    /**
     * From guidance, back continues to MainActivity or, without permissions, opens
     * PermissionActivity and then lets the default back handling close this screen.
     */
    override fun onBackPressed() {
        if (FastClickUtil.isNotFastClick) {
            if (mFrom == FROM_GUIDANCE) {
                if (checkPermission()) {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    val intent = Intent(this, PermissionActivity::class.java)
                    intent.putExtra("com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG", true)
                    startActivity(intent)
                    super.onBackPressed()
                }
            } else {
                super.onBackPressed()
            }
        }

    }

    /**
     * Each time the screen returns without the video playing, the video fades in from fully
     * transparent over 500 ms and restarts.
     */
    override fun onResume() {


        if (!mVideoView?.isPlaying!!) {
            Logger.d("SubVideoAFragment onResume")
            mVideoView?.alpha = 0f
            mVideoView?.animate()?.alpha(1f)?.setDuration(500)?.start()
           mVideoView?.start()
        }
        super.onResume()
    }

    override fun onPause() {

        if (mVideoView?.isPlaying!!) {
            mVideoView?.pause()

            Logger.d("SubVideoAFragment onPause")
        }
        super.onPause()
    }

    /**
     * Dialog answer for the weekly plan; runs on the main thread because it starts the purchase
     * UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribeMonthEvent(monthEvent: SubscribeMonthEvent) {
        mSubscribeButtonClicked = true
        mPurchaseSku = "com.solvera.anymoji.subscription.weekly.02"
        subscribeSuperCam()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribeYearEvent(yearEvent: SubscribeYearEvent) {
        mSubscribeButtonClicked = true
        mPurchaseSku = "com.solvera.anymoji.subscription.yearly.20200303"
        subscribeSuperCam()
    }

    /**
     * Called from both restore callbacks. The continue button reuses whatever mPurchaseSku already
     * holds, so before any plan is picked it passes a null SKU.
     */
    private fun setSubscribeButtonListener() {
        subscribe_continue.setOnClickListener {
            mSubscribeButtonClicked = true
            subscribeSuperCam()
        }
    }

    /**
     * Stops on no network or a failed restore query; otherwise it clears mIsRestored so later
     * restore callbacks stay silent, and flags GooglePay that a subscription is starting.
     */
    private fun subscribeSuperCam() {
        if (!NetworkUtils.isConnected()) {
            ToastUtil.showFailToast(this,
                    this.resources.getString(R.string.s_common_network_disconnected))
            return
        }

        if (mIsRestoreFailure) {
            ToastUtil.showFailToast(this,
                    this.resources.getString(R.string.s_common_google_paly_disconnected))
            return
        }

        mIsRestored = false
        mGooglePay.isStartToSubscribe = true
        // skuId is set only for the two known SKUs, and always equals mPurchaseSku. Any other SKU
        // passes null.
        var skuId: String? = null
        if (mPurchaseSku == "com.solvera.anymoji.subscription.yearly.20200303") {
            skuId = "com.solvera.anymoji.subscription.yearly.20200303"
        }
        if (mPurchaseSku == "com.solvera.anymoji.subscription.weekly.02") {
            skuId = "com.solvera.anymoji.subscription.weekly.02"
        }

        // If a purchase already exists or GooglePay knows a productId, the overload that also
        // takes a list holding productId is used; otherwise only the SKU and type are passed.
        if (mIsPurchased) {
            mGooglePay.billManager.initiatePurchaseFlow(skuId, arrayListOf(mGooglePay.productId), BillingClient.SkuType.SUBS)
        } else {
            if (mGooglePay.productId != null) {
                mGooglePay.billManager.initiatePurchaseFlow(skuId, arrayListOf(mGooglePay.productId), BillingClient.SkuType.SUBS)

            } else {
                mGooglePay.billManager.initiatePurchaseFlow(skuId, BillingClient.SkuType.SUBS)
            }
        }
    }

    /**
     * Opens WebActivity, passing title and URL as extras.
     */
    fun openWeb(title: String, url: String) {
        val i = Intent(this, WebActivity::class.java)
        i.putExtra("com.nixi.anymoji.web.WEB_TITLE", title)
        i.putExtra("com.nixi.anymoji.web.WEB_URL", url)
        startActivity(i)
    }


    /**
     * Prices come as micros: 4990000 micros / 1e6 gives 4.99. A null or empty list leaves earlier
     * prices and currency unchanged.
     */
    override fun onSkuGet(skuDetails: List<SkuDetails>?) {
        /**
         * 查询价格
         */
        if (skuDetails != null && skuDetails.isNotEmpty()) {
            for (skuDetail in skuDetails) {
                if (skuDetail.sku == "com.solvera.anymoji.subscription.weekly.02") {
                    mCurrency = skuDetail.priceCurrencyCode
                    mMonthPrice = skuDetail.priceAmountMicros / 1e6
                }
                if (skuDetail.sku == "com.solvera.anymoji.subscription.yearly.20200303") {
                    mCurrency = skuDetail.priceCurrencyCode
                    mYearPrice = skuDetail.priceAmountMicros / 1e6

                }
            }
        }
    }

    /**
     * Leaving the screen forgets the click, so a failure reported afterwards shows no toast unless
     * a new purchase is started.
     */
    override fun onStop() {
        super.onStop()
        mSubscribeButtonClicked = false
    }

    /**
     * Releases the billing wrapper if it was created and unregisters from EventBus, matching the
     * register call in onCreate.
     */
    override fun onDestroy() {
        Logger.d("SubscribeActivity onDestory")
        if (this::mGooglePay.isInitialized){
            mGooglePay.destroy()
        }
        EventBus.getDefault().unregister(this)
        mPriceLoged = false
        super.onDestroy()
    }

    override fun onPurchaseSuccess() {
        // mCurrency must already be set by onSkuGet for the bought SKU, or the !! throws. The
        // weekly and yearly paths log to different FlurryUtil methods.
        if ("com.solvera.anymoji.subscription.weekly.02" == mPurchaseSku) {

            FlurryUtil.appsFlyerEvent("y_3d_4999_s1_a_success", mMonthPrice, mCurrency!!)
            FlurryUtil.logSplashSubscribe("y_3d_4999_s1_a_success", AnymojiApplication.mFrom)
        }
        if ("com.solvera.anymoji.subscription.yearly.20200303" == mPurchaseSku) {
            FlurryUtil.appsFlyerEvent("y_3d_4999_s1_a_success", mYearPrice, mCurrency!!)
            FlurryUtil.logSubscribe("y_3d_4999_s1_a_success", AnymojiApplication.mFrom)
        }

        // Billing is released before the state event is posted and the screen leaves.
        if (this::mGooglePay.isInitialized){
            mGooglePay.destroy()
        }
        // Tells EventBus subscribers that the subscription is now active.
        EventBus.getDefault().post(SubscribeStateChangeEvent(true))
        if (mFrom == FROM_GUIDANCE) {
            if (checkPermission()) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else {
                val intent = Intent(this, PermissionActivity::class.java)
                intent.putExtra("com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG", true)
                startActivity(intent)
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Always clears the failure flag, records ownership and enables the continue button. Only a
     * user-tapped restore posts OnRestoreChangeEvent and shows a result toast, and, when something
     * is owned, also marks the subscription active and closes the screen like a purchase.
     */
    override fun onRestoreSuccess(isPurchased: Boolean) {
        mIsRestoreFailure = false
        mIsPurchased = isPurchased
        setSubscribeButtonListener()
        if (mIsRestored) {
            EventBus.getDefault().post(OnRestoreChangeEvent(""))
            if (isPurchased) {
                Toast2Util.showSuccessToast(this, this.getString(R.string.s_restored))
                EventBus.getDefault().post(SubscribeStateChangeEvent(true))
                if (mFrom == FROM_GUIDANCE) {
                    if (checkPermission()) {
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    } else {
                        val intent = Intent(this, PermissionActivity::class.java)
                        intent.putExtra("com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG", true)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    finish()
                }


            } else {
                ToastUtil.showSuccessToast(this, this.getString(R.string.s_not_purchased))
            }
        }
    }

    /**
     * The last occurrence of each phrase gets a clickable span. For "Terms of Service" at index
     * 40, the span covers 40 to 56 (length 16); "Privacy Policy" adds 14. Both phrases must appear
     * in content, or lastIndexOf gives -1 and setSpan throws.
     */
    private fun showPolicy(content: String) {
        val spanStr = SpannableStringBuilder()
        spanStr.append(content)

        var start = content.lastIndexOf("Terms of Service")
        var end = content.lastIndexOf("Terms of Service") + "Terms of Service".length
        spanStr.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {

                if (FastClickUtil.isNotFastClick) {
                    openWeb("Terms of Service", "https://support.example/support/terms.htm")
                }
            }

        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Colors the terms link; the privacy span instead also sets color and underline through
        // updateDrawState, plus this same color span below.
        spanStr.setSpan(ForegroundColorSpan(Color.parseColor("#6CC5FB")), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        start = content.lastIndexOf("Privacy Policy")
        end = content.lastIndexOf("Privacy Policy") + "Privacy Policy".length
        spanStr.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (FastClickUtil.isNotFastClick) {
                    openWeb("Privacy Policy", "https://support.example/support/privacy.htm")
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#6CC5FB")
                ds.isUnderlineText = true
            }
        }, start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        spanStr.setSpan(ForegroundColorSpan(Color.parseColor("#6CC5FB")), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod is needed for taps to reach the ClickableSpan onClick handlers.
        description_view.movementMethod = LinkMovementMethod.getInstance()
        description_view.text = spanStr
    }

    /**
     * Every exit path goes through finish, so each one plays the bottom slide-out transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.bottom_silent, R.anim.bottom_out)
    }

    /**
     * Blocks the subscribe buttons but still re-attaches the continue listener, which then stops
     * in subscribeSuperCam with the billing-disconnected message. Only a user-tapped restore shows
     * the failure toast.
     */
    override fun onRestoreFailure() {
        mIsRestoreFailure = true
        setSubscribeButtonListener()
        if (mIsRestored) {
            ToastUtil.showSuccessToast(this, this.getString(R.string.s_restore_purchase_failed))
        }
    }

    /**
     * Either value of is_discount_show shows the same cancel message.
     */
    override fun onCancel() {
        if (!KeyValueUtil.getBoolean("is_discount_show")) {
            ToastUtil.showSuccessToast(this, this.getString(R.string.s_cancel_purchase))
        } else {
            ToastUtil.showSuccessToast(this, this.getString(R.string.s_cancel_purchase))
        }
    }

    /**
     * The failure message appears only for a purchase this screen started since its last onStop.
     */
    override fun onPurchaseFailure() {
        if (mSubscribeButtonClicked) {
            ToastUtil.showSuccessToast(this, this.getString(R.string.s_failed_purchase))
        }
    }

    /**
     * True only when camera, audio recording and external storage writing are all granted; each
     * navigation branch uses it to choose MainActivity over PermissionActivity.
     */
    private fun checkPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    /**
     * Builds an android.resource URI from the package name and the numeric raw resource id. It
     * hides the media controller, and once prepared it loops the video, fades it in over 500 ms
     * and starts it.
     */
    private fun initPlayerView(name: Int) {
        mVideoUri = Uri.parse("android.resource://" + packageName + "/raw/" + name);

        mVideoView?.setVideoURI(mVideoUri);

        mMediaController = MediaController(this);
        mMediaController.visibility = View.GONE

        mVideoView?.setMediaController(mMediaController);
        mVideoView?.requestFocus();

        mVideoView?.setOnPreparedListener { mp ->
            Logger.d("SubVideoAFragment onPrepared")
            mp.setLooping(true)
            mVideoView?.alpha = 0f
            mVideoView?.animate()?.alpha(1f)?.setDuration(500)?.start()
            mVideoView?.start()
            Logger.d("SubVideoAFragment start")
        }
    }


    /**
     * Places the bottom panel and description by pixel screen height, using integer division.
     * Above 640 dp, a 2400 px screen gives 2400/15*11 = 1760, so the panel margin is 1910 and the
     * description margin 2160. Otherwise, a 1280 px screen gives 1280/6*5 = 1065, so the margins
     * are 1095 and 1485, with a 30 px bottom margin.
     */
    private fun initContineBtn() {
        if (ScrreenUtil.px2dip(this, ScrreenUtil.getScreenHegith(this)) > 640) {
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(0, ScrreenUtil.getScreenHegith(this) / 15 * 11 + 150, 0, 0)
            findViewById<RelativeLayout>(R.id.rl_bottom_view).layoutParams = layoutParams
            Logger.d("top11:" + (ScrreenUtil.getScreenHegith(this) / 15 * 11).toString() + "150")
            val layoutParams2 = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams2.setMargins(0, ScrreenUtil.getScreenHegith(this) / 15 * 11 + 400, 0, 0)
            findViewById<AppCompatTextView>(R.id.description_view).layoutParams = layoutParams2
        } else {
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(0, ScrreenUtil.getScreenHegith(this) / 6 * 5 + 30, 0, 0)
            findViewById<RelativeLayout>(R.id.rl_bottom_view).layoutParams = layoutParams

            val layoutParams2 = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams2.setMargins(0, ScrreenUtil.getScreenHegith(this) / 6 * 5 + 420, 0, 30)
            findViewById<AppCompatTextView>(R.id.description_view).layoutParams = layoutParams2

        }

    }
}
