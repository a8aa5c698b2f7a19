/*
 * Holds one name string as a plain data class with generated equality and copy.
 */
package com.solvera.anymoji.subscription

data class OnRestoreChangeEvent(val name: String)
