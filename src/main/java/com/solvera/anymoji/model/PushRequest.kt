package com.solvera.anymoji.model

/**
 * Body of api/fcm_sync: {"country": "US", "token": "..."}.
 */
data class PushRequest(val country: String, val token: String)
