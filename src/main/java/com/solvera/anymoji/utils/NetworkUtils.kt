/*
 * Reports whether the device has a connected active network.
 */
package com.solvera.anymoji.utils

import android.content.Context
import android.net.ConnectivityManager
import com.solvera.anymoji.app.AnymojiApplication

object NetworkUtils {

    /** True when the active network is connected. */
    @JvmStatic
    fun isConnected(): Boolean {
        // A missing service or no active network both give false instead of throwing.
        val manager = AnymojiApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = manager?.activeNetworkInfo
        return info != null && info.isConnected
    }
}
