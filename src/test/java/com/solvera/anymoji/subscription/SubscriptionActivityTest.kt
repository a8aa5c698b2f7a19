/*
 * Drives the full subscription screen as opened from the guidance flow, with camera, audio and
 * storage permissions granted and either a FakeBillingClient or no store installed before launch.
 * Each tap is followed by 600 ms of idle time so billing callbacks and banners settle. Results are
 * read from the fake's launched sku list, Screens.banner, Screens.next and the has_subscribed flag
 * in KeyValueUtil.
 */
package com.solvera.anymoji.subscription

import android.Manifest.permission.*
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.solvera.anymoji.R
import com.solvera.anymoji.Screens
import com.solvera.anymoji.googlepay.FakeBillingClient
import com.solvera.anymoji.main.MainActivity
import com.solvera.anymoji.web.WebActivity
import com.solvera.anymoji.utils.KeyValueUtil
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = FakeBillingClient.install(null)

    /** The screen as LaunchActivity opens it, after its GooglePay's restore answered. */
    private fun open(fake: FakeBillingClient? = null): SubscriptionActivity {
        Screens.reset(firstOpenDone = true)
        FakeBillingClient.install(fake)
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
        val intent = Intent(app, SubscriptionActivity::class.java).putExtra(SubscriptionActivity.FROM, SubscriptionActivity.FROM_GUIDANCE)
        return Robolectric.buildActivity(SubscriptionActivity::class.java, intent).setup().get().also { Screens.idle(3500) }
    }

    private fun SubscriptionActivity.tap(id: Int) { findViewById<View>(id).performClick(); Screens.idle(600) }

    @Test
    fun withoutStoreLinksOpenPurchaseFailsRestoreNeedsNetworkAndCloseLeadsToMain() {
        val screen = open()
        screen.tap(R.id.purchase_term_service_view)
        assertEquals("Terms of Service", Screens.next()?.getStringExtra(WebActivity.WEB_TITLE))
        screen.tap(R.id.purchase_privacy_policy_view)
        assertEquals("Privacy Policy", Screens.next()?.getStringExtra(WebActivity.WEB_TITLE))
        screen.tap(R.id.subscribe_next_btn)
        assertEquals("unknow error.", Screens.banner(screen))
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        screen.tap(R.id.purchase_restore_purchase_view)
        assertEquals(screen.getString(R.string.s_common_network_disconnected), Screens.banner(screen))
        assertFalse(KeyValueUtil.getBoolean("has_subscribed"))
        // Closing first shows a dialog; its close icon starts the main screen and finishes this
        // one.
        screen.tap(R.id.supercam_cam_icon_close)
        val dialog = screen.supportFragmentManager.findFragmentByTag("SubscribeDialogCloseFragment") as SubscribeDialogCloseFragment
        dialog.requireView().findViewById<View>(R.id.iv_close_sub_dialog).performClick()
        assertEquals(MainActivity::class.java.name, Screens.next()?.component?.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun planChoiceBuysTheWeeklyOrYearlySku() {
        val fake = FakeBillingClient(purchaseCode = BillingResponseCode.USER_CANCELED)
        val screen = open(fake)
        // The first tap buys the default yearly plan; choosing weekly or yearly changes the sku
        // the same button launches, and the month layout with its dialog adds weekly, giving
        // YEARLY, WEEKLY, YEARLY, WEEKLY.
        screen.tap(R.id.subscribe_next_btn)
        screen.tap(R.id.rel_abtest_weekly); screen.tap(R.id.subscribe_next_btn)
        screen.tap(R.id.rel_abtest_year); screen.tap(R.id.subscribe_next_btn)
        screen.tap(R.id.subscribe_month_layout)
        val dialog = screen.supportFragmentManager.findFragmentByTag("SubscribeDialogFragment") as SubscribeDialogFragment
        dialog.requireView().findViewById<View>(R.id.subscribe_contine_with_month_view).performClick(); Screens.idle()
        with(FakeBillingClient) { assertEquals(listOf(YEARLY, WEEKLY, YEARLY, WEEKLY), fake.launched) }
        // The last cancelled flow leaves the cancel banner.
        assertEquals(screen.getString(R.string.s_cancel_purchase), Screens.banner(screen))
    }

    @Test
    fun failedRestoreBlocksPurchaseUntilARestoreAnswers() {
        // BILLING_UNAVAILABLE at setup makes the launch-time restore fail, so continue refuses
        // with the disconnected banner.
        val screen = open(FakeBillingClient(setupCode = BillingResponseCode.BILLING_UNAVAILABLE))
        screen.tap(R.id.subscribe_continue)
        assertEquals(screen.getString(R.string.s_common_google_paly_disconnected), Screens.banner(screen))
        val store = FakeBillingClient(purchaseCode = BillingResponseCode.USER_CANCELED)
        // A working store plus a restore clears the block: restore answers not purchased, and the
        // next purchase launches the yearly sku on this new client.
        FakeBillingClient.install(store)
        screen.tap(R.id.purchase_restore_purchase_view)
        assertEquals(screen.getString(R.string.s_not_purchased), Screens.banner(screen))
        screen.tap(R.id.subscribe_next_btn)
        assertEquals(listOf(FakeBillingClient.YEARLY), store.launched)
    }

    @Test
    fun paidPurchaseFromTheGuideGoesOnToMain() {
        // A default fake completes the purchase, which sets has_subscribed and, coming from the
        // guide, starts main and finishes this screen.
        val fake = FakeBillingClient()
        val screen = open(fake)
        screen.tap(R.id.subscribe_next_btn)
        assertTrue(KeyValueUtil.getBoolean("has_subscribed"))
        assertEquals(MainActivity::class.java.name, Screens.next()?.component?.className)
        assertTrue(screen.isFinishing)
    }
}
