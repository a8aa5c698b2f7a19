/*
 * A RecyclerView that switches between normal scrolling and a tap-only mode, which reports single
 * and double taps to a registered CustomListener. mCanScroll starts false, so until
 * setCanScroll(true) is called, every touch goes to the gesture detector and the list does not
 * scroll. addCustomListener must be called before the first tap in that mode.
 */
package com.solvera.anymoji.main

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView

class CustomRecyclerView : RecyclerView {
    /**
     * Because this is lateinit, a tap detected before addCustomListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCustomListener: CustomListener

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun addCustomListener(customListener: CustomListener) {
        mCustomListener = customListener
    }

    /**
     * Changing this takes effect on the next touch event, since onTouchEvent reads it for every
     * event.
     */
    private var mCanScroll = false

    fun setCanScroll(canScroll: Boolean) {
        mCanScroll = canScroll
    }

    interface CustomListener {
        fun onSingleClick()
        fun onDoubleClick()
    }

    private val detector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent?): Boolean {
            mCustomListener.onDoubleClick()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            mCustomListener.onSingleClick()
            return true
        }
    })

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // With scrolling disabled, touches only drive tap detection
        return if (mCanScroll) {
            super.onTouchEvent(e)
        } else {
            detector.onTouchEvent(e)
            // Returning true claims the gesture, so the later events of the same touch also reach
            // the detector.
            true
        }
    }
}
