/*
 * Lists the cartoon filters, each pairing a preview drawable with the style number passed to the
 * renderer.
 */
package com.solvera.anymoji.utils

import com.solvera.anymoji.R

/**
 * The cartoon filters stored by AnymojiApplication.initFilter, in display order (the first two are free).
 * style is the renderer's filter style, -1 meaning no filter.
 */
enum class CartoonFilterEnum(val imageResId: Int, val style: Int) {
    ORIGINAL(R.drawable.cartoon_original, -1),
    COMIC(R.drawable.cartoon_comic, 0),
    STAND(R.drawable.cartoon_stand, 1),
    SKETCH(R.drawable.cartoon_sketch, 2),
    OIL(R.drawable.cartoon_oil, 3);

    companion object {
        /**
         * Builds a new list on each call in declaration order, so ORIGINAL is always first.
         */
        fun getAllCartoonFilters(): List<CartoonFilterEnum> = values().toList()
    }
}
