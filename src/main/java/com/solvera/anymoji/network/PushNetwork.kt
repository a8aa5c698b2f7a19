/*
 * Binds PushApi to the same server_url resource as AnimojiNetwork; each read of pushApi builds a
 * new Retrofit instance and proxy.
 */
package com.solvera.anymoji.network

import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnymojiApplication

object PushNetwork : NetworkRepository() {
    public override fun getBaseURL(): String = AnymojiApplication.instance.getString(R.string.server_url)
    val pushApi: PushApi get() = baseRetrofit().create(PushApi::class.java)
}
