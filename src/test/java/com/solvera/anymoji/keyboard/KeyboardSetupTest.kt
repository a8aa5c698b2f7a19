/*
 * Walks the keyboard setup screens. The permission screen sends the user to the system input
 * settings and shows its done mark once the input method manager lists the keyboard as enabled.
 * When it regains window focus with the keyboard as the default input method, it starts the done
 * screen and finishes. The done screen shares a message image through the default SMS app and
 * closes to the main screen.
 */
package com.solvera.anymoji.keyboard

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.test.core.app.ApplicationProvider
import com.faceunity.utils.Constant
import com.solvera.anymoji.R
import com.solvera.anymoji.Screens
import com.solvera.anymoji.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KeyboardSetupTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The id formed from the package and the service class, checked against InputMethodInfo below
     * and then written as the default input method.
     */
    private val id = "com.solvera.anymoji/.keyboard.KeyboardAnymojiService"

    @Test
    fun setupLeadsToInputSettingsThenToDoneScreenOnceEnabledAndDefault() {
        val c = Robolectric.buildActivity(KeyboardPermissionActivity::class.java).setup()
        val a = c.get()
        a.findViewById<View>(R.id.keyboard_enable_view).performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).nextStartedActivity.action)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.keyboard_enable_done).visibility)

        // the user enables the keyboard in the system settings and comes back
        val ime = InputMethodInfo("com.solvera.anymoji", KeyboardAnymojiService::class.java.name, "Anymoji", null)
        assertEquals(id, ime.id)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(ime))
        // Coming back through pause and resume is enough for the done mark to appear, while
        // nothing is started and the screen stays open.
        c.pause().resume()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.keyboard_enable_done).visibility)
        assertTrue(!a.isFinishing && shadowOf(a).nextStartedActivity == null)

        // then picks it as the current keyboard
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, id)
        // The default keyboard is noticed on window focus; the screen then starts the done screen
        // and finishes.
        a.onWindowFocusChanged(true)
        assertEquals(KeyboardDoneActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun doneScreenTellsAFriendBySmsAndClosesToMainScreen() {
        Screens.reset()
        val sms = "com.example.sms"
        // A default SMS package that is installed and has an activity taking ACTION_SEND of
        // images, so the share has a target.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(sms)
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = sms })
        val cn = ComponentName(sms, "$sms.Compose")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") })
        val a = Robolectric.buildActivity(KeyboardDoneActivity::class.java,
            Intent(app, KeyboardDoneActivity::class.java).putExtra(KeyboardDoneActivity.getFROM(), "setting")).setup().get()

        a.findViewById<View>(R.id.keyboard_done_tell_friend_view).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent aimed at the SMS package. That intent carries a content
        // URI for message.png, which must be written non-empty under FILTER_PATH.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(sms, send.`package`)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertTrue(uri.path!!.endsWith("message.png"))
        assertTrue(File(Constant.FILTER_PATH + "message.png").length() > 0)

        Screens.reset()
        // Closing starts MainActivity and finishes the done screen.
        a.findViewById<View>(R.id.keyboard_done_close).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }
}
