/*
 * Shows a dialog without a title bar, holding a name field. Send trims and checks the name, then
 * opens a mail app with a mailto intent and closes once that app has started. Cancel only closes
 * the dialog. Both buttons ignore taps that FastClickUtil judges too close to the previous one.
 */
package com.solvera.anymoji.animoji

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.solvera.anymoji.R
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.ToastUtil

/**
 * Lets the user ask for a celebrity avatar: the typed name is sent as the subject of an email to
 * the feedback address (string email_address, a mailto: URI).
 */
class RequestCelebrityDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requested before the view is returned, because a window feature can only be requested
        // before the window's content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_request_celebrity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatButton>(R.id.request_celebrity_send).setOnClickListener {
            // A tap too soon after the previous one is dropped without any feedback.
            if (!FastClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            // Trimming makes a name of only spaces count as empty. A null Editable gives null,
            // which the next check also rejects.
            val name = view.findViewById<AppCompatEditText>(R.id.request_celebrity_name).text?.toString()?.trim()
            if (name.isNullOrEmpty()) {
                ToastUtil.showFailToast(activity, getString(R.string.dialog_request_celebrity_empty))
                return@setOnClickListener
            }
            // ACTION_SENDTO with a mailto URI matches only apps that handle that scheme.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.email_address)))
            intent.putExtra(Intent.EXTRA_SUBJECT, name)
            // Starting an intent that nothing resolves would throw, so a missing mail app gets a
            // toast instead.
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(intent)
                // The dialog closes only after the intent has started, so when no mail app exists
                // the typed name stays in place.
                dismiss()
            } else {
                ToastUtil.showFailToast(activity, getString(R.string.dialog_request_celebrity_no_mail))
            }
        }

        view.findViewById<AppCompatTextView>(R.id.request_celebrity_cancel).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                dismiss()
            }
        }
    }
}
