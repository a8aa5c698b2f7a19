/*
 * Full-screen text editor that returns the typed words to the calling screen. Incoming text
 * arrives under the VIDEO_TEXT extra key; when present, it prefills the field with the cursor at
 * its end. The done button sends the field's content back under that same key with RESULT_OK.
 * Close ends the screen without setting a result. Both buttons ignore rapid repeat taps through
 * FastClickUtil.
 */
package com.solvera.anymoji.words

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import com.solvera.anymoji.R
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.NetworkUtils
import com.solvera.anymoji.utils.ToastUtil

class WordsActivity : AppCompatActivity() {

    /**
     * Holds the text passed in, or null when the caller sent none.
     */
    private var mVideoText:String? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_words)
        mVideoText = intent.getStringExtra("com.nixi.anymoji.record.VIDEO_TEXT")
        if(mVideoText != null) {
            findViewById<AppCompatEditText>(R.id.words_edit_view).setText(mVideoText)
            findViewById<AppCompatEditText>(R.id.words_edit_view).requestFocus()
            // Placing the cursor after the last character lets typing continue the existing text;
            // for "hello" the cursor goes to 5.
            findViewById<AppCompatEditText>(R.id.words_edit_view).setSelection(mVideoText!!.length)
        } else {
            findViewById<AppCompatEditText>(R.id.words_edit_view).requestFocus()
        }
        findViewById<AppCompatImageView>(R.id.words_close_image_view).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                if(FastClickUtil.isNotFastClick()) {
                    // Finishing without setResult leaves the caller with a canceled result.
                    finish()
                }
            }
        })

        findViewById<AppCompatImageView>(R.id.words_done_image_view).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                if(FastClickUtil.isNotFastClick()) {
                    // With no connection, the screen stays open, the text is kept, and nothing is
                    // returned.
                    if (!NetworkUtils.isConnected()) {
                        ToastUtil.showFailToast(this@WordsActivity,
                                resources.getString(R.string.s_common_network_disconnected))
                        return
                    }
                    val text: String =
                            findViewById<AppCompatEditText>(R.id.words_edit_view).text.toString()
                    val intent = Intent()
                    // Uses the same key as the incoming extra, so the caller reads the edited text
                    // where it sent the original. An empty field returns an empty string.
                    intent.putExtra("com.nixi.anymoji.record.VIDEO_TEXT", text)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

        })
    }
}
