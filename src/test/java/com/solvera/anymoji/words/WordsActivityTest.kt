/*
 * Opens WordsActivity with a 73-character text extra, appends " world" at the cursor and presses
 * done twice. With no active network, the activity must stay open and show the disconnected
 * banner. With the original network put back, it must finish with RESULT_OK and return the edited
 * text under the same extra key it was given.
 */
package com.solvera.anymoji.words

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.solvera.anymoji.R
import com.solvera.anymoji.ResultSettingsTestKit.clearBanners
import com.solvera.anymoji.ResultSettingsTestKit.tap
import com.solvera.anymoji.ResultSettingsTestKit.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WordsActivityTest {
    @Test
    fun returnsTheEditedTextAndRefusesWithoutConnection() {
        // Banners are cleared first, so one left by an earlier test cannot satisfy the texts check
        // below.
        clearBanners()
        val app = ApplicationProvider.getApplicationContext<Context>()
        val words = "hello" + ".".repeat(68) // 73 characters
        val a = Robolectric.buildActivity(WordsActivity::class.java, Intent(app, WordsActivity::class.java)
            .putExtra("com.nixi.anymoji.record.VIDEO_TEXT", words)).setup().get()
        val edit = a.findViewById<EditText>(R.id.words_edit_view)
        assertEquals(words, edit.text.toString())
        // The cursor is expected at the end of the text, so the insert below appends.
        assertEquals(73, edit.selectionStart)
        edit.text.insert(edit.selectionStart, " world")

        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network info is kept so it can be restored for the second tap.
        val connected = manager.activeNetworkInfo
        // A null active network is the state the activity must treat as offline.
        shadowOf(manager).setActiveNetworkInfo(null)
        tap(a, R.id.words_done_image_view)
        assertFalse(a.isFinishing)
        assertTrue(texts(a).contains(a.getString(R.string.s_common_network_disconnected)))

        shadowOf(manager).setActiveNetworkInfo(connected)
        tap(a, R.id.words_done_image_view)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("$words world", shadowOf(a).resultIntent.getStringExtra("com.nixi.anymoji.record.VIDEO_TEXT"))
    }
}
