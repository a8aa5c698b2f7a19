/*
 * Wraps one private SharedPreferences file, opened once from the application instance when the
 * object is first used, behind typed put and get calls. Each write uses its own editor and
 * apply(), so it is written to disk in the background while later reads in the process already see
 * the new value. The getters differ only in the default they return for a missing key.
 */
package com.solvera.anymoji.utils

import android.content.Context
import android.content.SharedPreferences

import com.solvera.anymoji.app.AnymojiApplication
import com.orhanobut.logger.Logger

object KeyValueUtil {

    // 应用内全局SP
    private var sharedPreferences: SharedPreferences

    init {
        // Initialization reads AnymojiApplication.instance, so the first access to this object
        // depends on that instance being available.
        sharedPreferences = AnymojiApplication.instance.getSharedPreferences("anymoji", Context.MODE_PRIVATE)
    }

    /**
     * 字符串
     * @param key
     * @param value
     */
    fun put(key: String, value: String?) {
        // Under SharedPreferences.Editor rules, a null value removes the key instead of storing
        // anything.
        sharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * Int
     * @param key
     * @param value
     */
    fun put(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    /**
     * Long
     * @param key
     * @param value
     */
    fun put(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    /**
     * 布尔型
     * @param key
     * @param value
     */
    fun put(key: String, value: Boolean) {

        // Only the has_subscribed flag is logged; its value is still stored like any other key.
        if ("has_subscribed" == key) {
            Logger.d("Constants.IS_SUBSCRIBED = $value")
        }
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String): String? {
        // Returns null when the key was never written or was removed.
        return sharedPreferences.getString(key, null)
    }

    fun getLong(key: String): Long {
        return sharedPreferences.getLong(key, 0)
    }

    /**
     * A key stored with another type, such as a Long read here, makes SharedPreferences throw
     * ClassCastException.
     */
    fun getInt(key: String): Int {
        return sharedPreferences.getInt(key, 0)
    }

    fun getBoolean(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

    fun getCameraOrientation(key: String): Int {
        // A missing key reads as 1 here, not the 0 that getInt gives.
        return sharedPreferences.getInt(key, 1)
    }

    fun isFirstUseFilter(key: String): Boolean {
        // isFirstUseFilter, isFirstUseLens and isHasWaterMark all default to true, so they read
        // true until put(key, false) is called.
        return sharedPreferences.getBoolean(key, true)
    }

    fun isFirstUseLens(key: String): Boolean {
        return sharedPreferences.getBoolean(key, true)
    }

    fun isHasWaterMark(key: String): Boolean {
        return sharedPreferences.getBoolean(key, true)
    }

    // 店铺折扣类型, 默认 -1
    fun getDiscountType(key: String): Int {
        return sharedPreferences.getInt(key, -1)
    }

    // 验证状态, 默认 0
    fun isPass(key: String): Int {
        return sharedPreferences.getInt(key, 0)
    }

    // 西部服务是否可用
    fun isWestServerAvailable(key: String): Boolean {
        return sharedPreferences.getBoolean(key, true)
    }

}
