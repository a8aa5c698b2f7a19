/*
 * Supplies one OkHttp client and a Retrofit factory to the network objects, which here only
 * provide the base URL. The header interceptor stamps every request with app, version, device
 * type, the Android id, the advertising id and the stored appsflyerid value. The Android id is
 * read once, when the object is constructed, while the advertising id and stored value are read
 * again for each request. Observables from the resulting APIs are subscribed on the RxJava io
 * scheduler.
 */
package com.solvera.anymoji.network

import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.utils.KeyValueUtil
import com.orhanobut.logger.Logger
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

abstract class NetworkRepository {
    private val androidId: String? = Settings.Secure.getString(
        AnymojiApplication.instance.contentResolver,
        Settings.Secure.ANDROID_ID
    )

    private val httpLoggingInterceptor =
        HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Logger.d("@@anymoji@@")
            }
        })

    /**
     * Added after the logging interceptor, so OkHttp runs it second and the logger sees the
     * request before these headers are set.
     */
    private val headerInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // adid and appsflyerid fall back to an empty string when no value can be read.
            val request = chain
                .request()
                .newBuilder()
                .header("app", "com.solvera.anymoji")
                .header("version", "1.1.7")
                .header("dtype", "android")
                .header("did", androidId)
                .header("adid", getAdvertisingId() ?: "")
                .header("appsflyerid", KeyValueUtil.getString("appsflyerid") ?: "")
                .build()

            return chain.proceed(request)
        }
    }

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(httpLoggingInterceptor)
        .addInterceptor(headerInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()


    /**
     * Blocks on a Play Services lookup, so it runs on the thread executing the HTTP call; returns
     * null when Play Services is missing or repairable, which the interceptor turns into an empty
     * header.
     */
    private fun getAdvertisingId(): String? {
        var adInfo: AdvertisingIdClient.Info? = null
        var id: String? = null
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AnymojiApplication.instance)
        } catch (e: GooglePlayServicesNotAvailableException) {
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        }
        if (adInfo != null) {
            id = adInfo.id
        }
        return id
    }

    /**
     * Builds a fresh Retrofit on every call, and getBaseURL is read at that moment, so the
     * subclass decides the URL for each build.
     */
    fun baseRetrofit(): Retrofit = Retrofit.Builder()
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .baseUrl(getBaseURL())
        .build()

    protected abstract fun getBaseURL(): String
}
