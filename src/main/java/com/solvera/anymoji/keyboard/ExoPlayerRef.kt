/*
 * Describes KeyboardAnymojiService.mExoPlayer as a mutable property reference: its name, owning
 * class and getter signature, bound to the one service instance passed in. The service builds a
 * fresh instance each time it needs to check the player.
 */
package com.solvera.anymoji.keyboard

import com.google.android.exoplayer2.ExoPlayer

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound mutable reference to the service's mExoPlayer; reads and writes go straight to that field.
 */
internal class ExoPlayerRef(receiver: KeyboardAnymojiService) : MutablePropertyReference0(
		receiver) {

	override val name: String get() {


		return "mExoPlayer"
	}

	override fun getOwner(): KDeclarationContainer {

		return Reflection.getOrCreateKotlinClass(KeyboardAnymojiService::class.java)
	}

	override fun getSignature(): String {

		// JVM signature of the mExoPlayer getter that this reference reports.
		return "getMExoPlayer()Lcom/google/android/exoplayer2/ExoPlayer;"
	}

	override fun get(): Any? {

		return (this.receiver as KeyboardAnymojiService).mExoPlayer
	}

	/**
	 * A value that is neither an ExoPlayer nor null makes this cast throw ClassCastException.
	 */
	override fun set(value: Any?) {

		(this.receiver as KeyboardAnymojiService).mExoPlayer = value as ExoPlayer?
	}
}
