package com.solvera.anymoji.model

/**
 * The server's reply envelope: {"code": 200, "data": ...}. Callers compare code with 200 before reading data.
 */
data class EntityResponse<T>(val code: Int, val data: T)
