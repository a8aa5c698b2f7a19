/*
 * Wraps one SettingActivity's mGooglePay field as a mutable property reference. The receiver is
 * cast back to SettingActivity on every get or set, and owner, name and signature describe the
 * property in JVM form.
 */
package com.solvera.anymoji.setting

import com.solvera.anymoji.googlepay.GooglePay
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class OnRestoreSuccessGooglePayRef(activity: SettingActivity) : MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SettingActivity::class.java)
    }

    override val name: String get() {
        return "mGooglePay"
    }

    override fun getSignature(): String {
        return "getMGooglePay()Lcom/solvera/anymoji/googlepay/GooglePay;"
    }

    override fun get(): Any? {
        return (receiver as SettingActivity).mGooglePay
    }

    /**
     * The cast rejects null or any other type, so the field only ever receives a GooglePay.
     */
    override fun set(value: Any?) {
        (receiver as SettingActivity).mGooglePay = value as GooglePay
    }

}
