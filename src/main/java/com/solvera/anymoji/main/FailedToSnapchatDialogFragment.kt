/*
 * Shows a full-width dialog with no title that offers to open an external app after a failed
 * share, or to cancel. The file path given to the secondary constructor is stored in the arguments
 * bundle and read back through the externalPath getter. The open button checks whether a launch
 * intent exists for the package. With none, it shows a failure toast. Otherwise it asks the media
 * scanner to index the file and then launches the app. onStart stretches the window to the screen
 * width and sets a transparent background.
 */
package com.solvera.anymoji.main

import android.content.Intent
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
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.ToastUtil
import java.io.File

class FailedToSnapchatDialogFragment() : DialogFragment() {

    // Kept in the arguments, so the dialog survives being recreated by the fragment manager.
    constructor(externalPath: String) : this() {
        arguments = Bundle().apply { putString("externalPath", externalPath) }
    }

    /**
     * Read from the arguments on every access. It throws when no arguments or no path were set,
     * for example when the fragment was built with the no-argument constructor.
     */
    private val externalPath: String get() = requireArguments().getString("externalPath")!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_failed_to_snapchat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.snapchat_open_button).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                val launchIntentForPackage =
                    AnymojiApplication.instance.packageManager.getLaunchIntentForPackage("com.snapchat.android")
                // Dismissed before the intent is checked, so the dialog closes in both the toast
                // case and the launch case.
                dismiss()
                if (launchIntentForPackage == null) {
                    ToastUtil.showFailToast(activity, "Snapchat Not Installed")
                } else {
                    // Asks the media scanner to index the file at externalPath before the other
                    // app is started.
                    activity?.sendBroadcast(
                        Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(File(externalPath))
                        )
                    )
                    startActivity(launchIntentForPackage)
                }
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.failed_share_cancel).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Sets the width on the window's layout attributes and assigns them back to the window,
        // which is what makes it apply the new width.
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
