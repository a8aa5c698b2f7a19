/*
 * Carries the bundle name of an animoji whose state has changed.
 */
package com.solvera.anymoji.animoji

class AnimojiChangedEvent(val bundleName: String)
