/*
 * Looks up the stored animoji entity whose bundle name matches the event, emits it once and
 * completes; the query runs inside subscribe, so it runs again for each subscriber.
 */
package com.solvera.anymoji.keyboard

import com.solvera.anymoji.animoji.AnimojiChangedEvent
import com.solvera.anymoji.app.ObjectBox
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.entity.AnimojiEntity_

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class AnimojiChangedSubscriber (private val animojiChangedEvent: AnimojiChangedEvent) : ObservableOnSubscribe<AnimojiEntity> {
    override fun subscribe(it: ObservableEmitter<AnimojiEntity>) {
        // The query is closed by use after findFirst, which yields the first match or null.
        val animojiEntity = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)
                .query().equal(AnimojiEntity_.bundleName, animojiChangedEvent.bundleName)
                .build()
                .use { query -> query.findFirst() }
        // With no match nothing is emitted, and the stream neither completes nor errors.
        animojiEntity?.let { entity ->
            it.onNext(entity)
            it.onComplete()
        }

    }

}
