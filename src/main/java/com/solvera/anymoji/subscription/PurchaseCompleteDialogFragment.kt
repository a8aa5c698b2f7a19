/*
 * Shows a titleless purchase-complete dialog over a dimmed screen, which its one button dismisses.
 * The title is removed while the view is built, and the window's dim level and transparent
 * background are set each time the dialog starts.
 */
package com.solvera.anymoji.subscription

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.solvera.anymoji.R

class PurchaseCompleteDialogFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The window feature has to be requested before any content is attached to the window, so
        // this runs before the layout is inflated.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_purchase_complete, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The attributes are changed and then assigned back, because assigning them is what makes
        // the window apply the new dim amount.
        var dialogParams = dialog?.window?.attributes
        dialogParams?.dimAmount = 0.8f
        dialog?.window?.attributes = dialogParams
        // The two-argument getDrawable, which takes a theme, exists only from Lollipop on, so
        // older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable, null))
        } else {
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val completeButton: AppCompatButton = requireView().findViewById(R.id.purchase_complete_button)
        completeButton.setOnClickListener {
            dismiss()
        }
    }
}
