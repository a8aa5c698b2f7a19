/*
 * Declares the contract between the animoji screen and its presenter: the view's display callbacks
 * and the presenter's load entry point.
 */
package com.solvera.anymoji.animoji.presenter

import com.solvera.anymoji.entity.AnimojiEntity

abstract class AnimojiContract {
    interface View {
        fun showAnimojiEntities(animojis: List<AnimojiEntity>)
        fun showError()
        fun showEmpty()
    }

    abstract class Presenter {
        abstract fun loadAnimojiEntities()
    }
}
