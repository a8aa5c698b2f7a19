package com.solvera.anymoji.entity

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * One avatar of the catalogue. localBundlePath stays null until SuperCamUtil has downloaded and unzipped the
 * bundle. createdAt is the start of a lockType 3 item's 24-hour free window (AnimojiRepository.updateAnimojiEntity
 * resets it). lockType: 0 free, 1 invite, 3 ad, 4 subscription, 5 task, 6 unlocked by invites.
 */
@Entity
data class AnimojiEntity(
    @Id var id: Long = 0,
    var bundleName: String = "",
    var categoryId: String = "",
    var icon: String = "",
    var bundleURL: String? = null,
    var localBundlePath: String? = null,
    var localJsonPath: String? = null,
    var lockType: Int = 0,
    var createdAt: Long = 0,
    var updatedAt: Long = 0,
    var isVisible: Boolean = true,
    var sort: Int = 0,
    var multiFace: Boolean = true,
    var hasBeauty: Boolean = true,
    var type: Int = 0
)
