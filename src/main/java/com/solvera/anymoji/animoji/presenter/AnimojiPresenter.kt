/*
 * Loads the animoji entities of the "Avatar" category and hands them to a view. The two repository
 * lookups run off the main thread on an IO scheduler. The outcome is delivered on the main thread,
 * where a non-empty list is shown and an empty result or a failure leads to the empty state.
 */
package com.solvera.anymoji.animoji.presenter

import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.main.repository.AnimojiRepository
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class AnimojiPresenter(view: AnimojiContract.View) : AnimojiContract.Presenter() {
    private val mView = view
    private val mCompositeDisposable = CompositeDisposable()

    override fun loadAnimojiEntities() {
        mCompositeDisposable.add(
                Observable.fromCallable {
                    // If there is no such category, the callable returns an empty list rather than
                    // throwing, so the view gets showEmpty.
                    val animojiCategory = AnimojiRepository().getAnimojiCategory("Avatar")
                    if (animojiCategory == null) {
                        return@fromCallable emptyList<AnimojiEntity>()
                    }
                    AnimojiRepository().getAnimojiEntities(animojiCategory.categoryId)
                }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer { animojis: List<AnimojiEntity> ->
                            if (animojis.isEmpty()) {
                                mView.showEmpty()
                            } else {
                                // The log and the view only see non-empty lists.
                                Logger.d("anymoji data:" + animojis)
                                mView.showAnimojiEntities(animojis)
                            }
                        }, Consumer { e: Throwable ->
                            e.printStackTrace()
                            // Failures are shown to the view as empty, the same as a missing
                            // category or no entities.
                            mView.showEmpty()
                        })
        )
    }
}
