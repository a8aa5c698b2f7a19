/*
 * Shows a full-width invite dialog with no title, with invite and cancel buttons that are both
 * throttled by FastClickUtil. Inviting logs an analytics event through FlurryUtil, posts
 * OnInviteEvent on the default EventBus so a subscriber elsewhere can react, and then dismisses
 * the dialog. Cancelling stores -1 under the InviteDialogType key before dismissing. onStart
 * widens the window to the display width and makes its background transparent.
 */
package com.solvera.anymoji.main

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.solvera.anymoji.R
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.FlurryUtil
import com.solvera.anymoji.utils.KeyValueUtil
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus

class InviteDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_invite, container, false)
    }


    private var position: Int = 0
    /**
     * Returns a new fragment with an empty arguments bundle. The position is stored on the
     * instance this method is called on, not on the returned fragment.
     */
    fun newInstance(position: Int): InviteDialogFragment {
        this.position = position
        val arguments = Bundle()
        val fragment = InviteDialogFragment()
        fragment.arguments = arguments
        return fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.invite_friend).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {

                FlurryUtil.logInvite()

                EventBus.getDefault().post(OnInviteEvent())
                dismiss()
                Logger.d("invite friend")
            }
        }


        requireView().findViewById<AppCompatButton>(R.id.invite_cancel).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {

                // Only cancelling writes InviteDialogType. The invite path leaves the key
                // unchanged.
                KeyValueUtil.put("InviteDialogType", -1)

                dismiss()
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
