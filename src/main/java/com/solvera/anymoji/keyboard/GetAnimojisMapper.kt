/*
 * Pass-through mapper for the animoji category response. On code 200 it saves the returned
 * categories locally through AnimojiRepository. It then returns the same response object, so other
 * codes pass through untouched.
 */
package com.solvera.anymoji.keyboard

import com.solvera.anymoji.main.repository.AnimojiRepository
import com.solvera.anymoji.model.AnimojiCategory
import com.solvera.anymoji.model.EntityResponse

import io.reactivex.functions.Function

object GetAnimojisMapper : Function<EntityResponse<List<AnimojiCategory>>, EntityResponse<List<AnimojiCategory>>> {
    override fun apply(it: EntityResponse<List<AnimojiCategory>>): EntityResponse<List<AnimojiCategory>> {
        if (it.code == 200) {
            // A new repository is made on each call; the update runs on whatever thread the map
            // runs on.
            val repository = AnimojiRepository()
            repository.updateLocalAnimojiEntitys(it.data)
        }
        return it
    }
}
