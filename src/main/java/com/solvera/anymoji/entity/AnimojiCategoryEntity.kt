/*
 * ObjectBox row that maps a catalogue categoryId to its display name.
 */
package com.solvera.anymoji.entity

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class AnimojiCategoryEntity(
    @Id var id: Long = 0,
    var categoryId: String = "",
    var categoryName: String = ""
)
