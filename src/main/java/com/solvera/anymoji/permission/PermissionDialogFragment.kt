/*
 * Dialog whose message text comes from its arguments. The settings button opens this app's details
 * page in system settings and closes the dialog; cancel only closes it.
 */
package com.solvera.anymoji.permission

import android.content.Intent
import android.net.Uri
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

/**
 * Explains why a denied permission is needed and offers this app's system settings page, where
 * it can be granted.
 */
class PermissionDialogFragment() : DialogFragment() {

    // Kept in the arguments, so the dialog survives being recreated by the fragment manager.
    constructor(message: String) : this() {
        arguments = Bundle().apply { putString(ARG_MESSAGE, message) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title must be removed before the dialog's content is set, which DialogFragment does
        // after onCreateView returns.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_permission_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When built with the no-argument constructor, arguments are null and the message stays
        // empty.
        view.findViewById<AppCompatTextView>(R.id.permission_dialog_message).text = arguments?.getString(ARG_MESSAGE)

        view.findViewById<AppCompatButton>(R.id.permission_dialog_settings).setOnClickListener {
            // Rapid repeat taps that FastClickUtil rejects are ignored.
            if (FastClickUtil.isNotFastClick()) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The package URI selects which app's details page opens; requireContext throws if
                // the fragment is no longer attached.
                intent.data = Uri.fromParts("package", requireContext().packageName, null)
                startActivity(intent)
                // The dialog closes as the settings page opens, so it is not shown again when the
                // user comes back.
                dismiss()
            }
        }

        view.findViewById<AppCompatTextView>(R.id.permission_dialog_cancel).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                dismiss()
            }
        }
    }

    companion object {
        private const val ARG_MESSAGE = "message"
    }
}
