/*
 * Shows a transparent, screen-wide dialog with two actions. The turn-on button opens this app's
 * system details settings and then dismisses the dialog. The other text only dismisses it. Both
 * actions drop taps that FastClickUtil rejects.
 */
package com.solvera.anymoji.animoji

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.solvera.anymoji.R
import com.solvera.anymoji.utils.FastClickUtil

class EnableNotificationDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the window's content is set, which is why this
        // happens while the view is being created.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_enable_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatButton>(R.id.notification_turn_on_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (!FastClickUtil.isNotFastClick()) {
                    return
                }

                // ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI opens the settings page
                // for this package. It is started for a result with request code 1002, and the
                // dialog dismisses itself right after.
                val intent =  Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.data =  Uri.fromParts("package", activity?.packageName, null);
                startActivityForResult( intent,  1002)

                dismiss()
            }
        })

        view.findViewById<AppCompatTextView>(R.id.notification_turn_on_may_be).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (!FastClickUtil.isNotFastClick()) {
                    return
                }

                dismiss()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        val layoutParams = dialog?.window?.attributes
        // Each start stretches the window to the full screen width in pixels. The !! requires an
        // attached activity here and throws without one.
        layoutParams?.width = activity?.resources?.displayMetrics?.widthPixels!!

        // The changed attributes only take effect once they are assigned back to the window.
        if (dialog != null && layoutParams != null) {
            dialog.window?.attributes = layoutParams
        }



        // The getDrawable overload that takes a theme exists from Lollipop on, and older versions
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable, null))
        } else {
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable))
        }
    }
}
