/*
 * Declares the push token, sync and subscription check endpoints that PushNetwork binds to the
 * server base URL; each returns an Observable.
 */
package com.solvera.anymoji.network

import com.solvera.anymoji.model.EntityResponse
import com.solvera.anymoji.model.PushRequest
import com.solvera.anymoji.model.SubscribeInfo
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PushApi {
    @POST("api/fcm_sync")
    fun uploadToken(@Body pushRequest: PushRequest): Observable<EntityResponse<String>> //上传FCM token

    @GET("api/app_sync")
    fun uploadInfo(): Observable<EntityResponse<String>> //上传本地信息

    /**
     * Kotlin defaults fill version, bundle and platform, so callers pass only did, by name since
     * it comes last; did = "abc" sends the three defaults plus did=abc as query parameters.
     */
    @GET("api/app_check_v2")
    fun checkSubscribeInfo(
        @Query("version") version: String = "1.1.7",
        @Query("boundle_id") bundleId: String = "com.solvera.anymoji",
        @Query("platform") platform: String = "android",
        @Query("did") did: String
    ): Observable<EntityResponse<SubscribeInfo>>
}
