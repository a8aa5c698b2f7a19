/*
 * Walks the splash subscription screen, opened as from the guidance flow, with either no billing
 * store or a FakeBillingClient installed before the activity is built. Screens.idle advances time
 * after launch and after every tap so delayed work runs. Screens.next and Screens.banner then read
 * the started intent and the banner text, and the store is reset to null after each test.
 */
package com.solvera.anymoji.subscription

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
import com.solvera.anymoji.permission.PermissionActivity
import com.solvera.anymoji.web.WebActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashSubscriptionActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = FakeBillingClient.install(null)

    private fun open(fake: FakeBillingClient?): SplashSubscriptionActivity {
        Screens.reset(firstOpenDone = true)
        FakeBillingClient.install(fake)
        val intent = Intent(app, SplashSubscriptionActivity::class.java).putExtra(SplashSubscriptionActivity.FROM, SplashSubscriptionActivity.FROM_GUIDANCE)
        // 3500 ms of idle time lets start-up work finish before any tap.
        return Robolectric.buildActivity(SplashSubscriptionActivity::class.java, intent).setup().get().also { Screens.idle(3500) }
    }

    private fun SplashSubscriptionActivity.tap(id: Int) { findViewById<View>(id).performClick(); Screens.idle(600) }

    @Test
    fun withoutStoreLinksOpenPurchaseFailsRestoreNeedsNetworkAndCloseGoesOn() {
        val screen = open(null)
        screen.tap(R.id.purchase_term_service_view)
        assertEquals("Terms of Service", Screens.next()?.getStringExtra(WebActivity.WEB_TITLE))
        screen.tap(R.id.purchase_privacy_policy_view)
        assertEquals("Privacy Policy", Screens.next()?.getStringExtra(WebActivity.WEB_TITLE))
        screen.tap(R.id.subscribe_next_btn)
        // With no store installed, the purchase button ends in the error banner.
        assertEquals("unknow error.", Screens.banner(screen))
        // Clearing the active network makes restore stop at the disconnected banner.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        screen.tap(R.id.purchase_restore_purchase_view)
        assertEquals(screen.getString(R.string.s_common_network_disconnected), Screens.banner(screen))
        screen.tap(R.id.supercam_cam_icon_close)
        // Closing moves on to the permission screen.
        assertEquals(PermissionActivity::class.java.name, Screens.next()?.component?.className)
    }

    @Test
    fun plansBuyYearlyDirectlyAndWeeklyThroughTheDialog() {
        // USER_CANCELED makes each purchase flow return without buying, so taps only record which
        // sku was launched.
        val fake = FakeBillingClient(purchaseCode = BillingResponseCode.USER_CANCELED)
        val screen = open(fake)
        screen.tap(R.id.subscribe_year_layout)
        // The month plan does not buy at once but opens a dialog whose continue button launches
        // the weekly sku, so the list reads YEARLY then WEEKLY.
        screen.tap(R.id.subscribe_month_layout)
        val dialog = screen.supportFragmentManager.findFragmentByTag("SubscribeDialogFragment") as SubscribeDialogFragment
        dialog.requireView().findViewById<View>(R.id.subscribe_contine_with_month_view).performClick(); Screens.idle()
        with(FakeBillingClient) { assertEquals(listOf(YEARLY, WEEKLY), fake.launched) }
    }
}
