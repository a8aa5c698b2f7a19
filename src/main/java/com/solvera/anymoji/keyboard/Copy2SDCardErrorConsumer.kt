/*
 * Error handler for saving a video to external storage: it prints the stack trace and logs the
 * failure with the target path.
 */
package com.solvera.anymoji.keyboard

import com.orhanobut.logger.Logger

import io.reactivex.functions.Consumer

class Copy2SDCardErrorConsumer (private val externalPath: String): Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        e?.printStackTrace()
        Logger.d("保存视频 到 $externalPath 失败")
    }

}
