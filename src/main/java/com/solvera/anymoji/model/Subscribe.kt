package com.solvera.anymoji.model

/**
 * One page of the subscription pager: the raw resource id of its video.
 */
data class Subscribe(val videoName: Int)
