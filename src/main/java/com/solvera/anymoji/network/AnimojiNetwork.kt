/*
 * Binds AnimojiApi to the server_url string resource; each read of animojiApi builds a new
 * Retrofit instance and a new API proxy.
 */
package com.solvera.anymoji.network

import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnymojiApplication

object AnimojiNetwork : NetworkRepository() {
    val animojiApi: AnimojiApi get() = baseRetrofit().create(AnimojiApi::class.java)

    public override fun getBaseURL(): String {
        return AnymojiApplication.instance.getString(R.string.server_url)
    }
}
