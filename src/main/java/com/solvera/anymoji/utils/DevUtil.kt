/*
 * Looks up the default SMS app's package on every read, so a change of default app is seen at
 * once.
 */
package com.solvera.anymoji.utils

import android.provider.Telephony
import com.solvera.anymoji.app.AnymojiApplication

object DevUtil {

    /** Package of the default SMS app, or null when there is none. */
    val mesagePackage: String?
        get() = Telephony.Sms.getDefaultSmsPackage(AnymojiApplication.instance)
}
