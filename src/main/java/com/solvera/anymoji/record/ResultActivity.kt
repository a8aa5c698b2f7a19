/*
 * Decodes the image file named by the extra at full size and shows it; the close view finishes the
 * activity.
 */
package com.solvera.anymoji.record

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.solvera.anymoji.R

/**
 * Shows the photo just taken; its path comes in the VIDEO_PATH extra (the name is historical).
 */
class ResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        val path = intent.getStringExtra(SquareVideoActivity.VIDEO_PATH)
        if (path != null) {
            // decodeFile returns null for a missing or unreadable file, which leaves the image
            // view empty.
            findViewById<ImageView>(R.id.result_image_view).setImageBitmap(BitmapFactory.decodeFile(path))
        }
        findViewById<ImageView>(R.id.result_close_view).setOnClickListener { finish() }
    }
}
