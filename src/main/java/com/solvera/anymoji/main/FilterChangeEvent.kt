/*
 * An immutable event value that carries only the name of a filter.
 */
package com.solvera.anymoji.main

data class FilterChangeEvent(val name: String) {
}
