/*
 * Turns a view's raw touches into single-tap and double-tap callbacks through a gesture detector.
 * onTouch passes every event to the detector and always returns true, so it consumes the whole
 * touch stream and the view's own click handling never receives it.
 */
package com.solvera.anymoji.main

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.view.GestureDetectorCompat

open class CustomClickListener(private val context: Context, private val customListener: CustomListener) : View.OnTouchListener {
    interface CustomListener {
        fun onSingleClick()
        fun onDoubleClick()
    }

    private val detector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent?): Boolean {
            customListener.onDoubleClick()
            return true
        }

        // Runs only after the double-tap timeout passes with no second tap, so a double tap does
        // not also report a single click.
        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            customListener.onSingleClick()
            return true
        }
    })

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return true
    }

}
