/*
 * Holds a name that defaults to empty, and data class equality compares only that name.
 */
package com.solvera.anymoji.animoji

data class EmptyAvatar(val name: String = "")
