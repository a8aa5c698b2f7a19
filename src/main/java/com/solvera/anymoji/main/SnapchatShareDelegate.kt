/*
 * Both shareVideo overloads go through share. It builds one ACTION_SEND intent that only
 * Snapchat's package can receive, with the video as a content URI.
 */
package com.solvera.anymoji.main

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shares a video file to Snapchat through its share intent. The link (url, else appUrl) goes
 * along as text and onto the clipboard, so it can be pasted in Snapchat. Throws when the file
 * cannot be shared or Snapchat is not installed; callers catch.
 */
class SnapchatShareDelegate(private val activity: Activity) {

    fun shareVideo(videoPath: String, url: String?) {
        share(videoPath, url, null)
    }

    fun shareVideo(videoPath: String, url: String?, appUrl: String, caption: String?) {
        // A non-null url always wins; appUrl is used only when url is null.
        share(videoPath, url ?: appUrl, caption)
    }

    private fun share(videoPath: String, link: String?, caption: String?) {
        val uri = FileProvider.getUriForFile(activity, "com.solvera.anymoji.fileprovider", File(videoPath))
        // Nulls are dropped before joining. Caption "Hi" and link "L" give "Hi L", and a lone link
        // gives "L". With both null the text is empty, so neither the extra nor the clipboard is
        // set.
        val text = listOfNotNull(caption, link).joinToString(" ")
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "video/mp4"
        intent.setPackage(SNAPCHAT_PACKAGE)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets Snapchat read the FileProvider URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (text.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text)
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            clipboard?.setPrimaryClip(ClipData.newPlainText("link", text))
        }
        // Throws ActivityNotFoundException when Snapchat is missing.
        activity.startActivity(intent)
    }

    companion object {
        private const val SNAPCHAT_PACKAGE = "com.snapchat.android"
    }
}
