package com.solvera.anymoji.model

/**
 * The trailing feedback row of the avatar list; it carries no data of its own.
 */
class Feedbak(val text: String?)
