/*
 * Robolectric tests of where LaunchActivity routes on start. Each test launches it with the
 * package's launcher intent and reads the started screen from Screens.next. StubServer starts
 * before every test, and the billing fake is uninstalled after it, so a purchase installed by one
 * test does not carry into the next. Stored flags, billing and permissions are set before launch,
 * because the route is decided during setup.
 */
package com.solvera.anymoji.launch

import android.Manifest.permission.*
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.facebook.drawee.view.SimpleDraweeView
import com.solvera.anymoji.R
import com.solvera.anymoji.Screens
import com.solvera.anymoji.StubServer
import com.solvera.anymoji.googlepay.FakeBillingClient
import com.solvera.anymoji.main.MainActivity
import com.solvera.anymoji.permission.PermissionActivity
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.subscription.newsubscription.GuideSubActivity
import com.solvera.anymoji.utils.Constants
import com.solvera.anymoji.utils.KeyValueUtil
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() = StubServer.start()
    @After fun tearDown() = FakeBillingClient.install(null)

    /**
     * Kept so a test can inspect the launched screen's views after launch returns.
     */
    private var launched: LaunchActivity? = null

    /** Starts the launcher as Android does and returns the screen it routes to. */
    private fun launch(): String? {
        // setup drives create, start and resume, so the screen chosen in those steps has already
        // been started when Screens.next is read.
        launched = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        return Screens.next()?.component?.className
    }

    @Test
    fun firstStartWithoutStoreCopiesBundlesAndOpensTheGuide() {
        Screens.reset()
        assertEquals(GuideSubActivity::class.java.name, launch())
        assertTrue(launched!!.findViewById<SimpleDraweeView>(R.id.launch_image_view).hierarchy.hasImage())
        // Bundles copied on first start must be non-empty files under Constants.bundlePath.
        assertTrue(File(Constants.bundlePath, "fxaa.bundle").length() > 0)
        assertTrue(File(Constants.bundlePath, "default/facemoji_default_Animoji.bundle").length() > 0)
        assertFalse(KeyValueUtil.getBoolean("has_subscribed"))
        assertTrue(KeyValueUtil.getBoolean("is_first_open_app"))
    }

    @Test
    fun laterStartWithoutPurchaseOpensSubscription() {
        // With firstOpenDone set, a user without a purchase is sent to subscription instead of the
        // guide.
        Screens.reset(firstOpenDone = true)
        assertEquals(SubscriptionActivity::class.java.name, launch())
    }

    @Test
    fun paidStartOpensMainWithPermissionsElsePermissionScreen() {
        Screens.reset()
        FakeBillingClient.install(FakeBillingClient(owned = listOf(FakeBillingClient.WEEKLY)))
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
        assertEquals(MainActivity::class.java.name, launch())
        assertTrue(KeyValueUtil.getBoolean("has_subscribed"))
        // Denying only CAMERA after a paid start is enough to route the next launch to the
        // permission screen.
        shadowOf(app).denyPermissions(CAMERA)
        assertEquals(PermissionActivity::class.java.name, launch())
    }
}
