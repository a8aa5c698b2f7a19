/*
 * Reads and rewrites the stored catalogue, held in two ObjectBox boxes: categories, and items that
 * point to their category by categoryId and are matched across syncs by bundleName. Reads query
 * the boxes directly. The sync method merges server data with what each item has already
 * downloaded and writes everything in one transaction.
 */
package com.solvera.anymoji.main.repository

import com.solvera.anymoji.app.ObjectBox
import com.solvera.anymoji.entity.AnimojiCategoryEntity
import com.solvera.anymoji.entity.AnimojiCategoryEntity_
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.entity.AnimojiEntity_
import com.solvera.anymoji.model.AnimojiCategory

/**
 * Local store of the catalogue (ObjectBox). Every caller runs it on an io thread.
 */
class AnimojiRepository {
    private val animojiBox = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)
    private val categoryBox = ObjectBox.boxStore.boxFor(AnimojiCategoryEntity::class.java)

    val animojiCategories: List<AnimojiCategoryEntity>
        get() = categoryBox.all

    fun getAnimojiCategory(name: String): AnimojiCategoryEntity? =
        categoryBox.query().equal(AnimojiCategoryEntity_.categoryName, name).build().findFirst()

    /**
     * Filtering by visibility and ordering by sort happen in memory after the query. sortedBy is
     * stable, so items with equal sort values keep query order.
     */
    fun getAnimojiEntities(categoryId: String): List<AnimojiEntity> =
        animojiBox.query().equal(AnimojiEntity_.categoryId, categoryId).build().find()
            .filter { it.isVisible }.sortedBy { it.sort }

    /**
     * Replaces the stored catalogue with the server's, keyed by bundleName. A row whose bundleURL is unchanged keeps
     * its download (localBundlePath, json path and flags); a new or changed bundle gets localBundlePath null so
     * SuperCamUtil downloads it. An invite unlock (lockType 6) survives while the server still says invite (1).
     * createdAt is kept for known rows and set to now for new ones. Rows the server no longer lists are removed.
     */
    fun updateLocalAnimojiEntitys(categories: List<AnimojiCategory>) {
        val now = System.currentTimeMillis()
        val categoryEntities = categories.map { AnimojiCategoryEntity(categoryId = it.categoryId, categoryName = it.categoryName) }
        val entities = mutableListOf<AnimojiEntity>()
        for (category in categories) {
            for (item in category.animojis.orEmpty()) {
                // Each item is looked up by its bundleName; if several rows share it, findFirst
                // decides which one is merged.
                val old = animojiBox.query().equal(AnimojiEntity_.bundleName, item.bundleName).build().findFirst()
                val kept = if (old != null && old.bundleURL == item.bundleURL) old else null
                // Id 0 makes ObjectBox insert a new row on put, while a known id overwrites the
                // old row in place. Lock example: stored 6 with server 1 stays 6, stored 6 with
                // server 3 becomes 3, and a new item takes the server value.
                entities.add(AnimojiEntity(
                    old?.id ?: 0,
                    item.bundleName,
                    category.categoryId,
                    item.icon,
                    item.bundleURL,
                    kept?.localBundlePath,
                    kept?.localJsonPath,
                    if (old?.lockType == 6 && item.lockType == 1) 6 else item.lockType,
                    old?.createdAt ?: now,
                    now,
                    true,
                    item.sort,
                    kept?.multiFace ?: true,
                    kept?.hasBeauty ?: true,
                    kept?.type ?: 0))
            }
        }
        val listed = entities.map { it.bundleName }.toSet()
        // The replacement commits together or not at all, so a failure part-way leaves the
        // previous catalogue in place.
        ObjectBox.boxStore.runInTx {
            categoryBox.removeAll()
            categoryBox.put(categoryEntities)
            animojiBox.remove(animojiBox.all.filter { it.bundleName !in listed })
            animojiBox.put(entities)
        }
    }

    /**
     * Called after an ad was watched: restarts the 24-hour window of a lockType 3 item, which the binders measure
     * from createdAt.
     */
    fun updateAnimojiEntity(bundleName: String) {
        // An unknown bundleName changes nothing.
        val entity = animojiBox.query().equal(AnimojiEntity_.bundleName, bundleName).build().findFirst() ?: return
        entity.createdAt = System.currentTimeMillis()
        // Both timestamps get the same instant.
        entity.updatedAt = entity.createdAt
        animojiBox.put(entity)
    }
}
