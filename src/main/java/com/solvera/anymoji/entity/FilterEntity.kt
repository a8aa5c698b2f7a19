/*
 * Stores one cartoon filter tile in ObjectBox. The secondary constructor passes id 0, so the store
 * assigns an id when the tile is put.
 */
package com.solvera.anymoji.entity

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * A cartoon filter tile. Built from CartoonFilterEnum with (name, resId, style, isVIP) and read as
 * resourceId / isVip.
 */
@Entity
class FilterEntity(
    @Id var id: Long = 0,
    var name: String = "",
    var resourceId: Int = 0,
    var style: Int = 0,
    var isVip: Boolean = false
) {
    constructor(name: String, resId: Int, style: Int, isVIP: Boolean = false) : this(0, name, resId, style, isVIP)
}
