/*
 * Places FullScreenNavigationView in a DrawerLayout with a starting width of 100 px, runs a
 * bounded number of main-thread tasks, then checks two things: the view's layout params width
 * equals the display width, and no layout is left pending.
 */
package com.solvera.anymoji.ui

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import androidx.drawerlayout.widget.DrawerLayout
import com.solvera.anymoji.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullScreenNavigationViewTest {
    @Test
    fun drawerTakesTheScreenWidthAndLayoutSettles() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The app theme is wrapped over a plain activity, so the view gets the theme's attributes
        // while the activity stays themeless.
        val context = ContextThemeWrapper(activity, R.style.AppTheme)
        val nav = FullScreenNavigationView(context)
        activity.setContentView(DrawerLayout(context).apply {
            // The 100 px width is only a starting value; the assert below expects the display
            // width, so a view that keeps 100 fails.
            addView(nav, DrawerLayout.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START))
        })
        // A bounded number of main-thread tasks: a layout that keeps requesting itself never idles.
        val looper = shadowOf(Looper.getMainLooper())
        repeat(100) { if (!looper.isIdle) looper.runOneTask() }
        assertEquals(activity.resources.displayMetrics.widthPixels, nav.layoutParams.width)
        // False means the width change settled rather than requesting another layout on every
        // pass.
        assertFalse(nav.isLayoutRequested)
    }
}
