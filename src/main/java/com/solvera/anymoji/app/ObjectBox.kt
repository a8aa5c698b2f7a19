/*
 * Holds the single app-wide BoxStore, built from the application context by initBoxStore, which
 * must run before boxStore is read.
 */
package com.solvera.anymoji.app

import android.content.Context
import com.solvera.anymoji.entity.MyObjectBox
import io.objectbox.BoxStore

object ObjectBox {

    lateinit var boxStore: BoxStore
        private set

    fun initBoxStore(context: Context) {
        boxStore = MyObjectBox.builder()
            .androidContext(context.applicationContext)
            .build()
    }
}
