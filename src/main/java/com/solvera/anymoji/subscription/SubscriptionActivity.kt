/*
 * Shows a subscription screen with a looping background video, a weekly or yearly plan choice,
 * policy links and a restore action, then routes the user onward once a subscription exists.
 * Billing goes through a GooglePay object built with this activity as its GooglePayListener, and
 * its callbacks fill shared fields such as prices, currency, mIsPurchased and mIsRestoreFailure.
 * The chosen plan lives in mPurchaseSku, set by the plan cards, the year layout, the next button
 * or EventBus events, and subscribeSuperCam reads it to start the purchase flow. After a
 * successful purchase or a user restore that finds one, users who came from guidance go to
 * MainActivity when camera, audio and storage are all granted, otherwise to PermissionActivity;
 * other users just leave the screen. EventBus registration in onCreate is paired with
 * unregistering in onDestroy.
 */
package com.solvera.anymoji.subscription

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import com.solvera.anymoji.R
import com.solvera.anymoji.animoji.SubscribeStateChangeEvent
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.googlepay.GooglePay
import com.solvera.anymoji.googlepay.GooglePayListener
import com.solvera.anymoji.main.MainActivity
import com.solvera.anymoji.permission.PermissionActivity
import com.solvera.anymoji.subscription.event.SubscribeCloseEvent
import com.solvera.anymoji.subscription.event.SubscribeMonthEvent
import com.solvera.anymoji.subscription.event.SubscribeYearEvent
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.FlurryUtil
import com.solvera.anymoji.utils.KeyValueUtil
import com.solvera.anymoji.utils.NetworkUtils
import com.solvera.anymoji.utils.Toast2Util
import com.solvera.anymoji.utils.ToastUtil
import com.solvera.anymoji.web.WebActivity
import com.orhanobut.logger.Logger

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SubscriptionActivity : AppCompatActivity(), GooglePayListener {

    /**
     * Set true by the player listener when playback reaches STATE_ENDED while playWhenReady is
     * true; onResume then rewinds to 0 before resuming.
     */
    private var mIsPlayed: Boolean = false
    private lateinit var mExoPlayer: ExoPlayer

    /**
     * Set by every purchase trigger and cleared in onStop; onPurchaseFailure shows its toast only
     * while this is true.
     */
    private var mSubscribeButtonClicked = false
    /**
     * Prices are in currency units, filled by onSkuGet and passed with mCurrency to
     * FlurryUtil.appsFlyerEvent in onPurchaseSuccess; they stay 0.0 until a matching SKU arrives.
     */
    private var mMonthPrice = 0.0
    private var mYearPrice = 0.0
    /**
     * Null until onSkuGet sees a known SKU; onPurchaseSuccess dereferences it with !!, so it needs
     * onSkuGet to have run first.
     */
    private var mCurrency: String? = null
    private var mPriceLoged = false
    /**
     * True only after the user taps restore. It decides whether onRestoreSuccess and
     * onRestoreFailure show toasts and navigate, and subscribeSuperCam resets it so restore
     * results during a purchase stay silent.
     */
    private var mIsRestored = false
    /**
     * Set by onRestoreFailure and cleared by onRestoreSuccess; while true, the plan buttons show
     * an error toast and subscribeSuperCam refuses to start a purchase.
     */
    private var mIsRestoreFailure = false

    /**
     * Read from the FROM extra; compared with FROM_GUIDANCE to pick routing on close, back,
     * purchase success and restore.
     */
    private var mFrom: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An already-subscribed user is sent on at once: MainActivity when all three permissions
        // are granted, otherwise PermissionActivity with the purchase-success dialog flag.
        if (KeyValueUtil.getBoolean("has_subscribed")){
            if (checkPermission()){
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }else{
                val intent = Intent(this, PermissionActivity::class.java)
                intent.putExtra("com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG", true)
                startActivity(intent)
                finish()
            }
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // EventBus throws if the same subscriber registers twice, so the guard keeps a repeat call
        // from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        setContentView(R.layout.activity_subscription)
        // Both show events use AnymojiApplication.mFrom, not this activity's mFrom, which is only
        // read on the next line.
        FlurryUtil.logSubscribe("w_0d_999_s0_a_show", AnymojiApplication.mFrom)
        FlurryUtil.logSubscribe("y_3d_4999_s0_a_show", AnymojiApplication.mFrom)
        mFrom = intent.getStringExtra(FROM)
        // Guidance users lacking a permission go straight to PermissionActivity; everyone else
        // gets SubscribeDialogCloseFragment.
        findViewById<AppCompatImageView>(R.id.supercam_cam_icon_close).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                if (mFrom == FROM_GUIDANCE) {
                    if (checkPermission()) {
                        SubscribeDialogCloseFragment()
                                .show(supportFragmentManager, "SubscribeDialogCloseFragment")
                    } else {
                        val intent = Intent(this, PermissionActivity::class.java)
                        intent.putExtra("com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG", true)
                        startActivity(intent)
                        finish()
                    }
                }else{
                    SubscribeDialogCloseFragment()
                            .show(supportFragmentManager, "SubscribeDialogCloseFragment")
                }
            }
        }
        // Must run here because onResume, onPause and onDestroy use the lateinit mExoPlayer it
        // creates.
        initPlayerView(R.raw.subscribe_video)

        startIndexAnimation()

        // Needs setContentView to have run, since showPolicy looks up description_view.
        showPolicy(resources.getString(R.string.s_var_1st_wk_policy_new))
        val privacyPolicyView = findViewById<AppCompatTextView>(R.id.purchase_privacy_policy_view)
        // Assigning flags replaces the paint's whole flag set with just the underline bit.
        privacyPolicyView.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        val restorePurchaseView = findViewById<AppCompatTextView>(R.id.purchase_restore_purchase_view)
        restorePurchaseView.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        val termServiceView = findViewById<AppCompatTextView>(R.id.purchase_term_service_view)
        termServiceView.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        findViewById<AppCompatTextView>(R.id.purchase_privacy_policy_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) openWeb("Privacy Policy", "https://www.vendor.example/support/privacy.htm")
        }
        // Offline taps only show a toast. Otherwise mIsRestored is set before a fresh GooglePay is
        // built, so that when the restore callbacks run they show their toasts and navigate.
        findViewById<AppCompatTextView>(R.id.purchase_restore_purchase_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showSuccessToast(this, resources.getString(R.string.s_common_network_disconnected))
                    return@setOnClickListener
                }
                mIsRestored = true
                mGooglePay = GooglePay(this, this)
            }
        }
        // Sets no SKU; it only logs and shows SubscribeDialogFragment.
        findViewById<RelativeLayout>(R.id.subscribe_month_layout).setOnClickListener {
            if (FastClickUtil.isNotFastClick()){
                if (mIsRestoreFailure) {
                    ToastUtil.showFailToast(this, "unknow error.")
                    return@setOnClickListener
                }
                FlurryUtil.logSubscribe("w_0d_999_s0_a_continue", AnymojiApplication.mFrom)
                SubscribeDialogFragment().show(supportFragmentManager, "SubscribeDialogFragment")
            }
        }
        // Sets the yearly SKU and starts the purchase at once, without the dialog.
        findViewById<RelativeLayout>(R.id.subscribe_year_layout).setOnClickListener {
            if (FastClickUtil.isNotFastClick()){
                if (mIsRestoreFailure) {
                    ToastUtil.showFailToast(this, "unknow error.")
                    return@setOnClickListener
                }
                FlurryUtil.logSubscribe("y_3d_4999_s0_a_continue", AnymojiApplication.mFrom)
                mSubscribeButtonClicked = true
                mPurchaseSku = "com.solvera.anymoji.subscription.yearly.20200303"
                subscribeSuperCam()
            }
        }
        findViewById<AppCompatTextView>(R.id.purchase_term_service_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) openWeb("Terms of Service", "https://www.vendor.example/support/terms.htm")
        }
        // The first GooglePay instance; it reports back through the GooglePayListener methods
        // below.
        mGooglePay = GooglePay(this, this)
        // When offline the continue button loses its listener, but setSubscribeButtonListener
        // attaches it again once a restore callback arrives.
        if (!NetworkUtils.isConnected()) {
            findViewById<AppCompatButton>(R.id.subscribe_continue).setOnClickListener(null)
            ToastUtil.showFailToast(this, resources.getString(R.string.s_common_network_disconnected))
        }
        // Buys weekly only if the weekly card set that SKU; any other value is forced to yearly.
        // For example, with mPurchaseSku still "" from startup, the tap logs the yearly continue
        // event and buys the yearly SKU.
        findViewById<RelativeLayout>(R.id.subscribe_next_btn).setOnClickListener {
            if (FastClickUtil.isNotFastClick()){
                if (mIsRestoreFailure) {
                    ToastUtil.showFailToast(this, "unknow error.")
                    return@setOnClickListener
                }
                mSubscribeButtonClicked = true
                if (mPurchaseSku == "com.solvera.anymoji.subscription.weekly.02"){
                    FlurryUtil.logSubscribe("w_0d_999_s0_a_continue", AnymojiApplication.mFrom)
                }else{
                    mPurchaseSku = "com.solvera.anymoji.subscription.yearly.20200303"
                    FlurryUtil.logSubscribe("y_3d_4999_s0_a_continue", AnymojiApplication.mFrom)
                }
                subscribeSuperCam()
            }
        }

        // Only restyles the two radio buttons and the next label; mPurchaseSku is left as it is.
        findViewById<RadioGroup>(R.id.rg_sub).setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                R.id.rd_week_sub->{
                    findViewById<RadioButton>(R.id.rd_week_sub).setBackgroundResource(R.drawable.sub_radio_bg)
                    findViewById<RadioButton>(R.id.rd_year_sub).setBackgroundResource(R.drawable.alpha_bg)
                    findViewById<TextView>(R.id.subscribe_tv_next).setText(resources.getString(R.string.s_sub_now))
                    findViewById<RadioButton>(R.id.rd_week_sub).setTextColor(resources.getColor(R.color.theme_color))
                    findViewById<RadioButton>(R.id.rd_year_sub).setTextColor(resources.getColor(R.color.colorGray))
                }
                R.id.rd_year_sub->{
                    findViewById<RadioButton>(R.id.rd_week_sub).setBackgroundResource(R.drawable.alpha_bg)
                    findViewById<RadioButton>(R.id.rd_year_sub).setBackgroundResource(R.drawable.sub_radio_bg)
                    findViewById<TextView>(R.id.subscribe_tv_next).setText(resources.getString(R.string.s_start))
                    findViewById<RadioButton>(R.id.rd_year_sub).setTextColor(resources.getColor(R.color.theme_color))
                    findViewById<RadioButton>(R.id.rd_week_sub).setTextColor(resources.getColor(R.color.colorGray))
                }
            }
        }

        // Selecting a card sets mPurchaseSku and restyles both cards so only one looks selected;
        // the next button then buys that SKU.
        findViewById<RelativeLayout>(R.id.rel_abtest_weekly).setOnClickListener {
            if (FastClickUtil.isNotFastClick()){
                mPurchaseSku = "com.solvera.anymoji.subscription.weekly.02"
                findViewById<RelativeLayout>(R.id.rel_abtest_weekly).setBackground(resources.getDrawable(R.drawable.sub_radio_bg))
                findViewById<RelativeLayout>(R.id.rel_abtest_year).setBackground(resources.getDrawable(R.drawable.alpha_bg))
                findViewById<ImageView>(R.id.image_weekly_abtest).setImageResource(R.drawable.sub_splash_select_bg)
                findViewById<ImageView>(R.id.image_year_abtest).setImageResource(R.drawable.sub_splash_normal_bg)
                findViewById<TextView>(R.id.text_abtest_weekly).setTextColor(resources.getColor(R.color.mC09B03))
                findViewById<TextView>(R.id.text_abtest_year).setTextColor(resources.getColor(R.color.colorGray))
                findViewById<TextView>(R.id.text_abtest_des_year).setTextColor(resources.getColor(R.color.colorGray))
                findViewById<TextView>(R.id.subscribe_tv_next).setText(resources.getString(R.string.s_sub_now))
            }
        }

        findViewById<RelativeLayout>(R.id.rel_abtest_year).setOnClickListener {
            if (FastClickUtil.isNotFastClick()){
                mPurchaseSku = "com.solvera.anymoji.subscription.yearly.20200303"
                findViewById<RelativeLayout>(R.id.rel_abtest_year).setBackground(resources.getDrawable(R.drawable.sub_radio_bg))
                findViewById<RelativeLayout>(R.id.rel_abtest_weekly).setBackground(resources.getDrawable(R.drawable.alpha_bg))
                findViewById<ImageView>(R.id.image_year_abtest).setImageResource(R.drawable.sub_splash_select_bg)
                findViewById<ImageView>(R.id.image_weekly_abtest).setImageResource(R.drawable.sub_splash_normal_bg)
                findViewById<TextView>(R.id.text_abtest_weekly).setTextColor(resources.getColor(R.color.colorGray))
                findViewById<TextView>(R.id.text_abtest_year).setTextColor(resources.getColor(R.color.mC09B03))
                findViewById<TextView>(R.id.text_abtest_des_year).setTextColor(resources.getColor(R.color.mC09B03))
                findViewById<TextView>(R.id.subscribe_tv_next).setText(resources.getString(R.string.s_start))
            }
        }

    }

    /**
     * The shake on image_open restarts from the beginning on each cycle and repeats forever.
     */
    private fun startIndexAnimation() {
        val indexAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_x)
        indexAnimation.repeatCount = Animation.INFINITE
        indexAnimation.repeatMode = Animation.RESTART
        findViewById<ImageView>(R.id.image_open).startAnimation(indexAnimation)
    }

    /**
     * Same routing as the close icon, except super.onBackPressed closes the screen when leaving
     * for PermissionActivity.
     */
    override fun onBackPressed() {
        if (FastClickUtil.isNotFastClick()) {
            if (mFrom == FROM_GUIDANCE) {
                if (checkPermission()) {
                    SubscribeDialogCloseFragment()
                            .show(supportFragmentManager, "SubscribeDialogCloseFragment")
                }else{
                    val intent = Intent(this, PermissionActivity::class.java)
                    intent.putExtra("com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG", true)
                    startActivity(intent)
                    super.onBackPressed()
                }
            }else {
                SubscribeDialogCloseFragment()
                        .show(supportFragmentManager, "SubscribeDialogCloseFragment")
            }
        }
    }

    /**
     * Playback resumes on each return to the foreground, from the start if the video has already
     * ended once.
     */
    override fun onResume() {
        super.onResume()
        if (mIsPlayed) {
            mExoPlayer.seekTo(0)
        }

        mExoPlayer.playWhenReady = true
        mExoPlayer.playWhenReady = true
    }

    /**
     * Pausing with playWhenReady keeps the prepared source, so onResume can continue without
     * preparing again.
     */
    override fun onPause() {
        super.onPause()
        if (mIsPlayed) {
            mExoPlayer.playWhenReady = false
        }
        mExoPlayer.playWhenReady = false
    }

    /**
     * Called from both restore callbacks, so the continue button acts only after a restore result.
     * It uses whatever mPurchaseSku holds at the time of the click.
     */
    private fun setSubscribeButtonListener() {
        findViewById<AppCompatButton>(R.id.subscribe_continue).setOnClickListener {
            mSubscribeButtonClicked = true
            subscribeSuperCam()
        }
    }

    /**
     * 订阅周event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribeMonthEvent(monthEvent: SubscribeMonthEvent) {
        // Delivered on the main thread; buys the weekly SKU.
        mSubscribeButtonClicked = true
        mPurchaseSku = "com.solvera.anymoji.subscription.weekly.02"
        subscribeSuperCam()
    }

    /**
     * 订阅年event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribeYearEvent(yearEvent: SubscribeYearEvent) {
        // Delivered on the main thread; buys the yearly SKU.
        mSubscribeButtonClicked = true
        mPurchaseSku = "com.solvera.anymoji.subscription.yearly.20200303"
        subscribeSuperCam()
    }

    /**
     * 退出订阅event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribeCloseEvent(closeEvent: SubscribeCloseEvent) {
        // Goes to MainActivity whatever mFrom holds and without a permission check.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * 支付SuperCam
     */
    private fun subscribeSuperCam() {
        // Order matters: the network and restore-failure checks both stop before any billing call.
        // mIsRestored is then cleared, so restore callbacks during the purchase show no restore
        // toasts and do not navigate.
        if (!NetworkUtils.isConnected()) {
            ToastUtil.showFailToast(this, resources.getString(R.string.s_common_network_disconnected))
            return
        }
        if (mIsRestoreFailure) {
            ToastUtil.showFailToast(this, resources.getString(R.string.s_common_google_paly_disconnected))
            return
        }
        mIsRestored = false
        mGooglePay.setStartToSubscribe(true)
        // skuId stays null when mPurchaseSku is neither known SKU, for example while it is
        // still empty.
        var skuId: String? = null
        if (mPurchaseSku == "com.solvera.anymoji.subscription.yearly.20200303") skuId = "com.solvera.anymoji.subscription.yearly.20200303"
        if (mPurchaseSku == "com.solvera.anymoji.subscription.weekly.02") skuId = "com.solvera.anymoji.subscription.weekly.02"
        // The purchased branch, and the not-purchased branch with a non-null getProductId(), both
        // pass that product ID in a one-item list; only the not-purchased case with a null product
        // ID uses the two-argument overload.
        if (mIsPurchased) {
            mGooglePay.getBillManager().initiatePurchaseFlow(skuId, arrayListOf(mGooglePay.getProductId()), BillingClient.SkuType.SUBS)
        } else {
            if (mGooglePay.getProductId() != null) mGooglePay.getBillManager().initiatePurchaseFlow(skuId, arrayListOf(mGooglePay.getProductId()), BillingClient.SkuType.SUBS)
            else mGooglePay.getBillManager().initiatePurchaseFlow(skuId, BillingClient.SkuType.SUBS)
        }
    }

    /**
     * 加载WebView
     */
    fun openWeb(title: String, url: String) {
        // Used by the policy links and the clickable spans; the title and URL go to WebActivity as
        // extras.
        val intent = Intent(this, WebActivity::class.java)
        intent.putExtra("com.nixi.anymoji.web.WEB_TITLE", title)
        intent.putExtra("com.nixi.anymoji.web.WEB_URL", url)
        startActivity(intent)
    }

    override fun onSkuGet(skuDetails: List<SkuDetails>?) {
        // A null or empty list leaves both prices at 0.0 and mCurrency null. Micros convert to
        // units: 9990000 micros gives 9.99. The weekly price is kept in mMonthPrice. mCurrency
        // takes the currency of whichever matching SKU comes last.
        if (skuDetails != null && !skuDetails.isEmpty()) for (skuDetail in skuDetails) {
            // These SKU strings must match the ones used in subscribeSuperCam and
            // onPurchaseSuccess exactly; an SKU matching neither is ignored.
            if (skuDetail.sku == "com.solvera.anymoji.subscription.weekly.02") {
                mCurrency = skuDetail.priceCurrencyCode
                mMonthPrice = skuDetail.priceAmountMicros / 1000000.0
            }
            if (skuDetail.sku == "com.solvera.anymoji.subscription.yearly.20200303") {
                mCurrency = skuDetail.priceCurrencyCode
                mYearPrice = skuDetail.priceAmountMicros / 1000000.0
            }
        }
    }

    override fun onStop() {
        // Clearing the flag here means a purchase failure reported after the screen is hidden
        // shows no toast.
        super.onStop()
        mSubscribeButtonClicked = false
    }

    override fun onDestroy() {
        Logger.d("SubscribeActivity onDestory")
        // The player is created in onCreate, so release is unconditional; GooglePay is guarded
        // because it is lateinit.
        mExoPlayer.release()
        if (this::mGooglePay.isInitialized) mGooglePay.destroy()
        EventBus.getDefault().unregister(this)
        mPriceLoged = false
        super.onDestroy()
    }

    override fun onPurchaseSuccess() {
        // Logs the success for the SKU in mPurchaseSku, paired with the matching price from
        // onSkuGet; if mPurchaseSku matches neither SKU, nothing is logged.
        if ("com.solvera.anymoji.subscription.weekly.02" == mPurchaseSku) {
            FlurryUtil.appsFlyerEvent("w_0d_999_s0_a_success", mMonthPrice, mCurrency!!)
            FlurryUtil.logSubscribe("w_0d_999_s0_a_success", AnymojiApplication.mFrom)
        }
        if ("com.solvera.anymoji.subscription.yearly.20200303" == mPurchaseSku) {
            FlurryUtil.appsFlyerEvent("y_3d_4999_s0_a_success", mYearPrice, mCurrency!!)
            FlurryUtil.logSubscribe("y_3d_4999_s0_a_success", AnymojiApplication.mFrom)
        }
        // GooglePay is destroyed before navigating, and SubscribeStateChangeEvent(true) tells
        // other EventBus subscribers that the user is subscribed.
        if (this::mGooglePay.isInitialized) mGooglePay.destroy()
        // 订阅成功
        EventBus.getDefault().post(SubscribeStateChangeEvent(true))
        // Guidance users go to MainActivity or PermissionActivity depending on permissions; others
        // just return to the previous screen.
        if (mFrom == FROM_GUIDANCE) {
            if (checkPermission()) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }else{
                val intent = Intent(this, PermissionActivity::class.java)
                intent.putExtra("com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG", true)
                startActivity(intent)
                finish()
            }
        }else {
            finish()
        }
    }

    override fun onRestoreSuccess(isPurchased: Boolean) {
        // Any restore result clears the failure flag, records whether a purchase exists for
        // subscribeSuperCam, and enables the continue button.
        mIsRestoreFailure = false
        mIsPurchased = isPurchased
        setSubscribeButtonListener()
        // Only a user-started restore reacts further. With isPurchased false it only shows the
        // not-purchased toast and the screen stays; with true it posts the subscribed event and
        // routes like onPurchaseSuccess.
        if (mIsRestored) {
            EventBus.getDefault().post(OnRestoreChangeEvent(""))
            if (isPurchased) {
                Toast2Util.showSuccessToast(this, this.getString(R.string.s_restored))
                EventBus.getDefault().post(SubscribeStateChangeEvent(true))
                if (mFrom == FROM_GUIDANCE) {
                    if (checkPermission()) {
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }else{
                        val intent = Intent(this, PermissionActivity::class.java)
                        intent.putExtra("com.nixi.anymoji.permission.SHOW_PURCHASE_SUCCESS_DIALOG", true)
                        startActivity(intent)
                        finish()
                    }
                }else{
                    finish()
                }
            } else {
                ToastUtil.showSuccessToast(this, this.getString(R.string.s_not_purchased))
            }
        }
    }

    private fun showPolicy(text: String) {
        val holder = SpannableStringBuilder()
        holder.append(text)

        // 设置许可政策点击事件
        var startIndex = text.lastIndexOf("Terms of Service")
        // 16 is the length of "Terms of Service", so the span covers exactly the phrase.
        var endIndex = text.lastIndexOf("Terms of Service") + 16
        holder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (FastClickUtil.isNotFastClick()) openWeb("Terms of Service", "https://www.vendor.example/support/terms.htm")
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Colors the Terms phrase; the Privacy span below also sets color and underline through
        // updateDrawState.
        holder.setSpan(ForegroundColorSpan(Color.parseColor("#6CC5FB")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 设置隐私政策点击事件
        startIndex = text.lastIndexOf("Privacy Policy")
        // 14 is the length of "Privacy Policy".
        endIndex = text.lastIndexOf("Privacy Policy") + 14
        holder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (FastClickUtil.isNotFastClick()) openWeb("Privacy Policy", "https://www.vendor.example/support/privacy.htm")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#6CC5FB")
                ds.isUnderlineText = true
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.setSpan(ForegroundColorSpan(Color.parseColor("#6CC5FB")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 设置协议内容
        val description = findViewById<AppCompatTextView>(R.id.description_view)
        // Without LinkMovementMethod, the ClickableSpan onClick handlers would never receive taps.
        description.movementMethod = LinkMovementMethod.getInstance()
        description.text = holder
    }

    override fun finish() {
        // Every finish call in this class, including those from billing callbacks, plays the
        // bottom_silent and bottom_out transition.
        super.finish()
        overridePendingTransition(R.anim.bottom_silent, R.anim.bottom_out)
    }

    override fun onPurchaseFailure() {
        // Shows the failed-purchase toast only for purchases started since the last onStop.
        if (mSubscribeButtonClicked) {
            ToastUtil.showSuccessToast(this, this.getString(R.string.s_failed_purchase))
        }
    }

    override fun onRestoreFailure() {
        // Blocks the plan buttons and subscribeSuperCam until a later onRestoreSuccess; the
        // continue button is still attached, but its click stops at the mIsRestoreFailure check in
        // subscribeSuperCam.
        mIsRestoreFailure = true
        setSubscribeButtonListener()
        // The failure toast shows only for a user-started restore.
        if (mIsRestored) ToastUtil.showSuccessToast(this, this.getString(R.string.s_restore_purchase_failed))
    }

    override fun onCancel() {
        // Both branches of the is_discount_show check show the same cancel string.
        if (!KeyValueUtil.getBoolean("is_discount_show")){
            ToastUtil.showSuccessToast(this, this.getString(R.string.s_cancel_purchase))
        }else{
            ToastUtil.showSuccessToast(this, this.getString(R.string.s_cancel_purchase))
        }

    }

    private fun checkPermission(): Boolean{
        // True only when camera, audio recording and external storage writing are all granted; any
        // single denial gives false.
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        return false
    }

    private fun initPlayerView(raw: Int) {
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(this)
        findViewById<PlayerView>(R.id.subscribe_player_view).player = mExoPlayer
        // The raw data source is opened only to get a URI for the resource and is closed again;
        // playback reads through DefaultDataSourceFactory, which can open raw resource URIs.
        val resourceDataSource = RawResourceDataSource(this)
        val dataSpec = DataSpec(RawResourceDataSource.buildRawResourceUri(raw))
        resourceDataSource.open(dataSpec)
        val factory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "celebritycam"))
        val mediaSource = ExtractorMediaSource.Factory(factory).createMediaSource(Uri.parse(resourceDataSource.uri.toString()))
        resourceDataSource.close()
        // LoopingMediaSource repeats the video with no end.
        val loopSource = LoopingMediaSource(mediaSource)
        mExoPlayer.prepare(loopSource)
        mExoPlayer.playWhenReady = true
        mExoPlayer.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                // Marks the first completed playback so onResume knows to rewind.
                if (playWhenReady && playbackState == Player.STATE_ENDED) {
                    mIsPlayed = true  // 标记视频已播放完一次
                }
                Logger.d("playWhenReady=$playWhenReady playbackState=$playbackState")
            }
        })
    }


    /**
     * FROM is the intent extra key for mFrom. This class compares mFrom only with FROM_GUIDANCE;
     * the other values are for callers.
     */
    companion object {
        const val FROM = "com.nixi.anymoji.subscription.FROM"
        const val FROM_GUIDANCE = "com.nixi.anymoji.subscription.FROM_GUIDANCE"
        const val FROM_MAIN = "com.nixi.anymoji.subscription.FROM_MAIN"
        const val FROM_FILTER = "com.nixi.anymoji.subscription.FROM_FILTER"
        const val FROM_LENS = "com.nixi.anymoji.subscription.FROM_LENS"
        const val FROM_SETTING = "com.nixi.anymoji.subscription.FROM_SETTING"
        const val FROM_DOWNLOAD = "com.nixi.anymoji.subscription.FROM_DOWNLOAD"

    }
    /**
     * 订阅
     */
    private lateinit var mGooglePay: GooglePay
    /**
     * Set by onRestoreSuccess; subscribeSuperCam reads it to choose how initiatePurchaseFlow is
     * called.
     */
    private var mIsPurchased: Boolean = false
    /**
     * Empty until a card, the year layout, an event or the next button sets it. onPurchaseSuccess
     * logs only for the two known SKUs.
     */
    private var mPurchaseSku: String = ""

}
