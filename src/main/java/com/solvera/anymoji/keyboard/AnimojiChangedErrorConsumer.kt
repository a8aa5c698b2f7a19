/*
 * Error handler for RxJava streams that only prints a non-null throwable's stack trace.
 */
package com.solvera.anymoji.keyboard

import io.reactivex.functions.Consumer

object AnimojiChangedErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        e?.printStackTrace()
    }

}
