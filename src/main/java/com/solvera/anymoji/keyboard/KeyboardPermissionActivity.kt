/*
 * Guides the user through enabling this keyboard and then making it the current input method, and
 * moves on to KeyboardDoneActivity once both are true. Nothing is stored between checks.
 * checkSteps asks KeyboardController again on every resume and every time focus comes back. It
 * redraws the two check marks and the choose button, and it is the only place that moves on.
 */
package com.solvera.anymoji.keyboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.solvera.anymoji.R
import com.solvera.anymoji.utils.KeyboardController

/**
 * Two steps to set up the keyboard: enable it in the system settings, then pick it as the current
 * input method. Once both are done KeyboardDoneActivity opens.
 */
class KeyboardPermissionActivity : AppCompatActivity() {

    /**
     * Set the first time checkSteps sees both steps done. The done screen then starts once, even
     * when onResume and onWindowFocusChanged both run checkSteps before finish takes effect.
     */
    private var mDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keyboard_permission)
        findViewById<View>(R.id.keyboard_permission_close).setOnClickListener { finish() }
        findViewById<View>(R.id.keyboard_enable_view).setOnClickListener {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
        findViewById<View>(R.id.keyboard_choose_view).setOnClickListener {
            // While the keyboard is not enabled the tap does nothing; checkSteps also disables and
            // dims this view in that state.
            if (KeyboardController.checkIsEnabled(this)) {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        checkSteps()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The input method picker is a system dialog; focus comes back here when it closes.
        if (hasFocus) checkSteps()
    }

    private fun checkSteps() {
        val enabled = KeyboardController.checkIsEnabled(this)
        // isDefault can only be true when enabled is, so the second check mark never shows without
        // the first.
        val isDefault = enabled && KeyboardController.checkIsDefault(this)
        findViewById<View>(R.id.keyboard_enable_done).visibility = if (enabled) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.keyboard_choose_done).visibility = if (isDefault) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.keyboard_choose_view).isEnabled = enabled
        findViewById<TextView>(R.id.keyboard_choose_view).alpha = if (enabled) 1f else 0.4f
        if (isDefault && !mDone) {
            mDone = true
            startActivity(Intent(this, KeyboardDoneActivity::class.java))
            finish()
        }
    }
}
