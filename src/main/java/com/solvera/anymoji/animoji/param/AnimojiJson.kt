package com.solvera.anymoji.animoji.param

/**
 * The <bundleName>.json shipped inside a bundle zip. Nullable because Gson leaves absent fields null.
 */
class AnimojiJson(val multiFace: Boolean?, val hasBeauty: Boolean?, val type: Int?)
