/*
 * Gives the bundle folder path, recomputed from the application's files directory on every read;
 * the folder itself is not created here.
 */
package com.solvera.anymoji.utils

import com.solvera.anymoji.app.AnymojiApplication

object Constants {

    /** Folder of the effect bundles, ending in "/"; callers append "default/..." or "download/...". */
    val bundlePath: String
        get() = AnymojiApplication.instance.filesDir.absolutePath + "/bundle/"
}
