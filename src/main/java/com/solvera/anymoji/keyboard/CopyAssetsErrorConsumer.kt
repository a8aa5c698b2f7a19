/*
 * Error handler for asset copying that only prints a non-null throwable's stack trace.
 */
package com.solvera.anymoji.keyboard

import io.reactivex.functions.Consumer

object CopyAssetsErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        e?.printStackTrace()
    }

}
