/*
 * Shows a web page whose address and header title arrive as intent extras. A back button closes
 * the screen, and a loading spinner is hidden once the page finishes or fails. onCreate sets up
 * the WebView for scaled, zoomable display with scripts enabled, starts the load, then attaches
 * the clients. One feedback mailto link is caught in shouldOverrideUrlLoading and handed to
 * sendEmail, which opens a prefilled message instead of letting the WebView navigate.
 */
package com.solvera.anymoji.web

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.githang.statusbar.StatusBarCompat
import com.solvera.anymoji.R
import com.solvera.anymoji.utils.KeyValueUtil
import com.orhanobut.logger.Logger

import java.util.Locale

class WebActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra keys: callers put the page address under WEB_URL and the header text under
         * WEB_TITLE.
         */
        const val WEB_URL = "com.nixi.anymoji.web.WEB_URL"
        const val WEB_TITLE = "com.nixi.anymoji.web.WEB_TITLE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        StatusBarCompat.setStatusBarColor(this, Color.parseColor("#FFFFFF"))

        findViewById<AppCompatImageView>(R.id.back_image_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        // A missing title extra yields null, which leaves the header empty.
        findViewById<AppCompatTextView>(R.id.web_title).text = intent.getStringExtra(WEB_TITLE)
        findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.web_view).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.web_view).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // A wide viewport with overview mode fits the page to the screen width at first.
        // Single-column layout then reflows text to that width.
        findViewById<WebView>(R.id.web_view).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.web_view).settings.useWideViewPort = true
        findViewById<WebView>(R.id.web_view).settings.supportZoom()

        findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra(WebActivity.WEB_URL))

        findViewById<WebView>(R.id.web_view).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hiding the spinner both here and in onReceivedError keeps it from staying
                // visible after a failed load.
                findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
            }

            // Returning true stops navigation for the one matched link only. Every other URL, and
            // a null url, falls through to the default handling.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.run {
                    Logger.d("url = $url")
                    if (this == "mailto:feedback@mail.example") {
                        sendEmail()
                        return true
                    }
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    /**
     * Builds a SENDTO intent whose body is the email_content string formatted with six values in
     * order: device model, "Android", app version, OS release, locale country, and Yes/No from the
     * stored "has_subscribed" flag. The recipient is the email_address resource parsed as the
     * intent data. The chooser opens only when some activity can handle the intent, so without a
     * mail app the tap does nothing.
     */
    private fun sendEmail() {
        val email = Intent(Intent.ACTION_SENDTO)
        email.putExtra(Intent.EXTRA_SUBJECT, "Super Cam [V1.1.7] Feedback")

        val isPaidUser = KeyValueUtil.getBoolean("has_subscribed")
        val paidInfo = if (isPaidUser) "Yes" else "No"
        val emailContent = resources.getString(R.string.email_content)
                .format(Build.MODEL, "Android", "1.1.7", Build.VERSION.RELEASE, Locale.getDefault().country, paidInfo)
        email.putExtra(Intent.EXTRA_TEXT, emailContent)
        email.data = Uri.parse(resources.getString(R.string.email_address))
        if (email.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(email, "Feedback"))
        }
    }
}
