/*
 * Declares a Retrofit call that streams a file from any absolute URL without buffering the whole
 * body in memory.
 */
package com.solvera.anymoji.animoji

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadService {
    @Streaming
    @GET
    fun downloadFileWithDynamicUrlAsync(@Url url: String): Call<ResponseBody>
}
