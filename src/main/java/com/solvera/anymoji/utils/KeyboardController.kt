/*
 * Reads the system input-method state to check for the keyboard service id. It answers two
 * separate questions: whether that service is the current default and whether it is enabled at
 * all.
 */
package com.solvera.anymoji.utils

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

object KeyboardController {

    /**
     * 检查是否设置为默认输入法
     */
    fun checkIsDefault(context: Context): Boolean {
        // 是否设置为默认

        val currentInputMethodId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD
        )
        // An exact string compare, so a null setting gives false.
        return currentInputMethodId == "com.solvera.anymoji/.keyboard.KeyboardAnymojiService"
    }


    /**
     * 检查是否开启了独米表情的键盘
     */
    fun checkIsEnabled(context: Context): Boolean {
        // 是否开启
        var isActive = false
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val inputMethods = inputMethodManager.enabledInputMethodList
        // The loop stops at the first match; an empty enabled list leaves the result false.
        for (enabled in inputMethods) {
            if (enabled.id == "com.solvera.anymoji/.keyboard.KeyboardAnymojiService") {
                isActive = true
                break
            }
        }
        return isActive
    }
}
