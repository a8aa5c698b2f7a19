/*
 * Sends analytics events. Each public method names one Flurry event and passes its arguments to
 * log as string parameters; appsFlyerEvent also reports a purchase to AppsFlyer. Both SDKs are
 * called only inside try blocks, so a failing report is printed and the caller carries on.
 */
package com.solvera.anymoji.utils

import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AppsFlyerLib
import com.flurry.android.FlurryAgent
import com.solvera.anymoji.app.AnymojiApplication

/**
 * Analytics events. Each method logs one Flurry event with its parameters; purchases also go to
 * AppsFlyer. Methods called from Java are @JvmStatic.
 */
object FlurryUtil {

    /**
     * Parameter values for callers, for example logRecord(VALUE_SINGLE, VALUE_APP) sends record
     * with mode single and source app.
     */
    const val VALUE_SINGLE = "single"
    const val VALUE_DOUBLE = "double"
    const val VALUE_APP = "app"

    const val VALUE_SAVE = "save"
    const val VALUE_SNAPCHAT = "snapchat"
    const val VALUE_INSTAGRAM = "instagram"
    const val VALUE_MORE = "more"
    const val VALUE_TIKTOK = "tiktok"

    const val VALUE_FROM_SINGLE = "from_single"
    const val VALUE_FROM_DOUBLE = "from_double"
    const val VALUE_FROM_BACKGROUND = "from_background"
    const val VALUE_FROM_WATERMARK = "from_watermark"
    const val VALUE_FROM_FIRST = "from_first"

    fun logApplication(step: String) = log("application", "step" to step)

    @JvmStatic
    fun logEnterHome() = log("enter_home")

    fun logInvite() = log("invite")

    fun logAnymojiResourceUse(bundleName: String) = log("anymoji_resource_use", "name" to bundleName)

    fun logBackgroundResourceUse(bundleName: String) = log("background_resource_use", "name" to bundleName)

    fun logRecord(mode: String, source: String) = log("record", "mode" to mode, "source" to source)

    fun logShare(target: String) = log("share", "target" to target)

    fun logAuth(action: String) = log("auth", "action" to action)

    fun logSplash(target: String) = log("splash", "target" to target)

    fun logSplashClose() = log("splash_close")

    @JvmStatic
    fun logSplashContinue(page: String) = log("splash_continue", "page" to page)

    fun logSplashShow(page: String) = log("splash_show", "page" to page)

    /**
     * A null from is sent as an empty string, because the parameters are non-null String pairs.
     */
    fun logSplashSubscribe(action: String, from: String?) = log("splash_subscribe", "action" to action, "from" to (from ?: ""))

    fun logSubscribe(action: String, from: String?) = log("subscribe", "action" to action, "from" to (from ?: ""))

    fun logTellFriend() = log("tell_friend")

    /** Reports a purchase to AppsFlyer with its revenue and currency, and to Flurry. */
    fun appsFlyerEvent(eventName: String, revenue: Double, currency: String) {
        try {
            val values = HashMap<String, Any>()
            values[AFInAppEventParameterName.REVENUE] = revenue
            values[AFInAppEventParameterName.CURRENCY] = currency
            AppsFlyerLib.getInstance().trackEvent(AnymojiApplication.instance, eventName, values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even when the AppsFlyer call threw, since only that call is inside the try. Revenue
        // reaches Flurry as text, so 4.99 is sent as "4.99".
        log(eventName, "revenue" to revenue.toString(), "currency" to currency)
    }

    // Analytics must never break the app, so a failing SDK call is only printed.
    private fun log(event: String, vararg params: Pair<String, String>) {
        try {
            // For a repeated key mapOf keeps the last value; an event with no params sends an
            // empty map.
            FlurryAgent.logEvent(event, mapOf(*params))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
