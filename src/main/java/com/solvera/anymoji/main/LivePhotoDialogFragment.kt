/*
 * Shows a cancelable, title-less dialog that promotes a subscription, where two click targets open
 * SubscriptionActivity with a main-screen source and then dismiss the dialog. An ExoPlayer is
 * built when the view is created, set to play while the fragment is resumed and paused otherwise,
 * and released with the view, so each new view gets a new player.
 */
package com.solvera.anymoji.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.solvera.anymoji.R
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.utils.FastClickUtil

class LivePhotoDialogFragment : DialogFragment() {
    /**
     * lateinit, first set in onViewCreated, which runs before onResume and onPause touch it.
     */
    private lateinit var mExoPlayer: ExoPlayer
    private var mIsPlayed = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must come before the dialog's content is set, which DialogFragment does after
        // onCreateView returns.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        isCancelable = true
        return inflater.inflate(R.layout.fragment_photo_live, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initPlayerView()
        // The guard drops quick repeat taps so only one SubscriptionActivity starts; the
        // transition must follow startActivity to apply to it.
        requireView().findViewById<AppCompatTextView>(R.id.livephoto_subscribe_button).setOnClickListener { // 防止双击事件发生
            if (FastClickUtil.isNotFastClick) {
                val intent = Intent(activity, SubscriptionActivity::class.java)
                intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_MAIN")
                startActivity(intent)
                activity?.overridePendingTransition(R.anim.bottom_in,R.anim.bottom_silent)
                dismiss()
            }
        }

        // subscribe_layout runs the same flow as the button.
        requireView().findViewById<LinearLayout>(R.id.livephoto_subscribe_layout).setOnClickListener { // 防止双击事件发生
            if (FastClickUtil.isNotFastClick) {
                val intent = Intent(activity, SubscriptionActivity::class.java)
                intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_MAIN")
                startActivity(intent)
                activity?.overridePendingTransition(R.anim.bottom_in,R.anim.bottom_silent)
                dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val attributes = dialog?.window?.attributes
        dialog?.window?.attributes = attributes
        //取出背景修改其透明度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, the getDrawable overload that takes a theme is used.
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable, null))
        } else {
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable))
        }
    }

    override fun onResume() {
        super.onResume()
        mExoPlayer.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        mExoPlayer.playWhenReady = false
    }

    override fun onDestroyView() {
        // onViewCreated builds a fresh player if the view is created again.
        mExoPlayer.release()
        super.onDestroyView()
    }

    private fun initPlayerView() {
        mExoPlayer = SimpleExoPlayer.Builder(requireContext()).build()
    }


}
