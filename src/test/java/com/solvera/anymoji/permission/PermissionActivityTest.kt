/*
 * Drives PermissionActivity's buttons and answers its permission requests by calling
 * onRequestPermissionsResult directly. It checks the request codes, the icon and rationale dialog
 * shown, and the screen started as reported by Screens.next. The controller is built when the test
 * class is created, so each test gets a new, already resumed activity. Screens.reset runs before
 * any tap.
 */
package com.solvera.anymoji.permission

import android.Manifest.permission.*
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.solvera.anymoji.R
import com.solvera.anymoji.Screens
import com.solvera.anymoji.main.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PermissionActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * setup runs create, start and resume, so the buttons are ready to tap.
     */
    private val controller = Robolectric.buildActivity(PermissionActivity::class.java).setup()
    private val activity = controller.get()

    @Test
    fun enableAllRequestsEveryPermissionAndGrantingOpensMain() {
        Screens.reset()
        activity.findViewById<android.view.View>(R.id.btn_enable_all).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Enable all requests with code 1004 and must include at least camera, audio and storage.
        assertEquals(1004, request.requestCode)
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)))
        // Granted in the shadow application as well as in the result below, so both report the
        // same state.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Every entry of the result is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1004, request.requestedPermissions, IntArray(4) { PERMISSION_GRANTED })
        // Pausing and resuming runs onResume again, after which the screen must open MainActivity
        // and finish itself.
        controller.pause().resume()
        assertEquals(MainActivity::class.java.name, Screens.next()?.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedCameraShowsNoAccessIconAndRationaleOfferingSettings() {
        Screens.reset()
        activity.findViewById<android.view.View>(R.id.permission_camera_layout).performClick()
        // The camera row requests with code 1001.
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(1001, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        // Gives the icon change and the rationale dialog time to appear.
        Screens.idle(600)
        val icon = activity.findViewById<ImageView>(R.id.permission_camera_image_view).drawable
        assertEquals(R.drawable.cc_access_no, shadowOf(icon).createdFromResId)
        val dialog = activity.supportFragmentManager.findFragmentByTag("PermissionDialogFragment") as PermissionDialogFragment
        val view = dialog.requireView()
        val message = view.findViewById<TextView>(R.id.permission_dialog_message)
        assertEquals(activity.getString(R.string.s_use_camera), message.text.toString())
        assertTrue(message.layout.height <= message.height) // the last line is not cut off
        view.findViewById<android.view.View>(R.id.permission_dialog_settings).performClick()
        val settings = Screens.next()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings button opens this app's details page, addressed by a package: URI.
        assertEquals("package:" + app.packageName, settings.dataString)
    }
}
