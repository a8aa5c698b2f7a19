/*
 * After a successful asset copy, it stores is_data_copied as true and ignores the emitted string.
 */
package com.solvera.anymoji.keyboard

import com.solvera.anymoji.utils.KeyValueUtil

import io.reactivex.functions.Consumer

object CopyAssetsSuccessConsumer : Consumer<String> {
    override fun accept(result: String?) {
        KeyValueUtil.put("is_data_copied", true)
    }

}
