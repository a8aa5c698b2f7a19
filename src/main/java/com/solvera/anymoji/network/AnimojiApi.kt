/*
 * Declares Retrofit endpoints that AnimojiNetwork binds to its base URL: the two GET calls return
 * Observables and the POST returns a plain Call.
 */
package com.solvera.anymoji.network

import com.solvera.anymoji.model.AnimojiCategory
import com.solvera.anymoji.model.EntityResponse
import com.solvera.anymoji.model.EntityResult
import com.solvera.anymoji.model.SubSuccessInfo
import com.solvera.anymoji.model.SubUpdateInfo
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface AnimojiApi {
    @GET("anymoji/android_api.json")
    fun getAll(): Observable<EntityResponse<List<AnimojiCategory>>>

    @GET("anymoji/android_version.json")
    fun checkVersion(): Observable<EntityResponse<EntityResult>>

    /**
     * There is no fixed path, so the whole target comes from url, and the caller must execute or
     * enqueue the returned Call itself.
     */
    @POST
    fun update_check_async(@Body subPurchaseInfo: SubUpdateInfo, @Url url: String): Call<SubSuccessInfo>
}
