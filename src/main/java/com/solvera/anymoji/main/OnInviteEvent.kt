package com.solvera.anymoji.main

/**
 * Posted on the default EventBus when the user accepts the invite dialog; it carries no data.
 */
class OnInviteEvent
