/*
 * Runs the settings screen, wiring every row in onCreate to keyboard setup, purchase restore, a
 * feedback email, the store page, sharing, web pages, closing and a watermark switch. A restore
 * tap shows the loading dialog and creates a GooglePay client with this activity as its listener.
 * The client reports back through onRestoreSuccess or onRestoreFailure, which destroy it, close
 * the dialog and show a toast. The watermark switch reflects the "has_subscribed" and
 * "has_watermark" stored values. Unsubscribed users who touch it are sent to SubscriptionActivity
 * with request code 1001, and a matching result shows the purchase-complete dialog.
 */
package com.solvera.anymoji.setting

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import com.android.billingclient.api.SkuDetails
import com.faceunity.utils.Constant
import com.faceunity.utils.FileUtils
import com.githang.statusbar.StatusBarCompat
import com.kyleduo.switchbutton.SwitchButton
import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.googlepay.GooglePay
import com.solvera.anymoji.googlepay.GooglePayListener
import com.solvera.anymoji.keyboard.KeyboardDoneActivity
import com.solvera.anymoji.keyboard.KeyboardPermissionActivity
import com.solvera.anymoji.subscription.OnRestoreChangeEvent
import com.solvera.anymoji.subscription.PurchaseCompleteDialogFragment
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.utils.DevUtil
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.FlurryUtil
import com.solvera.anymoji.utils.KeyValueUtil
import com.solvera.anymoji.utils.KeyboardController
import com.solvera.anymoji.utils.NetworkUtils
import com.solvera.anymoji.utils.Toast2Util
import com.solvera.anymoji.utils.ToastUtil
import com.solvera.anymoji.web.WebActivity
import me.leefeng.promptlibrary.PromptDialog
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.Locale

class SettingActivity : AppCompatActivity(), GooglePayListener {

    /**
     * Assigned only by a restore tap while connected, and each such tap replaces the previous
     * client, so the restore callbacks check isInitialized before destroying it.
     */
    lateinit var mGooglePay: GooglePay

    /**
     * Only the restore callbacks act on billing events here; SKU, purchase and cancel reports are
     * ignored.
     */
    override fun onSkuGet(skuDetails: MutableList<out SkuDetails>) {
    }

    override fun onPurchaseSuccess() {
    }

    override fun onPurchaseFailure() {
    }

    /**
     * The client is destroyed before anything else, so one restore tap yields at most one result.
     * An OnRestoreChangeEvent with an empty string is then posted on the default bus for any other
     * subscribers.
     */
    override fun onRestoreSuccess(isPurchased: Boolean) {
        if (this::mGooglePay.isInitialized) {
            mGooglePay.destroy()
        }

        EventBus.getDefault().post(OnRestoreChangeEvent(""))

        mProgressDialog.dismiss()
        // When no purchase is found, the switch is set back on, matching what onResume shows for
        // unsubscribed users.
        if (isPurchased) {
            Toast2Util.showSuccessToast(this, getString(R.string.s_restored))
        } else {
            val watermarkSwitch =  findViewById<SwitchButton>(R.id.watermark_switch)
            watermarkSwitch.setChecked(true)
            ToastUtil.showSuccessToast(this, getString(R.string.s_not_purchased))
        }

    }

    /**
     * A failure destroys the client, closes the loading dialog and shows a failure message; the
     * switch and stored values stay untouched.
     */
    override fun onRestoreFailure() {
        if (this::mGooglePay.isInitialized) {
            mGooglePay.destroy()
        }
        mProgressDialog.dismiss()
        ToastUtil.showSuccessToast(this, getString(R.string.s_restore_purchase_failed))
    }

    override fun onCancel() {
    }

    /**
     * Created in onCreate, so the restore callbacks and onBackPressed depend on onCreate having
     * run first.
     */
    private lateinit var mProgressDialog: PromptDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        StatusBarCompat.setStatusBarColor(this, Color.parseColor("#FFFFFF"))

        mProgressDialog = PromptDialog(this)

        // Every handler below starts with this guard: when isNotFastClick returns false, the tap
        // is dropped, which suppresses rapid repeat taps.
        findViewById<AppCompatTextView>(R.id.setting_keyboard_view).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            // Goes to KeyboardDoneActivity if checkIsDefault reports this app's keyboard as the
            // default, and to the permission screen otherwise.
            if (KeyboardController.checkIsDefault(AnymojiApplication.instance)) {
                startActivity(Intent(this, KeyboardDoneActivity::class.java))
            } else {
                startActivity(Intent(this, KeyboardPermissionActivity::class.java))
            }

        }

        findViewById<AppCompatTextView>(R.id.setting_restore_purchase_view).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            // Without a connection, no client is created and no dialog is shown, so no restore
            // callback can arrive for that tap.
            if (NetworkUtils.isConnected()) {
                mProgressDialog.showLoading("")
                mGooglePay = GooglePay(this, this)
            } else {
                ToastUtil.showSuccessToast(this, resources.getString(R.string.s_common_network_disconnected))
            }

        }



        findViewById<AppCompatTextView>(R.id.setting_feed_back_view).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            // ACTION_SENDTO with its data set to the address resource limits the chooser to apps
            // that handle that URI; if none resolves, the tap does nothing.
            val  i = Intent(Intent.ACTION_SENDTO)
            i.run {
                putExtra(Intent.EXTRA_SUBJECT, "Anymoji [V1.1.7] Feedback")
                var emailFormat: String = resources.getString(R.string.email_content)
                val isPurchased = KeyValueUtil.getBoolean("has_subscribed")
                // The email_content template receives six values in order: device model,
                // "Android", "1.1.7", OS release, locale country and "Yes" or "No" from
                // has_subscribed. A subscriber therefore gets "Yes" as the last value.
                var content = String.format(emailFormat, Build.MODEL, "Android", "1.1.7", Build.VERSION.RELEASE, Locale.getDefault().country, if (isPurchased) "Yes" else "No")
                putExtra(Intent.EXTRA_TEXT, content)
                data = Uri.parse(resources.getString(R.string.email_address))
                if (resolveActivity(packageManager) != null) startActivity(Intent.createChooser(this, "Feedback"))
            }
        }

        findViewById<AppCompatTextView>(R.id.setting_rate_us_view).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.solvera.anymoji")
            val gotoMarket = Intent(Intent.ACTION_VIEW, uri)
            startActivity(gotoMarket)
        }

        findViewById<AppCompatTextView>(R.id.setting_tell_friend_view).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            shareToMessage()
        }

        findViewById<AppCompatTextView>(R.id.setting_term_service_view).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            openWeb("Terms of Service", "https://support.example/support/terms.htm")
        }

        findViewById<AppCompatTextView>(R.id.setting_privacy_policy_view).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            openWeb("Privacy Policy", "https://support.example/support/privacy.htm")
        }

        findViewById<AppCompatTextView>(R.id.setting_rate_us_view).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.solvera.anymoji")
            val gotoMarket = Intent(Intent.ACTION_VIEW, uri)
            startActivity(gotoMarket)
        }

        findViewById<AppCompatImageView>(R.id.setting_close_image_view).setOnClickListener {
            if (!FastClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            finish()
        }

       // The switch stays usable for everyone, but only subscribers can change the stored
       // watermark preference.
       findViewById<SwitchButton>(R.id.watermark_switch).setOnCheckedChangeListener { _, isChecked ->
            if (!FastClickUtil.isNotFastClick()) {
                // A filtered tap puts the switch back, so it keeps showing the stored state.
                findViewById<SwitchButton>(R.id.watermark_switch).setCheckedNoEvent(!isChecked)
                return@setOnCheckedChangeListener
            }
            // Subscribers get the new switch state saved under has_watermark; others leave it
            // unchanged and are sent to the subscription screen instead.
            val hasSubscribed = KeyValueUtil.getBoolean("has_subscribed")
            if (hasSubscribed) {
                val waterSwitch = findViewById<SwitchButton>(R.id.watermark_switch)
                KeyValueUtil.put("has_watermark", waterSwitch.isChecked)
            } else {
                AnymojiApplication.mFrom = FlurryUtil.VALUE_FROM_WATERMARK
                val intent = Intent(this@SettingActivity, SubscriptionActivity::class.java)
                intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_SETTING")
                // Request code 1001 pairs with the check in onActivityResult.
                startActivityForResult(intent, 1001)
                overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent);
            }
        }

        findViewById<AppCompatTextView>(R.id.app_version_view).text = "V 1.1.7"


    }

    /**
     * Runs again after SubscriptionActivity closes, so a switch an unsubscribed user turned off
     * goes back on. setCheckedNoEvent keeps this sync from re-entering the change listener.
     */
    override fun onResume() {
        super.onResume()
        if (KeyValueUtil.getBoolean("has_subscribed")) {
            findViewById<SwitchButton>(R.id.watermark_switch).setCheckedNoEvent(KeyValueUtil.isHasWaterMark("has_watermark"))
        } else {
            findViewById<SwitchButton>(R.id.watermark_switch).setCheckedNoEvent(true)
        }
    }

    // Copies the bundled "filter" assets into FILTER_PATH, replacing existing files.
    private fun copyFilterImage() {
        // assets.list can return null, in which case nothing is copied. Each asset name maps to
        // FILTER_PATH + name, so "message.png" lands where shareToMessage reads it.
        val list = AnymojiApplication.instance.assets.list("filter")
        list?.forEach {
            val file = File(Constant.FILTER_PATH + it)
            // A missing parent folder is created first. Otherwise any existing file is deleted so
            // the asset copy starts from an empty file.
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
                file.createNewFile()
            } else {
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()
            }
            FileUtils.copyFile(AnymojiApplication.instance.assets.open("filter/" + it), file)
        }
    }

    private fun shareToMessage() {
        // Copying before each share makes sure message.png exists at FILTER_PATH before it is
        // attached.
        copyFilterImage()
        if (DevUtil.mesagePackage == null) {
            ToastUtil.showFailToast(this, "Message Not Installed")
        } else {
            // From Android N on, the image goes out as a FileProvider content URI with a read
            // grant; older versions pass a plain file URI.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                val intent = Intent(Intent.ACTION_SEND)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val shareFile = File(Constant.FILTER_PATH + "message.png")
                val shareFileUri = FileProvider.getUriForFile(AnymojiApplication.instance, "com.solvera.anymoji.fileprovider", shareFile)
                intent.setType("image/png")
                // The stored "tellfriend_copywriting" value picks the text: null or "A" gives
                // s_tellfriend_a and "B" gives s_tellfriend_b. Any other value adds no sms_body at
                // all.
                if (KeyValueUtil.getString("tellfriend_copywriting") == null){
                    intent.putExtra("sms_body",getResources().getString(R.string.s_tellfriend_a))
                }else if (KeyValueUtil.getString("tellfriend_copywriting") =="A"){
                    intent.putExtra("sms_body",getResources().getString(R.string.s_tellfriend_a))
                }else if (KeyValueUtil.getString("tellfriend_copywriting") =="B"){
                    intent.putExtra("sms_body",getResources().getString(R.string.s_tellfriend_b))
                }
                intent.putExtra(Intent.EXTRA_STREAM, shareFileUri)
                // Pinning the package keeps the share inside the app named by
                // DevUtil.mesagePackage. The resolve check below then decides whether to log and
                // launch or show the not-installed toast.
                intent.`package` = DevUtil.mesagePackage

                if (intent.resolveActivity(packageManager) != null) {
                    FlurryUtil.logTellFriend()
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)))
                } else {
                    ToastUtil.showFailToast(this, "Message Not Installed")
                }
            } else {
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(Constant.FILTER_PATH + "message.png")))
                intent.type = "image/png"
                val smsFormat = resources.getString(R.string.s_sms)
                // The pre-N path always fills the s_sms template with the share link instead of
                // using the A/B text.
                val smsBody = String.format(smsFormat,"https://link.example/share")
                intent.putExtra("sms_body", smsBody)
                intent.`package` = DevUtil.mesagePackage

                if (intent.resolveActivity(packageManager) != null) {
                    FlurryUtil.logTellFriend()
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)))
                } else {
                    ToastUtil.showFailToast(this, "Message Not Installed")
                }
            }

        }
    }

    /**
     * WebActivity receives the page title and URL through two string extras.
     */
    fun openWeb(title: String, url: String) {
        val intent = Intent(this, WebActivity::class.java)
        intent.putExtra("com.nixi.anymoji.web.WEB_TITLE", title)
        intent.putExtra("com.nixi.anymoji.web.WEB_URL", url)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both the request code and the result code must be 1001. Any other result, including a
        // cancelled subscription, shows nothing.
        if (requestCode == 1001 && resultCode == 1001) {
            val dialogFragment = PurchaseCompleteDialogFragment()
            dialogFragment.show(supportFragmentManager, "PurchaseCompleteDialogFragment")
        }
    }

    /**
     * Every finish, including the close button, plays the bottom-out transition, which mirrors the
     * bottom-in used when the subscription screen opens.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.bottom_silent, R.anim.bottom_out);
    }

    /**
     * Back reaches the default handling only when the loading dialog's onBackPressed returns true;
     * otherwise the press is consumed.
     */
    override fun onBackPressed() {

        if (mProgressDialog.onBackPressed()) {
            super.onBackPressed()
        }


    }

    override fun onStart() {
        super.onStart()
        // The dim amount is written back on every onStart, so it is set again each time the screen
        // returns to view.
        val lp = window.attributes
        lp.dimAmount = 0.5f
        window.attributes = lp
    }
}
