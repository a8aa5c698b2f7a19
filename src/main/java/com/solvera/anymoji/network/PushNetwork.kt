package com.solvera.anymoji.network

object PushNetwork : NetworkRepository() {
    public override fun getBaseURL(): String = "https://api.tools.sample.example/"
    /**
     * Each call builds a new Retrofit instance and a new PushApi proxy.
     */
    fun getPushApi(): PushApi = baseRetrofit().create(PushApi::class.java)
}
