package com.solvera.anymoji.network

object AnimojiNetwork : NetworkRepository() {
    /**
     * Each call builds a new Retrofit instance and a new proxy on top of the shared OkHttp client.
     */
    fun getAnimojiApi(): AnimojiApi = baseRetrofit().create(AnimojiApi::class.java)

    public override fun getBaseURL(): String {
        return "https://ugc-us-east-1.sample.example/"
    }
}
