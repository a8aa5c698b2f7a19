/*
 * Dialog with two actions. The rate button tries the store app's market link, then the same app's
 * web page, and closes the dialog whatever happens. Cancel just closes it.
 */
package com.solvera.anymoji.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.solvera.anymoji.R
import com.solvera.anymoji.utils.FastClickUtil

/**
 * Asks for a rating. The button opens the Play Store app, or the store's web page when no store
 * app is installed.
 */
class RateUsDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title must be removed before the dialog's content is set, which DialogFragment does
        // after onCreateView returns.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_rate_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatButton>(R.id.rate_us_button).setOnClickListener {
            // Taps that FastClickUtil rejects as too quick are ignored, so a double tap cannot
            // start the store twice.
            if (FastClickUtil.isNotFastClick()) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solvera.anymoji")))
                } catch (e: ActivityNotFoundException) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.solvera.anymoji")))
                    } catch (e2: ActivityNotFoundException) {
                        // When neither a store app nor a browser can open the link, the failure is
                        // only printed and the dialog still closes below.
                        e2.printStackTrace()
                    }
                }
                dismiss()
            }
        }

        view.findViewById<AppCompatTextView>(R.id.rate_us_cancel).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                dismiss()
            }
        }
    }
}
