/*
 * Carries one flag, isFromSubscribe. As a data class, instances with the same flag compare equal.
 */
package com.solvera.anymoji.animoji

data class SubscribeStateChangeEvent(val isFromSubscribe: Boolean)
