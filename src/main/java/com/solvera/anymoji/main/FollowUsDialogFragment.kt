/*
 * Shows a full-width dialog with no title that invites the user to follow a profile, with an
 * option to close it. Both buttons are guarded by FastClickUtil and dismiss the dialog first. The
 * follow button builds a view intent for the profile URL, limited to one app package. When no
 * activity resolves that intent, it falls back to the same URL with no package set. onStart sizes
 * the window to the display width and sets a transparent background.
 */
package com.solvera.anymoji.main

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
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

class FollowUsDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_follow_us_instagram, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.maybe_later_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {

                dismiss()
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.follow_us_instagram_button).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {

                dismiss()
                val uri = Uri.parse("https://www.instagram.com/example.profile/")
                val likeIng = Intent(Intent.ACTION_VIEW, uri)
                likeIng.setPackage("com.instagram.android")
                // resolveActivityInfo returns null when the named package has no activity for this
                // URI, for example when that app is not installed. The fallback intent then lets
                // any handler, such as a browser, open the URL.
                if (likeIng.resolveActivityInfo(activity!!.packageManager, PackageManager.MATCH_ALL) != null) {

                    startActivity(likeIng)
                }
                else
                {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }

            }

        }

    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.attributes.apply {
            this?.width = (activity?.resources?.displayMetrics?.widthPixels!!)
        }.also {
            dialog?.window?.attributes = it
        }

// make dialog itself transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable, null))
        } else {
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable))
        }
    }
}
