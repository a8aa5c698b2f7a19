package com.solvera.anymoji.model

/**
 * Body of anymoji/android_version.json: the catalogue version, {"version": 3}.
 */
data class EntityResult(val version: Int)
