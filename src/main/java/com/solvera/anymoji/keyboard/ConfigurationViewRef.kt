/*
 * Property reference bound to a KeyboardAnymojiService that reads and writes its mView field.
 * name, owner and signature describe that field the way Kotlin reflection expects.
 */
package com.solvera.anymoji.keyboard

import android.view.View

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ConfigurationViewRef (receiver : KeyboardAnymojiService) : MutablePropertyReference0(receiver) {

	override fun set(
		  value: Any?
	) {

		(this.receiver as KeyboardAnymojiService).mView = value as View?
	}

	override fun get(): Any? {

		return (this.receiver as KeyboardAnymojiService).mView
	}

	override val name: String get() {


		return "mView"
	}

	override fun getOwner(): KDeclarationContainer {

		return Reflection.getOrCreateKotlinClass(KeyboardAnymojiService::class.java)
	}

	override fun getSignature(): String {

		// JVM descriptor of mView's getter: it takes no arguments and returns android.view.View.
		return "getMView()Landroid/view/View;"
	}
}
