/*
 * Opens WebActivity with a title extra and a URL extra. It checks the title text, that the WebView
 * loaded the URL, and that the progress spinner shows until the client's onPageFinished hides it.
 * A mail activity with a mailto filter is registered first, so the client's handling of a mailto
 * link can be checked. The link must be consumed, and the started activity must carry the mail
 * intent under EXTRA_INTENT. Last, the back image must finish the activity.
 */
package com.solvera.anymoji.web

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.solvera.anymoji.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @Test
    fun showsTitleLoadsUrlWithSpinnerAndHandsMailtoToEmail() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val pm = shadowOf(app.packageManager)
        // A package with one activity that accepts SENDTO mailto in the default category, so a
        // mailto intent resolves to exactly one match.
        pm.installPackage(PackageInfo().apply { packageName = "com.example.mail" })
        val cn = ComponentName("com.example.mail", "com.example.mail.Compose")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        val url = "https://support.example/support/terms.htm"
        val a = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)
            .putExtra(WebActivity.WEB_TITLE, "Terms of Service").putExtra(WebActivity.WEB_URL, url)).setup().get()
        assertEquals("Terms of Service", a.findViewById<TextView>(R.id.web_title).text.toString())
        val web = a.findViewById<WebView>(R.id.web_view)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val spinner = a.findViewById<View>(R.id.progress_circular)
        assertEquals(View.VISIBLE, spinner.visibility)
        val client = shadowOf(web).webViewClient
        // Robolectric's WebView loads no pages, so onPageFinished is called directly to reach the
        // loaded state.
        client.onPageFinished(web, url)
        assertEquals(View.GONE, spinner.visibility)

        // true means the WebView itself does not try to load the mailto URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:feedback@mail.example"))
        val mail = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("mailto:feedback@mail.example"), mail.data)
        // Hardcodes the app's version name, so changing that version changes what this check
        // expects.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("App version: 1.1.7"))

        a.findViewById<View>(R.id.back_image_view).performClick()
        assertTrue(a.isFinishing)
    }
}
