/*
 * An immutable value pairing a bundle type code with its changed Effect.
 */
package com.solvera.anymoji.main

import com.faceunity.entity.Effect

data class EffectChangedEvent(val bundleType: Int, val effect: Effect)
