/*
 * Holds one integer name; the pager code uses the model package's Subscribe instead.
 */
package com.solvera.anymoji.subscription

data class Subscribe(val name: Int)
