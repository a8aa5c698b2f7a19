/*
 * Exercises the settings screen under Robolectric. Each test starts from an unsubscribed,
 * watermark-on state in KeyValueUtil, builds a fresh SettingActivity, taps rows by id and reads
 * the queued intents from the shadow's started-activity list. Apps that answer mail and share
 * intents are faked by registering packages and intent filters in the shadow PackageManager, and
 * the default SMS package is set through ShadowTelephony. Billing is swapped through
 * FakeBillingClient.install; tearDown resets it to null and clears the subscribed flag, so later
 * tests start with no store.
 */
package com.solvera.anymoji.setting

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.faceunity.utils.Constant
import com.kyleduo.switchbutton.SwitchButton
import com.solvera.anymoji.R
import com.solvera.anymoji.ResultSettingsTestKit.clearBanners
import com.solvera.anymoji.ResultSettingsTestKit.tap
import com.solvera.anymoji.ResultSettingsTestKit.texts
import com.solvera.anymoji.ResultSettingsTestKit.waitUntil
import com.solvera.anymoji.googlepay.FakeBillingClient
import com.solvera.anymoji.keyboard.KeyboardDoneActivity
import com.solvera.anymoji.keyboard.KeyboardPermissionActivity
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.utils.KeyValueUtil
import com.solvera.anymoji.web.WebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTelephony
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        clearBanners()
        // The watermark switch reads these values when the screen starts, so it begins checked.
        KeyValueUtil.put("has_subscribed", false)
        KeyValueUtil.put("has_watermark", true)
    }

    @After
    fun tearDown() {
        KeyValueUtil.put("has_subscribed", false)
        FakeBillingClient.install(null)
    }

    private fun start() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    /**
     * Registers an activity named pkg.Main for the filter plus the default category, which
     * implicit startActivity resolution requires.
     */
    private fun handles(pkg: String, filter: IntentFilter) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        val cn = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * Returns the oldest queued started intent, or null when none; each call consumes one.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity

    @Test
    fun eachRowOpensWhatItNames() {
        handles("com.example.mail", IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        handles("com.example.sms", IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/png") })
        // Tell-a-friend targets the default SMS app, so this package must match the one given the
        // image/png filter.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
        val a = start()
        assertEquals("V 1.1.7", a.findViewById<TextView>(R.id.app_version_view).text.toString())

        tap(a, R.id.setting_keyboard_view)
        assertEquals(KeyboardPermissionActivity::class.java.name, next(a).component!!.className)
        // Making this app's keyboard service the default input method turns the same row from the
        // permission screen into the done screen.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.solvera.anymoji/.keyboard.KeyboardAnymojiService")
        tap(a, R.id.setting_keyboard_view)
        assertEquals(KeyboardDoneActivity::class.java.name, next(a).component!!.className)

        tap(a, R.id.setting_feed_back_view)
        // Feedback is a chooser around a SENDTO mailto intent whose body carries the platform, the
        // app version and, last, the subscription state.
        val mail = next(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("mailto:feedback@mail.example"), mail.data)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Platform: Android\nApp version: 1.1.7"))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Subscribed: No"))

        tap(a, R.id.setting_rate_us_view)
        assertEquals("https://play.google.com/store/apps/details?id=com.solvera.anymoji", next(a).dataString)

        tap(a, R.id.setting_tell_friend_view)
        val sms = next(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.example.sms", sms.`package`)
        assertEquals(app.getString(R.string.s_tellfriend_a), sms.getStringExtra("sms_body"))
        val png = sms.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The share image is an asset copied to FILTER_PATH; its length must equal the asset's, so
        // a partial copy fails.
        val copy = File(Constant.FILTER_PATH + "message.png")
        assertEquals(FileProvider.getUriForFile(app, "com.solvera.anymoji.fileprovider", copy), png)
        assertEquals(app.assets.open("filter/message.png").use { it.readBytes().size.toLong() }, copy.length())

        // Both legal rows open the web screen with their title and an https URL.
        for ((row, title) in listOf(R.id.setting_term_service_view to "Terms of Service", R.id.setting_privacy_policy_view to "Privacy Policy")) {
            tap(a, row)
            val web = next(a)
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            assertEquals(title, web.getStringExtra(WebActivity.WEB_TITLE))
            assertTrue(web.getStringExtra(WebActivity.WEB_URL)!!.startsWith("https://"))
        }
        tap(a, R.id.setting_close_image_view)
        assertTrue(a.isFinishing)
    }

    @Test
    fun watermarkSwitchOpensSubscriptionForOthersAndStoresSubscribersChoice() {
        val a = start()
        val switch = a.findViewById<SwitchButton>(R.id.watermark_switch)
        assertTrue(switch.isChecked)
        // While not subscribed, the tap opens the subscription screen and leaves the stored
        // watermark on.
        tap(a, R.id.watermark_switch)
        assertEquals(SubscriptionActivity::class.java.name, next(a).component!!.className)
        assertTrue(KeyValueUtil.isHasWaterMark("has_watermark"))

        // Once subscribed, the same tap starts nothing and stores watermark off; a new
        // SettingActivity showing the switch off proves the choice persisted.
        KeyValueUtil.put("has_subscribed", true)
        val b = start()
        tap(b, R.id.watermark_switch)
        assertNull(next(b))
        assertFalse(KeyValueUtil.isHasWaterMark("has_watermark"))
        assertFalse(Robolectric.buildActivity(SettingActivity::class.java).setup().get()
            .findViewById<SwitchButton>(R.id.watermark_switch).isChecked)
    }

    /**
     * Taps restore and returns the banner texts; the progress dialog must show at once and then
     * close before the texts are read.
     */
    private fun restore(): List<String> {
        clearBanners()
        val a = start()
        tap(a, R.id.setting_restore_purchase_view)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(waitUntil { !ShadowDialog.getLatestDialog().isShowing })
        return texts(a)
    }

    @Test
    fun restoreAnswersFailureWithoutStoreAndNotPurchasedOrRestoredFromTheStore() {
        // Three store states: no client installed fails, a client owning nothing says not
        // purchased, and an owned weekly sku restores and sets has_subscribed.
        assertTrue(restore().contains(app.getString(R.string.s_restore_purchase_failed)))
        assertFalse(KeyValueUtil.getBoolean("has_subscribed"))

        FakeBillingClient.install(FakeBillingClient())
        assertTrue(restore().contains(app.getString(R.string.s_not_purchased)))
        assertFalse(KeyValueUtil.getBoolean("has_subscribed"))

        FakeBillingClient.install(FakeBillingClient(owned = listOf(FakeBillingClient.WEEKLY)))
        assertTrue(restore().contains(app.getString(R.string.s_restored)))
        assertTrue(KeyValueUtil.getBoolean("has_subscribed"))
    }

    @Test
    fun tellAFriendWithoutMessagesAppSaysNotInstalled() {
        // With no default SMS app the tap shows the banner and starts nothing, yet the image is
        // still copied out.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null)
        val a = start()
        tap(a, R.id.setting_tell_friend_view)
        assertTrue(texts(a).contains("Message Not Installed"))
        assertNull(next(a))
        assertTrue(File(Constant.FILTER_PATH + "message.png").length() > 0)
    }
}
