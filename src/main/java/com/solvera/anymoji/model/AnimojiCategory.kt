/*
 * A server category and its items. AnimojiRepository reads a null animojis list as empty, so such
 * a category is stored without items.
 */
package com.solvera.anymoji.model

/**
 * One category of anymoji/android_api.json. Gson fills these fields by name; icon and bundleURL are
 * URLs (bundleURL may be relative to the storage base).
 */
data class AnimojiCategory(val categoryId: String, val categoryName: String, val animojis: List<Animoji>?) {
    data class Animoji(val bundleName: String, val icon: String, val bundleURL: String?, val lockType: Int, val sort: Int)
}
